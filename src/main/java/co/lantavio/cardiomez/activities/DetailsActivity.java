/*
 * Shows one stored workout, loaded by the ID in the launching intent, as charts, stats, time per
 * zone and notes, and lets the user edit the notes or type, delete the workout, share a screenshot
 * or email a CSV. onCreate registers this screen as a WorkoutDataManager listener and asks the
 * repository for the workout; onWorkoutLoaded keeps it in the workout field and redraws every view
 * on the UI thread. Edits change that same object and then go through saveWorkout, which writes to
 * the repository and to Google Fit behind a progress dialog closed about a second later. onStart
 * also reads a shared-preferences counter to decide whether to show a feedback or rating prompt.
 */
package co.lantavio.cardiomez.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.dialog.WorkoutTypeDialog;
import co.lantavio.cardiomez.logging.SupportUtils;
import co.lantavio.cardiomez.shared.common.MembershipType;
import co.lantavio.cardiomez.shared.common.Utils;
import co.lantavio.cardiomez.shared.common.WorkoutZoneManager;
import co.lantavio.cardiomez.shared.common.WorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutType;
import co.lantavio.cardiomez.shared.customviews.HeartRateLineView;
import co.lantavio.cardiomez.shared.customviews.HeartRatePieView;
import co.lantavio.cardiomez.userdata.WorkoutDataManager;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.request.DataDeleteRequest;

import timber.log.Timber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Most actions first check that workout is non-null, since it stays null until the repository
 * reports a loaded workout. The screen also hosts WorkoutTypeDialog, which gets its lists and
 * icons from here and reports the chosen type back through onWorkoutTypeSelected.
 */
public class DetailsActivity extends BaseActivity implements WorkoutDataManager.WorkoutDataListener, WorkoutTypeDialog.WorkoutTypeHost {
    private WorkoutData workout;
    /**
     * Taken from the ARG_WORKOUT_ID intent extra in onCreate and kept for logging; INVALID_ID
     * remains when the extra is missing.
     */
    private long workoutId = WorkoutData.INVALID_ID;

    private HeartRatePieView heartRatePieView;
    private HeartRateLineView heartRateLineView;

    private TextView dateText;
    private TextView workoutTypeText;
    private TextView durationText;
    private TextView caloriesBurnedText;
    private TextView caloriesPerHourText;
    private TextView averageHrText;
    private TextView averageIntensityText;
    private TextView maxHrText;
    private TextView maxIntensityText;
    private TextView notesTitleText;
    private TextView notesText;
    private LinearLayout notesSection;
    private LinearLayout appTitleSection;
    /**
     * Keyed by zone number 1 to 5, matching the keys that updateTimeInZoneTexts looks up for each
     * zone.
     */
    private Map<Integer, TextView> timeZoneTexts;

    /**
     * Each progress dialog field is set while its dialog is showing and set back to null by the
     * dialog's dismiss listener, so the delayed dismiss code can tell whether there is still
     * something to close.
     */
    private ProgressDialog savingDialog = null;
    private ProgressDialog deletingDialog = null;

    /**
     * Default shared preferences holding the feedback counter: a positive value counts down, 0
     * means ask now, and -1 means never ask.
     */
    private SharedPreferences prefs;

