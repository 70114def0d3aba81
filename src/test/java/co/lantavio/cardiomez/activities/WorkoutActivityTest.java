/*
 * Plays a whole workout end to end. It shadows a BLE heart rate strap, starts a workout from the
 * home screen, connects the strap through the sensor dialog and feeds it one reading. It then
 * runs, pauses, resumes and stops the workout, and checks the stored workout, the Google Fit
 * points, the details screen and two heart rate views. The service is not started by the system
 * here, so runServiceStarts passes each queued start intent to one ServiceController, which the
 * After method destroys. Service threads run in real time, so waitFor polls with idle and sleeps,
 * while idleFor and tick move the main looper's clock.
 */
package co.lantavio.cardiomez.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.dialog.HrmSensorDialog;
import co.lantavio.cardiomez.services.BackgroundService;
import co.lantavio.cardiomez.services.BleUuids;
import co.lantavio.cardiomez.shared.common.FirebaseWorkoutData;
import co.lantavio.cardiomez.shared.common.HrmSensor;
import co.lantavio.cardiomez.shared.common.MembershipType;
import co.lantavio.cardiomez.shared.customviews.HeartRateLineView;
import co.lantavio.cardiomez.shared.customviews.HeartRatePieView;

import com.github.mikephil.charting.charts.PieChart;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataType;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * A whole workout on a device build with a BLE heart rate sensor, as Robolectric's Bluetooth shadows
 * play it. The service's threads run in real time; the workout's clock is Robolectric's, which the
 * test moves on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "co.lantavio.cardiomez.services.WorkoutController")
public class WorkoutActivityTest extends ScreenTest {

    /**
     * Parsed once and used both to build the shadow service and to look the characteristic up on
     * the connected gatt.
     */
    private static final UUID HEART_RATE = UUID.fromString(BleUuids.heartRateServiceUuid);
    private static final UUID MEASUREMENT = UUID.fromString(BleUuids.heartRateMeasurementUuid);

    /**
     * Created lazily from the first start intent and reused for later starts; it stays null if
     * nothing started, hence the null check on teardown.
     */
    private ServiceController<BackgroundService> service;
    private WorkoutActivity workout;
    private BluetoothDevice device;

    @After
    public void stopService() {
        // Destroying the service after each test releases its threads; the null check covers a
        // test that never started it.
        if (service != null) service.destroy();
    }

