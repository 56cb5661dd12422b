/* Stand-in for the authentication service (not served): accounts live in memory on this device. */
package com.google.firebase.auth;

/** A sign-in credential of a provider: the provider id and the provider's user id. */
public class AuthCredential {
    final String providerId;
    final String providerUid;

    AuthCredential(String providerId, String providerUid) {
        this.providerId = providerId;
        this.providerUid = providerUid;
    }
}
