package co.lantavio.cardiomez;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.cardiomez.activities.SettingsActivity;
import co.lantavio.cardiomez.shared.common.HrmSensor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sensor dialog opened from Settings lists its rows through HrmSensorAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorDialogTest {

    private SettingsActivity activity;

    private ListView openDialog() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        activity.findViewById(R.id.txtSensorTitle).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("HrmSensorDialog");
        return dialog.getView().findViewById(R.id.listViewSensors);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowEachSensorAndItsConnection() {
        ListView list = openDialog();
        ArrayList<HrmSensor> found = new ArrayList<>();
        found.add(new HrmSensor("Polar H10 8A2C", false));
        found.add(new HrmSensor("Steady HRM", false));
        broadcast(new Intent("com.example.cardiomez.ACTION_AVAILABLE_HRM_SENSORS")
                .putExtra("com.example.cardiomez.HRM_SENSORS", found));

        ListAdapter adapter = list.getAdapter();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(1, null, list);
        assertEquals("Steady HRM", text(row, R.id.txtSensorName));
        assertEquals("Tap to connect", text(row, R.id.txtConnectOrDisconnect));

        list.performItemClick(row, 1, 1);
        assertEquals("Connecting…", text(adapter.getView(1, null, list), R.id.txtConnectOrDisconnect));

        broadcast(new Intent("com.example.cardiomez.ACTION_HRM_CONNECTED")
                .putExtra("com.example.cardiomez.CONNECTED_HRM_NAME", "Steady HRM"));
        assertEquals("Connected", text(adapter.getView(1, null, list), R.id.txtConnectOrDisconnect));
        assertEquals("Tap to connect", text(adapter.getView(0, null, list), R.id.txtConnectOrDisconnect));
        assertTrue(((View) list.getParent()).findViewById(R.id.btnSensorDialogOk).isEnabled());
    }

    @Test
    public void emptyScanShowsTheScanAgainRow() {
        ListView list = openDialog();
        broadcast(new Intent("com.example.cardiomez.ACTION_HRM_SCAN_COMPLETE"));

        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(activity.getString(R.string.pref_sensor_tap_to_scan_again), text(row, R.id.txtSensorName));
        assertEquals("", text(row, R.id.txtConnectOrDisconnect));
    }
}
