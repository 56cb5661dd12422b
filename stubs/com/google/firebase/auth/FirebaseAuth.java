/* Stand-in for the authentication service (not served): accounts live in memory on this device. */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();

    private final Map<String, FirebaseUser> usersByEmail = new ConcurrentHashMap<>();
    private final List<FirebaseUser> users = new CopyOnWriteArrayList<>();
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The listener hears the current state at once, then every sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> listener.onAuthStateChanged(this));
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private Task<AuthResult> signedIn(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener l : listeners) main.post(() -> l.onAuthStateChanged(this));
        // The task is already complete when it is returned, where Firebase completes it later,
        // after a server round trip.
        return Tasks.forResult(new AuthResult(user));
    }

    public void signOut() {
        if (currentUser == null) return;
        currentUser = null;
        for (AuthStateListener l : listeners) main.post(() -> l.onAuthStateChanged(this));
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = usersByEmail.get(email);
        if (user == null) {
            return Tasks.forException(new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                    "There is no user record corresponding to this identifier."));
        }
        if (!user.password.equals(password)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                    "The password is invalid."));
        }
        return signedIn(user);
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Nothing checks the email format or the password's strength here, unlike Firebase, which
        // rejects a password shorter than six characters.
        if (usersByEmail.containsKey(email)) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                    "The email address is already in use by another account."));
        }
        FirebaseUser user = new FirebaseUser(newUid(), email, password);
        usersByEmail.put(email, user);
        users.add(user);
        return signedIn(user);
    }

    /** Signs in the user the credential's account is linked to; an unknown account gets a new user. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user = linkedUser(credential);
        if (user == null) {
            user = new FirebaseUser(newUid(), null, null);
            user.providerData.add(new UserInfo(credential.providerId, credential.providerUid));
            users.add(user);
        }
        return signedIn(user);
    }

    Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        FirebaseUser owner = linkedUser(credential);
        if (owner != null && owner != user) {
            return Tasks.forException(new FirebaseAuthUserCollisionException("ERROR_CREDENTIAL_ALREADY_IN_USE",
                    "This credential is already associated with a different user account."));
        }
        if (owner == null) user.providerData.add(new UserInfo(credential.providerId, credential.providerUid));
        return Tasks.forResult(new AuthResult(user));
    }

    private FirebaseUser linkedUser(AuthCredential credential) {
        for (FirebaseUser u : users) {
            for (UserInfo info : u.getProviderData()) {
                if (info.getProviderId().equals(credential.providerId) && info.getUid().equals(credential.providerUid)) return u;
            }
        }
        return null;
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
