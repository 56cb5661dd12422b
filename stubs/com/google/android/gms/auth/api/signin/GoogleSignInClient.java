/* Stand-in for the sign-in service (not served): one account per device, kept in preferences once signed in. */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    /** The action of the sign-in screen, which answers with the chosen account in GoogleSignIn.EXTRA_ACCOUNT. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Succeeds with the account signed in before on this device; fails with SIGN_IN_REQUIRED (4) otherwise. */
    public Task<GoogleSignInAccount> silentSignIn() {
        String email = GoogleSignIn.store().getString("account", null);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(4, "Sign in required")));
        }
        return Tasks.forResult(new GoogleSignInAccount(email));
    }

    public Task<Void> signOut() {
        GoogleSignIn.store().edit().remove("account").apply();
        return Tasks.forResult(null);
    }
}
