package co.lantavio.cardiomez.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.dialog.HrmSensorDialog;
import co.lantavio.cardiomez.services.BackgroundService;
import co.lantavio.cardiomez.shared.common.FirebaseWorkoutData;
import co.lantavio.cardiomez.shared.common.HrmSensor;

import com.github.mikephil.charting.charts.PieChart;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A whole workout on an emulator build, where the background service offers its fake sensors.
 * The service's threads run in real time; the workout's clock is Robolectric's, which the test
 * moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "co.lantavio.cardiomez.services.WorkoutController")
public class WorkoutActivityTest extends ScreenTest {

    private ServiceController<BackgroundService> service;
    private WorkoutActivity workout;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void aWorkoutWithTheSteadyFakeSensorIsStoredAndShown() throws Exception {
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:user/release-keys");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        home.get().userManager.setWorkoutButtonAutoLockEnabled(true);
        home.get().userManager.setKeepScreenOnEnabled(true);
        home.get().findViewById(R.id.btnHomeStartWorkout).performClick();
        home.pause().stop();
        ActivityController<WorkoutActivity> controller =
                Robolectric.buildActivity(WorkoutActivity.class, nextStarted(WorkoutActivity.class)).setup();
        workout = controller.get();
        assertTrue((workout.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        runServiceStarts();

        // The user picks the sensor from the list the fake scan fills (one sensor every 200 ms).
        awaitScan(1);
        click(R.id.txtWorkoutSensor);
        runServiceStarts();
        awaitScan(2);
        HrmSensorDialog dialog = (HrmSensorDialog) workout.getFragmentManager().findFragmentByTag("HrmSensorDialog");
        ListView sensors = dialog.getView().findViewById(R.id.listViewSensors);
        int steady = position(sensors, "Steady HRM");
        sensors.performItemClick(sensors.getAdapter().getView(steady, null, sensors), steady, steady);
        Button ok = dialog.getView().findViewById(R.id.btnSensorDialogOk);
        waitFor(ok::isEnabled);
        ok.performClick();
        TextView sensor = workout.findViewById(R.id.txtWorkoutSensor);
        waitFor(() -> sensor.getText().toString().startsWith("Steady HRM (" + workout.getString(R.string.heart_rate_label)));

        click(R.id.btnWorkoutStart);
        Button pause = workout.findViewById(R.id.btnWorkoutPause);
        waitFor(() -> pause.getVisibility() == View.VISIBLE);
        // The buttons lock while running until the user unlocks them.
        assertFalse(pause.isEnabled());
        click(R.id.btnWorkoutUnlock);
        assertTrue(pause.isEnabled());

        for (int second = 1; second <= 3; second++) {
            tick("0:00:0" + second);
        }
        int heartRate = Integer.parseInt(centerText().split("\n")[1]);
        assertTrue(heartRate >= 95 && heartRate <= 105);

        click(R.id.btnWorkoutPause);
        waitFor(() -> pause.getText().toString().equals(workout.getString(R.string.workout_resume)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(1200);
        idle();
        assertTrue(centerText().startsWith("0:00:03\n"));

        click(R.id.btnWorkoutPause);
        waitFor(() -> pause.getText().toString().equals(workout.getString(R.string.workout_pause)));
        tick("0:00:04");
        click(R.id.btnWorkoutUnlock);
        click(R.id.btnWorkoutStop);
        Intent[] details = new Intent[1];
        waitFor(() -> (details[0] = nextStarted(DetailsActivity.class)) != null);

        // Stored under the user with what WorkoutController computed.
        long id = details[0].getLongExtra("ARG_WORKOUT_ID", -1);
        FirebaseWorkoutData stored = storedWorkout(id);
        assertEquals(4, stored.getActiveSec());
        List<Integer> samples = stored.createWorkoutDataObject(null, null, 0).getHeartRateSamples();
        assertFalse(samples.isEmpty());
        assertEquals(samples.stream().mapToInt(Integer::intValue).sum() / samples.size(), stored.getAvgHr());
        assertEquals(100, stored.getPercInZone().values().stream().mapToInt(Integer::intValue).sum());
        assertTrue(stored.getCalsBurned() > 0);
        assertEquals(1, workout.userManager.getWorkoutCount());

        controller.pause().stop();
        DetailsActivity shown = launch(DetailsActivity.class, details[0]);
        assertEquals("0:00:04", ((TextView) shown.findViewById(R.id.txtDetailsDuration)).getText().toString());
        assertEquals(Integer.toString(stored.getAvgHr()),
                ((TextView) shown.findViewById(R.id.txtDetailsAverageHr)).getText().toString());
    }

    /** Moves the workout's clock on by a second and waits until the screen shows the new duration. */
    private void tick(String duration) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        waitFor(() -> centerText().startsWith(duration + "\n"));
    }

    private String centerText() {
        PieChart pie = workout.findViewById(R.id.pieChart);
        return String.valueOf(pie.getCenterText());
    }

    private void click(int id) {
        workout.findViewById(id).performClick();
        idle();
    }

    /** Hands each start of the service that the screen asked for to the service, as the system would. */
    private void runServiceStarts() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(BackgroundService.class, intent).create();
            service.get().onStartCommand(intent, 0, 1);
        }
    }

    private static FirebaseWorkoutData storedWorkout(long id) {
        return userDocument(FirebaseAuth.getInstance().getCurrentUser()).collection("Workouts")
                .document(Long.toString(id)).get().getResult().toObject(FirebaseWorkoutData.class);
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((HrmSensor) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Waits until the service's fake scan number n has ended, delivering no broadcast before: under
     * Robolectric they hand over the list the scan is still filling.
     */
    private void awaitScan(int n) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            int count = 0;
            for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
                if ("com.example.cardiomez.ACTION_HRM_SCAN_COMPLETE".equals(intent.getAction())) count++;
            }
            if (count >= n) break;
            if (System.nanoTime() > end) throw new AssertionError("scan " + n + " did not end");
            Thread.sleep(50);
        }
        idle();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
