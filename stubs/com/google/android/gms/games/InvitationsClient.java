/* Stand-in for the games services (not served): clients of the in-process GamesServer. */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class InvitationsClient {
    public static final String ACTION_SHOW_INVITATIONS = "com.google.android.gms.games.SHOW_INVITATIONS";

    private final Player player;

    InvitationsClient(Player player) {
        this.player = player;
    }

    public void registerInvitationCallback(InvitationCallback callback) {
        GamesServer.invitationCallbacks.put(player.getPlayerId(), callback);
    }

    public void unregisterInvitationCallback(InvitationCallback callback) {
        GamesServer.invitationCallbacks.remove(player.getPlayerId(), callback);
    }

    /** The inbox screen answers with the chosen invitation in Multiplayer.EXTRA_INVITATION. */
    public Task<Intent> getInvitationInboxIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_INVITATIONS));
    }
}
