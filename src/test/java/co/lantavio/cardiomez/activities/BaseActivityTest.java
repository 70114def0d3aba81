/*
 * Robolectric tests of the start-up that every screen shares and of storing the user's settings in
 * the signed-in user's Firestore document. Each test starts screens or managers through
 * ScreenTest's helpers, lets queued work run, then compares the current account, the user
 * manager's state and the stored document. The checks come after the work has run, since sign-in
 * and loading do not complete inside the calls that start them.
 */
package co.lantavio.cardiomez.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.shared.common.UserData;
import co.lantavio.cardiomez.userdata.UserDataManager;
import co.lantavio.cardiomez.userdata.WorkoutDataManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The user flow every screen starts with, and the user's settings going to Users/{uid}.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest extends ScreenTest {

    @Test
    public void firstStartSignsInAnonymouslyAndCreatesTheUsersData() {
        HomeActivity home = launch(HomeActivity.class, null);

        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        assertNotNull(user);
        assertTrue(user.isAnonymous());
        assertTrue(userDocument(user).get().getResult().exists());
        // The screen's manager takes its account id from the account the first start created.
        assertEquals(user.getUid(), home.userManager.getAccountId());
        assertTrue(home.userManager.isDataLoaded());
    }

    @Test
    public void storedDataIsLoadedAndAFailedReadOverwritesNothing() {
        FirebaseUser user = signInAnonymously();
        UserData stored = new UserData();
        stored.setWeight(88);
        userDocument(user).set(stored);

        // With the network off the read fails, and the screen keeps the placeholder account id
        // "unknown" instead of loading.
        FirebaseFirestore.getInstance().disableNetwork();
        HomeActivity home = launch(HomeActivity.class, null);
        assertEquals("unknown", home.userManager.getAccountId());

        FirebaseFirestore.getInstance().enableNetwork();
        // The stored weight of 88 survives the failed start, so that start wrote no defaults over
        // it.
        assertEquals(88, userDocument(user).get().getResult().toObject(UserData.class).getWeight(), 0);
        // A screen started with the network back loads the same document normally.
        SettingsActivity settings = launch(SettingsActivity.class, null);
        assertEquals(user.getUid(), settings.userManager.getAccountId());
        assertEquals(88, settings.userManager.getWeight(), 0);
    }

    @Test
    public void aSettingChangedIsStoredWhenTheScreenStopsAndReadBack() {
        // Built by hand rather than through launch, so the test holds the controller and can drive
        // pause and stop itself.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        idle();
        CheckBox keepScreenOn = controller.get().findViewById(R.id.switchKeepScreenOn);
        assertFalse(keepScreenOn.isChecked());
        keepScreenOn.performClick();
        // Stopping the screen is what stores the change; the check below reads through a separate
        // manager, so it sees only what reached the document.
        controller.pause().stop();
        idle();

        UserDataManager reader = new UserDataManager(app.getResources(), new WorkoutDataManager());
        // A one-element array, since the lambda may change an effectively final variable's
        // contents but not the variable.
        boolean[] loaded = {false};
        reader.initializeForUser(FirebaseAuth.getInstance().getCurrentUser(), () -> loaded[0] = true);
        idle();
        assertTrue(loaded[0]);
        assertTrue(reader.isKeepScreenOnEnabled());
    }

    @Test
    public void logInAndOutFromSettingsChangeTheProfile() {
        SettingsActivity settings = launch(SettingsActivity.class, null);
        TextView profileName = settings.findViewById(R.id.txtProfileName);
        assertEquals(settings.getString(R.string.pref_profile_name_not_signed_in), profileName.getText().toString());

        // An empty address signs in no one.
        enterLoginAddress(settings, "");
        assertEquals(settings.getString(R.string.login_no_email), ShadowToast.getTextOfLatestToast());
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());

        enterLoginAddress(settings, "ann@example.com");
        assertFalse(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        // The profile name shows the part of the address before the @.
        assertEquals("ann", profileName.getText().toString());
        assertEquals("ann@example.com", ((TextView) settings.findViewById(R.id.txtEmail)).getText().toString());

        // With an account signed in, the same menu item logs out instead of opening the address
        // dialog.
        shadowOf(settings).clickMenuItem(R.id.action_log_in_or_out);
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
        // Logging out restarts at the home screen and closes settings.
        assertNotNull(nextStarted(HomeActivity.class));
        assertTrue(settings.isFinishing());
    }

    private static void enterLoginAddress(SettingsActivity settings, String address) {
        // The dialog's view is the EditText itself, and its positive button submits the address.
        shadowOf(settings).clickMenuItem(R.id.action_log_in_or_out);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(address);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
