/*
 * Lets the app talk to the background workout service through broadcasts, in both directions.
 * Command methods send intents restricted to this app's own package, and startService launches the
 * service itself, optionally asking it to scan or to connect to a named sensor. Incoming events
 * arrive through one receiver, which updates the cached connection flag, sensor name and heart
 * rate before passing each event to every registered SensorListener. Callers construct the
 * manager, call registerReceiver before expecting events, add listeners, and call
 * unregisterReceiver when finished; the getters only reflect broadcasts received while registered.
 */
package co.lantavio.cardiomez.userdata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import co.lantavio.cardiomez.callbacks.SensorListener;
import co.lantavio.cardiomez.callbacks.SensorSession;
import co.lantavio.cardiomez.services.BackgroundService;
import co.lantavio.cardiomez.shared.common.HrmSensor;
import co.lantavio.cardiomez.shared.common.UserSettings;
import co.lantavio.cardiomez.shared.common.WorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutType;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServiceManager implements SensorSession {

    private final Context context;
    /**
     * A HashSet, so adding the same listener twice keeps one entry and the notification order is
     * unspecified. Callbacks iterate this set directly, so a listener must not add or remove
     * listeners from inside a callback.
     */
    private final Set<SensorListener> listeners = new HashSet<>();

    private BroadcastReceiver receiver;
    /**
     * Written from the receiver and read through isConnected, so the atomic keeps reads consistent
     * without locking.
     */
    private AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * An empty string means no sensor is known; it is cleared on disconnect and replaced by the
     * name in each workout update.
     */
    private String hrmName = "";
    /**
     * Stays 0 until the first workout update and keeps its last value after a disconnect, because
     * handleHrmDisconnected does not reset it.
     */
    private int heartRate;
    private int batteryLevel;

    public ServiceManager(Context context) {
        this.context = context;
        // Built once so that registerReceiver and unregisterReceiver always act on the same
        // instance; a second instance could never be unregistered.
        this.receiver = createReceiver();
    }

    /**
     * State is always reset, but listeners hear about it only when the broadcast carried a name;
     * an empty or missing name clears state silently.
     */
    private void handleHrmDisconnected(String name) {
        connected.set(false);
        hrmName = "";
        if (!TextUtils.isEmpty(name)) {
            for (SensorListener listener : listeners) {
                listener.onHrmDisconnected(name);
            }
        }
    }

    /**
     * Only these actions are delivered to onReceive; any other action string checked there is
     * never matched.
     */
    private IntentFilter createReceiverFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.cardiomez.ACTION_SERVICE_INIT_COMPLETE");
        filter.addAction("com.example.cardiomez.ACTION_HRM_SCAN_COMPLETE");
        filter.addAction("com.example.cardiomez.ACTION_AVAILABLE_HRM_SENSORS");
        filter.addAction("com.example.cardiomez.ACTION_HRM_CONNECTED");
        filter.addAction("com.example.cardiomez.ACTION_HRM_DISCONNECTED");
        filter.addAction("com.example.cardiomez.ACTION_HRM_SENSOR_AND_WORKOUT_UPDATE");
        filter.addAction("com.example.cardiomez.ACTION_DEBUG_LOG");
        return filter;
    }

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Dispatches on the action string; each branch reads its own extras, and unknown
                // actions fall through and are ignored.
                final String action = intent.getAction();

                // Sets only the connection flag, leaving hrmName unchanged and notifying no
                // listener. This lets isConnected reflect a sensor the service already holds when
                // it starts.
                if ("com.example.cardiomez.ACTION_SERVICE_INIT_COMPLETE".equals(action)) {
                    Timber.d("backgroundServiceBroadcastReceiver received: %s", action);
                    final String name = intent.getStringExtra("com.example.cardiomez.CONNECTED_HRM_NAME");
                    if (!TextUtils.isEmpty(name)) {
                        connected.set(true);
                        Timber.d("- already connected to: %s", name);
                    } else
                        connected.set(false);

                } else if ("com.example.cardiomez.ACTION_HRM_SCAN_COMPLETE".equals(action)) {
                    Timber.d("backgroundServiceBroadcastReceiver received: %s", action);
                    for (SensorListener listener : listeners) {
                        listener.onHrmScanComplete();
                    }

                } else if ("com.example.cardiomez.ACTION_AVAILABLE_HRM_SENSORS".equals(action)) {
                    Timber.d("backgroundServiceBroadcastReceiver received: %s", action);
                    // A missing extra yields null, which is passed to the listeners unchanged.
                    final ArrayList list = (ArrayList) intent.getSerializableExtra("com.example.cardiomez.HRM_SENSORS");

                    for (SensorListener listener : listeners) {
                        listener.onSensorsFound(list);
                    }

                } else if ("com.example.cardiomez.ACTION_HRM_CONNECTED".equals(action)) {
                    final String name = intent.getStringExtra("com.example.cardiomez.CONNECTED_HRM_NAME");
                    Timber.d("backgroundServiceBroadcastReceiver received: %s, name = %s", action, name);
                    // The same handler serves the connected event and the name report, so both
                    // follow the same empty-name rule.
                    handleHrmConnected(name);

                } else if ("com.example.cardiomez.ACTION_REPORT_CONNECTED_HRM_NAME".equals(action)) {
                    Timber.d("backgroundServiceBroadcastReceiver received: %s", action);
                    final String name = intent.getStringExtra("com.example.cardiomez.CONNECTED_HRM_NAME");
                    handleHrmConnected(name);

                } else if ("com.example.cardiomez.ACTION_HRM_DISCONNECTED".equals(action)) {
                    Timber.d("backgroundServiceBroadcastReceiver received: %s", action);
                    final String name = intent.getStringExtra("com.example.cardiomez.DISCONNECTED_HRM_NAME");
                    handleHrmDisconnected(name);

                } else if ("com.example.cardiomez.ACTION_HRM_SENSOR_AND_WORKOUT_UPDATE".equals(action)) {
                    // Both extras must be present. If either is missing, the whole update is
                    // dropped, cached fields stay as they were and no listener is called.
                    final Bundle bundle = intent.getExtras();

                    if (bundle != null) {
                        final HrmSensor sensor = (HrmSensor) bundle.getSerializable("com.example.cardiomez.HRM_SENSOR_DATA");
                        final WorkoutData workout = (WorkoutData) bundle.getSerializable("com.example.cardiomez.HRM_WORKOUT_DATA");

                        if (sensor != null && workout != null) {
                            // The cache is updated before listeners run, so a listener that calls
                            // getHeartRate or getHrmName sees the values from this update.
                            batteryLevel = sensor.getBatteryLevel();
                            heartRate = sensor.getHeartRate();
                            hrmName = sensor.getName();
                            connected.set(sensor.isConnected());

                            // heart rate samples may have been compressed for the broadcast; restore them before use
                            if (workout.heartRateSamplesHaveBeenCompressedForBroadcast()) {
                                workout.convertAfterReceivedBroadcast();
                            }

                            for (SensorListener listener : listeners) {
                                listener.onWorkoutData(sensor, workout);
                            }
                        }
                    }

                } else if ("com.example.cardiomez.ACTION_DEBUG_LOG".equals(action)) {
                    // Messages forwarded from the service are written at info level; a missing
                    // message is skipped.
                    final String message = intent.getStringExtra("com.example.cardiomez.DEBUG_LOG_MESSAGE");
                    if (message != null) {
                        Timber.i(message);
                    }
                }
            }
        };
    }

    /**
     * An empty or null name is ignored entirely, so connected is never set to true without a name
     * to report.
     */
    private void handleHrmConnected(String name) {

        if (!TextUtils.isEmpty(name)) {
            connected.set(true);
            hrmName = name;

            for (SensorListener listener : listeners) {
                listener.onHrmConnected(name);
            }
        }
    }

    /**
     * Null or empty text sends nothing.
     */
    public void speakText(final String text) {
        if (!TextUtils.isEmpty(text)) {
            final Intent intent = new Intent("com.example.cardiomez.ACTION_SPEAK_TEXT");
            intent.putExtra("com.example.cardiomez.TTS_TEXT", text);
            Timber.d("speakText(%s)", text);
            // setPackage limits delivery to receivers inside this app; every command method below
            // uses the same pattern.
            context.sendBroadcast(intent.setPackage(context.getPackageName()));
        }
    }

    /**
     * When startHrmScan is false, the intent carries no action, and a null connectToHrm leaves out
     * the sensor-name extra. Both can be combined in one start request.
     */
    public void startService(boolean startHrmScan, String connectToHrm) {
        Timber.v("startService()");

        final Intent intent = new Intent(context, BackgroundService.class);

        if (startHrmScan)
            intent.setAction("com.example.cardiomez.ACTION_START_HRM_SCAN");

        if (connectToHrm != null)
            intent.putExtra("com.example.cardiomez.HRM_NAME", connectToHrm);

        // From Android O, background apps must use startForegroundService, and the platform then
        // expects the service to go into the foreground shortly after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public void startWorkout(final WorkoutType workoutType, final UserSettings userSettings, final TtsSettings ttsSettings) {
        final Intent intent = new Intent("com.example.cardiomez.ACTION_START_WORKOUT");
        intent.putExtra("com.example.cardiomez.WORKOUT_TYPE", workoutType);
        intent.putExtra("com.example.cardiomez.USER_SETTINGS", userSettings);
        intent.putExtra("com.example.cardiomez.TTS_SETTINGS", ttsSettings);
        // getExtras cannot be null here because three extras were just added.
        Timber.d("startWorkout(%s)", intent.getExtras().toString());
        Timber.i("BSM - startWorkout");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    public void stopWorkout() {
        Timber.d("stopWorkout()");
        final Intent intent = new Intent("com.example.cardiomez.ACTION_STOP_WORKOUT");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    /**
     * The platform throws IllegalArgumentException for a receiver that is not registered, so
     * calling this twice is harmless. It is synchronized together with registerReceiver so the two
     * never interleave.
     */
    public synchronized void unregisterReceiver() {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Timber.d("unregisterReceiver() exception because it was already unregistered. Exception: %s", e.getMessage());
        }
    }

    public void updateTextToSpeechSettings(TtsSettings ttsSettings) {
        final Intent intent = new Intent("com.example.cardiomez.ACTION_UPDATE_TTS_SETTINGS");
        intent.putExtra("com.example.cardiomez.TTS_SETTINGS", ttsSettings);
        Timber.d("updateTextToSpeechSettings(%s)", intent.getExtras().toString());
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    public void updateUserSettings(final UserSettings userSettings) {
        final Intent intent = new Intent("com.example.cardiomez.ACTION_UPDATE_USER_SETTINGS");
        intent.putExtra("com.example.cardiomez.USER_SETTINGS", userSettings);
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @Override
    public void stopHrmScan() {
        Timber.v("stopHrmScan()");
        final Intent intent = new Intent("com.example.cardiomez.ACTION_STOP_HRM_SCAN");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    /**
     * The listener starts receiving events only from the next broadcast; it is not replayed any
     * earlier state.
     */
    @Override
    public void addListener(SensorListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(SensorListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void disconnectFromHrm() {
        Timber.v("connectToHrm()");
        final Intent intent = new Intent("com.example.cardiomez.ACTION_DISCONNECT_FROM_HRM");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @Override
    public void connect(String sensorName) {
        Timber.v("connectToHrm(%s)", sensorName);
        final Intent intent = new Intent("com.example.cardiomez.ACTION_CONNECT_TO_HRM");
        intent.putExtra("com.example.cardiomez.HRM_NAME", sensorName);
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    @Override
    public void startHrmScan() {
        Timber.v("startHrmScan()");
        final Intent intent = new Intent("com.example.cardiomez.ACTION_START_HRM_SCAN");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    public void cancelWorkout() {

        Timber.d("cancelWorkout()");
        final Intent intent = new Intent("com.example.cardiomez.ACTION_CANCEL_WORKOUT");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    public String getHrmName() {
        return hrmName;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void giveVoiceFeedbackNow() {
        final Intent intent = new Intent("com.example.cardiomez.ACTION_VOICE_FEEDBACK_NOW");
        Timber.d("giveVoiceFeedbackNow");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    public boolean isConnected() {
        return connected.get();
    }

    public void pauseWorkout() {

        Timber.d("pauseWorkout()");
        final Intent intent = new Intent("com.example.cardiomez.ACTION_PAUSE_WORKOUT");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    /**
     * On Android 13 and later, RECEIVER_NOT_EXPORTED stops other apps from delivering these
     * actions. No handler is given, so onReceive runs on the main thread.
     */
    public synchronized void registerReceiver() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, createReceiverFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, createReceiverFilter());
        }
    }

    /**
     * Sends only the request; any data comes back later through the receiver.
     */
    public void requestFullWorkoutDataUpdate() {
        Timber.d("requestFullWorkoutDataUpdate()");
        final Intent intent = new Intent("com.example.cardiomez.ACTION_REQUEST_FULL_WORKOUT_UPDATE");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    public void resumeWorkout() {
        Timber.d("resumeWorkout()");
        final Intent intent = new Intent("com.example.cardiomez.ACTION_RESUME_WORKOUT");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

    /**
     * The ping carries no extras.
     */
    public void sendAlivePing() {
        final Intent intent = new Intent("com.example.cardiomez.ACTION_APP_ALIVE_PING");
        context.sendBroadcast(intent.setPackage(context.getPackageName()));
    }

}
