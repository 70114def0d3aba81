package co.lantavio.cardiomez.callbacks;

import co.lantavio.cardiomez.shared.common.HrmSensor;
import co.lantavio.cardiomez.shared.common.WorkoutData;

import java.util.List;

/**
 * Hears what a {@link SensorSession} reports about heart rate sensors and the workout.
 */
public interface SensorListener {
    /**
     * The sensors found by a scan so far. The list can be null.
     */
    void onSensorsFound(List<HrmSensor> hrmSensors);

    /**
     * A sensor and workout update; the samples are already restored from the broadcast form.
     */
    void onWorkoutData(HrmSensor hrmSensor, WorkoutData workoutData);

    /**
     * A sensor has connected; gives its name.
     */
    void onHrmConnected(String sensorName);

    /**
     * The scan has completed.
     */
    void onHrmScanComplete();

    /**
     * A sensor has disconnected; gives its name.
     */
    void onHrmDisconnected(String sensorName);
}
