/*
 * Stand-in for the games server (not rebuilt): keeps scores, achievements, invitations and the
 * real-time room in memory on this device. The other players of a room are played by its caller
 * (peerSends, peerLeaves, invite, withdraw); everything it reports arrives on the main thread.
 */
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class GamesServer {
    /** A message a player sent: its room, recipient, whether it went reliably, and its bytes. */
    public static final class Sent {
        public final String roomId;
        public final String to;
        public final boolean reliable;
        public final byte[] data;

        Sent(String roomId, String to, boolean reliable, byte[] data) {
            this.roomId = roomId;
            this.to = to;
            this.reliable = reliable;
            this.data = data;
        }
    }

    /** Best score per "playerId/leaderboardId". */
    public static final Map<String, Long> scores = new ConcurrentHashMap<>();
    /** Steps per "playerId/achievementId"; an unlocked achievement is in unlocked. */
    public static final Map<String, Integer> achievementSteps = new ConcurrentHashMap<>();
    public static final List<String> unlocked = new CopyOnWriteArrayList<>();
    public static final List<Sent> sent = new CopyOnWriteArrayList<>();
    public static final List<String> declined = new CopyOnWriteArrayList<>();
    static final Map<String, InvitationCallback> invitationCallbacks = new ConcurrentHashMap<>();

    private static final Map<String, Invitation> invitations = new ConcurrentHashMap<>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static int counter;
    private static Room room;
    private static RoomConfig roomConfig;

    static Player player(GoogleSignInAccount account) {
        String email = account.getEmail();
        return new Player("player:" + email, email.substring(0, email.indexOf('@') < 0 ? email.length() : email.indexOf('@')));
    }

    static void submitScore(Player player, String leaderboardId, long score) {
        // The larger score always wins here; the service keeps whichever is better by the
        // leaderboard's order, which may be the lower one.
        scores.merge(player.getPlayerId() + "/" + leaderboardId, score, Math::max);
    }

    static void unlock(Player player, String achievementId) {
        String key = player.getPlayerId() + "/" + achievementId;
        if (!unlocked.contains(key)) unlocked.add(key);
    }

    static void increment(Player player, String achievementId, int steps) {
        achievementSteps.merge(player.getPlayerId() + "/" + achievementId, steps, Integer::sum);
    }

    /** The room the local player is in, or null. */
    public static Room room() {
        return room;
    }

    /** Opens a room for the config: the local player, the invited players and the auto-matched ones, all connected. */
    static void open(Player me, RoomConfig config) {
        Room r = new Room("room-" + (++counter));
        boolean joined = config.invitationId != null;
        if (joined) {
            Invitation invitation = invitations.remove(config.invitationId);
            if (invitation == null) {
                main.post(() -> config.roomUpdateCallback.onJoinedRoom(7000, null));
                return;
            }
            r.add(invitation.getInviter());
        }
        r.add(new Participant("p_" + counter + "_me", me.getPlayerId(), me.getDisplayName()));
        for (String invited : config.playersToInvite) {
            r.add(new Participant("p_" + counter + "_" + invited, invited, invited));
        }
        // Only the minimum count joins and max is ignored; service matchmaking may fill up to the
        // maximum.
        int autoMatched = config.autoMatchCriteria == null ? 0 : config.autoMatchCriteria.getInt(RoomConfig.EXTRA_MIN_AUTOMATCH_PLAYERS);
        for (int i = 1; i <= autoMatched; i++) {
            r.add(new Participant("p_" + counter + "_auto" + i, "auto" + i, "Player " + i));
        }
        room = r;
        roomConfig = config;
        List<String> peers = new ArrayList<>();
        for (Participant p : r.getParticipants()) {
            if (!p.getPlayerId().equals(me.getPlayerId())) peers.add(p.getParticipantId());
        }
        // Every join and connect callback fires in one post, in this fixed order; the service
        // spreads them over time as peers connect.
        main.post(() -> {
            if (joined) config.roomUpdateCallback.onJoinedRoom(GamesCallbackStatusCodes.OK, r);
            else config.roomUpdateCallback.onRoomCreated(GamesCallbackStatusCodes.OK, r);
            config.roomStatusUpdateCallback.onPeerJoined(r, peers);
            config.roomStatusUpdateCallback.onConnectedToRoom(r);
            for (String pid : peers) config.roomStatusUpdateCallback.onP2PConnected(pid);
            config.roomStatusUpdateCallback.onPeersConnected(r, peers);
            config.roomUpdateCallback.onRoomConnected(GamesCallbackStatusCodes.OK, r);
        });
    }

    static void leave(RoomConfig config, String roomId) {
        if (room != null && room.getRoomId().equals(roomId)) {
            room = null;
            roomConfig = null;
        }
        if (config != null) main.post(() -> config.roomUpdateCallback.onLeftRoom(GamesCallbackStatusCodes.OK, roomId));
    }

    static void send(String roomId, String to, boolean reliable, byte[] data) {
        // Messages are only recorded in sent and never reach a peer.
        sent.add(new Sent(roomId, to, reliable, data.clone()));
    }

    static void decline(String invitationId) {
        if (invitations.remove(invitationId) != null) declined.add(invitationId);
    }

    /** Another player (peer) of the current room sends the local player a message. */
    public static void peerSends(String participantId, byte[] data) {
        RoomConfig config = roomConfig;
        main.post(() -> config.messageListener.onRealTimeMessageReceived(new RealTimeMessage(participantId, data)));
    }

    /** A peer leaves the current room. */
    public static void peerLeaves(String participantId) {
        Room r = room;
        RoomConfig config = roomConfig;
        r.participant(participantId).setStatus(Participant.STATUS_LEFT);
        main.post(() -> {
            config.roomStatusUpdateCallback.onPeerLeft(r, Collections.singletonList(participantId));
            config.roomStatusUpdateCallback.onP2PDisconnected(participantId);
        });
    }

    /** The local player loses the connection to the current room, which is gone. */
    public static void disconnect() {
        Room r = room;
        RoomConfig config = roomConfig;
        room = null;
        roomConfig = null;
        main.post(() -> config.roomStatusUpdateCallback.onDisconnectedFromRoom(r));
    }

    /** Another player invites the local players to a game; returns the invitation id. */
    public static String invite(String inviterName) {
        Invitation invitation = new Invitation("inv-" + (++counter),
                new Participant("p_" + counter + "_host", "host:" + inviterName, inviterName));
        invitations.put(invitation.getInvitationId(), invitation);
        for (InvitationCallback callback : invitationCallbacks.values()) {
            main.post(() -> callback.onInvitationReceived(invitation));
        }
        return invitation.getInvitationId();
    }

    /** The inviter withdraws an invitation it sent: the local players are told, and it can no longer be accepted. */
    public static void withdraw(String invitationId) {
        if (invitations.remove(invitationId) == null) return;
        for (InvitationCallback callback : invitationCallbacks.values()) {
            main.post(() -> callback.onInvitationRemoved(invitationId));
        }
    }

    /** The invitation as the inbox screen hands it back. */
    public static Invitation invitation(String invitationId) {
        return invitations.get(invitationId);
    }
}
