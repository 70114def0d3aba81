/*
 * Drives the settings, heart rate settings and voice settings screens under Robolectric by
 * clicking rows and answering the dialogs they open. Each test then checks three things: the text
 * shown on screen, the in-memory UserDataManager, and the stored user document. signIn runs before
 * every test and fixes the manager and account that open, stored and the assertions share. answer
 * always acts on the most recently shown AlertDialog, so each row click must be followed by its
 * answer before the next click. Persistence is checked by reading the document before and after
 * the controller is paused and stopped.
 */
package co.lantavio.cardiomez.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import co.lantavio.cardiomez.CardioMezApplication;
import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.shared.common.UserData;
import co.lantavio.cardiomez.userdata.TtsSettings;
import co.lantavio.cardiomez.userdata.UserDataManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three settings screens, opened as the app opens them, for a freshly signed-in user.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest extends ScreenTest {

    /**
     * The application's manager that the screens edit in memory; tests read it to see a change
     * took effect before anything reaches the document.
     */
    private UserDataManager user;
    /**
     * Account from ScreenTest's anonymous sign-in, used only to locate the document that stored()
     * reads.
     */
    private FirebaseUser account;

    @Before
    public void signIn() {
        user = ((CardioMezApplication) app).getUserDataManager();
        account = signInAnonymously();
    }

    /**
     * Builds the activity from an explicit Intent for its own class, runs it through setup and
     * idles so pending loads finish. The assertion makes a test fail here, not at a later row
     * check, when user data never loaded.
     */
    private <T extends BaseActivity> ActivityController<T> open(Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, new Intent(app, type)).setup();
        idle();
        assertTrue(user.isDataLoaded());
        return controller;
    }

    private static TextView text(BaseActivity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Depth-first search that tests the root itself first and returns the first matching view; it
     * returns null when nothing matches, which makes answer throw NullPointerException.
     */
    private static <V extends View> V find(View root, Class<V> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                V found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Sets the latest dialog's picker or text field and presses its OK button. */
    private static void answer(Object value) {
        // Only valid right after a row click has shown a dialog; the cast requires it to be an
        // android.app.AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        View view = shadowOf(dialog).getView();
        // An Integer goes to the first NumberPicker; any other value is cast to String for the
        // first EditText, so other types fail with ClassCastException.
        if (value instanceof Integer) {
            find(view, NumberPicker.class).setValue((Integer) value);
        } else {
            find(view, EditText.class).setText((String) value);
        }
        // The positive button commits the value through the dialog's listener; idle then runs
        // whatever the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private UserData stored() {
        // getResult is read at once, so the task must already be complete when this runs in the
        // test environment.
        return userDocument(account).get().getResult().toObject(UserData.class);
    }

    @Test
    public void settingsChangesShowAndReachTheUserDocumentOnStop() {
        ActivityController<SettingsActivity> controller = open(SettingsActivity.class);
        SettingsActivity activity = controller.get();
        // A fresh user's default width of 10 minutes; the document is checked to still hold 10
        // before stop.
        assertEquals("10 minutes", text(activity, R.id.txtLiveHrGraph).getText().toString());

        // Changes four settings in turn: graph width to 1, calorie correction to 115,
        // keep-screen-on toggled, gender to female.
        text(activity, R.id.txtLiveHrGraph).performClick();
        answer(1);
        text(activity, R.id.txtCalorieCorrection).performClick();
        answer(115);
        activity.findViewById(R.id.switchKeepScreenOn).performClick();
        activity.findViewById(R.id.radioButtonGenderFemale).performClick();

        assertEquals("1 minute", text(activity, R.id.txtLiveHrGraph).getText().toString());
        // 1.15 times 100 is 114.99999...: the row and the reopened picker round it.
        assertEquals("115 %", text(activity, R.id.txtCalorieCorrection).getText().toString());
        // Reopens the calorie dialog to check the picker starts at 115, not 114; answering 115
        // closes it without a change.
        text(activity, R.id.txtCalorieCorrection).performClick();
        assertEquals(115, find(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getView(), NumberPicker.class).getValue());
        answer(115);
        // The manager already holds the new values, while the document below does not.
        assertEquals(1, user.getLiveHrGraphWidthMinutes());
        assertTrue(user.isKeepScreenOnEnabled());
        assertEquals(10, stored().getLiveHrGraphWidthMinutes());

        // Pause and then stop, in lifecycle order; idle lets the write finish before stored()
        // reads it.
        controller.pause().stop();
        idle();
        UserData data = stored();
        assertEquals(1, data.getLiveHrGraphWidthMinutes());
        // The correction is stored as a fraction, so 115 % becomes 1.15.
        assertEquals(1.15, data.getCalorieCorrection(), 1e-9);
        assertTrue(data.isKeepScreenOnEnabled());
        // String.valueOf compares gender by its text, whatever type getGender returns.
        assertEquals("FEMALE", String.valueOf(data.getGender()));
    }

    @Test
    public void googleFitAccessRefusedShowsThePermissionMessage() {
        SettingsActivity activity = open(SettingsActivity.class).get();
        // Makes the access request refuse; the finally block restores access even if the click
        // throws, so later tests see normal behaviour.
        GoogleApiClient.setAccessGranted(false);
        try {
            activity.findViewById(R.id.switchGoogleFit).performClick();
            idle();
        } finally {
            GoogleApiClient.setAccessGranted(true);
        }
        // The switch stays on in the manager although access was refused; the refusal shows only
        // as the message counted below.
        assertTrue(user.isGoogleFitEnabled());
        ArrayList<View> shown = new ArrayList<>();
        // Searches the whole window for the permission error text, and exactly one view must show
        // it.
        activity.getWindow().getDecorView().findViewsWithText(shown,
                activity.getString(R.string.pref_error_google_fit_permissions), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
    }

    @Test
    public void unitSwitchConvertsTheWeightRoundedToOneDecimal() {
        SettingsActivity activity = open(SettingsActivity.class).get();
        text(activity, R.id.txtWeight).performClick();
        // Weight entered in metric mode is shown with one decimal as 80.0 kg.
        answer("80");
        assertEquals("80.0 kg", text(activity, R.id.txtWeight).getText().toString());

        // Switching to imperial converts the stored weight, not just the label: 80 kg × 2.20462 is
        // 176.37, which rounds to 176.4.
        activity.findViewById(R.id.radioButtonUnitsImperial).performClick();
        assertEquals("176.4 lbs", text(activity, R.id.txtWeight).getText().toString());
        assertEquals(176.4, user.getWeight(), 1e-9);
        assertFalse(user.isMetric());

        // Back to metric: 176.4 / 2.20462 is 80.01, which rounds to 80.0, so the round trip
        // returns exactly 80.
        activity.findViewById(R.id.radioButtonUnitsMetric).performClick();
        assertEquals("80.0 kg", text(activity, R.id.txtWeight).getText().toString());
        assertEquals(80.0, user.getWeight(), 1e-9);
    }

    @Test
    public void zoneStartCascadesUpwardsAndStopsBelow() {
        ActivityController<SettingsHeartRateActivity> controller = open(SettingsHeartRateActivity.class);
        SettingsHeartRateActivity activity = controller.get();
        // The manual radio turns on custom zones; zone 3's default start is 70%.
        activity.findViewById(R.id.radioButtonHeartRateZoneManual).performClick();
        assertTrue(user.isCustomHrZonesEnabled());
        assertTrue(text(activity, R.id.txtValCustomZone3).getText().toString().startsWith("70% ("));

        text(activity, R.id.txtValCustomZone3).performClick();
        answer(98);
        // Raising zone 3 to 98 leaves zone 2 at its default of 60.
        assertEquals(60, user.getCustomZoneStartPercent(2), 1e-9);
        assertEquals("98% (166)", text(activity, R.id.txtValCustomZone3).getText().toString());
        // Zones 4 and 5 are pushed up to 99 and 100, one point apart, so they stay above zone 3.
        assertEquals("99% (168)", text(activity, R.id.txtValCustomZone4).getText().toString());
        assertEquals("100% (170)", text(activity, R.id.txtValCustomZone5).getText().toString());

        text(activity, R.id.txtValCustomZone4).performClick();
        answer(3);
        // Lowering zone 4 to 3 pushes zones 3, 2 and 1 down to 2, 1 and 0, while zone 5 keeps 100.
        assertEquals(2, user.getCustomZoneStartPercent(3), 1e-9);
        assertEquals(1, user.getCustomZoneStartPercent(2), 1e-9);
        assertEquals(0, user.getCustomZoneStartPercent(1), 1e-9);
        assertEquals(100, user.getCustomZoneStartPercent(5), 1e-9);

        controller.pause().stop();
        idle();
        assertEquals(3.0, stored().getCustomZoneStartPercentOfMax(4), 1e-9);
    }

    @Test
    public void heartRateChangesRecomputeZonesAndReachTheUserDocumentOnStop() {
        ActivityController<SettingsHeartRateActivity> controller = open(SettingsHeartRateActivity.class);
        SettingsHeartRateActivity activity = controller.get();
        // The max heart rate row is disabled until the manual formula is chosen.
        assertFalse(activity.findViewById(R.id.txtMaxHeartRate).isEnabled());

        activity.findViewById(R.id.radioButtonMaxHeartRateFormulaManual).performClick();
        assertTrue(activity.findViewById(R.id.txtMaxHeartRate).isEnabled());
        text(activity, R.id.txtMaxHeartRate).performClick();
        answer(200);
        text(activity, R.id.txtRestingHeartRate).performClick();
        answer(50);
        // Karvonen is chosen after both rates are set, so the zones below use resting 50 and max
        // 200.
        activity.findViewById(R.id.radioButtonHeartRateIntensityFormulaKarvonen).performClick();

        assertEquals("200", text(activity, R.id.txtMaxHeartRate).getText().toString());
        assertEquals("50", text(activity, R.id.txtRestingHeartRate).getText().toString());
        assertEquals(activity.getString(R.string.pref_heart_rate_karvonen_desc),
                text(activity, R.id.txtHeartRateIntensityDescTop).getText().toString());
        // Karvonen: 50 + (200 - 50) * 90% = 185, rounded to the nearest beat.
        assertEquals("90% (185)", text(activity, R.id.txtValCustomZone5).getText().toString());

        activity.findViewById(R.id.radioButtonHeartRateZoneManual).performClick();
        text(activity, R.id.txtNameCustomZone1).performClick();
        answer("Easy");
        text(activity, R.id.txtNameCustomZone2).performClick();
        // This name is 21 characters long and is not accepted, so the zone 2 row keeps Fitness.
        answer("A name of twenty-one!");
        assertEquals("Easy", text(activity, R.id.txtNameCustomZone1).getText().toString());
        assertEquals("Fitness", text(activity, R.id.txtNameCustomZone2).getText().toString());
        // Applies the tribe names and starts. 150 is 75% of the max 200; Karvonen would give
        // 162.5.
        activity.findViewById(R.id.btnSetHrTribeValues).performClick();
        assertEquals(activity.getString(R.string.hr_tribe_zone_2), text(activity, R.id.txtNameCustomZone2).getText().toString());
        assertEquals("75% (150)", text(activity, R.id.txtValCustomZone3).getText().toString());

        controller.pause().stop();
        idle();
        UserData data = stored();
        assertEquals(200, data.getMaxHeartRate());
        assertEquals(50, data.getRestingHeartRate());
        assertEquals("KARVONEN", String.valueOf(data.getHrIntensityFormula()));
        // Zone 5's start after the tribe values, as read back from the document.
        assertEquals(95, data.getCustomZoneStartPercentOfMax(5), 1e-9);
    }

    @Test
    public void voiceSwitchesEnableTheRowsAndTheTestSpeaksTheChosenMetrics() {
        ActivityController<SettingsVoiceActivity> controller = open(SettingsVoiceActivity.class);
        SettingsVoiceActivity activity = controller.get();
        View master = activity.findViewById(R.id.switchVoiceFeedbackEnable);
        View calories = activity.findViewById(R.id.switchVoiceFeedbackCalories);
        View interval = activity.findViewById(R.id.txtVoiceFeedbackIntervalSummary);
        // With defaults, the dependent rows start enabled.
        assertTrue(calories.isEnabled() && interval.isEnabled());

        // Turning the master switch off disables the dependent rows and the test button, but
        // leaves the master enabled so it can be turned back on.
        master.performClick();
        assertFalse(user.isVoiceFeedbackEnabled());
        assertTrue(master.isEnabled());
        assertFalse(calories.isEnabled() || interval.isEnabled() || activity.findViewById(R.id.btnVoiceSettingsTest).isEnabled());

        master.performClick();
        // Turning off regular intervals disables only the interval row; metric switches stay
        // usable.
        activity.findViewById(R.id.switchVoiceFeedbackAtRegularIntervals).performClick();
        assertTrue(calories.isEnabled());
        assertFalse(interval.isEnabled());

        text(activity, R.id.txtVoiceFeedbackVolume).performClick();
        // A volume of 40 is shown as 40% and later sent and stored as 0.4.
        answer(40);
        text(activity, R.id.txtVoiceFeedbackInterval).performClick();
        answer(1);
        assertEquals("40%", text(activity, R.id.txtVoiceFeedbackVolumeSummary).getText().toString());
        assertEquals("Every minute", text(activity, R.id.txtVoiceFeedbackIntervalSummary).getText().toString());

        // After these toggles, the spoken test text holds only heart rate and max heart rate.
        calories.performClick();
        activity.findViewById(R.id.switchVoiceFeedbackDuration).performClick();
        activity.findViewById(R.id.switchVoiceFeedbackHeartRateZone).performClick();
        activity.findViewById(R.id.switchVoiceFeedbackMaxHeartRate).performClick();
        activity.findViewById(R.id.btnVoiceSettingsTest).performClick();
        assertEquals("Heart rate 153. Max heart rate 172. ",
                lastBroadcast("com.example.cardiomez.ACTION_SPEAK_TEXT").getStringExtra("com.example.cardiomez.TTS_TEXT"));

        // Pausing alone sends the TTS settings broadcast; the document is written only after stop.
        controller.pause();
        TtsSettings sent = (TtsSettings) lastBroadcast("com.example.cardiomez.ACTION_UPDATE_TTS_SETTINGS")
                .getSerializableExtra("com.example.cardiomez.TTS_SETTINGS");
        assertEquals(0.4, sent.feedbackVolume, 1e-9);
        assertEquals(1, sent.triggerMinutes);
        assertFalse(sent.triggerMinutesEnabled || sent.metricsCalories);
        assertTrue(sent.metricsHeartRateMax);
        controller.stop();
        idle();
        assertEquals(0.4, stored().getFeedbackVolume(), 1e-9);
    }

    /**
     * Scans newest-first, so the latest broadcast with the action wins; throws AssertionError when
     * none was sent.
     */
    private Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("no broadcast " + action);
    }
}
