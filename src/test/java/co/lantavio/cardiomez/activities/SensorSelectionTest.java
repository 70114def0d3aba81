/*
 * Exercises the sensor row in Settings against BackgroundService. Clicking the row queues a scan
 * intent and shows HrmSensorDialog. The test then builds the service from that intent and drives
 * the main looper, or polls, until scanning, connecting and heart-rate updates arrive. It reads
 * the dialog's status text, sensor list and OK button. The first test uses the emulator build; the
 * second uses a shadowed Bluetooth LE adapter with a queued scan result and a device whose
 * connection never reports.
 */
package co.lantavio.cardiomez.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.cardiomez.CardioMezApplication;
import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.dialog.HrmSensorDialog;
import co.lantavio.cardiomez.services.BackgroundService;
import co.lantavio.cardiomez.shared.common.HrmSensor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sensor row of Settings on an emulator build, where the service offers its fake sensors.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorSelectionTest extends ScreenTest {

    /**
     * Set only once a test builds the service; the tear-down skips destruction while it is null.
     */
    private ServiceController<BackgroundService> service;

    @After
    public void stopService() {
        // Ends the service's threads.
        if (service != null) service.destroy();
    }

    @Test
    public void dialogListsTheFakeSensorsConnectsOnTapAndOkSavesTheSensor() throws Exception {
        // The fingerprint and location permission are set before Settings launches, so both are in
        // place when the row is clicked.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity activity = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));

        activity.findViewById(R.id.txtSelectedSensorName).performClick();
        // The click only queues a service start; nothing runs the service until it is built below
        // from this intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.example.cardiomez.ACTION_START_HRM_SCAN", start.getAction());
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("HrmSensorDialog");
        TextView status = dialog.getView().findViewById(R.id.textViewScanState);
        assertEquals(activity.getString(R.string.pref_sensor_scanning), status.getText().toString());

        // The fake scan reports a sensor every 200 ms. Under Robolectric its broadcasts hand over the
        // list it is filling, so they are delivered once it is done.
        service = Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
        // Polls the recorded broadcasts for up to ten seconds for scan completion, then idles so
        // the queued broadcasts reach the dialog.
        waitFor(() -> sent("com.example.cardiomez.ACTION_HRM_SCAN_COMPLETE"));
        idle();
        ListView list = dialog.getView().findViewById(R.id.listViewSensors);
        // Six fake sensors are expected once scanning ends, and OK stays disabled until one of
        // them is connected.
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.pref_sensor_scan_complete), status.getText().toString());
        TextView ok = dialog.getView().findViewById(R.id.btnSensorDialogOk);
        assertFalse(ok.isEnabled());

        int position = 1;
        HrmSensor sensor = (HrmSensor) list.getAdapter().getItem(position);
        assertEquals("Realistic HRM", sensor.getName());
        // A newly built row view is passed so the click goes through the list's item-click
        // handling; the row must show the connecting text before the looper runs.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertEquals(activity.getString(R.string.connecting), state(list, position));
        idle();
        assertTrue(ok.isEnabled());
        // The first update after the connection already carries a heart rate.
        assertTrue(state(list, position).startsWith(activity.getString(R.string.sensor_state_connected)));

        // The service reports the heart rate once a second.
        CardioMezApplication cardioMez = (CardioMezApplication) app;
        // Idling inside the condition lets the service's heart-rate reports be delivered while
        // waitFor polls; waitFor throws after ten seconds.
        waitFor(() -> {
            idle();
            return cardioMez.getServiceManager().getHeartRate() > 0;
        });
        ok.performClick();
        idle();
        // OK stores the sensor name, and the Settings row then reads name, label and rate; for
        // example, "Realistic HRM (label 72)" for a rate of 72.
        assertEquals("Realistic HRM", cardioMez.getUserDataManager().getPreferredSensorName());
        String row = ((TextView) activity.findViewById(R.id.txtSelectedSensorName)).getText().toString();
        int heartRate = cardioMez.getServiceManager().getHeartRate();
        assertEquals(String.format("Realistic HRM (%s %d)", activity.getString(R.string.heart_rate_label), heartRate), row);
    }

    @Test
    public void anEmptyScanOffersAnotherAndASensorThatNeverAnswersTimesOut() {
        // Bluetooth LE support, an enabled adapter and location permission are set up before
        // Settings launches.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity activity = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        // This test clicks the title row instead of the sensor-name row, and that click must also
        // queue the scan start.
        activity.findViewById(R.id.txtSensorTitle).performClick();
        service = Robolectric.buildService(BackgroundService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("HrmSensorDialog");
        TextView status = dialog.getView().findViewById(R.id.textViewScanState);
        ListView list = dialog.getView().findViewById(R.id.listViewSensors);

        // BLE is scanned for five seconds, then ANT+ (no adapter here) for five more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(activity.getString(R.string.pref_sensor_scan_found_nothing), status.getText().toString());
        // After an empty scan, the list holds a single entry whose text invites another scan.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.pref_sensor_tap_to_scan_again), list.getAdapter().getItem(0).toString());

        // The sensor is switched on; tapping the row scans again and finds it.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Chest Strap");
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                ScanRecord.parseFromBytes(new byte[] {3, 3, 0x0D, 0x18}), -60, 0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Tapping the only row rescans; ten more simulated seconds leave the list holding just the
        // new device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Chest Strap", list.getAdapter().getItem(0).toString());

        // Its GATT connection never reports.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        // Exactly one GATT connection is opened for the device.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        // Fifteen simulated seconds pass with no GATT callback; afterwards the connection-failed
        // alert shows, the row offers to connect again and OK stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.pref_sensor_connection_failed), shadowOf(alert).getMessage().toString());
        assertEquals(activity.getString(R.string.sensor_state_tap_to_connect), state(list, 0));
        assertFalse(dialog.getView().findViewById(R.id.btnSensorDialogOk).isEnabled());
    }

    private boolean sent(String action) {
        // True as soon as any broadcast recorded by the application shadow carries the action.
        for (Intent intent : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is ten seconds in nanoseconds, checked between 20 ms sleeps, and the
        // condition runs on the test thread.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Builds a new view for the row on each call, so it reads the adapter's current state rather
     * than a view on screen.
     */
    private static String state(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtConnectOrDisconnect))
                .getText().toString();
    }
}
