/*
 * Runs one workout session at a time on a background thread that the constructor starts. The
 * public start, pause, resume, stop and cancel methods only put a requested WorkoutState on a
 * queue. The worker thread takes requests off that queue and applies them through handleRunning,
 * handlePaused, completeWorkout or handleInactive. About once a second while RUNNING, the worker
 * also calls updateMetrics. That method reads the sensor, updates heart rate, zone, calorie and
 * intensity totals, pushes them into the shared WorkoutData, and may trigger a spoken status
 * through TextToSpeech. Most state is guarded by this object's monitor. workoutActive and ttsBusy
 * are atomics that are read without the lock. applySettings, which startWorkout calls first, must
 * run before any metrics update, because the update reads settings and zoneManager.
 */
package co.lantavio.cardiomez.services;

import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import co.lantavio.cardiomez.shared.common.HeartRateIntensityFormula;
import co.lantavio.cardiomez.shared.common.HrmSensor;
import co.lantavio.cardiomez.shared.common.UserSettings;
import co.lantavio.cardiomez.shared.common.Utils;
import co.lantavio.cardiomez.shared.common.WorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutState;
import co.lantavio.cardiomez.shared.common.WorkoutType;
import co.lantavio.cardiomez.shared.common.WorkoutZoneInfo;
import co.lantavio.cardiomez.shared.common.WorkoutZoneManager;
import co.lantavio.cardiomez.userdata.TtsSettings;
import timber.log.Timber;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class WorkoutController {
    private final BackgroundService service;
    private final WorkoutData workoutData;
    /**
     * Unbounded, so put never blocks. Requests are applied in arrival order, at most one per pass
     * of the worker loop.
     */
    private final LinkedBlockingQueue<WorkoutState> stateQueue;

    private TextToSpeech tts;
    private AudioManager audioManager;
    private HrmSensor sensor;
    private WorkoutZoneManager zoneManager;

    /**
     * Wall-clock start of the session. Active time is the current time minus this value, minus the
     * pauses.
     */
    private long startTimeMillis;
    /**
     * Start of the pause in progress. A value of 0 means no pause is open.
     */
    private long pausedAtMillis;
    /**
     * Sum of the pauses that have ended. An open pause is added only when RUNNING resumes.
     */
    private long totalPausedMillis;
    private int elapsedSeconds;

    private int currentHeartRate;
    private int avgHeartRate;
    private int maxHeartRate;
    private int currentIntensity;
    private int avgIntensity;
    private int maxIntensity;
    private double calories;
    private double caloriesPerHour;
    private int heartRateZone;
    private int avgZone;
    private int maxZone;
    private Map<Integer, Integer> zonePercents;
    /**
     * Start of the next calorie slice. It is moved forward past pauses so that paused time never
     * adds calories.
     */
    private long lastCalorieTimeMillis;
    private int lastZone;
    /**
     * Value of elapsedSeconds when speech last went ahead. The minute trigger in shouldAnnounce
     * measures from this point.
     */
    private int lastAnnounceSeconds;

    private UserSettings settings;
    private TtsSettings ttsSettings = new TtsSettings();

    /**
     * Set when speech starts. It is cleared only by clearTtsBusy and startWorkout, so until then,
     * non-urgent speech is skipped.
     */
    private AtomicBoolean ttsBusy = new AtomicBoolean(false);
    private AtomicBoolean workoutActive = new AtomicBoolean(false);

    /**
     * Running totals behind avgHeartRate. They are long so a long session cannot overflow the sum.
     */
    private long heartRateSampleCount = 0;
    private long heartRateSum = 0;

    /**
     * Index is the zone number and slot 0 is unused. Arrays.asList gives fixed-size lists, so set
     * works but add would throw.
     */
    private List<Integer> zoneStartHrs = Arrays.asList(0, 0, 0, 0, 0, 0);
    private List<String> zoneNames = Arrays.asList("","","","","","");

    public WorkoutController(HrmSensor sensor, BackgroundService service, TextToSpeech tts, AudioManager audioManager) {
        this.service = service;
        this.sensor = sensor;
        this.tts = tts;
        this.audioManager = audioManager;
        this.workoutData = new WorkoutData();
        this.lastZone = workoutData.getCurrentZone();
        this.stateQueue = new LinkedBlockingQueue<WorkoutState>();

        // Zones 1 to 5 are pre-filled with 0, so the five get calls that updateMetrics passes on
        // find a value before any percentages are computed.
        zonePercents = new HashMap<Integer, Integer>(5);
        zonePercents.put(1, 0);
        zonePercents.put(2, 0);
        zonePercents.put(3, 0);
        zonePercents.put(4, 0);
        zonePercents.put(5, 0);

        // The thread starts here and runs for as long as service.isActive() is true. Each
        // constructed controller starts its own thread.
        startWorkerThread();
    }

    /**
     * Activates current workout processing, if needed
     */
    private synchronized void handleRunning() {
        // A request that arrives while the sensor is disconnected is dropped, not retried, and the
        // state stays as it was. A start dropped this way leaves no active workout.
        if (!sensor.isConnected()) {
            workoutActive.set(getWorkoutState() == WorkoutState.RUNNING || getWorkoutState() == WorkoutState.PAUSED);
            return;
        }

        WorkoutState state = getWorkoutState();
        // Counters and times for a new session are reset by startWorkout before it enqueues
        // RUNNING, not here.
        if (state == WorkoutState.INACTIVE || state == WorkoutState.COMPLETED) {
            workoutData.setWorkoutState(WorkoutState.RUNNING);
            speakIfEnabled(ttsSettings.startText);
            Timber.d("Initialized new workout.");
        } else if (state == WorkoutState.PAUSED) {
            // Adds the pause that just ended to totalPausedMillis, moves the calorie slice past it,
            // and zeroes pausedAtMillis. After that, updateMetrics no longer subtracts it as an
            // ongoing pause, so it is counted once. A negative span, from the clock being set
            // back, is ignored.
            if (pausedAtMillis > 0) {
                long currentTimeMillis = System.currentTimeMillis();
                long timePausedMillis = currentTimeMillis - pausedAtMillis;
                if (timePausedMillis > 0) {
                    totalPausedMillis += timePausedMillis;
                    lastCalorieTimeMillis += timePausedMillis;
                }
                pausedAtMillis = 0;
            }

            // A RUNNING request while already RUNNING matches no branch and is ignored.
            workoutData.setWorkoutState(WorkoutState.RUNNING);
            speakIfEnabled(ttsSettings.startText);
        }
    }

    /**
     * A zone change is checked first. The interval check follows. Example: triggerMinutes 5 gives
     * 300 s, so with the last announcement at 600 s, the check is true from elapsed 900 s on. A
     * triggerMinutes of 0 makes it true on every update.
     */
    private boolean shouldAnnounce() {
        if (ttsSettings.triggerHrZoneChange && heartRateZone != lastZone) return true;

        if (ttsSettings.triggerMinutesEnabled) {
            int announceIntervalSeconds = ttsSettings.triggerMinutes * 60;
            if (elapsedSeconds - lastAnnounceSeconds >= announceIntervalSeconds) {
                return true;
            }
        }

        return false;
    }

    /**
     * If the thread is interrupted while putting, the request is dropped without notice and the
     * interrupt flag stays cleared.
     */
    private void enqueueState(WorkoutState state) {
        try {
            stateQueue.put(state);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Skipped when the TextToSpeech or AudioManager reference is null.
     */
    private void speak(String text, boolean urgent) {
        if (tts == null || audioManager == null) return;

        // getAndSet claims the flag and reads its old value in one step. An urgent message still
        // speaks over a busy flag, but it leaves the flag set.
        boolean wasBusy = ttsBusy.getAndSet(true);
        if (wasBusy && !urgent) return;

        // Any speech that goes ahead, including start or pause prompts, restarts the minute
        // announcement interval.
        lastAnnounceSeconds = elapsedSeconds;

        // Asks for transient focus that lets other audio duck rather than stop. No focus listener
        // is registered.
        audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        Bundle bundle = new Bundle();
        bundle.putDouble("volume", ttsSettings.feedbackVolume);

        HashMap<String, String> parms = new HashMap<String, String>();
        parms.put(TextToSpeech.Engine.KEY_PARAM_VOLUME, Double.toString(ttsSettings.feedbackVolume));
        parms.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "WorkoutInfoManager");
        // QUEUE_ADD plays after anything already queued, so even urgent text waits its turn.
        tts.speak(text, TextToSpeech.QUEUE_ADD, parms);
    }

    /**
     * Only the spoken prompts and status announcements are gated by statsEnabled. speakText and
     * speakSensorConnectionLost call speak directly.
     */
    private void speakIfEnabled(String text) {
        if (!ttsSettings.statsEnabled) return;
        speak(text, false);
    }

    /**
     * Gets current heart rate and updates all metrics
     */
    private synchronized void updateMetrics() {
        // Example: start at T, 60 000 ms of ended pauses, now T+600 000 gives 540 s. If a pause
        // also opened at T+500 000, another 100 000 ms comes off, giving 440 s. The worker calls
        // this only while RUNNING, so the open-pause branch runs only from completeWorkout.
        long currentTimeMillis = System.currentTimeMillis();
        long workoutTimeMillis = currentTimeMillis - startTimeMillis;

        // If the ended pauses add up to more than the wall time, for example after a clock change,
        // they are not subtracted.
        if (totalPausedMillis <= workoutTimeMillis) {
            workoutTimeMillis -= totalPausedMillis;
        }

        if (getWorkoutState() == WorkoutState.PAUSED && pausedAtMillis > 0) {
            long pauseDuration = currentTimeMillis - pausedAtMillis;
            if (pauseDuration > 0) {
                workoutTimeMillis -= pauseDuration;
                // A stop while paused burns no calories for the pause.
                lastCalorieTimeMillis += pauseDuration;
            }
        }

        if (workoutTimeMillis < 0) {
            workoutTimeMillis = 0;
        }

        elapsedSeconds = (int)(workoutTimeMillis / 1000);

        // A reading of 0 or less counts as no reading. The totals then keep their last values, but
        // currentHeartRate 0 is still written to WorkoutData.
        currentHeartRate = sensor.getHeartRate();
        if (currentHeartRate > 0) {
            // write current heart rate in at 1 sps
            addHeartRateSample(currentHeartRate);

            // catch up in 10 second increments
            if (elapsedSeconds % 10 == 0) {
                // The sample list is meant to hold one value per active second. Updates come
                // slightly more than 1000 ms apart, so seconds get skipped. On each exact multiple
                // of 10, the gap is padded with the current rate. Example: at 30 s with 27
                // samples, three copies are added. A list that is longer than elapsedSeconds is
                // never trimmed.
                while (workoutData.getHeartRateSamples().size() < elapsedSeconds) {
                    addHeartRateSample(currentHeartRate);
                }
            }

            // The max and the average are updated before the zone and intensity steps because
            // those steps read them.
            maxHeartRate = Math.max(currentHeartRate, maxHeartRate);
            updateAverageHeartRate();
            updateHrZone();
            updateAvgZone();
            updateMaxZone();
            updateCalories();
            updateZonePercents();
            updateIntensities();
        }

        workoutData.updateActiveWorkoutDetails(
                elapsedSeconds,
                currentHeartRate,
                avgHeartRate,
                maxHeartRate,
                currentIntensity,
                avgIntensity,
                maxIntensity,
                calories,
                caloriesPerHour,
                heartRateZone,
                avgZone,
                maxZone,
                zonePercents.get(1),
                zonePercents.get(2),
                zonePercents.get(3),
                zonePercents.get(4),
                zonePercents.get(5),
                settings.MaxHeartRate,
                zoneStartHrs,
                zoneNames);

        // Compares against lastZone from the previous update, so lastZone must be updated only
        // after this check.
        if (shouldAnnounce()) {
            announceStatus();
        }

        lastZone = heartRateZone;
    }

    /**
     * Synchronized and reentrant, so calls from inside updateMetrics already hold the lock.
     */
    private synchronized void addHeartRateSample(int heartRate) {
        workoutData.getHeartRateSamples().add(heartRate);
    }

    private void updateAverageHeartRate() {
        if (currentHeartRate > 0) {
            heartRateSum += currentHeartRate;
            heartRateSampleCount++;
            // Integer division truncates. Example: a sum of 455 over 3 samples gives 151.
            avgHeartRate = (int)(heartRateSum / heartRateSampleCount);
        }
    }

    private void updateCalories() {
        double weight = settings.IsMetric ? settings.Weight : Utils.lbsToKg(settings.Weight);
        long currentTimeMillis = System.currentTimeMillis();
        // The slice runs from the last update, or from the end of a pause, up to now. Example: a
        // 2.5 s slice makes caloriesPerHour equal to kcals times 1440. The constant 3600 divides
        // by a double, so the division is not integer division.
        double duration = (double)(currentTimeMillis - lastCalorieTimeMillis) / 1000;
        if (duration > 0) {
            double kcals = Utils.calcCaloriesBurned(settings.Age, weight, currentHeartRate, duration, settings.IsMale, settings.CalorieCorrection);
            calories += kcals;
            caloriesPerHour = kcals * (3600 / duration);
        }
        // The marker still moves forward when the slice is zero or negative, so that span is never
        // charged later.
        lastCalorieTimeMillis = currentTimeMillis;
    }

    private void updateZonePercents() {
        // Computed over every stored sample, including the padded copies.
        zoneManager.calculatePercentInZones(workoutData.getHeartRateSamples(), zonePercents);
    }

    private void updateIntensities() {
        // Results are truncated to int. The formula is chosen by settings.HrIntensityFormula.
        currentIntensity = (int)HeartRateIntensityFormula.calculateIntensity(
                settings.HrIntensityFormula,
                currentHeartRate,
                settings.MaxHeartRate,
                settings.RestingHeartRate);

        avgIntensity = (int)HeartRateIntensityFormula.calculateIntensity(
                settings.HrIntensityFormula,
                avgHeartRate,
                settings.MaxHeartRate,
                settings.RestingHeartRate);

        maxIntensity = (int)HeartRateIntensityFormula.calculateIntensity(
                settings.HrIntensityFormula,
                maxHeartRate,
                settings.MaxHeartRate,
                settings.RestingHeartRate);
    }


    private synchronized void clearHeartRateSamples() {
        this.workoutData.getHeartRateSamples().clear();
    }


    private void startWorkerThread() {
        Timber.d("Starting workout thread.");

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The poll waits at most 200 ms, so the loop wakes several times a second even
                // when no requests arrive.
                long lastUpdateTimeMillis = System.currentTimeMillis();
                while (service.isActive()) {
                    WorkoutState state = pollState();

                    if (state != null) {
                        switch (state) {
                            case RUNNING:
                                handleRunning();
                                break;
                            case PAUSED:
                                handlePaused();
                                break;
                            case COMPLETED:
                                completeWorkout();
                                break;
                            case INACTIVE:
                                handleInactive();
                                break;
                        }
                    }

                    long currentTimeMillis = System.currentTimeMillis();
                    // lastUpdateTimeMillis advances only while RUNNING or PAUSED. After an idle
                    // stretch, the first pass that finds RUNNING updates at once.
                    if (currentTimeMillis - lastUpdateTimeMillis > 1000) {
                        WorkoutState workoutState = getWorkoutState();
                        if (workoutState == WorkoutState.RUNNING) {
                            updateMetrics();
                        }

                        if (workoutState == WorkoutState.RUNNING || workoutState == WorkoutState.PAUSED) {
                            lastUpdateTimeMillis = currentTimeMillis;
                        }
                    }
                }
            }
        }).start();
    }

    private void updateAvgZone() {
        // Without a positive MaxHeartRate in the settings, the earlier zone value is kept.
        // updateHrZone and updateMaxZone follow the same rule.
        if (currentHeartRate > 0 && settings.MaxHeartRate > 0) {
            avgZone = zoneManager.getZoneForHr(avgHeartRate);
        }
    }

    /**
     * Updates 'heartRateZone' field with current zone
     */
    private void updateHrZone() {
        if (currentHeartRate > 0 && settings.MaxHeartRate > 0) {
            heartRateZone = zoneManager.getZoneForHr(currentHeartRate);
        }
    }

    private void updateMaxZone() {
        if (maxHeartRate > 0 && settings.MaxHeartRate > 0) {
            maxZone = zoneManager.getZoneForHr(maxHeartRate);
        }
    }

    /**
     * Returns null both on timeout and on interrupt, and the loop treats either one as no request.
     */
    private WorkoutState pollState() {
        try {
            return stateQueue.poll(200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * Reads the values last pushed into WorkoutData, not this object's fields.
     */
    private String describeState() {
        return "[ " +
                "cur=" + workoutData.getCurHeartRate() +
                ", avg=" + workoutData.getAvgHeartRate() +
                ", max=" + workoutData.getMaxHeartRate() +
                ", cals=" + workoutData.getCaloriesBurned() +
                ", zone=" + workoutData.getCurrentZone() +
                ", active=" + workoutData.getActiveSeconds() +
                " ]";
    }

    private synchronized void completeWorkout() {
        WorkoutState workoutState = getWorkoutState();

        // A stop while PAUSED still runs a final update, with the open pause taken out of the
        // active time.
        if (workoutState == WorkoutState.RUNNING || workoutState == WorkoutState.PAUSED) {
            updateMetrics();
            // Replaces the last per-update rate with the average over active time. Example: 300
            // kcal in 1800 s is 0.5 h, giving 600 kcal/h. With 0 active seconds the rate is 0.
            double activeHours = (double)workoutData.getActiveSeconds() / 3600d;
            double caloriesPerHour = activeHours > 0 ? workoutData.getCaloriesBurned() / activeHours : 0;
            workoutData.setCaloriesPerHour(caloriesPerHour);
            workoutData.setEndTime(new Date());
            workoutData.setWorkoutState(WorkoutState.COMPLETED);

            Timber.d("Workout completed: %s", describeState());
            speakIfEnabled(ttsSettings.completeText);

            // pausedAtMillis is logged as it stands and is nonzero when the stop came during a
            // pause.
            service.logDebug(
                    String.format(
                            "WI - completed: %d, %s, %s, %d, %d, %s, %f, %f, %s, %d, %d, %f, %f",
                            workoutData.getWorkoutId(),
                            Utils.toStorageDateFormat(workoutData.getStartTime()),
                            Utils.toStorageDateFormat(workoutData.getEndTime()),
                            pausedAtMillis,
                            totalPausedMillis,
                            settings.IsMale,
                            settings.Age,
                            settings.Weight,
                            settings.IsMetric,
                            workoutData.getAvgHeartRate(),
                            workoutData.getActiveSeconds(),
                            settings.CalorieCorrection,
                            workoutData.getCaloriesBurned()));
        }

        // Cleared even when the request found no running or paused workout.
        workoutActive.set(false);
    }

    /**
     * Cancel sets INACTIVE from any state. It does no final update, sets no end time and does not
     * clear samples.
     */
    private synchronized void handleInactive() {
        workoutData.setWorkoutState(WorkoutState.INACTIVE);
        workoutActive.set(false);
    }

    private synchronized void handlePaused() {
        // Pausing works only from RUNNING. A second pause is ignored, so the first pausedAtMillis
        // is kept.
        if (getWorkoutState() == WorkoutState.RUNNING) {
            workoutData.setWorkoutState(WorkoutState.PAUSED);
            pausedAtMillis = System.currentTimeMillis();
            speakIfEnabled(ttsSettings.pauseText);
        }
    }

    public synchronized boolean hasHeartRateSamples() {
        return workoutData.getHeartRateSamples().size() > 0;
    }

    /**
     * Read without the lock. It turns true as soon as startWorkout runs, before the worker applies
     * RUNNING.
     */
    public boolean isWorkoutActive() {
        return workoutActive.get();
    }

    public void clearTtsBusy() {
        ttsBusy.set(false);
    }

    /**
     * Like resume, stop and cancel, this only queues a request. getWorkoutState may still return
     * the old state until the worker applies it.
     */
    public synchronized void pauseWorkout() {
        service.logDebug("WI - pause workout");
        enqueueState(WorkoutState.PAUSED);
    }

    public synchronized void resumeWorkout() {
        service.logDebug("WI - resume workout");
        enqueueState(WorkoutState.RUNNING);
    }

    /**
     * Urgent, so it bypasses both ttsBusy and statsEnabled.
     */
    public void speakSensorConnectionLost() {
        speak(ttsSettings.sensorConnectionLostText, true);
    }

    public void speakText(String text) {
        speak(text, false);
    }

    public synchronized void startWorkout(WorkoutType workoutType, UserSettings userSettings, TtsSettings ttsSettings) {
        Timber.d("startWorkout(): userSettings = %s, ttsSettings = %s", userSettings, ttsSettings);

        // The settings are applied even when the start request is then ignored.
        applySettings(userSettings);

        WorkoutState workoutState = getWorkoutState();
        if (workoutState == WorkoutState.RUNNING || workoutState == WorkoutState.PAUSED) {
            service.logDebug("WI - ignoring start request, workout already in progress");
            return;
        }

        workoutActive.set(true);
        heartRateSampleCount = 0;
        heartRateSum = 0;
        maxHeartRate = 0;
        elapsedSeconds = 0;

        clearHeartRateSamples();
        startTimeMillis = System.currentTimeMillis();

        pausedAtMillis = 0;
        totalPausedMillis = 0;

        lastCalorieTimeMillis = startTimeMillis;
        calories = 0;

        setTtsSettings(ttsSettings);
        ttsBusy.set(false);
        lastAnnounceSeconds = 0;

        workoutData.setWorkoutId(startTimeMillis);
        workoutData.setStartTime(new Date());
        workoutData.setEndTime(null);
        workoutData.setWorkoutType(workoutType);
        // Seeds WorkoutData with zeros and with zone 1 for the current, average and max zones
        // until the first update arrives.
        workoutData.updateActiveWorkoutDetails(
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                1,
                1,
                1,
                0,
                0,
                0,
                0,
                0,
                userSettings.MaxHeartRate,
                zoneStartHrs,
                zoneNames);

        lastZone = workoutData.getCurrentZone();

        service.logDebug(String.format(
                "WI - start workout: %s, %s, %f, %f, %s, %d, %f, %s, %s",
                workoutType.getName(),
                userSettings.IsMale,
                userSettings.Age,
                userSettings.Weight,
                userSettings.IsMetric,
                userSettings.MaxHeartRate,
                userSettings.CalorieCorrection,
                userSettings.Membership,
                ttsSettings.statsEnabled));

        // The worker applies the start later. If the sensor is not connected then, handleRunning
        // drops it.
        enqueueState(WorkoutState.RUNNING);
    }

    public synchronized void stopWorkout() {
        service.logDebug("WI - stop workout");
        enqueueState(WorkoutState.COMPLETED);
    }

    /**
     * A null value leaves the current TTS settings in place.
     */
    public synchronized void setTtsSettings(TtsSettings ttsSettings) {
        if (ttsSettings != null) {
            this.ttsSettings = ttsSettings;
        }
    }

    public synchronized void applySettings(UserSettings userSettings) {
        this.settings = userSettings;
        zoneManager = new WorkoutZoneManager(userSettings.WorkoutZoneInfoMap);

        // The loop indexes both six-slot lists by zone number, so every zone from MIN_ZONE to
        // MAX_ZONE must be within 0 to 5. WorkoutZoneInfoMap needs an entry for each of them, or
        // getZoneStartHr is called on null.
        zoneStartHrs.set(0, 0); // (no zone 0 HR)
        zoneNames.set(0, "");
        for (int zone = WorkoutZoneManager.MIN_ZONE; zone <= WorkoutZoneManager.MAX_ZONE; zone++) {
            WorkoutZoneInfo zoneInfo = userSettings.WorkoutZoneInfoMap.get(zone);
            zoneStartHrs.set(zone, zoneInfo.getZoneStartHr());
            zoneNames.set(zone, zoneInfo.getName());
        }
    }

    public synchronized void cancelWorkout() {
        service.logDebug("WI - cancel workout");
        enqueueState(WorkoutState.INACTIVE);
    }

    /**
     * Built under the lock, so it cannot interleave with a metrics update or a state change.
     */
    public synchronized WorkoutData copyWorkoutData(boolean includeSamples) {
        return new WorkoutData(workoutData, includeSamples);
    }

    public synchronized WorkoutState getWorkoutState() {
        return workoutData.getWorkoutState();
    }

    /**
     * Speaks current HR zone, etc
     */
    public synchronized void announceStatus() {
        StringBuilder sb = new StringBuilder();

        if (ttsSettings.metricsDuration) {
            // Example: 45 s rounds up to 1 minute and uses the single-minute text, while 150 s
            // gives 2 and uses durationText.
            int minutes = elapsedSeconds / 60;
            if (minutes < 1) minutes = 1;

            if (minutes == 1) {
                sb.append(String.format(ttsSettings.durationTextSingle, minutes));
            } else {
                sb.append(String.format(ttsSettings.durationText, minutes));
            }
            sb.append(" ");
        }

        if (ttsSettings.metricsHeartRate) {
            sb.append(String.format(ttsSettings.heartRateText, currentHeartRate));
            sb.append(" ");
        }

        if (ttsSettings.metricsHeartRateAvg) {
            sb.append(String.format(ttsSettings.heartRateAvgText, avgHeartRate));
            sb.append(" ");
        }

        if (ttsSettings.metricsHeartRateMax) {
            sb.append(String.format(ttsSettings.heartRateMaxText, maxHeartRate));
            sb.append(" ");
        }

        if (ttsSettings.metricsCalories) {
            // Only exactly 1.0 uses the singular text. For example, 1.4 kcal uses caloriesText
            // with 1.
            if (calories == 1.0) {
                sb.append(String.format(ttsSettings.caloriesTextSingle, (int)calories));
            } else {
                sb.append(String.format(ttsSettings.caloriesText, (int)calories));
            }
            sb.append(" ");
        }

        if (ttsSettings.metricsHeartRateZone) {
            // Zones outside 1 to 5 add only the space. That still makes the message non-empty, so
            // it is spoken.
            switch (heartRateZone) {
                case 1:
                    sb.append(ttsSettings.heartRateZone1Text);
                    break;
                case 2:
                    sb.append(ttsSettings.heartRateZone2Text);
                    break;
                case 3:
                    sb.append(ttsSettings.heartRateZone3Text);
                    break;
                case 4:
                    sb.append(ttsSettings.heartRateZone4Text);
                    break;
                case 5:
                    sb.append(ttsSettings.heartRateZone5Text);
                    break;
            }
            sb.append(" ");
        }

        String message = sb.toString();
        if (!TextUtils.isEmpty(message)) {
            // The message keeps its trailing space. Spoken output still depends on statsEnabled
            // and on ttsBusy being clear.
            speakIfEnabled(message);
        }
    }
}
