/* Stand-in for the games services (not served): clients of the in-process GamesServer. */
package com.google.android.gms.games;

public final class GamesActivityResultCodes {
    /** The waiting room's answer when the player left the room. */
    public static final int RESULT_LEFT_ROOM = 10005;
}
