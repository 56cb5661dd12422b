/* Stand-in for the games services (not served): clients of the in-process GamesServer. */
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public class RoomConfig {
    public static final String EXTRA_MIN_AUTOMATCH_PLAYERS = "min_automatch_players";
    public static final String EXTRA_MAX_AUTOMATCH_PLAYERS = "max_automatch_players";

    public final RoomUpdateCallback roomUpdateCallback;
    public final RoomStatusUpdateCallback roomStatusUpdateCallback;
    public final OnRealTimeMessageReceivedListener messageListener;
    public final Bundle autoMatchCriteria;
    public final ArrayList<String> playersToInvite;
    public final String invitationId;
    public final int variant;

    private RoomConfig(Builder b) {
        roomUpdateCallback = b.roomUpdateCallback;
        roomStatusUpdateCallback = b.roomStatusUpdateCallback;
        messageListener = b.messageListener;
        autoMatchCriteria = b.autoMatchCriteria;
        playersToInvite = b.playersToInvite;
        invitationId = b.invitationId;
        variant = b.variant;
    }

    /**
     * exclusiveBitMask is dropped here; the service's criteria carry it as well.
     */
    public static Bundle createAutoMatchCriteria(int minPlayers, int maxPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt(EXTRA_MIN_AUTOMATCH_PLAYERS, minPlayers);
        criteria.putInt(EXTRA_MAX_AUTOMATCH_PLAYERS, maxPlayers);
        return criteria;
    }

    public static Builder builder(RoomUpdateCallback callback) {
        return new Builder(callback);
    }

    public static final class Builder {
        private final RoomUpdateCallback roomUpdateCallback;
        private RoomStatusUpdateCallback roomStatusUpdateCallback;
        private OnRealTimeMessageReceivedListener messageListener;
        private Bundle autoMatchCriteria;
        private final ArrayList<String> playersToInvite = new ArrayList<>();
        private String invitationId;
        private int variant = -1;

        private Builder(RoomUpdateCallback callback) {
            roomUpdateCallback = callback;
        }

        public Builder setOnMessageReceivedListener(OnRealTimeMessageReceivedListener listener) {
            messageListener = listener;
            return this;
        }

        public Builder setRoomStatusUpdateCallback(RoomStatusUpdateCallback callback) {
            roomStatusUpdateCallback = callback;
            return this;
        }

        public Builder setAutoMatchCriteria(Bundle criteria) {
            autoMatchCriteria = criteria;
            return this;
        }

        public Builder setVariant(int variant) {
            this.variant = variant;
            return this;
        }

        public Builder addPlayersToInvite(ArrayList<String> playerIds) {
            playersToInvite.addAll(playerIds);
            return this;
        }

        public Builder setInvitationIdToAccept(String invitationId) {
            this.invitationId = invitationId;
            return this;
        }

        public RoomConfig build() {
            return new RoomConfig(this);
        }
    }
}
