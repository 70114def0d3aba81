/*
 * Tests WorkoutController directly, with a real BackgroundService, a Robolectric TextToSpeech and
 * a sensor object whose heart rate the test sets. The controller's worker thread runs by itself,
 * so tests move Robolectric's clock with ShadowSystemClock and then poll: tick waits for a new
 * heart rate sample, awaitState for a new state. Each test checks one rule through copyWorkoutData
 * or the spoken text: active time and calories, zone percentages, announcements, and a start while
 * running being ignored.
 */
package co.lantavio.cardiomez.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import co.lantavio.cardiomez.shared.common.HeartRateIntensityFormula;
import co.lantavio.cardiomez.shared.common.HrmSensor;
import co.lantavio.cardiomez.shared.common.UserSettings;
import co.lantavio.cardiomez.shared.common.Utils;
import co.lantavio.cardiomez.shared.common.WorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutState;
import co.lantavio.cardiomez.shared.common.WorkoutType;
import co.lantavio.cardiomez.shared.common.WorkoutZoneInfo;
import co.lantavio.cardiomez.userdata.TtsSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * WorkoutController's rules, driven through its public calls while its own worker thread runs.
 * The controller is instrumented so that its clock is Robolectric's, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "co.lantavio.cardiomez.services.WorkoutController")
public class WorkoutControllerTest {

    /**
     * The type start() uses; one test checks that a second start did not replace it.
     */
    private static final WorkoutType RUNNING = new WorkoutType("running", "Running");

