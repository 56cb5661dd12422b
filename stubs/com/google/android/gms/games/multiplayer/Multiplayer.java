/* Stand-in for the games services (not served): clients of the in-process GamesServer. */
package com.google.android.gms.games.multiplayer;

public final class Multiplayer {
    /** The extra of the inbox screen's answer: the chosen Invitation. */
    public static final String EXTRA_INVITATION = "invitation";
}
