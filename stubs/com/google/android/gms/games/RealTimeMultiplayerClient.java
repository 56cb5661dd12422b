/* Stand-in for the games services (not served): clients of the in-process GamesServer. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RealTimeMultiplayerClient {
    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";
    public static final String ACTION_WAITING_ROOM = "com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM";

    public interface ReliableMessageSentCallback {
        void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
    }

    private final Player player;
    private int token;

    RealTimeMultiplayerClient(Player player) {
        this.player = player;
    }

    public Task<Void> create(RoomConfig config) {
        GamesServer.open(player, config);
        return Tasks.forResult(null);
    }

    public Task<Void> join(RoomConfig config) {
        GamesServer.open(player, config);
        return Tasks.forResult(null);
    }

    public Task<Void> leave(RoomConfig config, String roomId) {
        GamesServer.leave(config, roomId);
        return Tasks.forResult(null);
    }

    /** The select-opponents screen answers with the chosen player ids in Games.EXTRA_PLAYER_IDS. */
    public Task<Intent> getSelectOpponentsIntent(int minPlayers, int maxPlayers) {
        return Tasks.forResult(new Intent(ACTION_SELECT_OPPONENTS).putExtra("min", minPlayers).putExtra("max", maxPlayers));
    }

    /**
     * minParticipantsToStart is not put in the intent here.
     */
    public Task<Intent> getWaitingRoomIntent(Room room, int minParticipantsToStart) {
        return Tasks.forResult(new Intent(ACTION_WAITING_ROOM).putExtra("room", room.getRoomId()));
    }

    public Task<Void> sendUnreliableMessage(byte[] data, String roomId, String recipientParticipantId) {
        GamesServer.send(roomId, recipientParticipantId, false, data);
        return Tasks.forResult(null);
    }

    public Task<Integer> sendReliableMessage(byte[] data, String roomId, String recipientParticipantId,
                                             ReliableMessageSentCallback callback) {
        GamesServer.send(roomId, recipientParticipantId, true, data);
        int id = ++token;
        // Runs at once, before the token is returned; the service calls back later, once delivery
        // is confirmed.
        if (callback != null) callback.onRealTimeMessageSent(GamesCallbackStatusCodes.OK, id, recipientParticipantId);
        return Tasks.forResult(id);
    }

    public Task<Void> declineInvitation(String invitationId) {
        GamesServer.decline(invitationId);
        return Tasks.forResult(null);
    }
}