    @Test
    public void aWorkoutWithABleSensorIsStoredShownAndSavedToGoogleFit() throws Exception {
        // The BLE feature, adapter, device and scan result must exist before any screen or service
        // starts scanning.
        shadowChestStrap();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle();
        assertEquals(MembershipType.TRIAL, home.get().userManager.getMembershipType());
        // These settings drive later checks: the locked buttons, the keep-screen-on window flag
        // and the Google Fit points.
        home.get().userManager.setWorkoutButtonAutoLockEnabled(true);
        home.get().userManager.setKeepScreenOnEnabled(true);
        home.get().userManager.setGoogleFitEnabled(true);
        home.get().findViewById(R.id.btnHomeStartWorkout).performClick();
        // Home is paused and stopped as when another screen comes to the front; nextStarted yields
        // the intent the start button launched.
        home.pause().stop();
        ActivityController<WorkoutActivity> controller =
                Robolectric.buildActivity(WorkoutActivity.class, nextStarted(WorkoutActivity.class)).setup();
        workout = controller.get();
        assertTrue((workout.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // Delivers the service starts the workout screen asked for before scanning time is moved
        // on.
        runServiceStarts();
        // Each scan looks for BLE sensors for five seconds, then for ANT+ ones (no adapter here) for five more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // The user picks the sensor from the list the scan fills.
        click(R.id.txtWorkoutSensor);
        // Opening the sensor row asks for another service start, so it is delivered and ten more
        // seconds pass for the list to fill.
        runServiceStarts();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        HrmSensorDialog dialog = (HrmSensorDialog) workout.getFragmentManager().findFragmentByTag("HrmSensorDialog");
        ListView sensors = dialog.getView().findViewById(R.id.listViewSensors);
        // The row is found by name, so the order of sensors in the list does not matter.
        int strap = position(sensors, "Chest Strap");
        sensors.performItemClick(sensors.getAdapter().getView(strap, null, sensors), strap, strap);
        idle();
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest gatt belongs to this pick; reporting it connected lets discovery find the
        // service the interceptor added.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).notifyConnection(device.getAddress());
        Button ok = dialog.getView().findViewById(R.id.btnSensorDialogOk);
        // OK is enabled from a service thread, so the test polls instead of checking once.
        waitFor(ok::isEnabled);
        ok.performClick();
        // An 8-bit heart rate measurement: flags 0, then 100 bpm.
        BluetoothGattCharacteristic measurement = gatt.getService(HEART_RATE).getCharacteristic(MEASUREMENT);
        measurement.setValue(new byte[] {0, 100});
        // The notification is handed to the gatt's callback, as the Bluetooth stack would deliver
        // it.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, measurement.getValue());
        TextView sensor = workout.findViewById(R.id.txtWorkoutSensor);
        waitFor(() -> sensor.getText().toString().equals("Chest Strap (" + workout.getString(R.string.heart_rate_label) + " 100)"));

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
        // The centre text holds the duration on its first line and the heart rate on its second.
        assertEquals("100", centerText().split("\n")[1]);

        click(R.id.btnWorkoutPause);
        waitFor(() -> pause.getText().toString().equals(workout.getString(R.string.workout_resume)));
        // While paused, ten seconds of looper time and 1.2 s of real time pass, yet the duration
        // stays at 0:00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(1200);
        idle();
        assertTrue(centerText().startsWith("0:00:03\n"));

        click(R.id.btnWorkoutPause);
        waitFor(() -> pause.getText().toString().equals(workout.getString(R.string.workout_pause)));
        tick("0:00:04");
        // The buttons are unlocked before Stop is clicked.
        click(R.id.btnWorkoutUnlock);
        click(R.id.btnWorkoutStop);
        // A one-element array lets the lambda store the intent, since lambdas capture only
        // effectively final locals.
        Intent[] details = new Intent[1];
        waitFor(() -> (details[0] = nextStarted(DetailsActivity.class)) != null);

        // Stored under the user with what WorkoutController computed.
        long id = details[0].getLongExtra("ARG_WORKOUT_ID", -1);
        FirebaseWorkoutData stored = storedWorkout(id);
        // Four active seconds: three before the pause plus one after.
        assertEquals(4, stored.getActiveSec());
        List<Integer> samples = stored.createWorkoutDataObject(null, null, 0).getHeartRateSamples();
        assertFalse(samples.isEmpty());
        // The average is the integer mean of the samples, truncated by integer division.
        assertEquals(samples.stream().mapToInt(Integer::intValue).sum() / samples.size(), stored.getAvgHr());
        // The zone percentages together cover the whole workout.
        assertEquals(100, stored.getPercInZone().values().stream().mapToInt(Integer::intValue).sum());
        assertTrue(stored.getCalsBurned() > 0);
        assertEquals(1, workout.userManager.getWorkoutCount());

        // Google Fit got a heart rate point a second from the start, and the calories over the active time.
        long start = stored.getStart().getTime();
        // The points written to Google Fit are read from HistoryApi's points field.
        List<DataPoint> fit = ReflectionHelpers.getField(Fitness.HistoryApi, "points");
        List<DataPoint> rates = fit.stream().filter(p -> p.getDataType() == DataType.TYPE_HEART_RATE_BPM)
                .collect(Collectors.toList());
        assertEquals(samples.size(), rates.size());
        assertEquals(start, rates.get(0).getStartTime(TimeUnit.MILLISECONDS));
        // One point per second: with 5 samples, the last starts at start + 4000 ms.
        assertEquals(start + (samples.size() - 1) * 1000L, rates.get(samples.size() - 1).getStartTime(TimeUnit.MILLISECONDS));
        DataPoint calories = fit.stream().filter(p -> p.getDataType() == DataType.TYPE_CALORIES_EXPENDED).findFirst().get();
        // The calories point ends after the 4 active seconds, not after the paused time.
        assertEquals(start + 4000, calories.getEndTime(TimeUnit.MILLISECONDS));

        // Without a zone yet (zone 0) the gauge shows the heart rate in white.
        ((HeartRatePieView) workout.findViewById(R.id.liveHeartRatePieView)).updateLiveData(80, 5, 0, 0, 0, 0, 0, 0, 0, 0, false);
        Spanned gauge = (Spanned) ((PieChart) workout.findViewById(R.id.pieChart)).getCenterText();
        assertEquals(Color.WHITE, gauge.getSpans(0, gauge.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        // The live line view also works when made in code.
        new HeartRateLineView(workout).init(workout.userManager.getActiveZoneStartHrs(),
                workout.userManager.getActiveZoneNames(), 180, 60, true, false);

        controller.pause().stop();
        // The details screen is launched with the intent Stop produced, and its labels must match
        // the stored workout.
        DetailsActivity shown = launch(DetailsActivity.class, details[0]);
        assertEquals("0:00:04", ((TextView) shown.findViewById(R.id.txtDetailsDuration)).getText().toString());
        assertEquals(Integer.toString(stored.getAvgHr()),
                ((TextView) shown.findViewById(R.id.txtDetailsAverageHr)).getText().toString());
    }

    /** Moves the workout's clock on by a second and waits until the screen shows the new duration. */
    private void tick(String duration) throws Exception {
        // 1001 ms rather than 1000 so that work due exactly one second later is already past due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        waitFor(() -> centerText().startsWith(duration + "\n"));
    }

    private String centerText() {
        PieChart pie = workout.findViewById(R.id.pieChart);
        // String.valueOf gives "null" rather than throwing while the chart has no centre text.
        return String.valueOf(pie.getCenterText());
    }

    private void click(int id) {
        workout.findViewById(id).performClick();
        idle();
    }

    /** A BLE chest strap that advertises the heart rate service and offers it once connected. */
    private void shadowChestStrap() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Chest Strap");
        // Runs on each connection and offers the heart rate service with a notify characteristic
        // and its client configuration descriptor, so service discovery finds them.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService heartRate = new BluetoothGattService(HEART_RATE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic measurement =
                    new BluetoothGattCharacteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            measurement.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.clientConfigUuid), 0));
            heartRate.addCharacteristic(measurement);
            shadowOf(gatt).addDiscoverableService(heartRate);
        });
        // The scan result the scanner will report, with an RSSI of -60.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(new byte[] {3, 3, 0x0D, 0x18}), -60, 0));
    }

    /** Hands each start of the service that the screen asked for to the service, as the system would. */
    private void runServiceStarts() {
        Intent intent;
        // Drains every queued start; the service is created only once and receives each intent
        // through onStartCommand with start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(BackgroundService.class, intent).create();
            service.get().onStartCommand(intent, 0, 1);
        }
    }

    private static FirebaseWorkoutData storedWorkout(long id) {
        // The workout is read from the Workouts collection under the signed-in user's document,
        // keyed by its id as a string.
        return userDocument(FirebaseAuth.getInstance().getCurrentUser()).collection("Workouts")
                .document(Long.toString(id)).get().getResult().toObject(FirebaseWorkoutData.class);
    }

    private static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((HrmSensor) list.getAdapter().getItem(i)).getName().equals(name)) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Ten-second deadline measured with nanoTime; the condition is checked after each idle, so
        // it is tested at least once, and the 50 ms sleeps let service threads make progress.
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
