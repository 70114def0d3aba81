/*
 * Commands a screen sends to the sensor side: starting and stopping a scan, connecting by sensor
 * name, disconnecting, and registering listeners for the replies.
 */
package co.lantavio.cardiomez.callbacks;

/**
 * The screens' handle on the sensor side of the background service. Results come back through
 * the registered {@link SensorListener}s.
 */
public interface SensorSession {
    void stopHrmScan();

    void disconnectFromHrm();

    void connect(String sensorName);

    void startHrmScan();

    void addListener(SensorListener listener);

    void removeListener(SensorListener listener);
}
