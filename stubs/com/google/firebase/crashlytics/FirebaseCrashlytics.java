// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics), a crash-report service that can't
// be had here: it only logs what reports would carry.
package com.google.firebase.crashlytics;

import timber.log.Timber;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setUserId(String id) {
        Timber.i("Crashlytics user id: %s", id);
    }
}
