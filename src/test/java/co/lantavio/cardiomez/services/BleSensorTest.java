/*
 * Drives BackgroundService end to end against a heart rate sensor built from Robolectric's
 * Bluetooth shadows. Setup makes the device appear in a scan, starts the service through
 * ServiceManager, connects by name and reports the GATT connection, so every test begins with a
 * connected sensor. Tests then push notifications or disconnections through the service's GATT
 * callback, move the main looper's clock to fire the service's timers, and read the results from
 * the update broadcasts the service sends. Each connection attempt leaves a new BluetoothGatt on
 * the device shadow, which is how the tests count retries.
 */
package co.lantavio.cardiomez.services;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import co.lantavio.cardiomez.CardioMezApplication;
import co.lantavio.cardiomez.shared.common.HeartRateIntensityFormula;
import co.lantavio.cardiomez.shared.common.HrmSensor;
import co.lantavio.cardiomez.shared.common.UserSettings;
import co.lantavio.cardiomez.shared.common.WorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutState;
import co.lantavio.cardiomez.shared.common.WorkoutType;
import co.lantavio.cardiomez.shared.common.WorkoutZoneInfo;
import co.lantavio.cardiomez.userdata.ServiceManager;
import co.lantavio.cardiomez.userdata.TtsSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A BLE heart rate sensor, as Robolectric's Bluetooth shadows play it, found by the service's scan and
 * connected through GATT at the app's request.
 */
@RunWith(RobolectricTestRunner.class)
public class BleSensorTest {

    /**
     * Both connect and the lost-sensor broadcast go by this name, so it must match the name given
     * to the device.
     */
    private static final String NAME = "Chest Strap";
    /**
     * Taken from BleUuids so that the simulated services carry the UUIDs the service looks for.
     */
    private static final UUID HEART_RATE = UUID.fromString(BleUuids.heartRateServiceUuid);
    private static final UUID MEASUREMENT = UUID.fromString(BleUuids.heartRateMeasurementUuid);
    private static final UUID BATTERY = UUID.fromString(BleUuids.batteryServiceUuid);
    private static final UUID BATTERY_LEVEL = UUID.fromString(BleUuids.batteryLevelUuid);

