// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry serves here. A sign-in
// service is not rebuilt: it keeps one signed-in user in memory. Anonymous sign-in makes a new user with a
// random uid; sign-in by e-mail gives the same uid for the same address and a display name taken from it.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private FirebaseUser currentUser;

    /**
     * Always returns the one instance, while Firebase throws IllegalStateException when no default
     * FirebaseApp has been initialized.
     */
    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInAnonymously() {
        // Firebase gives back the signed-in user when it is already anonymous; this stub always
        // replaces it with a new user and a new uid.
        currentUser = new FirebaseUser(newUid(UUID.randomUUID()), null, null, true);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    /** Fails, leaving the current user as it was, unless the address has a name, an '@' and a domain. */
    public synchronized Task<AuthResult> signInWithEmail(String email) {
        String address = email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
        int at = address.indexOf('@');
        if (at < 1 || at == address.length() - 1) {
            return Tasks.forException(new IllegalArgumentException("The email address is badly formatted."));
        }
        String uid = newUid(UUID.nameUUIDFromBytes(address.getBytes(StandardCharsets.UTF_8)));
        currentUser = new FirebaseUser(uid, address, address.substring(0, at), false);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static String newUid(UUID uuid) {
        return uuid.toString().replace("-", "").substring(0, 28);
    }
}
