/*
 * Drives a workout through the background service. onStart starts the service with a scan and
 * connects Google Fit; onUserReady sets up the views from the user's settings and picks the
 * workout type. Every onWorkoutData broadcast updates the sensor label and, once the user is
 * ready, the state, buttons and charts; a COMPLETED state with a new id triggers
 * onWorkoutCompleted. Button taps only send commands, and the screen changes when the next update
 * arrives.
 */
package co.lantavio.cardiomez.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.dialog.HrmSensorDialog;
import co.lantavio.cardiomez.dialog.WorkoutTypeDialog;
import co.lantavio.cardiomez.shared.common.HrmSensor;
import co.lantavio.cardiomez.shared.common.WorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutState;
import co.lantavio.cardiomez.shared.common.WorkoutType;
import co.lantavio.cardiomez.shared.customviews.HeartRateLineView;
import co.lantavio.cardiomez.shared.customviews.HeartRatePieView;
import co.lantavio.cardiomez.userdata.TtsSettings;

import timber.log.Timber;

import java.util.List;

/**
 * The live workout. The background service runs the workout; this screen sends it the commands
 * and draws each update it broadcasts. When the service reports the workout completed, the
 * screen stores it and opens its details.
 */
public class WorkoutActivity extends BaseActivity implements WorkoutTypeDialog.WorkoutTypeHost {

    private HeartRatePieView heartRatePieView;
    private HeartRateLineView heartRateLineView;
    private TextView sensorText;
    private TextView workoutTypeText;
    private Button startButton;
    private Button pauseButton;
    private Button stopButton;
    private Button cancelButton;
    private Button unlockButton;

