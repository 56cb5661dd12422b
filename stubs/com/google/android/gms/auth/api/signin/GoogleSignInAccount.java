/* Stand-in for the sign-in service (not served): one account per device, kept in preferences once signed in. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    /**
     * Never null here, unlike a sign-in without requestEmail.
     */
    public String getEmail() {
        return email;
    }
}
