/* Stand-in for the sign-in service (not served): one account per device, kept in preferences once signed in. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    /** The sign-in screen's answer: the chosen account signs in (and is kept); none means cancelled (12501). */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(GoogleSignIn.EXTRA_ACCOUNT);
        if (email == null) {
            return new GoogleSignInResult(null, new Status(12501, "Sign in cancelled"));
        }
        GoogleSignIn.store().edit().putString("account", email).apply();
        return new GoogleSignInResult(new GoogleSignInAccount(email), new Status(0, "Signed in"));
    }
}