    private WorkoutType workoutType;
    /**
     * Last state reported by the service; the buttons and the pause label are drawn from it.
     */
    private WorkoutState workoutState = WorkoutState.INACTIVE;
    /**
     * When true, pause, stop and cancel are disabled until Unlock is tapped.
     */
    private boolean buttonsLocked = false;
    private boolean userReady = false;
    /**
     * Id of the last completed workout stored, so further COMPLETED updates for the same workout
     * are ignored.
     */
    private long savedWorkoutId = WorkoutData.INVALID_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.content_workout, contentFrame);

        sensorText = findViewById(R.id.txtWorkoutSensor);
        workoutTypeText = findViewById(R.id.txtWorkoutType);
        heartRatePieView = findViewById(R.id.liveHeartRatePieView);
        heartRateLineView = findViewById(R.id.liveHeartRateLineView);
        startButton = findViewById(R.id.btnWorkoutStart);
        pauseButton = findViewById(R.id.btnWorkoutPause);
        stopButton = findViewById(R.id.btnWorkoutStop);
        cancelButton = findViewById(R.id.btnWorkoutCancel);
        unlockButton = findViewById(R.id.btnWorkoutUnlock);

        // One listener serves every tappable view, and onButtonClicked dispatches by view id.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(v.getId());
            }
        };
        sensorText.setOnClickListener(listener);
        workoutTypeText.setOnClickListener(listener);
        heartRatePieView.setOnClickListener(listener);
        startButton.setOnClickListener(listener);
        pauseButton.setOnClickListener(listener);
        stopButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);
        unlockButton.setOnClickListener(listener);

        // The state is still INACTIVE here, so only Start shows.
        updateButtons();
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.i("WRK - enter");
        navigationView.getMenu().findItem(R.id.nav_workout).setChecked(true);
        // Asks for a scan every time the screen starts, not only with auto-connect.
        startHrmIfPermitted(true);
        connectFitIfPermitted();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The samples drawn so far come back with a full update.
        hrmService.requestFullWorkoutDataUpdate();
    }

    @Override
    public void onStop() {
        super.onStop();
        Timber.i("WRK - exit");
    }

    @Override
    protected void onUserReady() {
        // Set on each onUserReady, so a changed setting applies when the user is loaded again.
        if (userManager.isKeepScreenOnEnabled()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        heartRatePieView.init(true, userManager.isShowZonePercentDuringWorkout(), true);
        // The width setting is in minutes and init takes seconds: 5 minutes give 300.
        heartRateLineView.init(userManager.getActiveZoneStartHrs(), userManager.getActiveZoneNames(),
                userManager.getMaxHeartRate(), userManager.getLiveHrGraphWidthMinutes() * 60, true, false);

        // A type already picked in the dialog or taken from a running workout survives a later
        // onUserReady. Otherwise the most recent type is used, or running when there is none.
        if (workoutType == null) {
            List<WorkoutType> recentTypes = userManager.getRecentWorkoutTypes();
            workoutType = !recentTypes.isEmpty() ? recentTypes.get(0)
                    : workoutTypeManager.getWorkoutType(getString(R.string.fitness_type_name_running));
            workoutTypeText.setText(workoutType.getName());
        }
        userReady = true;
    }

    private void onButtonClicked(int id) {
        switch (id) {
            case R.id.txtWorkoutSensor:
                // The dialog opens only once the permission is held; otherwise the permission
                // request shows instead.
                if (startHrmIfPermitted(true)) {
                    HrmSensorDialog.newInstance(userManager.getPreferredSensorName())
                            .show(getFragmentManager(), HrmSensorDialog.class.getSimpleName());
                }
                break;
            case R.id.txtWorkoutType:
                // The type can't be changed while a workout runs or is paused, nor before the user
                // is loaded.
                if (userReady && !isWorkoutActive()) {
                    new WorkoutTypeDialog().show(getFragmentManager(), WorkoutTypeDialog.class.getSimpleName());
                }
                break;
            case R.id.liveHeartRatePieView:
                hrmService.giveVoiceFeedbackNow();
                break;
            case R.id.btnWorkoutStart:
                startWorkout();
                break;
            case R.id.btnWorkoutPause:
                // Any state other than RUNNING sends resume; since the button shows only while a
                // workout is active, that means PAUSED.
                if (workoutState == WorkoutState.RUNNING) {
                    hrmService.pauseWorkout();
                } else {
                    hrmService.resumeWorkout();
                }
                break;
            case R.id.btnWorkoutStop:
                hrmService.stopWorkout();
                break;
            case R.id.btnWorkoutCancel:
                hrmService.cancelWorkout();
                break;
            case R.id.btnWorkoutUnlock:
                buttonsLocked = false;
                updateButtons();
                break;
        }
    }

    private void startWorkout() {
        // The service ignores a start without a connected sensor.
        if (!userReady || !hrmService.isConnected()) {
            Toast.makeText(this, R.string.workout_connect_sensor_first, Toast.LENGTH_LONG).show();
            return;
        }
        Timber.i("WRK - start workout: %s", workoutType.getName());
        hrmService.startWorkout(workoutType, createUserSettings(), TtsSettings.fromSettings(userManager, getResources()));
        // Recorded when the start is sent, before the service reports RUNNING.
        userManager.recordRecentWorkout(workoutType);
    }

    private boolean isWorkoutActive() {
        return workoutState == WorkoutState.RUNNING || workoutState == WorkoutState.PAUSED;
    }

    @Override
    public void onWorkoutData(HrmSensor sensor, WorkoutData workout) {
        // The sensor label updates even before the user is ready.
        if (sensor.isConnected()) {
            sensorText.setText(String.format("%s (%s %s)", sensor.getName(), getString(R.string.heart_rate_label), sensor.getHeartRate()));
        } else if (!TextUtils.isEmpty(userManager.getPreferredSensorName())) {
            sensorText.setText(String.format("%s (%s)", userManager.getPreferredSensorName(), getString(R.string.device_is_not_connected)));
        } else {
            sensorText.setText(R.string.pref_sensor_hint);
        }
        // The rest needs the views set up in onUserReady.
        if (!userReady) return;

        WorkoutState state = workout.getWorkoutState();
        // The buttons lock each time the workout starts running, when the user asks for it.
        if (state == WorkoutState.RUNNING && workoutState != WorkoutState.RUNNING) {
            buttonsLocked = userManager.isWorkoutButtonAutoLockEnabled();
        }
        // Stored before updateButtons, which reads it.
        workoutState = state;
        updateButtons();

        // While a workout is active, the service's type replaces the one picked here.
        if (isWorkoutActive()) {
            workoutType = workout.getWorkoutType();
            workoutTypeText.setText(workoutType.getName());
        }
        // Calories are cut to a whole number for the gauge, and the five zone percentages are
        // asked for by zone, 1 to 5.
        heartRatePieView.updateLiveData(sensor.getHeartRate(), workout.getActiveSeconds(), (int) workout.getCaloriesBurned(),
                workout.getCurrentZone(), workout.getPercentTimeInZone(1), workout.getPercentTimeInZone(2),
                workout.getPercentTimeInZone(3), workout.getPercentTimeInZone(4), workout.getPercentTimeInZone(5),
                workout.getCurIntensity(), userManager.isShowIntensityInHeartRateGauge());
        // A non-empty sample list is a full update and replaces the graph; otherwise only the
        // current value is appended, and only while running.
        if (!workout.getHeartRateSamples().isEmpty()) {
            heartRateLineView.setHeartRateSamples(workout.getHeartRateSamples());
        } else if (state == WorkoutState.RUNNING) {
            heartRateLineView.addHeartRateSample(workout.getCurHeartRate());
        }

        // Compared with savedWorkoutId so that a repeated COMPLETED update for the same workout
        // isn't stored twice.
        if (state == WorkoutState.COMPLETED && workout.getWorkoutId() != savedWorkoutId) {
            onWorkoutCompleted(workout);
        }
    }

    /**
     * Stores the completed workout once, resets the service and shows the workout's details.
     */
    private void onWorkoutCompleted(WorkoutData workout) {
        // Set before the save, so the check in onWorkoutData already skips any later update for
        // this id.
        savedWorkoutId = workout.getWorkoutId();
        Timber.i("WRK - workout completed: %s", savedWorkoutId);

        workoutRepository.saveWorkout(workout);
        userManager.incrementWorkoutCount();
        userManager.pushUserDataIfDirty();
        // Counts down the workouts until the details screen asks for feedback (-1 means never).
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to 15: the first completion stores 14, and so on down to 0, where it stays; a
        // stored -1 is never changed.
        int untilFeedback = prefs.getInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", 15);
        if (untilFeedback > 0) {
            prefs.edit().putInt("PREFS_NUM_WORKOUTS_UNTIL_FEEDBACK_REQUEST", untilFeedback - 1).apply();
        }
        // saveWorkoutToFit still returns at once if the Fit client isn't connected.
        if (userManager.isGoogleFitEnabled()) {
            saveWorkoutToFit(workout);
        }
        hrmService.cancelWorkout();

        Intent intent = new Intent(this, DetailsActivity.class);
        intent.putExtra("ARG_WORKOUT_ID", savedWorkoutId);
        startActivity(intent);
    }

    private void updateButtons() {
        boolean active = isWorkoutActive();
        startButton.setVisibility(active ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(active ? View.VISIBLE : View.GONE);
        stopButton.setVisibility(active ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(active ? View.VISIBLE : View.GONE);
        // Unlock shows only while a workout is active and the buttons are locked.
        unlockButton.setVisibility(active && buttonsLocked ? View.VISIBLE : View.GONE);

        // The same button pauses or resumes, and its label follows the current state.
        pauseButton.setText(workoutState == WorkoutState.PAUSED ? R.string.workout_resume : R.string.workout_pause);
        pauseButton.setEnabled(!buttonsLocked);
        stopButton.setEnabled(!buttonsLocked);
        cancelButton.setEnabled(!buttonsLocked);
    }

    /**
     * This and the three methods below answer WorkoutTypeDialog, which this screen hosts.
     */
    @Override
    public List<WorkoutType> getRecentWorkoutTypes() {
        return userManager.getRecentWorkoutTypes();
    }

    @Override
    public List<WorkoutType> getAllWorkoutTypes() {
        return workoutTypeManager.getWorkoutTypes();
    }

    @Override
    public void onWorkoutTypeSelected(WorkoutType type) {
        // Takes effect at the next start; during a workout the type dialog doesn't open.
        workoutType = type;
        workoutTypeText.setText(type.getName());
    }

    @Override
    public Drawable getWorkoutTypeIcon(WorkoutType type) {
        return workoutTypeManager.getIconForWorkoutType(type);
    }
}
