/* Stand-in for the sign-in service (not served): one account per device, kept in preferences once signed in. */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    /** The extra of the sign-in screen's result that names the chosen account. */
    public static final String EXTRA_ACCOUNT = "authAccount";

    private static Context appContext;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        appContext = activity.getApplicationContext();
        return new GoogleSignInClient();
    }

    /** Where the device's signed-in account is kept. */
    static SharedPreferences store() {
        return appContext.getSharedPreferences("standin_signin", Context.MODE_PRIVATE);
    }
}