    /**
     * Builds a CSV file from a copy of the heart rate samples and hands it to an email app. Two
     * failures are handled separately: an IOException while creating the file shows a saving
     * error, and a false result from sendEmailWithAttachment shows that no email app is available.
     */
    private void exportCsv() {
        if(workout == null) {
            return;
        }
        logAnalyticsEvent("ExportedWorkoutToCsv");

        // The same start time fills both the subject and the file header; the filename uses a
        // separate date format, since a filename can't hold every character the display format may
        // contain.
        String dateStr = Utils.toFullDateAndTimeFormat(workout.getStartTime());
        String subject = String.format(getString(R.string.export_to_csv_email_subject), dateStr);
        String header = String.format(getString(R.string.export_to_csv_file_header), dateStr);
        String attachmentFilename = String.format(
                getString(R.string.export_to_csv_filename),
                Utils.toFilenameDateFormat(workout.getStartTime()));

        try {
            if (!SupportUtils.sendEmailWithAttachment(
                    "",
                    subject,
                    "",
                    Utils.createTempWorkoutCsvFile(
                            attachmentFilename,
                            header,
                            new ArrayList<>(workout.getHeartRateSamples()),
                            this),
                    this)) {
                SupportUtils.showAlert(
                        getString(R.string.error),
                        getString(R.string.error_no_email_application),
                        this);
            }
        } catch (IOException e) {
            Timber.i("DTL - failed to export csv: %s", e.getMessage());
            SupportUtils.showAlert(
                    getString(R.string.error),
                    getString(R.string.export_to_csv_error_saving),
                    this);
        }
    }