    private ServiceController<BackgroundService> service;
    private HrmSensor sensor;
    private TextToSpeech tts;
    private WorkoutController controller;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BackgroundService.class).create();
        // A connected BLE sensor whose heart rate the tests set directly before each reading.
        sensor = new HrmSensor("Steady HRM", true, HrmSensor.Source.BLE);
        tts = new TextToSpeech(context, null);
        // A new controller in each test, on the service whose destruction in tearDown ends its
        // worker.
        controller = new WorkoutController(sensor, service.get(), tts,
                (AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    @After
    public void tearDown() {
        // Ends the controller's worker thread.
        service.destroy();
    }

    @Test
    public void pausedTimeIsNotActiveAndHeartRateStatsCoverEveryReading() throws Exception {
        start(settings(), new TtsSettings());
        sensor.setHeartRate(100);
        // Two readings at 100 before the pause.
        tick(2);

        controller.pauseWorkout();
        awaitState(WorkoutState.PAUSED);
        // Ten paused minutes that must count neither as active time nor toward calories.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        // Lets the worker pass over the paused time before the resume.
        Thread.sleep(500);
        // Set before the resume, so the next reading is 130.
        sensor.setHeartRate(130);
        controller.resumeWorkout();
        awaitState(WorkoutState.RUNNING);
        tick(1);
        controller.stopWorkout();
        awaitState(WorkoutState.COMPLETED);

        WorkoutData data = controller.copyWorkoutData(true);
        // Two ticks before the pause and one after.
        assertEquals(3, data.getActiveSeconds());
        // The stop takes a last reading, so the samples are 100, 100, 130, 130.
        assertEquals(Arrays.asList(100, 100, 130, 130), data.getHeartRateSamples());
        // (100 + 100 + 130 + 130) / 4 = 115.
        assertEquals(115, data.getAvgHeartRate());
        assertEquals(130, data.getMaxHeartRate());
        // Calories are burnt in active time only: three slices of 1.001 s.
        double kcal = 2 * kcal(100, 1.001) + kcal(130, 1.001);
        assertEquals(kcal, data.getCaloriesBurned(), 1e-9);
        // The hourly rate divides by the 3 whole active seconds taken as hours, so it is kcal ×
        // 1200.
        assertEquals(kcal / (3 / 3600d), data.getCaloriesPerHour(), 1e-6);

        // A workout stopped while paused burns nothing for the pause either.
        start(settings(), new TtsSettings());
        sensor.setHeartRate(100);
        tick(1);
        controller.pauseWorkout();
        awaitState(WorkoutState.PAUSED);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        controller.stopWorkout();
        awaitState(WorkoutState.COMPLETED);
        // Only the one reading's 1.001 s slice counts; the paused ten minutes add nothing.
        assertEquals(kcal(100, 1.001), controller.copyWorkoutData(false).getCaloriesBurned(), 1e-9);
    }

    @Test
    public void aStartWhileTheSensorIsDisconnectedLeavesNoActiveWorkout() throws Exception {
        // The sensor is disconnected before the start, which the controller is expected to drop.
        sensor.setConnected(false);
        controller.startWorkout(RUNNING, settings(), new TtsSettings());
        long end = System.nanoTime() + 10_000_000_000L;
        // Polls in real time for up to ten seconds, since the start is dropped outside the test
        // thread.
        while (controller.isWorkoutActive()) {
            if (System.nanoTime() > end) throw new AssertionError("the dropped start stays active");
            Thread.sleep(10);
        }
        assertEquals(WorkoutState.INACTIVE, controller.getWorkoutState());
    }

    @Test
    public void zonePercentsSumToHundredWithTheRestGoingToTheLatestZone() throws Exception {
        start(settings(), new TtsSettings());
        // With the zone starts of settings(), 100 is in zone 1 (90–109), 115 in zone 2 (110–124)
        // and 130 in zone 3 (125–144), one second each.
        for (int heartRate : new int[]{100, 115, 130}) {
            sensor.setHeartRate(heartRate);
            tick(1);
        }

        WorkoutData data = controller.copyWorkoutData(false);
        // One third each is 33.3 %; rounded down that gives 33 + 33 + 33 = 99, and the missing 1
        // goes to zone 3, the current zone, giving 34.
        assertEquals(3, data.getCurrentZone());
        assertEquals(33, data.getPercentTimeInZone(1));
        assertEquals(33, data.getPercentTimeInZone(2));
        assertEquals(34, data.getPercentTimeInZone(3));
        int sum = 0;
        for (int zone = 1; zone <= 5; zone++) {
            sum += data.getPercentTimeInZone(zone);
        }
        assertEquals(100, sum);
    }

    @Test
    public void announcesOnZoneChangeAndOnTheMinuteInterval() throws Exception {
        start(settings(), tts(1));
        // Called after the start announcement and again after the zone announcement, before each
        // further announcement the test expects.
        controller.clearTtsBusy();
        sensor.setHeartRate(100);
        tick(1);
        sensor.setHeartRate(130);
        // 130 moves the workout into zone 3, which is announced.
        tick(1);
        controller.clearTtsBusy();
        // 59 s after the zone announcement no interval has passed; 60 s after it one has.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(58));
        tick(1);
        // 58 s plus two 1.001 s ticks takes the clock from 59.001 s to 60.002 s after the zone
        // announcement, crossing the one-minute interval on the last tick.
        tick(1);

        assertEquals(Arrays.asList("Go", "Zone three ", "Zone three "), spoken());
    }

    @Test
    public void startIsIgnoredWhileRunningAndANewWorkoutStartsFresh() throws Exception {
        start(settings(), new TtsSettings());
        sensor.setHeartRate(150);
        tick(1);
        long id = controller.copyWorkoutData(false).getWorkoutId();

        // A start with another type while running; the next reading shows the same id and type and
        // 2 samples, so the workout went on unchanged.
        controller.startWorkout(new WorkoutType("cycling", "Cycling"), settings(), new TtsSettings());
        tick(1);
        WorkoutData data = controller.copyWorkoutData(true);
        assertEquals(id, data.getWorkoutId());
        assertEquals(RUNNING, data.getWorkoutType());
        assertEquals(2, data.getHeartRateSamples().size());

        controller.stopWorkout();
        awaitState(WorkoutState.COMPLETED);
        // Cancel after the stop brings the controller back to INACTIVE, from where a new start is
        // taken.
        controller.cancelWorkout();
        awaitState(WorkoutState.INACTIVE);

        // A second workout in the same service: its max and its announcement interval are its own.
        start(settings(), tts(1));
        controller.clearTtsBusy();
        sensor.setHeartRate(100);
        // 59 s plus one 1.001 s tick is 60.001 s after the start, so the first reading brings the
        // interval announcement, for zone one.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(59));
        tick(1);
        data = controller.copyWorkoutData(true);
        assertNotEquals(id, data.getWorkoutId());
        // 100, not the first workout's 150.
        assertEquals(100, data.getMaxHeartRate());
        assertEquals(Arrays.asList("Go", "Zone one "), spoken());
    }

    private void start(UserSettings settings, TtsSettings ttsSettings) throws Exception {
        controller.startWorkout(RUNNING, settings, ttsSettings);
        // Waits for RUNNING, since the start is taken up by the worker thread.
        awaitState(WorkoutState.RUNNING);
    }

    /**
     * Moves the clock on by just over a second, once per reading, and waits for the worker to
     * take that reading.
     */
    private void tick(int readings) throws Exception {
        for (int i = 0; i < readings; i++) {
            // Counts samples before moving the clock; the loop below ends once the worker has
            // added one.
            int before = controller.copyWorkoutData(true).getHeartRateSamples().size();
            // Each reading therefore covers a 1.001 s slice, the figure the calorie checks use.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
            long end = System.nanoTime() + 10_000_000_000L;
            while (controller.copyWorkoutData(true).getHeartRateSamples().size() == before) {
                if (System.nanoTime() > end) throw new AssertionError("no reading taken");
                Thread.sleep(10);
            }
        }
    }

    private void awaitState(WorkoutState state) throws Exception {
        // Polls every 10 ms for up to ten seconds of real time.
        long end = System.nanoTime() + 10_000_000_000L;
        while (controller.getWorkoutState() != state) {
            if (System.nanoTime() > end) throw new AssertionError("state never became " + state);
            Thread.sleep(10);
        }
    }

    private List<String> spoken() {
        // The shadow keeps every utterance in order, across all workouts in one test.
        return shadowOf(tts).getSpokenTextList();
    }

    /** Imperial settings, so the weight goes through the pound to kilogram conversion. */
    private static UserSettings settings() {
        UserSettings settings = new UserSettings();
        settings.MaxHeartRate = 180;
        settings.RestingHeartRate = 60;
        settings.HrIntensityFormula = HeartRateIntensityFormula.PERCENT_OF_MHR;
        settings.IsMetric = false;
        // 176 lb; kcal converts it with the same Utils.lbsToKg, so expected and actual values
        // agree.
        settings.Weight = 176;
        settings.Age = 40;
        settings.IsMale = true;
        settings.CalorieCorrection = 1.0;
        Map<Integer, WorkoutZoneInfo> zones = new HashMap<>();
        // Indexed by zone number, so starts[0] is never used; zone 1 starts at 90 and zone 5 at
        // 162.
        int[] starts = {0, 90, 110, 125, 145, 162};
        for (int zone = 1; zone <= 5; zone++) {
            zones.put(zone, new WorkoutZoneInfo("Zone " + zone, starts[zone], 50 + 10 * (zone - 1)));
        }
        settings.WorkoutZoneInfoMap = zones;
        return settings;
    }

    private static double kcal(int heartRate, double seconds) {
        // Same inputs as settings(): age 40, 176 lb, male, correction 1.0.
        return Utils.calcCaloriesBurned(40, Utils.lbsToKg(176), heartRate, seconds, true, 1.0);
    }

    /** Speech on, zone-change and minute triggers on, and only the zone is reported. */
    private static TtsSettings tts(int minutes) {
        // The strings in order: start, pause and stop, the %d formats, the five zone names, then
        // the lost-sensor message.
        return new TtsSettings(true, 1.0, true, true, minutes, false, false, false, false, false, true,
                "Go", "Pause", "Done", "%d calories", "%d calorie", "%d minutes", "%d minute",
                "%d bpm", "%d average", "%d max", "Zone one", "Zone two", "Zone three", "Zone four",
                "Zone five", "Lost");
    }
}
