/* Stand-in for the authentication service (not served): accounts live in memory on this device. */
package com.google.firebase.auth;

public final class FacebookAuthProvider {
    public static final String PROVIDER_ID = "facebook.com";

    /**
     * No social-login server is here to resolve the access token, so the stand-in takes the token
     * itself as the identity of the social account.
     */
    public static AuthCredential getCredential(String accessToken) {
        return new AuthCredential(PROVIDER_ID, accessToken);
    }
}
