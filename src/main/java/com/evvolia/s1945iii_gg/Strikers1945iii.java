package com.evvolia.s1945iii_gg;

import android.os.Bundle;
import android.util.Log;

import com.evvolia.utils.UtilActivity;

/**
 * The game's launcher activity. It starts the ads SDK, which nothing else starts, and holds the
 * player's state that the Java side asks for: the Play Pass entitlement, the GDPR consent and the
 * social login (id, token, signed in), all as the native side reports them.
 */
public class Strikers1945iii extends UtilActivity {
    // 2 = Play Pass user (no ads); anything else is not a pass user
    private static int playPassUser = 0;
    private static boolean agreeGDPR = false;
    private static String userId_2 = null;
    private static String token = null;
    private static boolean fbSignedIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Strikers1945iii - onCreate");
        initializeMobileAdsSDK();
    }

    public static int getPlayPassUser() {
        return playPassUser;
    }

    public static void setPlayPassUser(int value) {
        playPassUser = value;
    }

    public static boolean getAgreeGDPR() {
        return agreeGDPR;
    }

    public static String getUserId_2() {
        return userId_2;
    }

    public static String getToken() {
        return token;
    }

    public static boolean FBisSignedIn() {
        return fbSignedIn;
    }
}
