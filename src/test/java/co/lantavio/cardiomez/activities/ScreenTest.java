/*
 * Gives the screen tests their common setup and helpers. Before each test, the tests sign out and
 * turn the Firestore network on. Activities are launched with the main looper drained afterwards,
 * and started intents are searched by target class.
 */
package co.lantavio.cardiomez.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the screen tests share: each starts signed out and online, and the Firebase stand-ins'
 * state lives for the whole run, so every test works under its own new user.
 */
abstract class ScreenTest {

    protected Application app;

    @Before
    public void startSignedOut() {
        // Kept for the shadow lookups of started activities, services and broadcasts.
        app = RuntimeEnvironment.getApplication();
        FirebaseAuth.getInstance().signOut();
        FirebaseFirestore.getInstance().enableNetwork();
    }

    @After
    public void goOnline() {
        // The network is re-enabled after each test as well, so a test that went offline does not
        // carry that into the next.
        FirebaseFirestore.getInstance().enableNetwork();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, and the idle that follows
        // runs the work it posted to the main looper.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    static FirebaseUser signInAnonymously() {
        // getResult is read at once, so the sign-in task must already be complete when
        // signInAnonymously returns.
        return FirebaseAuth.getInstance().signInAnonymously().getResult().getUser();
    }

    static DocumentReference userDocument(FirebaseUser user) {
        return FirebaseFirestore.getInstance().collection("Users").document(user.getUid());
    }

    /** The next activity started of the given type, skipping others started before it; null if none. */
    Intent nextStarted(Class<? extends Activity> type) {
        Intent intent;
        // Each call consumes intents from the queue, so any it skips are gone for later calls.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Intents without a component are skipped.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }
}