    /**
     * Shown when the storage permission is refused. The OK button opens this app's system settings
     * page so the user can grant the permission there. Because the dismiss listener runs however
     * the dialog closes, including after OK, the screen always finishes afterwards.
     */
    private void showPermissionDeniedDialog(String message) {
        Timber.i("DTL - refused file permission.");
        AlertDialog alertDialog = new AlertDialog.Builder(DetailsActivity.this).create();
        alertDialog.setTitle(getString(R.string.error));
        alertDialog.setMessage(message);
        alertDialog.setButton(
                AlertDialog.BUTTON_NEUTRAL,
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", "co.lantavio.cardiomez", null));
                        // A new task flag is set so the settings page opens as its own task
                        // instead of on top of this screen.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        }
                        catch (ActivityNotFoundException ane) {
                            Timber.i("DTL - no activity to set app permissions.");
                        }
                    }
                });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        alertDialog.show();
    }

    /**
     * Does nothing until a workout is loaded. Otherwise it shows the saving dialog, writes the
     * workout to the repository and to Google Fit, and schedules the dialog to close about one
     * second later. Every edit path (notes and workout type) ends here.
     */
    private void saveWorkout() {
        if(workout != null) {
            Timber.i("DTL - Saving workout %s", workout.getWorkoutId());
            savingDialog = createProgressDialog(getString(R.string.progress_dialog_text_saving_workout));
            savingDialog.show();
            // Clears the field however the dialog goes away, so dismissSavingDialogLater won't
            // touch a dialog that is already gone.
            savingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    savingDialog = null;
                }
            });
            workoutRepository.saveWorkout(workout);
            saveWorkoutToFit(workout);
            dismissSavingDialogLater();
        }
    }

    /**
     * Takes a screenshot of the details section, stores it in the device's image gallery, and
     * opens a share chooser with the image's URI. Callers make sure the storage permission is
     * granted first.
     */
    private void shareWorkout() {
        if(workout == null) {
            return;
        }

        // Capture screen using the screen section for capture
        logAnalyticsEvent("SharedWorkout");
        // Just for the capture, the app title section is shown and the notes section hidden, so
        // the shared image carries the app name but not the private notes; both are restored right
        // after captureView.
        appTitleSection.setVisibility(View.VISIBLE);
        notesSection.setVisibility(View.INVISIBLE);
        LinearLayout screenSectionView = findViewById(R.id.detailsScreenView);
        Bitmap bitmap = SupportUtils.captureView(screenSectionView, getColor(R.color.defaultWindowBackgroundColor));
        appTitleSection.setVisibility(View.INVISIBLE);
        notesSection.setVisibility(View.VISIBLE);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        // insertImage returns null when the image can't be stored, which the branch below handles
        // by logging and not sharing.
        String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "CardioMez Workout", null);

        if(path != null) {
            Uri screenshotUri = Uri.parse(path);

            // Share it
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // A wildcard MIME type lets any app that accepts a stream show up in the chooser.
            sendIntent.setType("*/*");
            sendIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            startActivity(Intent.createChooser(sendIntent, "Select"));
        } else {
            Timber.i("DTL - aborting share, failed to save image before sharing.");
        }
    }

    /**
     * First prompt of the feedback flow. Liking it marks the user as liked and goes straight to
     * the rating prompt; giving feedback resets the counter to 15 and opens a feedback email;
     * cancelling or backing out sets the counter to -1 so the prompt never shows again.
     */
    private void showFeedbackPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.prompt_feedback);
        builder.setPositiveButton(
                getString(R.string.btn_feedback_like_it),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userManager.setLiked(true);
                        logAnalyticsEvent("LikedFromPrompt");
                        showRatePrompt();
                    }
                });
        builder.setNeutralButton(
                getString(R.string.btn_feedback_give_feedback),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userManager.setGaveFeedback(true);
                        resetFeedbackCount();
                        SupportUtils.sendFeedbackEmail(DetailsActivity.this);
                        logAnalyticsEvent("FeedbackFromPrompt");
                    }
                });
        builder.setNegativeButton(
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disableFeedbackRequest();
                        logAnalyticsEvent("CancelledFeedbackPrompt");
                    }
                });
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        disableFeedbackRequest();
                        logAnalyticsEvent("CancelledFeedbackPrompt");
                    }
                });
        builder.show();
    }

    /**
     * Callers check that workout is non-null before calling this, because the dialog is filled
     * from workout.getNotes().
     */
    private void editNotes() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_workout_notes);

        // Set up the input edit text
        final EditText notesInput = new EditText(this);
        // Multi-line text input with three visible lines, aligned top-left so the text starts at
        // the top of the box.
        notesInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        notesInput.setSingleLine(false);
        notesInput.setLines(3);
        notesInput.setGravity(Gravity.TOP | Gravity.START);
        notesInput.setText(workout.getNotes());
        builder.setView(notesInput);

        // OK writes the text into the workout, refreshes the notes view at once, and then saves;
        // Cancel leaves the workout unchanged.
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Timber.i("DTL - changed notes");
                workout.setNotes(notesInput.getText().toString());
                updateNotes();
                saveWorkout();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Trial members never see the rating prompt; unless requests are disabled (-1), their counter
     * goes back to 15, so the check runs again after more workouts. Other users can rate now,
     * which opens the store and turns requests off; choosing "later" or backing out resets the
     * counter to 15; choosing "no" sets it to -1.
     */
    private void showRatePrompt() {
        if(userManager.getMembershipType() == MembershipType.TRIAL) {
            if (getWorkoutsUntilFeedbackRequest() != -1) {
                resetFeedbackCount();
            }
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name);
        builder.setMessage(R.string.prompt_rate);
        builder.setPositiveButton(
                getString(R.string.btn_rate_ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        userManager.setRated(true);
                        logAnalyticsEvent("RatedFromPrompt");

                        disableFeedbackRequest();

                        SupportUtils.openGooglePlay(DetailsActivity.this);
                    }
                });
        builder.setNeutralButton(
                getString(R.string.btn_rate_later),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        resetFeedbackCount();
                    }
                });
        builder.setNegativeButton(
                getString(R.string.btn_rate_no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        disableFeedbackRequest();
                    }
                });
        builder.setOnCancelListener(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        resetFeedbackCount();
                    }
                });
        builder.show();
    }

    /**
     * The dialog gets its type lists through the WorkoutTypeHost methods and reports the choice
     * through onWorkoutTypeSelected.
     */
    private void showWorkoutTypeDialog() {
        FragmentManager fm = getFragmentManager();
        WorkoutTypeDialog dialog = new WorkoutTypeDialog();
        dialog.show(fm, WorkoutTypeDialog.class.getSimpleName());
    }

    /**
     * The repository callback may come on any thread, so all view updates are sent to the UI
     * thread; runOnUiThread runs the block at once if already on that thread. Callers only call
     * this once workout is non-null, which updateTimeInZoneTexts relies on because it has no null
     * check.
     */
    private void refreshViews() {
        runOnUiThread(new Runnable() {
            public void run() {
                updatePieChart();
                updateHeartRateLine();
                updateStats();
                updateTimeInZoneTexts();
                updateNotes();
            }
        });
    }

    /**
     * The line chart is set up only when there are samples, so an empty workout keeps the view in
     * its initial state; samples are passed as a new list rather than the workout's own
     * collection.
     */
    private void updateHeartRateLine() {
        if (workout != null && workout.getHeartRateSamples().size() > 0) {
            heartRateLineView.init(workout.getZoneStartHrs(), workout.getZoneNames(), workout.getUserMaxHeartRate(), -1, false, true);
            heartRateLineView.setHeartRateSamples(new ArrayList<>(workout.getHeartRateSamples()));
        }
    }

    /**
     * Gives the pie chart the share of time in each of zones 1 to 5, as returned by
     * getPercentTimeInZone.
     */
    private void updatePieChart() {
        if (workout != null) {
            heartRatePieView.setHistoricalData(
                workout.getPercentTimeInZone(1),
                workout.getPercentTimeInZone(2),
                workout.getPercentTimeInZone(3),
                workout.getPercentTimeInZone(4),
                workout.getPercentTimeInZone(5));
        }
    }

    /**
     * Turns each zone's percentage into seconds of active time, truncating each result to an int.
     * Truncation can lose up to a second per zone, so the shown times could add up to less than
     * the duration.
     */
    private void updateTimeInZoneTexts() {
        int totalSeconds = workout.getActiveSeconds();
        int totalAddedSeconds = 0;
        int[] timeInZones = new int[6];

        for(int i = WorkoutZoneManager.MIN_ZONE; i <= WorkoutZoneManager.MAX_ZONE; i++) {
            timeInZones[i] = (int) (totalSeconds * (workout.getPercentTimeInZone(i) / 100.0f));
            totalAddedSeconds += timeInZones[i];
        }

        // Give the seconds lost to rounding to the first zone that has any time
        if(totalAddedSeconds < totalSeconds) {
            for(int i = WorkoutZoneManager.MIN_ZONE; i <= WorkoutZoneManager.MAX_ZONE; i++) {
                if(timeInZones[i] != 0) {
                    timeInZones[i] += (totalSeconds - totalAddedSeconds);
                    break;
                }
            }
        }

        for(int i = WorkoutZoneManager.MIN_ZONE; i <= WorkoutZoneManager.MAX_ZONE; i++) {
            String timeInZoneStr = Utils.secondsToHHMMSS(timeInZones[i]);

            // Each row shows the time as HH:MM:SS, then tab spaces, then the zone's name as held
            // in the workout.
            String text = String.format("%s\t\t\t%s", timeInZoneStr, workout.getZoneNames().get(i));
            timeZoneTexts.get(i).setText(text);
        }
    }

    private void updateStats() {
        if (workout != null) {
            dateText.setText(Utils.toMediumDateTimeFormat(workout.getStartTime()));
            workoutTypeText.setText(workout.getWorkoutType().getName());
            durationText.setText(Utils.secondsToHHMMSS(workout.getActiveSeconds()));
            // Calories are truncated rather than rounded, so 349.8 shows as 349.
            caloriesBurnedText.setText(Integer.toString((int) workout.getCaloriesBurned()));
            caloriesPerHourText.setText(Integer.toString((int) workout.getCaloriesPerHour()));
            averageHrText.setText(Integer.toString(workout.getAvgHeartRate()));
            // Intensities are whole numbers shown with a percent sign, for example 72 shows as
            // "72%".
            averageIntensityText.setText(String.format("%d%%", workout.getAvgIntensity()));
            maxHrText.setText(Integer.toString(workout.getMaxHeartRate()));
            maxIntensityText.setText(String.format("%d%%", workout.getMaxIntensity()));
        }
    }

    private void updateNotes() {
        if(workout != null) {
            notesText.setText(workout.getNotes());
        }
    }

    /**
     * Used after a delete: waits about one second on a background thread, then on the UI thread
     * closes the deleting dialog if it is still showing and finishes the screen. The isDestroyed
     * check skips both steps if the activity was destroyed during the wait.
     */
    private void finishAfterDelay() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed()) {
                            if (deletingDialog != null && deletingDialog.isShowing()) {
                                deletingDialog.dismiss();
                                deletingDialog = null;
                            }

                            closeScreen();
                        }
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Counterpart of finishAfterDelay for saves: after about a second it dismisses the saving
     * dialog on the UI thread, but only if the activity still exists and the dialog is still
     * showing.
     */
    private void dismissSavingDialogLater() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed() && savingDialog != null && savingDialog.isShowing()) {
                            savingDialog.dismiss();
                            savingDialog = null;
                        }
                    }
                });
            }
        });
        t.start();
    }

    /**
     * Deletes heart rate and calorie data and all sessions in the workout's time span from Google
     * Fit. Any exception is logged and dropped, so a Fit failure never stops the local delete that
     * follows in confirmDelete.
     */
    private void deleteFromGoogleFit() {
        Timber.i("DTL - Deleting workout %s from Google Fit", workout.getWorkoutId());
        try {
            Date startTime = workout.getStartTime();
            if(startTime != null) {
                long startTimeMs = startTime.getTime();
                // The window runs from the start time for the active duration plus one extra
                // second. Example: 1800 active seconds gives an end of start + 1,801,000 ms.
                // Nothing is deleted when the workout has no start time.
                long endTimeMs = startTimeMs + (workout.getActiveSeconds() * 1000) + 1000;

                DataDeleteRequest.Builder builder = new DataDeleteRequest.Builder();
                builder.setTimeInterval(startTimeMs, endTimeMs, TimeUnit.MILLISECONDS);
                builder.addDataType(DataType.TYPE_HEART_RATE_BPM);
                builder.addDataType(DataType.TYPE_CALORIES_EXPENDED);
                builder.deleteAllSessions();
                DataDeleteRequest request = builder.build();

                Fitness.HistoryApi.deleteData(fitClient, request);
            }
        } catch (Exception e) {
            Timber.i("DTL - Google Fit exception while deleting: %s", e.toString());
        }
    }

    /**
     * Runs the delete only after the user confirms, and only for a loaded workout with a real ID.
     * Fit data is removed first, but only on a real device with a connected Fit client; then the
     * repository deletes the workout and the screen closes after a short delay.
     */
    private void confirmDelete() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_title_delete);
        builder.setMessage(R.string.dialog_prompt_delete);
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (workout != null && workout.getWorkoutId() != WorkoutData.INVALID_ID) {
                    deletingDialog = createProgressDialog(getString(R.string.progress_dialog_text_deleting_workout));
                    deletingDialog.show();
                    deletingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            deletingDialog = null;
                        }
                    });

                    Timber.i("DTL - Deleting workout %s.", workout.getWorkoutId());

                    if (SupportUtils.isNotEmulator() && fitClient != null && fitClient.isConnected()) {
                        deleteFromGoogleFit();
                    }

                    workoutRepository.deleteWorkout(workout.getWorkoutId());
                    finishAfterDelay();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Timber.i("DTL - user cancelled workout deleting");
            }
        });
        builder.show();
    }

    /**
     * Starts at 15 when the counter has never been written, which is also the value
     * resetFeedbackCount stores.
     */
    private int getWorkoutsUntilFeedbackRequest() {
        return prefs.getInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", 15);
    }

    private boolean shouldRequestFeedback() {
        // True only at exactly 0; the disabled value -1 and any positive count both give false.
        return getWorkoutsUntilFeedbackRequest() == 0;
    }

    private void closeScreen() {
        finish();
    }

    /**
     * Callback from WorkoutTypeDialog: the new type goes into the loaded workout, the stats row is
     * redrawn at once so the new name shows, and the workout is then saved.
     */
    @Override
    public void onWorkoutTypeSelected(WorkoutType type) {
        Timber.i("DTL - changed workout type: %s", type.getName());
        workout.setWorkoutType(type);
        updateStats();
        saveWorkout();
    }

    public void resetFeedbackCount() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST",15);
        editor.apply();
    }

    @Override
    public List<WorkoutType> getAllWorkoutTypes() {
        return workoutTypeManager.getWorkoutTypes();
    }

    /**
     * Left empty: this screen only uses the single workout requested in onCreate.
     */
    @Override
    public void onLatestWorkoutLoaded(WorkoutData workout) { }

    /**
     * Result of loadWorkout. A null workout means the load failed; the user gets an error alert
     * and every action stays blocked by its null check.
     */
    @Override
    public void onWorkoutLoaded(WorkoutData workout) {
        this.workout = workout;
        if(workout != null) {
            refreshViews();
        } else {
            Timber.i("DTL - failed to load workout: %s", this.workoutId);
            SupportUtils.showAlert(
                    "Error",
                    getString(R.string.error_dialog_text_failed_to_load_workout),
                    this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The workout to show comes only from this extra; INVALID_ID remains if it is missing,
        // which shows up as a failed load.
        workoutId = getIntent().getLongExtra("ARG_WORKOUT_ID", WorkoutData.INVALID_ID);

        // The layout is inflated into contentFrame instead of being set as the whole content view.
        getLayoutInflater().inflate(R.layout.content_details, contentFrame);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        heartRatePieView = findViewById(R.id.detailsHeartRatePieView);
        heartRatePieView.init(false, true, true);
        heartRateLineView = findViewById(R.id.heartRateLineView);
        dateText = findViewById(R.id.txtDetailsDate);
        workoutTypeText = findViewById(R.id.txtDetailsWorkoutType);
        durationText = findViewById(R.id.txtDetailsDuration);
        caloriesBurnedText = findViewById(R.id.txtDetailsCaloriesBurned);
        caloriesPerHourText = findViewById(R.id.txtDetailsCaloriesPerHour);
        averageHrText = findViewById(R.id.txtDetailsAverageHr);
        averageIntensityText = findViewById(R.id.txtDetailsAverageIntensity);
        maxHrText = findViewById(R.id.txtDetailsMaxHr);
        maxIntensityText = findViewById(R.id.txtDetailsMaxIntensity);
        notesTitleText = findViewById(R.id.txtNotesTitle);
        notesText = findViewById(R.id.txtNotes);

        timeZoneTexts = new HashMap<>();
        timeZoneTexts.put(1, findViewById(R.id.txtDetailsTimeZone1));
        timeZoneTexts.put(2, findViewById(R.id.txtDetailsTimeZone2));
        timeZoneTexts.put(3, findViewById(R.id.txtDetailsTimeZone3));
        timeZoneTexts.put(4, findViewById(R.id.txtDetailsTimeZone4));
        timeZoneTexts.put(5, findViewById(R.id.txtDetailsTimeZone5));
        notesSection = findViewById(R.id.detailsNotesSection);
        appTitleSection = findViewById(R.id.detailsAppTitleSection);
        // The title section is hidden in normal use and shown only during the share screenshot.
        appTitleSection.setVisibility(View.INVISIBLE);


        // Tapping the workout type, the notes, or the notes title opens the matching editor, but
        // only once a workout has loaded.
        workoutTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(workout != null) {
                    showWorkoutTypeDialog();
                }
            }
        });

        notesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(workout != null) {
                    editNotes();
                }
            }
        });

        notesTitleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(workout != null) {
                    editNotes();
                }
            }
        });

        // Registering before loadWorkout makes sure the loaded result reaches onWorkoutLoaded.
        workoutRepository.addListener(this);
        workoutRepository.loadWorkout(workoutId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_details, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item this screen handles returns true, consuming the tap even if no workout is
        // loaded and nothing happens; other items go to the superclass.
        switch (item.getItemId()) {
            case R.id.action_delete:
                Timber.i("DTL - tapped delete menu");
                if (workout != null) {
                    confirmDelete();
                }
                return true;

            case R.id.action_edit_notes:
                Timber.i("DTL - tapped edit notes menu");
                if (workout != null) {
                    editNotes();
                }
                return true;

            case R.id.action_export_to_csv:
                Timber.i("DTL - tapped export menu");
                if (workout != null) {
                    // CSV export is blocked for free members before any permission check, so they
                    // are never asked for storage access just to be told to upgrade.
                    if(isFreeMembership()) {
                        Timber.i("DTL - can't export, on free membership");
                        SupportUtils.showAppAlert(this, getString(R.string.upgrade_to_enable_csv_export_feature));
                    } else if(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        exportCsv();
                    } else {
                        Timber.i("DTL - can't export, requesting file permission");
                        // Request code 112 sends the answer to the CSV export branch of
                        // onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                112);
                    }
                }
                return true;

            case R.id.action_share:
                Timber.i("DTL - clicked share");
                if (workout != null) {
                    if(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        shareWorkout();
                    } else {
                        Timber.i("DTL - can't share, requesting file permission");
                        // Request code 113 sends the answer to the share branch of
                        // onRequestPermissionsResult; sharing has no membership check.
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                113);
                    }
                }
                return true;

            case R.id.action_change_workout_type:
                Timber.i("DTL - tapped change workout type menu");
                if(workout != null) {
                    showWorkoutTypeDialog();
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 113: {
                // Only a single granted result continues with the action; any other result,
                // including an empty one from an interrupted request, counts as refused and leads
                // to the dialog that closes the screen.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.i("DTL - file permission granted for share");
                    shareWorkout();
                } else {
                    Timber.i("DTL - file permission refused for share");
                    showPermissionDeniedDialog(getString(R.string.share_error_file_permissions));
                }
                break;
            }
            case 112: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Timber.i("DTL - file permission granted for CSV export");
                    exportCsv();
                } else {
                    Timber.i("DTL - file permission refused for CSV export");
                    showPermissionDeniedDialog(getString(R.string.export_to_csv_error_file_permissions));
                }
                break;
            }

            default: {
                // Codes this screen didn't request go to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        Timber.i("DTL - enter - showing workout ID %s", this.workoutId);

        // The listener is registered again here because onStop removes it, so data callbacks only
        // come while the screen is visible.
        connectFitIfPermitted();
        workoutRepository.addListener(this);

        // Prompts only when the counter is exactly 0 and the user hasn't reported a problem: users
        // who have neither liked nor given feedback get the feedback prompt, and the rest get the
        // rating prompt unless they have already rated.
        if(shouldRequestFeedback()) {
            if(!userManager.isReportedProblem()) {
                if (!userManager.isLiked() && !userManager.isGaveFeedback()) {
                    showFeedbackPrompt();
                } else {
                    if (!userManager.isRated()) {
                        showRatePrompt();
                    }
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        workoutRepository.removeListener(this);

        Timber.i("DTL - exit");
    }

    @Override
    public Drawable getWorkoutTypeIcon(WorkoutType type) {
        return workoutTypeManager.getIconForWorkoutType(type);
    }

    @Override
    public List<WorkoutType> getRecentWorkoutTypes() {
        // The user manager's list is returned when it exists; otherwise an empty list, so the
        // dialog never gets null.
        List<WorkoutType> recentTypes = Collections.<WorkoutType>emptyList();
        if(userManager.getRecentWorkoutTypes() != null) {
            recentTypes = userManager.getRecentWorkoutTypes();
        }
        return recentTypes;
    }

    /**
     * Stores -1, which shouldRequestFeedback never treats as due and which showRatePrompt leaves
     * unchanged for trial members.
     */
    public void disableFeedbackRequest() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST",-1);
        editor.apply();
    }
}