    /**
     * All five fields are set afresh in connect before each test.
     */
    private Context app;
    private ServiceManager manager;
    private ServiceController<BackgroundService> service;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    /**
     * The order matters: the device and its scan result must exist before the service starts, and
     * the receiver must be registered before the service sends anything.
     */
    @Before
    public void connect() {
        app = RuntimeEnvironment.getApplication();
        // Declares BLE support and turns the adapter on, so the app sees a usable Bluetooth LE
        // stack.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(NAME);
        // The interceptor runs for every new GATT client on the device, so the first connection
        // and every retry discover the same two services.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service(HEART_RATE, MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
            BluetoothGattService battery = service(BATTERY, BATTERY_LEVEL, BluetoothGattCharacteristic.PROPERTY_READ);
            // The value is set before discovery, so a read returns 85, the level the first test
            // expects.
            battery.getCharacteristic(BATTERY_LEVEL).setValue(new byte[] {85});
            shadowOf(gatt).addDiscoverableService(battery);
        });
        // The sensor advertises the heart rate service.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(new byte[] {3, 3, 0x0D, 0x18}), -60, 0));

        // The application's own manager, shared with the service's broadcasts through the receiver
        // registered next.
        manager = ((CardioMezApplication) app).getServiceManager();
        manager.registerReceiver();
        manager.startService(true, null);
        // Robolectric does not run a started service by itself: the intent that startService
        // queued is taken from the application shadow and used to build and start the real
        // service.
        service = Robolectric.buildService(BackgroundService.class, shadowOf((Application) app)
                .getNextStartedService()).create().startCommand(0, 1);
        // Runs the posted work, so the scan result is in hand before connecting by name.
        idle();
        manager.connect(NAME);
        idle();
        // The shadow reports a connection only when told; notifying it on the newest client drives
        // the service's connection callback.
        shadowOf(lastGatt()).notifyConnection(device.getAddress());
        idle();
        assertTrue(manager.isConnected());
        assertEquals(NAME, manager.getHrmName());
    }

    /**
     * Leaves no receiver or running service behind for the next test.
     */
    @After
    public void stopService() {
        manager.unregisterReceiver();
        service.destroy();
    }

    /**
     * Builds a primary service with one characteristic carrying the client configuration
     * descriptor needed to turn notifications on; properties choose notify or read. The last test
     * builds its service without that descriptor.
     */
    private static BluetoothGattService service(UUID uuid, UUID characteristicUuid, int properties) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(characteristicUuid, properties, 0);
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleUuids.clientConfigUuid), 0));
        service.addCharacteristic(characteristic);
        return service;
    }

    /**
     * Runs only tasks already due on the main looper; delayed tasks need idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The newest client is the current connection attempt, since connects and retries each add
     * one.
     */
    private BluetoothGatt lastGatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** The service's next update. */
    private Intent updateIntent() {
        // Asks the service for an update at once, then scans sent broadcasts from the newest back.
        // The loop has no lower bound, so it relies on that call having sent a matching intent;
        // with none it runs off the list and throws.
        service.get().broadcastUpdate(false);
        List<Intent> sent = shadowOf((Application) app).getBroadcastIntents();
        for (int i = sent.size() - 1; ; i--) {
            if ("com.example.cardiomez.ACTION_HRM_SENSOR_AND_WORKOUT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
    }

    /**
     * The sensor payload of a fresh update.
     */
    private HrmSensor update() {
        return (HrmSensor) updateIntent().getSerializableExtra("com.example.cardiomez.HRM_SENSOR_DATA");
    }

    /**
     * The workout state in a fresh update, read this way because the controller's state changes
     * outside the test thread.
     */
    private WorkoutState workoutState() {
        return ((WorkoutData) updateIntent().getSerializableExtra("com.example.cardiomez.HRM_WORKOUT_DATA")).getWorkoutState();
    }

    private void notifyMeasurement(byte... value) {
        BluetoothGatt gatt = lastGatt();
        BluetoothGattCharacteristic measurement = gatt.getService(HEART_RATE).getCharacteristic(MEASUREMENT);
        // As the platform does: the value is set, then the callback is told.
        measurement.setValue(value);
        // Called straight on the callback the service passed to connectGatt, so it runs on the
        // test thread without the looper.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, value);
    }

    @Test
    public void heartRateMeasurementsOfBothFormatsAndTheBatteryLevelReachTheUpdates() {
        // Flags bit 0 clear: an 8-bit value.
        notifyMeasurement((byte) 0x00, (byte) 172);
        // An 8-bit reading: the second byte is the rate itself.
        assertEquals(172, update().getHeartRate());
        // The updates go to this app alone.
        assertEquals(app.getPackageName(), updateIntent().getPackage());
        // Flags bit 0 set: a 16-bit little-endian value (0x012C = 300), here after a contact flag.
        notifyMeasurement((byte) 0x07, (byte) 0x2C, (byte) 0x01);
        assertEquals(300, update().getHeartRate());
        // Lets the broadcast reach the manager, whose own cached rate then agrees with the
        // service.
        idle();
        assertEquals(300, manager.getHeartRate());

        // The battery level is read two seconds after the notifications are on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 85 is the level the interceptor put on the battery characteristic.
        assertEquals(85, update().getBatteryLevel());
    }

    @Test
    public void aConnectionLostDuringAWorkoutIsRetriedUntilTheSensorIsBack() throws Exception {
        // Retries are expected only while a workout runs.
        startWorkout();
        // Drops the live connection; the next update already shows the sensor as disconnected.
        shadowOf(lastGatt()).notifyDisconnection(device.getAddress());
        assertFalse(update().isConnected());

        // Every ten seconds a retry connects afresh; the sensor answers the second one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // The original client plus retries at 10 s and 20 s give 3.
        assertEquals(3, shadowOf(device).getBluetoothGatts().size());
        shadowOf(lastGatt()).notifyConnection(device.getAddress());
        assertTrue(update().isConnected());

        // A further minute adds no client, so retries stop once the sensor is back, and the
        // workout was never paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(3, shadowOf(device).getBluetoothGatts().size());
        assertEquals(WorkoutState.RUNNING, workoutState());
    }

    @Test
    public void afterThirtyFailedRetriesTheWorkoutIsPausedAndTheSensorReportedLost() throws Exception {
        startWorkout();
        shadowOf(lastGatt()).notifyDisconnection(device.getAddress());

        // 31 steps of ten seconds: the test expects the first client plus 30 retries, 31 in all.
        for (int i = 0; i < 31; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        }
        assertEquals(31, shadowOf(device).getBluetoothGatts().size());
        // findFirst().get() throws if the service never sent the lost-sensor broadcast.
        Intent lost = shadowOf((Application) app).getBroadcastIntents().stream()
                .filter(intent -> "com.example.cardiomez.ACTION_HRM_DISCONNECTED".equals(intent.getAction()))
                .findFirst().get();
        assertEquals(NAME, lost.getStringExtra("com.example.cardiomez.DISCONNECTED_HRM_NAME"));
        // The spoken text is the last string of the TtsSettings given in startWorkout.
        assertEquals("Sensor lost", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        awaitState(WorkoutState.PAUSED);

        // No client is added after the loss: retries have ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(31, shadowOf(device).getBluetoothGatts().size());
    }

    @Test
    public void aSensorSilentForAMinuteDuringAWorkoutIsTreatedAsLost() throws Exception {
        startWorkout();
        // Read by reflection as the AtomicLong the service itself updates, so moving it back 61 s
        // makes the sensor look silent for over a minute without waiting.
        AtomicLong lastActivity = ReflectionHelpers.getField(service.get(), "lastActivityTime");
        // A measurement after a quiet minute keeps the sensor.
        lastActivity.addAndGet(-61_000);
        notifyMeasurement((byte) 0x00, (byte) 120);
        // Waits in real time before reading the state, giving the service's checks time to run.
        Thread.sleep(1500);
        assertTrue(update().isConnected());

        // The service's own updates are no sign of the sensor.
        lastActivity.addAndGet(-61_000);
        // Polls for up to ten seconds of real time; each poll calls broadcastUpdate, so the loop
        // can end only if those updates leave lastActivityTime alone.
        long end = System.nanoTime() + 10_000_000_000L;
        while (update().isConnected()) {
            if (System.nanoTime() > end) throw new AssertionError("the silent sensor stays connected");
            Thread.sleep(100);
        }
    }

    @Test
    public void aSensorWhoseNotificationsCannotBeEnabledIsTriedTenTimes() {
        // Drops the current connection so that the new interceptor applies to fresh clients.
        manager.disconnectFromHrm();
        idle();
        // Its measurement has no client configuration descriptor.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            BluetoothGattService heartRate = new BluetoothGattService(HEART_RATE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            heartRate.addCharacteristic(new BluetoothGattCharacteristic(MEASUREMENT, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0));
            shadowOf(gatt).addDiscoverableService(heartRate);
        });
        manager.connect(NAME);
        idle();
        // Each second the newest client reports a connection; without the descriptor the
        // notifications cannot be turned on, and the service connects again.
        for (int i = 0; i < 20; i++) {
            shadowOf(lastGatt()).notifyConnection(device.getAddress());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Twenty chances are offered, but only the first client and ten retries appear, so the
        // service stops after ten.
        assertEquals(1 + 10, shadowOf(device).getBluetoothGatts().size());
        // After giving up, the manager shows no sensor.
        assertFalse(manager.isConnected());
    }

    @Test
    public void theScanClosesTheClientsThatCheckConnectedDevices() {
        // A second device, already connected on the GATT profile, that the scan's check of
        // connected devices finds.
        BluetoothDevice watch = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(watch).setName("Watch");
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, watch);
        // Starting a scan opens one GATT client to the connected watch.
        manager.startHrmScan();
        idle();
        assertEquals(1, shadowOf(watch).getBluetoothGatts().size());

        // The scan proper starts three seconds later, and the check ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Once the scan proper starts, that client is closed.
        assertTrue(shadowOf(shadowOf(watch).getBluetoothGatts().get(0)).isClosed());
    }

    private void startWorkout() throws Exception {
        // Max rate 180 with percent-of-max zones; zone n starts at 80 + 20 × n bpm, so zone 1 at
        // 100 and zone 5 at 180.
        UserSettings settings = new UserSettings();
        settings.MaxHeartRate = 180;
        settings.HrIntensityFormula = HeartRateIntensityFormula.PERCENT_OF_MHR;
        settings.WorkoutZoneInfoMap = new HashMap<>();
        for (int zone = 1; zone <= 5; zone++) {
            settings.WorkoutZoneInfoMap.put(zone, new WorkoutZoneInfo("Zone " + zone, 80 + 20 * zone, 40 + 10 * zone));
        }
        // The values are positional; only the first flag and the last string, the lost-sensor
        // message, matter to these tests.
        TtsSettings tts = new TtsSettings(true, 1.0, false, false, 0, false, false, false, false, false, false,
                "Go", "Pause", "Done", "", "", "", "", "", "", "", "", "", "", "", "", "Sensor lost");
        manager.startWorkout(new WorkoutType("running", "Running"), settings, tts);
        // Runs the posted start, then waits, since the state changes outside the test thread.
        idle();
        awaitState(WorkoutState.RUNNING);
    }

    private void awaitState(WorkoutState state) throws Exception {
        // Polls every 10 ms for up to ten seconds of real time, each poll sending a fresh update.
        long end = System.nanoTime() + 10_000_000_000L;
        while (workoutState() != state) {
            if (System.nanoTime() > end) throw new AssertionError("state never became " + state);
            Thread.sleep(10);
        }
    }
}
