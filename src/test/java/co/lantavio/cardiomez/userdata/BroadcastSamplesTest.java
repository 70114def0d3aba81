/*
 * Sends a workout update with many samples the way the service does, compressed and passed through
 * a Parcel, and checks that ServiceManager's receiver hands its listener the same samples back.
 * The listener records each workout payload it gets, and exactly one must arrive.
 */
package co.lantavio.cardiomez.userdata;

import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import co.lantavio.cardiomez.CardioMezApplication;
import co.lantavio.cardiomez.callbacks.SensorListener;
import co.lantavio.cardiomez.shared.common.HrmSensor;
import co.lantavio.cardiomez.shared.common.WorkoutData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The heart rate samples as the service broadcasts them compressed.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadcastSamplesTest {

    private final CardioMezApplication app = (CardioMezApplication) RuntimeEnvironment.getApplication();

    /** More samples than the service sends uncompressed, covering 0..255. */
    private static ArrayList<Integer> samples() {
        ArrayList<Integer> samples = new ArrayList<>();
        for (int i = 0; i < 15000; i++) {
            // 7 and 256 share no factor, so each block of 256 samples takes every value from 0 to
            // 255 once: 0, 7, 14 … 252, then 3, 10 and so on.
            samples.add((i * 7) % 256);
        }
        return samples;
    }

    @Test
    public void compressedBroadcastGivesBackTheSamples() {
        final List<WorkoutData> received = new ArrayList<>();
        ServiceManager serviceManager = app.getServiceManager();
        // The receiver must be registered before the broadcast, or the listener hears nothing.
        serviceManager.registerReceiver();
        serviceManager.addListener(new SensorListener() {
            public void onSensorsFound(List<HrmSensor> hrmSensors) { }
            public void onWorkoutData(HrmSensor hrmSensor, WorkoutData workoutData) { received.add(workoutData); }
            public void onHrmConnected(String sensorName) { }
            public void onHrmScanComplete() { }
            public void onHrmDisconnected(String sensorName) { }
        });

        WorkoutData data = new WorkoutData();
        data.setHeartRateSamples(samples());
        data.convertToSendAsBroadcast();
        // 15000 samples are enough to make the conversion compress them.
        assertTrue(data.heartRateSamplesHaveBeenCompressedForBroadcast());
        Intent intent = new Intent("com.example.cardiomez.ACTION_HRM_SENSOR_AND_WORKOUT_UPDATE");
        // The sensor extra is sent too, since the update carries both payloads.
        intent.putExtra("com.example.cardiomez.HRM_SENSOR_DATA", new HrmSensor("Steady HRM", true));
        intent.putExtra("com.example.cardiomez.HRM_WORKOUT_DATA", data);
        // Through a parcel, as between the service and the app.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The position goes back to the start so that createFromParcel reads what was just
        // written.
        parcel.setDataPosition(0);
        app.sendBroadcast(Intent.CREATOR.createFromParcel(parcel));
        // Broadcasts are delivered on the main looper; idling runs the receiver.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        // The list after decompression must equal a freshly built one, in order.
        assertEquals(samples(), received.get(0).getHeartRateSamples());
    }
}
