package io.selvedex.sdk.component;

import android.util.Log;

/**
 * The SDK's log. The flag says whether the line may also go out in a release build; every line
 * goes to the Android log under the tag "abx".
 */
public final class AbxLog {
    /**
     * Every SDK line shares this tag, so filtering the log by "abx" shows all of them.
     */
    public static final String TAG = "abx";

    public static void d(String message, boolean always) {
        Log.d(TAG, message);
    }

    public static void i(String message, boolean always) {
        Log.i(TAG, message);
    }

    public static void v(String message, boolean always) {
        Log.v(TAG, message);
    }

    public static void w(String message, boolean always) {
        Log.w(TAG, message);
    }

    public static void e(String message, boolean always) {
        Log.e(TAG, message);
    }
}
