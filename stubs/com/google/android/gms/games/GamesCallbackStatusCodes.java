/* Stand-in for the games services (not served): clients of the in-process GamesServer. */
package com.google.android.gms.games;

public final class GamesCallbackStatusCodes {
    public static final int OK = 0;
}
