// Stand-in for Firebase Authentication (com.google.firebase.auth): a signed-in user, made by FirebaseAuth.
package com.google.firebase.auth;

/**
 * This stub is a concrete class, unlike Firebase Authentication, where FirebaseUser is abstract.
 */
public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;
    private final boolean anonymous;

    FirebaseUser(String uid, String email, String displayName, boolean anonymous) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isAnonymous() {
        return anonymous;
    }
}
