package co.lantavio.cardiomez.activities;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sensor row of Settings on an emulator build, where the service offers its fake sensors.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorSelectionTest extends ScreenTest {

    private ServiceController<BackgroundService> service;

    @After
    public void stopService() {
        // Ends the service's threads.
        if (service != null) service.destroy();
    }

    @Test
    public void dialogListsTheFakeSensorsConnectsOnTapAndOkSavesTheSensor() throws Exception {
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SettingsActivity activity = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));

        activity.findViewById(R.id.txtSelectedSensorName).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("com.example.cardiomez.ACTION_START_HRM_SCAN", start.getAction());
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("HrmSensorDialog");
        TextView status = dialog.getView().findViewById(R.id.textViewScanState);
        assertEquals(activity.getString(R.string.pref_sensor_scanning), status.getText().toString());

        // The fake scan reports a sensor every 200 ms.
        service = Robolectric.buildService(BackgroundService.class, start).create().startCommand(0, 1);
        Thread.sleep(2000);
        idle();
        ListView list = dialog.getView().findViewById(R.id.listViewSensors);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.pref_sensor_scan_complete), status.getText().toString());
        TextView ok = dialog.getView().findViewById(R.id.btnSensorDialogOk);
        assertFalse(ok.isEnabled());

        int position = 1;
        HrmSensor sensor = (HrmSensor) list.getAdapter().getItem(position);
        assertEquals("Realistic HRM", sensor.getName());
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertEquals(activity.getString(R.string.connecting), state(list, position));
        idle();
        assertTrue(ok.isEnabled());
        assertEquals(activity.getString(R.string.sensor_state_connected), state(list, position));

        // The service reports the heart rate once a second.
        Thread.sleep(1500);
        idle();
        ok.performClick();
        idle();
        assertEquals("Realistic HRM", ((CardioMezApplication) app).getUserDataManager().getPreferredSensorName());
        String row = ((TextView) activity.findViewById(R.id.txtSelectedSensorName)).getText().toString();
        int heartRate = ((CardioMezApplication) app).getServiceManager().getHeartRate();
        assertTrue(heartRate > 0);
        assertEquals(String.format("Realistic HRM (%s %d)", activity.getString(R.string.heart_rate_label), heartRate), row);
    }

    private static String state(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtConnectOrDisconnect))
                .getText().toString();
    }
}
