/*
 * Robolectric tests of the workout details screen against one workout saved for a fresh anonymous
 * user. The @Before method creates the user data, saves a workout with known numbers and keeps the
 * reference to its document in the user's Workouts collection, so each test can open the screen
 * and compare both what it shows and what is stored. open() passes the workout id as the screen's
 * extra; waitFor polls for steps the screen delays; message() and stored() give null for no
 * showing dialog and for a deleted document, which the assertNull checks rely on.
 */
package co.lantavio.cardiomez.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.cardiomez.CardioMezApplication;
import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.adapters.WorkoutTypeItem;
import co.lantavio.cardiomez.shared.common.FirebaseWorkoutData;
import co.lantavio.cardiomez.shared.common.MembershipType;
import co.lantavio.cardiomez.shared.common.WorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutTypeManager;
import co.lantavio.cardiomez.userdata.UserDataManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The workout details screen, opened with a saved workout's id once its user is loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailsScreenTest extends ScreenTest {

    /**
     * Both the workout id and its start time in milliseconds; the document id is its decimal
     * string.
     */
    private static final long ID = 1700000000000L;
    private UserDataManager user;
    private DocumentReference doc;
    private SharedPreferences prefs;

    @Before
    public void saveWorkoutOfNewUser() {
        // The application's own manager, the instance the screen reads, not a new one.
        user = ((CardioMezApplication) app).getUserDataManager();
        FirebaseUser account = signInAnonymously();
        // No callback is passed; idling afterwards lets creation finish, which isDataLoaded
        // confirms.
        user.createUserData(account, null);
        idle();
        assertTrue(user.isDataLoaded());
        prefs = PreferenceManager.getDefaultSharedPreferences(app);

        WorkoutData workout = new WorkoutData();
        workout.setWorkoutId(ID);
        workout.setStartTime(new Date(ID));
        workout.setActiveSeconds(61);
        workout.setAvgHeartRate(140);
        workout.setMaxHeartRate(170);
        workout.setAvgIntensity(70);
        workout.setMaxIntensity(90);
        workout.setCaloriesBurned(300.6);
        workout.setCaloriesPerHour(600);
        workout.setWorkoutType(new WorkoutTypeManager(app.getResources()).getWorkoutType("Running"));
        // Zones 2 and 3 share the time, zone 1 has none and zones 4 and 5 are left unset.
        workout.setPercentTimeInZone(1, 0);
        workout.setPercentTimeInZone(2, 50);
        workout.setPercentTimeInZone(3, 50);
        workout.setHeartRateSamples(new ArrayList<>(Arrays.asList(110, 125, 131, 118)));
        workout.setNotes("Felt good");
        workout.setUserMaxHeartRate(170);
        // Index 0 carries no zone in either list, so zone n reads index n: zone 1 starts at 85 bpm
        // and zone 5 at 153.
        workout.setZoneStartHrs(Arrays.asList(0, 85, 102, 119, 136, 153));
        workout.setZoneNames(Arrays.asList("", "Warm-up", "Fitness", "Endurance", "Hardcore", "Red line"));
        ((CardioMezApplication) app).getWorkoutDataManager().saveWorkout(workout);
        idle();
        // stored() reads this document, the workout under the user's Workouts collection.
        doc = userDocument(account).collection("Workouts").document(Long.toString(ID));
    }

    private DetailsActivity open() {
        return launch(DetailsActivity.class, new Intent(app, DetailsActivity.class).putExtra("ARG_WORKOUT_ID", ID));
    }

    /** Lets the screen's one-second delayed step run, until it has done what is asked. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Ten seconds of real time, polling every 50 ms and idling the main looper each time; on
        // timeout it returns quietly and the caller's assertion reports the failure.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < end) {
            Thread.sleep(50);
            idle();
        }
    }

    private static String text(DetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static AlertDialog latestAlert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        // Null both when no dialog was shown and when the latest one is closed, so a closed dialog
        // does not count as a prompt.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private FirebaseWorkoutData stored() {
        DocumentSnapshot snapshot = doc.get().getResult();
        // Null once the document is gone, which the delete test asserts.
        return snapshot.exists() ? snapshot.toObject(FirebaseWorkoutData.class) : null;
    }

    @Test
    public void showsTheSavedWorkoutWithTimeInZoneRoundingGivenToTheFirstZoneWithTime() {
        DetailsActivity activity = open();
        assertEquals("Running", text(activity, R.id.txtDetailsWorkoutType));
        // 61 active seconds through the H:MM:SS format.
        assertEquals("0:01:01", text(activity, R.id.txtDetailsDuration));
        // 300.6 calories show as 300, so the value is cut off, not rounded.
        assertEquals("300", text(activity, R.id.txtDetailsCaloriesBurned));
        assertEquals("600", text(activity, R.id.txtDetailsCaloriesPerHour));
        assertEquals("140", text(activity, R.id.txtDetailsAverageHr));
        assertEquals("70%", text(activity, R.id.txtDetailsAverageIntensity));
        assertEquals("170", text(activity, R.id.txtDetailsMaxHr));
        assertEquals("90%", text(activity, R.id.txtDetailsMaxIntensity));
        assertEquals("Felt good", text(activity, R.id.txtNotes));
        assertFalse(text(activity, R.id.txtDetailsDate).isEmpty());
        // 61 s at 50% + 50% gives 30 + 30; the lost second goes to zone 2, the first with time.
        assertEquals("0:00:00\t\t\tWarm-up", text(activity, R.id.txtDetailsTimeZone1));
        assertEquals("0:00:31\t\t\tFitness", text(activity, R.id.txtDetailsTimeZone2));
        assertEquals("0:00:30\t\t\tEndurance", text(activity, R.id.txtDetailsTimeZone3));
        assertEquals("0:00:00\t\t\tRed line", text(activity, R.id.txtDetailsTimeZone5));

        PieData pie = ((PieChart) activity.findViewById(R.id.pieChart)).getData();
        // Two slices: only zones 2 and 3 have time.
        assertEquals(2, pie.getDataSetByIndex(0).getEntryCount());
        // Both slices hold 50, so entry 1 is 50 whichever zone it is.
        assertEquals(50f, ((PieEntry) pie.getDataSetByIndex(0).getEntryForIndex(1)).getValue(), 0f);
        LineData line = ((LineChart) activity.findViewById(R.id.heartRateLineChart)).getData();
        // One line entry per sample; entry 2 is the third sample, 131 bpm.
        assertEquals(4, line.getDataSetByIndex(0).getEntryCount());
        assertEquals(131f, line.getDataSetByIndex(0).getEntryForIndex(2).getY(), 0f);
    }

    @Test
    public void typeAndNotesChangesAreSaved() throws Exception {
        DetailsActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_change_workout_type);
        idle();
        // The type picker is a fragment found by its tag, and its list sits in the fragment's
        // dialog.
        DialogFragment typeDialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WorkoutTypeDialog");
        ListView types = typeDialog.getDialog().findViewById(R.id.listViewWorkoutTypes);
        // The chosen name is read from the adapter before the click, so the test does not depend
        // on the list's order.
        int position = 3;
        String chosen = ((WorkoutTypeItem) types.getAdapter().getItem(position)).getWorkoutType().getName();
        // No row view is needed here; the position also serves as the row id.
        types.performItemClick(null, position, position);
        idle();

        shadowOf(activity).clickMenuItem(R.id.action_edit_notes);
        AlertDialog notes = latestAlert();
        ((EditText) shadowOf(notes).getView()).setText("Hard intervals");
        notes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Once the notes show, both changes are expected in the stored document.
        waitFor(() -> "Hard intervals".equals(text(activity, R.id.txtNotes)));

        assertEquals("Hard intervals", text(activity, R.id.txtNotes));
        FirebaseWorkoutData saved = stored();
        assertEquals("Hard intervals", saved.getNotes());
        assertEquals(chosen, saved.getWorkoutType().getName());
        assertEquals(chosen, text(activity, R.id.txtDetailsWorkoutType));
    }

    @Test
    public void deleteRemovesTheDocumentAndClosesTheScreen() throws Exception {
        DetailsActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        // The confirmation alert's positive button deletes.
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(stored());
        // The screen finishes after its delayed step, so the test polls instead of asserting at
        // once.
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void csvExportAttachesTheSamplesAndFreeMembersGetTheUpgradeAlert() throws Exception {
        // Granted up front so the export does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A made-up mail app that accepts plain-text sends, so the share intent has a target to
        // resolve.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);

        DetailsActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_export_to_csv);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started intent is a chooser; the send intent inside it carries the CSV as its
        // stream.
        Uri attachment = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is found by its last path segment in the cache directory, where the CSV
        // writer puts its files.
        List<String> rows = Files.readAllLines(new File(app.getCacheDir(), attachment.getLastPathSegment()).toPath());
        // The last four rows are the samples as second and bpm, from second 0; the header lines
        // sit above them.
        assertEquals(Arrays.asList("0,110", "1,125", "2,131", "3,118"), rows.subList(rows.size() - 4, rows.size()));

        // Switched to FREE only after the first export, which went through under the membership a
        // new user starts with.
        user.setMembershipType(MembershipType.FREE);
        shadowOf(activity).clickMenuItem(R.id.action_export_to_csv);
        assertEquals(app.getString(R.string.upgrade_to_enable_csv_export_feature), message(latestAlert()));
        // No chooser is started for a FREE member.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void missingIdShowsTheLoadFailureAlert() {
        // An intent without ARG_WORKOUT_ID.
        launch(DetailsActivity.class, new Intent(app, DetailsActivity.class));
        assertEquals(app.getString(R.string.error_dialog_text_failed_to_load_workout), message(latestAlert()));
    }

    @Test
    public void promptCountdownBranches() {
        // Not yet due: no prompt.
        open();
        // With the countdown as a new user has it, opening shows no dialog.
        assertNull(message(latestAlert()));

        // Due: the feedback prompt; liking it on a trial skips the rate prompt and restarts the count.
        prefs.edit().putInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", 0).apply();
        // A count of 0 makes this open due.
        open();
        AlertDialog feedback = latestAlert();
        assertEquals(app.getString(R.string.prompt_feedback), message(feedback));
        feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(user.isLiked());
        // 99 is only the fallback for a missing key; the positive answer reset the count to 15.
        assertEquals(15, prefs.getInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", 99));

        // Due again for a liking member: straight to the rate prompt; "No" switches prompts off.
        user.setMembershipType(MembershipType.PRO);
        // PRO with the earlier like brings the rate prompt straight away.
        prefs.edit().putInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", 0).apply();
        open();
        AlertDialog rate = latestAlert();
        assertEquals(app.getString(R.string.prompt_rate), message(rate));
        rate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // -1 switches the countdown off, and declining leaves the user not rated.
        assertEquals(-1, prefs.getInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", 99));
        assertFalse(user.isRated());
    }
}
