/*
 * Tests UserDataManager against FirebaseAuth and Firestore, idling the main looper after each step
 * so the loads and writes complete. One test stores a free member with Google Fit on and expects
 * loading to turn it off both in the manager and in the stored document. The other creates two
 * users in turn and expects the second's stored and in-memory weight to be the default, not the
 * weight set for the first.
 */
package co.lantavio.cardiomez.userdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.lantavio.cardiomez.shared.common.MembershipType;
import co.lantavio.cardiomez.shared.common.UserData;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserDataManagerTest {

    @Test
    public void freeMembershipTurnsGoogleFitOffAndStoresIt() {
        FirebaseAuth.getInstance().signInAnonymously();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        DocumentReference userDoc = FirebaseFirestore.getInstance().collection("Users").document(user.getUid());
        UserData data = new UserData();
        data.setMembershipType(MembershipType.FREE);
        data.setGoogleFitEnabled(true);
        // The stored document starts with Google Fit on, to be turned off when loaded.
        userDoc.set(data);

        UserDataManager manager = new UserDataManager(RuntimeEnvironment.getApplication().getResources(), new WorkoutDataManager());
        // An array, since the lambda cannot assign a local variable.
        boolean[] loaded = {false};
        manager.initializeForUser(user, () -> loaded[0] = true);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(loaded[0]);
        assertFalse(manager.isGoogleFitEnabled());
        // The stored document is read back, so the change must have been written, not only held in
        // memory.
        assertFalse(userDoc.get().getResult().toObject(UserData.class).isGoogleFitEnabled());
    }

    @Test
    public void aNewUserIsStoredWithItsOwnDataNotThePreviousUsers() {
        UserDataManager manager = new UserDataManager(RuntimeEnvironment.getApplication().getResources(), new WorkoutDataManager());
        FirebaseAuth.getInstance().signInWithEmail("first@example.com");
        manager.createUserData(FirebaseAuth.getInstance().getCurrentUser(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // A weight set for the first user, which must not carry over to the second.
        manager.setWeight(95);

        FirebaseAuth.getInstance().signInWithEmail("second@example.com");
        FirebaseUser second = FirebaseAuth.getInstance().getCurrentUser();
        manager.createUserData(second, null);
        shadowOf(Looper.getMainLooper()).idle();

        DocumentReference secondDoc = FirebaseFirestore.getInstance().collection("Users").document(second.getUid());
        // The default comes from a fresh UserData, so it holds whatever that default is.
        assertEquals(new UserData().getWeight(), secondDoc.get().getResult().toObject(UserData.class).getWeight(), 0);
        assertEquals(new UserData().getWeight(), manager.getWeight(), 0);
    }
}
