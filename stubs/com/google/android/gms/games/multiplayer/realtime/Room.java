/* Stand-in for the games services (not served): clients of the in-process GamesServer. */
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public class Room {
    private final String roomId;
    private final ArrayList<Participant> participants = new ArrayList<>();

    public Room(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    public ArrayList<Participant> getParticipants() {
        return new ArrayList<>(participants);
    }

    /** The participant id of a player in this room, or null. */
    public String getParticipantId(String playerId) {
        for (Participant p : participants) {
            if (p.getPlayerId().equals(playerId)) return p.getParticipantId();
        }
        return null;
    }

    public void add(Participant participant) {
        participants.add(participant);
    }

    public Participant participant(String participantId) {
        for (Participant p : participants) {
            if (p.getParticipantId().equals(participantId)) return p;
        }
        return null;
    }
}
