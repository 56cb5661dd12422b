package com.evvolia.s1945iii_gg;

import android.os.Bundle;
import android.util.Log;

import com.evvolia.utils.UtilActivity;

/**
 * The game's launcher activity. It starts what nothing else starts: the ads SDK and the Firebase
 * handler (created with the activity, started and stopped with it). It holds the player's state
 * that the Java side asks for: the Play Pass entitlement, the GDPR consent and the social login
 * (id, token, signed in), all as the native side reports them.
 */
public class Strikers1945iii extends UtilActivity {
    /**
     * Static, so it is null before the first onCreate and holds the newest activity's handler
     * after a re-create.
     */
    private static AppFirebase appFirebase;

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
        // Created after the ads SDK starts. connectCheck runs once per create, while start and
        // stop follow the visible lifecycle.
        appFirebase = new AppFirebase(this);
        appFirebase.connectCheck();
    }

    @Override
    protected void onStart() {
        super.onStart();
        appFirebase.start();
    }

    @Override
    protected void onStop() {
        // Stopped before super.onStop, the reverse of onStart, where it starts after super.
        appFirebase.stop();
        super.onStop();
    }

    /** The handler the native side posts its Firebase requests to. */
    public static AppFirebase getAppFirebase() {
        return appFirebase;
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

    /** The native side reports the player's GDPR consent (none until it does). */
    public static void setAgreeGDPR(boolean value) {
        agreeGDPR = value;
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

    /** The native side reports the social login: the account id and its access token, or nulls after a log-out. */
    public static void setFacebookLogin(String userId, String accessToken) {
        userId_2 = userId;
        token = accessToken;
        // Signed in depends on the id alone, so a non-null id with a null token still counts as
        // signed in.
        fbSignedIn = userId != null;
    }
}
