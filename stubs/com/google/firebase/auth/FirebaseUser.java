/* Stand-in for the authentication service (not served): accounts live in memory on this device. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseUser {
    private final String uid;
    private final String email;
    final String password;
    final List<UserInfo> providerData = new CopyOnWriteArrayList<>();

    FirebaseUser(String uid, String email, String password) {
        this.uid = uid;
        this.email = email;
        this.password = password;
        providerData.add(new UserInfo("firebase", uid));
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public List<? extends UserInfo> getProviderData() {
        return providerData;
    }

    /**
     * Linking a provider already linked succeeds here; Firebase fails.
     */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }
}
