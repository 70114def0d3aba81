/*
 * Runs the long-lived service that finds heart rate sensors over BLE and ANT+, keeps one
 * connected, and drives workouts through a WorkoutController while broadcasting state to the app.
 * Commands arrive as start intents and as package-local broadcasts handled by appReceiver; results
 * go back as broadcasts limited to this package. A scan checks already connected BLE devices, then
 * runs a timed BLE scan, then an ANT+ scan, and fills the name-keyed device maps that later
 * connections look up by name. currentSensor is the shared record that callbacks, retry logic, the
 * once-a-second update thread and the activity monitor all read and write. In an emulator, fake
 * sensors and generated heart rates replace real hardware.
 */
package co.lantavio.cardiomez.services;

import static co.lantavio.cardiomez.shared.common.HrmSensor.Source.ANT_PLUS;
import static co.lantavio.cardiomez.shared.common.HrmSensor.Source.BLE;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.activities.WorkoutActivity;
import co.lantavio.cardiomez.shared.common.HrmSensor;
import co.lantavio.cardiomez.shared.common.UserSettings;
import co.lantavio.cardiomez.shared.common.Utils;
import co.lantavio.cardiomez.shared.common.WorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutState;
import co.lantavio.cardiomez.shared.common.WorkoutType;
import co.lantavio.cardiomez.userdata.TtsSettings;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AsyncScanController;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import timber.log.Timber;

public class BackgroundService extends Service implements
        TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener {

    /**
     * Created lazily by initTts and set to null by shutdownTts; passed to the WorkoutController
     * when services are initialised.
     */
    private TextToSpeech tts;
    private AudioManager audioManager;
    private NotificationManager notificationManager;
    /**
     * Used only to create the partial wake lock held while the service runs in the foreground.
     */
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * Built once in onCreate, scaled to 128 by 128 pixels, and reused for every notification
     * update.
     */
    private Bitmap notificationIcon;

    private String appTitle;
    /**
     * Format string that takes the current heart rate, used by updateNotification while a sensor
     * is connected.
     */
    private String workoutInfoFormat;
    private String notConnectedText;

    // Reconnection / retry logic
    private boolean reconnecting;
    /**
     * Counts down from 30 in the retry runnable; with the retry interval below this allows about
     * 30 attempts spread over roughly five minutes.
     */
    private long retriesLeft;
    /**
     * Delay in milliseconds between reconnection attempts posted by scheduleRetry.
     */
    private static final long SENSOR_RETRY_INTERVAL_MS = 10000;

    // ANT+ support
    private AsyncScanController<AntPlusHeartRatePcc> antPlusScanController;
    /**
     * Non-null only after a successful ANT+ access request; used to check whether the requested
     * ANT+ device is already connected and to subscribe to heart rate events.
     */
    private AntPlusHeartRatePcc antPlusHeartRatePcc;
    /**
     * Handle returned by requestDeviceAccess; closing it in releaseAntPlus ends a pending or open
     * ANT+ connection.
     */
    private PccReleaseHandle<AntPlusHeartRatePcc> antPlusReleaseHandle;
    /**
     * Shared result handler that both the scan-stopped callback and the device-access callback
     * forward their results to.
     */
    private AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> antPlusAccessReceiver;

    // BLE stuff
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    /**
     * The BLE device currently being connected or connected; connectGatt always connects to this
     * device, so it must be set first.
     */
    private BluetoothDevice pendingDevice;
    /**
     * GATT connection for the selected sensor only; temporary connections made while scanning live
     * in connectedGatts instead.
     */
    private BluetoothGatt gatt;
    private final BluetoothGattCallback gattCallback = createGattCallback();
    /**
     * Maps advertised BLE names to devices; filled by the scan callback and the connected-device
     * check, and read by connectToSensor and getAvailableSensors. A later device with the same
     * name replaces the earlier one.
     */
    private final Map<String, BluetoothDevice> bleDevices = new ConcurrentHashMap<>();

    /**
     * Receives all app commands listed in buildIntentFilter; registered in onCreate and
     * unregistered in onDestroy.
     */
    private final BroadcastReceiver appReceiver = createAppReceiver();

    /**
     * Created in initServices; most commands and the update, timer and monitor threads call it, so
     * they assume initialisation has already run.
     */
    private WorkoutController workoutController;

    /**
     * Created while the service is constructed, so posted runnables run on that thread's looper;
     * stopBleScan clears every pending runnable on it, not only scan-related ones.
     */
    private final Handler handler = new Handler();
    private final IBinder binder = new LocalBinder();
    /**
     * Single instance created by startInactivityTimer and restarted by resetInactivityTimer
     * whenever the app pings.
     */
    private CountDownTimer inactivityTimer;
    /**
     * Shared by startForeground, notify and cancel so all three act on the same notification.
     */
    private final static int NOTIFICATION_ID = 1001;

    /**
     * Sensor list reported while fake sensors are in use; filled one entry at a time by the fake
     * scan thread.
     */
    private final ArrayList<HrmSensor> sensorList = new ArrayList<>();
    private ScanCallback bleScanCallback = createScanCallback();

    /**
     * One mutable sensor record shared by every connection path; connecting copies or sets fields
     * into it rather than replacing it, and it is serialised into each update broadcast.
     */
    private final HrmSensor currentSensor = new HrmSensor();
    /**
     * Set once initServices has run, so later start commands only re-announce readiness instead of
     * initialising again.
     */
    private boolean initialized = false;
    /**
     * Set when a scan is requested through a start intent and consumed by broadcastInitComplete,
     * so the scan starts only after initialisation is announced.
     */
    private AtomicBoolean scanRequested = new AtomicBoolean(false);

    // Fake HRM data for testing
    private boolean useFakeSensors = false; // enabled when running in an emulator
    private boolean fakeDataThreadRunning = false;
    private boolean fakeScanActive = true;
    /**
     * Upper clamp for generated fake heart rates; replaced by the user's maximum heart rate when a
     * workout starts.
     */
    private int maxHeartRate = 170;
    /**
     * Static and shared, so battery levels set by the fake scan stay on these instances across
     * scans; each name selects a different heart rate pattern in startFakeDataThread.
     */
    private final static List<HrmSensor> fakeSensors = new ArrayList<HrmSensor>() {{
        add(new HrmSensor("Realistic Fast HRM", false, BLE));
        add(new HrmSensor("Realistic HRM", false, BLE));
        add(new HrmSensor("Fast Min Max HRM", false, BLE));
        add(new HrmSensor("Min Max HRM", false, BLE));
        add(new HrmSensor("Steady HRM", false, BLE));
        add(new HrmSensor("Random HRM", false, BLE));
    }};

    // For BLE gatt connection
    private static final UUID clientConfigUuid = UUID.fromString(BleUuids.clientConfigUuid);
    private static final UUID heartRateServiceUuid = UUID.fromString(BleUuids.heartRateServiceUuid);
    private static final UUID heartRateMeasurementUuid = UUID.fromString(BleUuids.heartRateMeasurementUuid);
    private static final UUID batteryServiceUuid = UUID.fromString(BleUuids.batteryServiceUuid);
    private static final UUID batteryLevelUuid = UUID.fromString(BleUuids.batteryLevelUuid);
    /**
     * Separate callback for temporary connections to devices that are already connected to the
     * phone, so their results never touch the selected sensor's state.
     */
    private final BluetoothGattCallback connectedScanGattCallback = createConnectedScanCallback();
    /**
     * True while temporary GATT connections are being probed; the probe callbacks ignore events
     * once stopGattConnections clears it.
     */
    private AtomicBoolean connectedScanRunning = new AtomicBoolean(false);
    /**
     * Every temporary GATT connection opened while probing, so stopGattConnections can disconnect
     * and close them all.
     */
    private Set<BluetoothGatt> connectedGatts = ConcurrentHashMap.newKeySet();
    /**
     * Counts failed attempts to enable heart rate notifications; reset to zero on success and
     * capped at ten before the connection is abandoned.
     */
    private int gattRetries = 0;

    // TTS playback
    private boolean ttsFailed = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand");
        logDebug("BGS - onStartCommand");

        String action = intent != null ? intent.getAction() : null;
        boolean actionRequiresSetup = true;
        preferredSensorName = null;

        if (action != null) {
            if (action.equals("com.example.cardiomez.ACTION_START_HRM_SCAN")) {
                scanRequested.set(true);
                preferredSensorName = intent.getStringExtra("com.example.cardiomez.HRM_NAME");
            } else if (action.equals("com.example.cardiomez.ACTION_PAUSE_WORKOUT")) {
                actionRequiresSetup = false;
                updateLastActivity();
                workoutController.pauseWorkout();
            } else if (action.equals("com.example.cardiomez.ACTION_RESUME_WORKOUT")) {
                actionRequiresSetup = false;
                updateLastActivity();
                workoutController.resumeWorkout();
            } else {
                Timber.w("onStartCommand() unexpected action: %s", action);
            }
        }

        if (actionRequiresSetup) {
            if (initialized) {
                // Already running: announcing readiness also starts any scan that was just
                // requested through scanRequested.
                broadcastInitComplete();
            } else {
                logDebug("BGS - starting");
                useFakeSensors = Utils.isRunningInEmulator();
                if (useFakeSensors == true) {
                    Timber.d("Service will provide fake HRM data for testing.");
                }
                initTts();
                initServices();
                startForegroundNotification();
            }
        }

        // Restart the service if the system kills it.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Makes sure at least one Timber tree exists; when nothing else planted one, this tree
        // silently drops every message.
        if (Timber.treeCount() == 0) {
            // Plant a tree that discards all log output.
            Timber.plant(new Timber.Tree() {
                @Override
                protected void log(int priority, String tag, String message, Throwable t) {
                }
            });
        }

        logDebug("BGS - onCreate");
        createNotificationChannel(this);

        notificationIcon = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.mipmap.cardiomez_icon_512), 128, 128, false);

        // Vars to build notification content
        appTitle = getString(R.string.app_name);
        workoutInfoFormat = getString(R.string.service_notification_workout_info_text);
        notConnectedText = getString(R.string.notification_not_connected_to_sensor);

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered as not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, appReceiver, buildIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        antPlusAccessReceiver = createAntPlusReceiver();
    }

    @Override
    public void onDestroy() {
        Timber.d("BGS - exiting");
        unregisterReceiver(appReceiver);
        destroyed.set(true);
        cleanUp();

        super.onDestroy();
    }

    // Called by the TTS engine once it has been initialized.
    @Override
    public void onInit(int status) {
        if (tts != null) {
            boolean init = false;
            try {
                int languageResult = tts.setLanguage(Locale.US);
                if (languageResult == TextToSpeech.LANG_MISSING_DATA || languageResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                    logDebug(String.format("Failed to init TTS engine. Error code = %s", languageResult));
                } else {
                    init = true;
                }
            } catch (Exception e) {
                logDebug(String.format("Failed to init TTS engine. Exception = %s", e.getMessage()));
            }

            if (init) {
                tts.setOnUtteranceCompletedListener(this);
            } else {
                ttsFailed = true;
                shutdownTts();
            }
        }
    }

    @Override
    public void onUtteranceCompleted(String utteranceId) {
        releaseAudioFocus();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.d("onUnbind");
        cleanUp();
        return super.onUnbind(intent);
    }

    /**
     * Removes the notification, leaves foreground mode and releases the wake lock taken in
     * startForegroundNotification if it is still held.
     */
    public void stopForegroundService() {
        notificationManager.cancel(NOTIFICATION_ID);
        stopForeground(true);
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Writes to Timber and also broadcasts the same text inside this package, so the app can
     * display the service's debug log.
     */
    public void logDebug(String logMessage) {
        Timber.d(logMessage);
        Intent debugLogIntent = new Intent("com.example.cardiomez.ACTION_DEBUG_LOG");
        debugLogIntent.putExtra("com.example.cardiomez.DEBUG_LOG_MESSAGE", logMessage);
        sendBroadcast(debugLogIntent.setPackage(getPackageName()));
    }

    /**
     * Service stays alive while the timer is running or a workout is active; otherwise it exits when the timer finishes.
     */
    private void startInactivityTimer() {
        if (inactivityTimer == null) {
            inactivityTimer = new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) { }

                @Override
                public void onFinish() {
                    if (workoutController.isWorkoutActive()) {
                        resetInactivityTimer();
                    } else {
                        Timber.d("BGS - closing due to inactivity");
                        stopForegroundService();
                        stopSelf();
                    }
                }
            }.start();
        }
    }

    private void resetInactivityTimer() {
        // Cancelling and then starting again restarts the full five second countdown; before
        // startInactivityTimer has run this does nothing.
        if (inactivityTimer != null) {
            inactivityTimer.cancel();
            inactivityTimer.start();
        }
    }

    private void createNotificationChannel(Context context) {
        // Notification channels exist only from Android O onwards; older versions skip creating
        // one.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            String name = "CardioMez";
            String description = "Heart Rate Notification";
            int importance = NotificationManager.IMPORTANCE_LOW;
            // The channel id must match the one passed to NotificationCompat.Builder in
            // buildNotification; low importance with sound disabled keeps the ongoing heart rate
            // notification quiet.
            NotificationChannel mChannel = new NotificationChannel("default", name, importance);
            mChannel.setDescription(description);

            mChannel.setSound(null, null); // disable sound

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    private void initServices() {
        // Clears both device maps, sets up BLE unless fake sensors are used, then creates the
        // WorkoutController. The controller must exist before readiness is announced and before
        // the timer and update loop start, because all of them call into it.
        logDebug("BGS - init");

        bleDevices.clear();
        antPlusDevices.clear();
        if (!useFakeSensors) {
            if (!initBle()) {
                logDebug("BGS - BLE init failed.");
            }
        }

        workoutController = new WorkoutController(currentSensor, this, tts, audioManager);

        initialized = true;
        // May start a requested scan straight away through scanRequested.
        broadcastInitComplete();
        startInactivityTimer();
        // Starts the background thread that broadcasts state every second until the service is
        // destroyed.
        startUpdateLoop();
    }

    /*
        Gets a reference to the {@link BluetoothAdapter} through {@link BluetoothManager}.
    */
    private boolean initBle() {
        // Returns true when a BluetoothManager exists; the adapter it returns may still be null,
        // which startHrmScan checks before scanning.
        PackageManager packageManager = getPackageManager();

        // Check BLE
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                logDebug("BGS - BLE init failed. Manager is null.");
                return false;
            }
            bluetoothAdapter = bluetoothManager.getAdapter();
            logDebug("BGS - BLE init complete");
            return true;
        } else {
            logDebug("BGS - Device is not BLE capable");
        }
        return false;
    }

    private void initTts() {
        // After a failed initialisation TTS stays off; otherwise an existing engine and audio
        // manager are reused, so repeated calls create nothing new.
        if (ttsFailed == true) {
            return;
        }

        if (tts == null) {
            // This service is the init listener, so onInit runs once the engine has finished
            // starting.
            tts = new TextToSpeech(this, this);
        }

        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
    }

    private static IntentFilter buildIntentFilter() {
        // Lists every command appReceiver handles; an action missing here never reaches the
        // receiver even if createAppReceiver handles it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.cardiomez.ACTION_APP_ALIVE_PING");
        intentFilter.addAction("com.example.cardiomez.ACTION_START_HRM_SCAN");
        intentFilter.addAction("com.example.cardiomez.ACTION_STOP_HRM_SCAN");
        intentFilter.addAction("com.example.cardiomez.ACTION_CONNECT_TO_HRM");
        intentFilter.addAction("com.example.cardiomez.ACTION_DISCONNECT_FROM_HRM");
        intentFilter.addAction("com.example.cardiomez.ACTION_REQUEST_CONNECTED_HRM_NAME");
        intentFilter.addAction("com.example.cardiomez.ACTION_REQUEST_AVAILABLE_HRM_NAMES");
        intentFilter.addAction("com.example.cardiomez.ACTION_REQUEST_FULL_WORKOUT_UPDATE");
        intentFilter.addAction("com.example.cardiomez.ACTION_START_WORKOUT");
        intentFilter.addAction("com.example.cardiomez.ACTION_PAUSE_WORKOUT");
        intentFilter.addAction("com.example.cardiomez.ACTION_RESUME_WORKOUT");
        intentFilter.addAction("com.example.cardiomez.ACTION_STOP_WORKOUT");
        intentFilter.addAction("com.example.cardiomez.ACTION_CANCEL_WORKOUT");
        intentFilter.addAction("com.example.cardiomez.ACTION_UPDATE_TTS_SETTINGS");
        intentFilter.addAction("com.example.cardiomez.ACTION_UPDATE_USER_SETTINGS");
        intentFilter.addAction("com.example.cardiomez.ACTION_SPEAK_TEXT");
        intentFilter.addAction("com.example.cardiomez.ACTION_VOICE_FEEDBACK_NOW");

        return intentFilter;
    }

    /**
     * Synchronized because it runs both from TTS completion callbacks and from shutdownTts; it
     * also clears the controller's busy flag so the next announcement can be spoken.
     */
    private synchronized void releaseAudioFocus() {
        if (audioManager != null) {
            audioManager.abandonAudioFocus(null);
        }
        if (workoutController != null) {
            workoutController.clearTtsBusy();
        }
    }

    private void shutdownTts() {
        // Gives up audio focus before stopping the engine, then drops the reference so initTts can
        // build a new engine later.
        releaseAudioFocus();

        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }

    private void updateLastActivity() {
        // Timestamp read by the activity monitor; every heart rate sample and most workout
        // commands refresh it.
        lastActivityTime.set(System.currentTimeMillis());
    }

    private void cleanUp() {
        // Order: the sensor is disconnected without a broadcast, scanning and temporary GATT
        // connections stop, TTS shuts down and ANT+ resources are released.
        Timber.d("cleanUp");

        disconnectSensor(false);
        stopBleScan();
        shutdownTts();
        releaseAntPlus();
    }

    private void releaseAntPlus() {
        // Each resource is released and set to null, so calling this again, or before anything was
        // opened, does nothing.
        if (antPlusHeartRatePcc !=  null) {
            antPlusHeartRatePcc.releaseAccess();
            antPlusHeartRatePcc = null;
        }
        if (antPlusReleaseHandle != null) {
            antPlusReleaseHandle.close();
            antPlusReleaseHandle = null;
        }
        if (antPlusScanController != null) {
            antPlusScanController.closeScanController();
            antPlusScanController = null;
        }
    }

    /*
        Starts a scan for ANT+ heart rate devices, connecting to the one named nameToConnectTo if it is found.
     */
    private void startAntPlusScan(final String nameToConnectTo) {
        // Any earlier ANT+ scan or connection is released first, so only one scan controller
        // exists at a time. Found devices are recorded by display name, and the device whose name
        // equals nameToConnectTo is connected as soon as it is seen.
        logDebug("BGS - ANT+ scan start");
        AsyncScanController.IAsyncScanResultReceiver antPlusScanResultReceiver;

        releaseAntPlus();

        antPlusScanResultReceiver = new AsyncScanController.IAsyncScanResultReceiver() {

            @Override
            public void onSearchResult(AsyncScanController.AsyncScanResultDeviceInfo asyncScanResultDeviceInfo) {
                logDebug("BGS - ANT+ scan found: " + asyncScanResultDeviceInfo.getDeviceDisplayName());

                // ANT+ devices may return a null or empty name.
                if (TextUtils.isEmpty(asyncScanResultDeviceInfo.getDeviceDisplayName())) {
                    logDebug("BGS - WARNING: ANT+ device name is empty.");
                } else {
                    // track this ANT+ device and enable connection
                    if (!antPlusDevices.containsKey(asyncScanResultDeviceInfo.getDeviceDisplayName())) {
                        Timber.d("BGS - Adding %s to available ANT+ device map.", asyncScanResultDeviceInfo.getDeviceDisplayName());
                        antPlusDevices.put(asyncScanResultDeviceInfo.getDeviceDisplayName(), asyncScanResultDeviceInfo);
                    }

                    // With a null nameToConnectTo the scan only collects devices and never
                    // connects.
                    if (nameToConnectTo != null && nameToConnectTo.equals(asyncScanResultDeviceInfo.getDeviceDisplayName())) {
                        connectAntPlusDevice(asyncScanResultDeviceInfo);
                    }
                }
            }

            @Override
            public void onSearchStopped(RequestAccessResult requestAccessResult) {
                // Forwards the stop reason to the shared handler with no device and a dead state,
                // so failures get the same logging as access results.
                antPlusAccessReceiver.onResultReceived(null, requestAccessResult, DeviceState.DEAD);
            }
        };

        antPlusScanController = AntPlusHeartRatePcc.requestAsyncScanController(this, 0, antPlusScanResultReceiver);
        if (antPlusScanController == null) {
            logDebug("BGS - Could not start ANT+ scan. Controller is null.");
        }
    }

    /**
     * With fake sensors the fake scan thread runs instead. For real hardware both device maps are
     * cleared, then every device already connected or connecting over GATT is opened with the
     * probe callback to see whether it offers the heart rate service. When at least one probe was
     * opened the BLE scan waits three seconds so probes can report first; otherwise it starts at
     * once.
     */
    private void startHrmScan() {
        logDebug("BGS - start HRM device scan");

        if (useFakeSensors == true) {
            fakeScanActive = true;
            startFakeScan();
            return;
        }

        if (bluetoothAdapter == null) {
            logDebug("BGS - scan aborted, no BLE");
            return;
        }

        bleDevices.clear();
        antPlusDevices.clear();
        List<BluetoothDevice> connectedDevices = bluetoothManager.getDevicesMatchingConnectionStates(BluetoothProfile.GATT, new int[] { BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING });
        boolean anySensorsFound = false;

        // If we aren't already scanning for connected devices, connect to all devices to find HRM sensors.
        if (connectedScanRunning.getAndSet(true) == false) {
            for (BluetoothDevice device : connectedDevices) {
                BluetoothGatt gatt = device.connectGatt(BackgroundService.this, false, connectedScanGattCallback);
                if (gatt != null) {
                    connectedGatts.add(gatt);
                    logDebug(String.format("BGS - checking connected BLE devices for HRM: %s", device.getName()));
                    anySensorsFound = true;
                } else {
                    logDebug(String.format("BGS - connected BLE device scan GATT failed: %s", device.getName()));
                }
            }
        }

        // Allow checking connected devices before we start the scan.
        if (anySensorsFound == true) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startBleScan();
                }
            }, 3000);
        } else {
            startBleScan();
        }
    }

    /**
     * Probe connections are closed before the advertisement scan starts. The scan runs for five
     * seconds, then results are reported and the ANT+ scan starts; five seconds later results are
     * reported again and the scan is announced complete. If the BLE scan is stopped earlier
     * through stopBleScan, the handler is cleared, so these timed steps and the ANT+ scan never
     * run.
     */
    private void startBleScan() {
        stopGattConnections();

        // After five seconds stop the BLE scan, report what was found and start the ANT+ scan.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopBleScan();
                broadcastAvailableSensors();

                startAntPlusScan(preferredSensorName);

                // Report again five seconds later to include ANT+ results.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        broadcastAvailableSensors();
                        broadcastScanComplete();
                    }
                }, 5000);
            }
        }, 5000);

        logDebug("BGS - BLE scan start");
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        List<ScanFilter> filters = new ArrayList<>();
        // Devices advertising either the heart rate service or the battery service match the scan.
        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleUuids.heartRateServiceUuid)).build());
        filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(BleUuids.batteryServiceUuid)).build());

        BluetoothLeScanner bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothScanner != null) {
            bluetoothScanner.startScan(filters, settings, bleScanCallback);
        }
    }

    /**
     * For fake sensors this only signals the fake scan thread to stop adding sensors.
     */
    private void stopBleScan() {
        logDebug("BGS - stop BLE HRM device scan");
        if (useFakeSensors) {
            fakeScanActive = false;
            return;
        }

        stopGattConnections();

        if (bluetoothAdapter != null) {
            // Removes every pending runnable on the handler, including the timed scan steps,
            // delayed battery reads, GATT reconnects and sensor retries.
            handler.removeCallbacksAndMessages(null);
            BluetoothLeScanner bluetoothScanner = bluetoothAdapter.getBluetoothLeScanner();
            if (bluetoothScanner != null) {
                bluetoothScanner.stopScan(bleScanCallback);
            }
        }
    }

    /**
     * Synchronized because it runs from the fake scan thread and the main thread. For real sensors
     * the connected sensor comes first and any scanned device with the same name is left out; for
     * example, a connected sensor named A plus scanned BLE names A and B gives A (connected) then
     * B. The fake path returns the live sensorList itself rather than a copy.
     */
    private synchronized ArrayList<HrmSensor> getAvailableSensors() {
        ArrayList<HrmSensor> sensors;

        if (useFakeSensors) {
            sensors = sensorList;
        } else {
            sensors = new ArrayList<>();

            String connectedName = "";
            // Report the connected sensor first
            if (currentSensor.isConnected()) {
                connectedName = currentSensor.getName();
                sensors.add(currentSensor);
            }

            // Add available BLE sensors
            for (String name : bleDevices.keySet()) {
                if (!name.equals(connectedName)) {
                    sensors.add(new HrmSensor(name, false, BLE));
                }
            }

            // Add available ANT+ sensors
            for (String name : antPlusDevices.keySet()) {
                if (!name.equals(connectedName)) {
                    sensors.add(new HrmSensor(name, false, ANT_PLUS));
                }
            }
        }

        return sensors;
    }

    /**
     * Adds one fake sensor every 200 ms with a random battery level from 50 to 99, broadcasting
     * the growing list each time. Finding the preferred name connects to it and ends the scan
     * early; stopBleScan ends it by clearing fakeScanActive. The scan complete broadcast is sent
     * again when the thread ends.
     */
    private void startFakeScan() {
        Timber.d("createFakeHrmScannerThread()");
        sensorList.clear();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Random rnd = new Random();
                    for (HrmSensor sensor : fakeSensors) {
                        if (fakeScanActive == false) {
                            break;
                        }
                        Thread.sleep(200);
                        sensor.setBatteryLevel(rnd.nextInt(50) + 50);
                        sensorList.add(sensor);
                        broadcastAvailableSensors();

                        if (sensor.getName().equals(preferredSensorName)) {
                            logDebug(String.format("BGS - auto-connecting to fake sensor: %s", sensor.getName()));
                            broadcastScanComplete();
                            connectToSensor(sensor.getName());
                            break;
                        }
                    }
                } catch (InterruptedException ignore) { }

                broadcastScanComplete();
            }
        });
        t.start();
    }

    private void requestBatteryLevel() {
        // With fake sensors this just pushes a fresh update; the GATT branch below does nothing
        // because no real connection exists.
        if (useFakeSensors) {
            broadcastUpdate(false);
        }

        // Asks the sensor for its battery level; the value arrives later in onCharacteristicRead
        // of the sensor's GATT callback.
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(batteryServiceUuid);
            if (service != null) {
                BluetoothGattCharacteristic chara = service.getCharacteristic(batteryLevelUuid);
                if (chara != null) {
                    Timber.d("requestHrmBatteryLevel");
                    gatt.readCharacteristic(chara);
                }
            }
        }
    }

    /**
     * Tapping the notification opens WorkoutActivity in a fresh task with an action that marks the
     * launch as coming from the service; ongoing keeps the user from swiping it away.
     */
    private Notification buildNotification(String text) {
        Intent intent = new Intent(this, WorkoutActivity.class);
        intent.setAction("com.example.cardiomez.ACTION_SERVICE_FOREGROUND_START");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        builder.setContentTitle(appTitle);
        builder.setTicker(appTitle);
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.ic_notification_small);
        builder.setLargeIcon(notificationIcon);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(true);
        return builder.build();
    }

    /**
     * Needs the scan controller that found the device, so it only works while that ANT+ scan is
     * still open. A search timeout is only logged; every other access result goes to the shared
     * handler, which records the sensor on success.
     */
    private void connectAntPlusDevice(AsyncScanController.AsyncScanResultDeviceInfo device) {
        logDebug("BGS - Connecting to ANT+ device: " + device.getDeviceDisplayName());

        if (antPlusScanController == null) {
            logDebug("BGS - Error connecting to ANT+ device: controller is null.");
            return;
        }

        this.antPlusReleaseHandle = antPlusScanController.requestDeviceAccess(device,
                // Called once the connection attempt has completed; results other than a timeout
                // are passed on to the shared access result receiver.
                new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
                    @Override
                    public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                        if (resultCode == RequestAccessResult.SEARCH_TIMEOUT) {
                            logDebug("BGS - timed out attempting to connect to ANT+ device.");
                        } else {
                            antPlusAccessReceiver.onResultReceived(result, resultCode, initialDeviceState);
                        }
                    }
                },
                // Called when the device's state changes after the connection.
                new AntPluginPcc.IDeviceStateChangeReceiver() {
                    @Override
                    public void onDeviceStateChange(DeviceState newDeviceState)
                    {
                        logDebug("BGS - new device state for ANT+ device: " + newDeviceState);

                        // Only a connected ANT+ sensor counts as lost, so stale state changes
                        // after switching to BLE are ignored.
                        if (currentSensor.getSource() == HrmSensor.Source.ANT_PLUS && currentSensor.isConnected() &&
                                (newDeviceState == DeviceState.CLOSED || newDeviceState == DeviceState.DEAD || newDeviceState == DeviceState.SEARCHING)) {
                            handleConnectionLost();
                        }
                    }
                });
    }

    /**
     * Requires pendingDevice to be set; autoConnect is false, so the system makes one direct
     * attempt instead of waiting for the device to appear.
     */
    private void connectGatt() {
        gatt = pendingDevice.connectGatt(BackgroundService.this, false, gattCallback);
    }

    /**
     * A null name is rejected. With fake sensors the matching entry is copied into currentSensor
     * and marked connected, every other entry is marked disconnected, and the fake data thread
     * starts. For real sensors any current sensor is disconnected first, then the name is looked
     * up in the BLE map and then in the ANT+ map, so a BLE device wins when both maps hold the
     * same name. Names found in neither map are ignored.
     */
    private void connectToSensor(String deviceName) {
        logDebug(String.format("BGS - connect to sensor: %s", deviceName));
        if (deviceName == null) {
            logDebug("BGS - sensor name is null, aborting connection attempt.");
            return;
        }

        if (useFakeSensors) {
            for (HrmSensor sensor : sensorList) {
                if (sensor.getName().equals(deviceName)) {
                    currentSensor.copyFrom(sensor);
                    updateLastActivity();
                    currentSensor.setConnected(true);
                    // Battery level starts at zero until requestBatteryLevel reports a value.
                    currentSensor.setBatteryLevel(0);
                    broadcastConnected(currentSensor.getName());
                    requestBatteryLevel();
                    startFakeDataThread();
                } else {
                    sensor.setConnected(false);
                }
            }
            return;
        }

        disconnectSensor(false);

        BluetoothDevice bleDevice = bleDevices.get(deviceName);
        if (bleDevice != null) {
            // Stopping the scan here also clears the handler, which drops the timed ANT+ scan for
            // this round.
            stopBleScan();

            boolean alreadyConnected = pendingDevice != null && pendingDevice.getName().equals(deviceName);
            if (!alreadyConnected) {
                logDebug(String.format("BGS - connecting to BLE HRM sensor: %s", deviceName));
                pendingDevice = bleDevice;
                connectGatt();
            } else {
                logDebug("BGS - already connected to BLE device. Won't try to connect again.");
            }
        } else {
            AsyncScanController.AsyncScanResultDeviceInfo antPlusDevice = antPlusDevices.get(deviceName);
            if (antPlusDevice != null) {
                boolean alreadyConnected = this.antPlusHeartRatePcc != null && this.antPlusHeartRatePcc.getDeviceName().equals(deviceName);
                if (!alreadyConnected) {
                    // ANT+ devices are connected by scanning again with the device's name, because
                    // connecting requires the scan controller that found it.
                    startAntPlusScan(antPlusDevice.getDeviceDisplayName());
                } else {
                    logDebug("BGS - already connected to ANT+. Won't try to connect again.");
                }
            }
        }
    }

    /**
     * Acts only while a sensor is marked connected, so repeated loss reports lead to one
     * disconnect. Retries start only during an active workout and only if a retry sequence is not
     * already running.
     */
    private void handleConnectionLost() {
        if (currentSensor.isConnected() == true) {
            disconnectSensor(false);
            if (!reconnecting && workoutController.isWorkoutActive()) {
                logDebug("BGS - Detected sensor connection loss. Starting retries.");
                reconnecting = true;
                retriesLeft = 30;
                scheduleRetry();
            }
        }
    }

    /**
     * Closes the GATT connection for a BLE sensor or releases ANT+ resources, then marks the
     * sensor disconnected; the name stays in currentSensor, so retries can reconnect to the same
     * sensor by name.
     */
    private void disconnectSensor(boolean doBroadcast) {
        Timber.d("disconnectFromHrm(): %s", doBroadcast);

        if (currentSensor.getSource() == BLE) {
            if (useFakeSensors != true) {
                if (gatt != null) {
                    gatt.close();
                    gatt = null;
                }
            }
            pendingDevice = null;
        } else if (currentSensor.getSource() == ANT_PLUS) {
            releaseAntPlus();
        }

        currentSensor.setConnected(false);
        if (doBroadcast == true) {
            broadcastDisconnected(currentSensor.getName());
        }
    }

    /**
     * Clearing the flag first makes the probe callbacks ignore anything still in flight. A probe
     * for the device now being connected as the sensor is closed without disconnecting it, so the
     * sensor's own connection is left standing.
     */
    private void stopGattConnections() {
        connectedScanRunning.set(false);

        for (BluetoothGatt gatt: connectedGatts) {
            if (gatt != null) {
                if (!gatt.getDevice().equals(pendingDevice)) {
                    gatt.disconnect();
                }
                gatt.close();
            }
        }

        connectedGatts.clear();
    }

    /**
     * Turns on notifications locally, then writes the client configuration descriptor so the
     * sensor starts sending. On success a battery read is posted two seconds later. On failure the
     * GATT connection is closed and retried after one second, up to ten attempts in total; after
     * that the sensor is disconnected. For example, the tenth straight failure makes gattRetries
     * 10 and ends the retries.
     */
    private boolean enableBleNotifications(UUID serviceUuid, UUID characteristicUuid) {
        boolean result = false;
        if (gatt != null) {
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service != null) {

                BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
                gatt.setCharacteristicNotification(characteristic, true);

                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(clientConfigUuid);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                    result = true;

                    Timber.d("enableBleNotifications() succeeded");

                    // Read the battery level once the descriptor write has had time to finish.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            requestBatteryLevel();
                        }
                    }, 2000);
                }
            }
        }

        if (result == false) {
            gattRetries += 1;
            if (gattRetries < 10) {
                Timber.d("enableBleNotifications() failed, will retry GATT connection");
                if (gatt != null) {
                    gatt.close();
                }
                scheduleGattReconnect();
            } else {
                logDebug("BGS - enableBleNotifications failed, no more BLE GATT connection retries.");
                disconnectSensor(false);
            }
        }
        return result;
    }

    /**
     * connectGatt reopens the connection to pendingDevice, and service discovery then calls
     * enableBleNotifications again.
     */
    private void scheduleGattReconnect() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectGatt();
            }
        }, 1000);
    }

    /**
     * Each attempt waits SENSOR_RETRY_INTERVAL_MS and does nothing once reconnecting is false.
     * While the sensor is still disconnected and attempts remain, it reconnects by name and
     * schedules the next attempt; when attempts run out during a workout the user is told, the
     * workout pauses, and a disconnect is broadcast. A restored connection ends the sequence.
     */
    private void scheduleRetry() {
        if (!reconnecting) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!currentSensor.isConnected()) {
                    if (retriesLeft > 0) {
                        logDebug(String.format("Sensor lost connection retry attempt. Num left = %s", retriesLeft - 1));
                        disconnectSensor(false);
                        connectToSensor(currentSensor.getName());
                        // Scheduled after connectToSensor, whose stopBleScan clears the handler,
                        // so this next attempt is not removed.
                        scheduleRetry();
                    } else {
                        logDebug("Sensor lost connection retries failed. Aborting");
                        if (workoutController.isWorkoutActive()) {
                            workoutController.speakSensorConnectionLost();
                            workoutController.pauseWorkout();
                        }

                        reconnecting = false;
                        disconnectSensor(true);
                    }

                    retriesLeft -= 1;
                } else {
                    logDebug("Sensor connection was restored. Aborting retries.");
                    reconnecting = false;
                }
            }
        }, SENSOR_RETRY_INTERVAL_MS);
    }

    /**
     * The notification starts empty and is filled by updateNotification from the update loop; the
     * wake lock keeps the CPU running while the screen is off.
     */
    private void startForegroundNotification() {
        startForeground(NOTIFICATION_ID, buildNotification(""));

        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CardioMez:DozeLock");
        wakeLock.acquire(86400000); // 24 hours
    }

    /**
     * Shows the current heart rate while a sensor is connected and the not-connected text
     * otherwise; called on every update broadcast.
     */
    public void updateNotification() {
        if (currentSensor.isConnected()) {
            String message = String.format(workoutInfoFormat, currentSensor.getHeartRate());
            notificationManager.notify(NOTIFICATION_ID, buildNotification(message));
        } else {
            notificationManager.notify(NOTIFICATION_ID, buildNotification(notConnectedText));
        }
    }

    // Broadcasts sensor and workout state once a second until the service is destroyed.
    private void startUpdateLoop() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!destroyed.get()) {
                    broadcastUpdate(false);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) { }
                }
            }
        });
        t.start();
    }

    /**
     * Only one generator thread runs; it keeps producing a sample each second while currentSensor
     * stays connected, and the connected name picks the pattern. For example Fast Min Max HRM
     * moves 100, 106, and so on up to 166, then 172 is clamped to maxHeartRate 170, and the next
     * step reverses direction to 164. Realistic HRM plays the generated samples one per second,
     * and Realistic Fast HRM skips ahead five each second.
     */
    private void startFakeDataThread() {
        if (fakeDataThreadRunning == true) {
            Timber.d("createFakeHrmDataUpdaterThread() - already running for: %s", currentSensor.getName());
        } else {
            Timber.d("createFakeHrmDataUpdaterThread() - fake HRM name: %s", currentSensor.getName());

            fakeDataThreadRunning = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    int min = 60;
                    int heartRate = 100; // start mid-range
                    int increase = 1;
                    Random rnd = new Random();
                    List<Integer> fakeHeartRates = generateRealisticHeartRates(1000);
                    int fakeHrSampleCount = 0; // index into the generated samples

                    while (currentSensor.isConnected()) {
                        if (currentSensor.getName().equals("Min Max HRM")) {
                            if (heartRate <= min || heartRate >= maxHeartRate) {
                                increase *= -1;
                            }
                            heartRate += increase;
                        } else if (currentSensor.getName().equals("Steady HRM")) {
                            if (heartRate <= 95 || heartRate >= 105) {
                                increase *= -1;
                            }
                            heartRate += increase;
                        } else if (currentSensor.getName().equals("Random HRM")) {
                            if (rnd.nextBoolean()) {
                                heartRate += rnd.nextInt(5);
                            } else {
                                heartRate -= rnd.nextInt(5);
                            }
                        } else {
                            if (currentSensor.getName().equals("Fast Min Max HRM")) {
                                if (heartRate <= min || heartRate >= maxHeartRate) {
                                    increase *= -1;
                                }
                                heartRate += (increase * 6);
                            } else if (currentSensor.getName().equals("Realistic HRM")) {
                                heartRate = fakeHeartRates.get(fakeHrSampleCount);
                                fakeHrSampleCount += 1;
                            } else if (currentSensor.getName().equals("Realistic Fast HRM")) {
                                heartRate = fakeHeartRates.get(fakeHrSampleCount);
                                fakeHrSampleCount += 5;
                            } else if (currentSensor.getName().equals("Moto360")) {
                                heartRate = fakeHeartRates.get(fakeHrSampleCount);
                                fakeHrSampleCount += 5;
                            }
                        }

                        // The sample index wraps to the start once it passes the list end; with
                        // 960 generated samples and a step of five the index goes from 955 to 960
                        // and back to 0.
                        if (fakeHrSampleCount >= fakeHeartRates.size()) {
                            fakeHrSampleCount = 0;
                        }
                        // Every pattern is clamped to the range 60 to maxHeartRate before it is
                        // stored, which also bounds the random walk of Random HRM.
                        if (heartRate < min) {
                            heartRate = min;
                        } else if (heartRate > maxHeartRate) {
                            heartRate = maxHeartRate;
                        }
                        if (heartRate > 0) {
                            setHeartRate(heartRate);
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignore) { }
                    }

                    fakeDataThreadRunning = false;
                }
            });
            t.start();
        }
    }

    /**
     * Builds a minute-by-minute curve from the target list, which holds one more value than the 60
     * minutes so each minute has a start and an end target. With 1000 requested samples
     * samplesPerMin is 16, giving 960 samples. Each sample moves by a random step from -1 to 2
     * toward the next target and stops at it; for example, going from 80 to 85 with steps 2, 2, 2
     * gives 82, 84, then 86, which is clamped to 85.
     */
    private List<Integer> generateRealisticHeartRates(int numSamples) {
        int[] targets = new int[]{80, 85, 90, 100, 105, 120, 122, 128, 132, 136, 140, 145, 140, 145, 140, 130, 135, 130, 140, 142, 140, 144, 140, 146, 140, 130, 150, 155
                , 150, 155, 150, 155, 160, 165, 160, 165, 160, 165, 160, 165, 160, 165, 168, 165, 168, 165, 168, 163, 165, 160, 155, 150, 155, 140, 130, 120

                , 130, 125, 120, 110, 80
        };

        int heartRate;

        int samplesPerMin = numSamples / 60;
        int increment;
        Random rnd = new Random();
        List<Integer> generatedRates = new ArrayList<>(numSamples);
        heartRate = targets[0];
        for (int min = 1; min <= 60; min++) {
            for (int s = 0; s < samplesPerMin; s++) {
                increment = rnd.nextInt(4) - 1; // should randomly walk up and down from pace, with general trend
                if (targets[min - 1] < targets[min]) {
                    heartRate += increment;
                    // Lock in the target heart rate once we hit it, don't allow over-shoot.
                    if (heartRate > targets[min]) {
                        heartRate = targets[min];
                    }
                } else {
                    // When the target falls or stays the same the step is subtracted, so the
                    // mostly positive steps push the rate downward.
                    heartRate -= increment;
                    if (heartRate < targets[min]) {
                        heartRate = targets[min];
                    }
                }
                generatedRates.add(heartRate);
            }
        }
        return generatedRates;
    }

    // While a workout is active, treats a sensor as lost when no activity was seen for a minute.
    private void startActivityMonitor() {
        if (activityMonitorRunning.getAndSet(true) == false) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (activityMonitorRunning.get()) {
                        if (workoutController.isWorkoutActive()) {
                            if (currentSensor.isConnected()
                                    && System.currentTimeMillis() - lastActivityTime.get() > 60000L) {
                                handleConnectionLost();
                            }
                        } else {
                            activityMonitorRunning.set(false);
                        }

                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignore) {
                        }
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Every accepted heart rate sample also refreshes the activity time used by the monitor.
     */
    private void setHeartRate(int heartRate) {
        updateLastActivity();
        currentSensor.setHeartRate(heartRate);
    }

    /**
     * Battery readings do not refresh the activity time, so only heart rate samples keep the
     * monitor satisfied.
     */
    private void setBatteryLevel(int batteryLevel) {
        currentSensor.setBatteryLevel(batteryLevel);
    }

    private void broadcastAvailableSensors() {
        Intent sensorsAvailableIntent = new Intent("com.example.cardiomez.ACTION_AVAILABLE_HRM_SENSORS");
        // The extra is the list from getAvailableSensors, with the connected sensor first.
        sensorsAvailableIntent.putExtra("com.example.cardiomez.HRM_SENSORS", getAvailableSensors());

        sendBroadcast(sensorsAvailableIntent.setPackage(getPackageName()));
    }

    private void broadcastConnectedName(String name) {
        Intent connectedNameIntent = new Intent("com.example.cardiomez.ACTION_REPORT_CONNECTED_HRM_NAME");
        connectedNameIntent.putExtra("com.example.cardiomez.CONNECTED_HRM_NAME", name);
        sendBroadcast(connectedNameIntent.setPackage(getPackageName()));
    }

    private void broadcastConnected(String name) {
        logDebug(String.format("BGS - reporting connection: %s", name));
        Intent intent = new Intent("com.example.cardiomez.ACTION_HRM_CONNECTED");
        intent.putExtra("com.example.cardiomez.CONNECTED_HRM_NAME", name);
        sendBroadcast(intent.setPackage(getPackageName()));
    }

    private void broadcastDisconnected(String name) {
        Intent intent = new Intent("com.example.cardiomez.ACTION_HRM_DISCONNECTED");
        intent.putExtra("com.example.cardiomez.DISCONNECTED_HRM_NAME", name);
        sendBroadcast(intent.setPackage(getPackageName()));
        logDebug(String.format("BGS - reporting disconnection: %s", name));
    }

    private void broadcastScanComplete() {
        sendBroadcast(new Intent("com.example.cardiomez.ACTION_HRM_SCAN_COMPLETE").setPackage(getPackageName()));
    }

    /**
     * Synchronized because the update thread and command handlers call it. A full update request
     * stays pending until the workout is not inactive and has heart rate samples, is then sent
     * once, and the flag clears; a completed workout always gets full data. Data with more samples
     * than WorkoutData.MAX_SAMPLES_BEFORE_COMPRESSING is converted before it goes into the
     * broadcast.
     */
    public synchronized void broadcastUpdate(boolean forceFullUpdate) {
        if (forceFullUpdate && !pendingFullUpdate.get()) {
            pendingFullUpdate.set(true);
        }

        // Full data is sent once when requested, and always once the workout is completed.
        WorkoutState workoutState = workoutController.getWorkoutState();
        WorkoutData data;
        if (pendingFullUpdate.get() && workoutState != WorkoutState.INACTIVE && workoutController.hasHeartRateSamples()) {
            data = workoutController.copyWorkoutData(true);
            pendingFullUpdate.set(false);
        } else if (workoutState == WorkoutState.COMPLETED) {
            data = workoutController.copyWorkoutData(true);
        } else {
            data = workoutController.copyWorkoutData(false);
        }

        if (data.getHeartRateSamples().size() > WorkoutData.MAX_SAMPLES_BEFORE_COMPRESSING) {
            data.convertToSendAsBroadcast();
        }

        Bundle dataBundle = new Bundle();
        dataBundle.putSerializable("com.example.cardiomez.HRM_SENSOR_DATA", currentSensor);
        dataBundle.putSerializable("com.example.cardiomez.HRM_WORKOUT_DATA", data);
        Intent intent = new Intent("com.example.cardiomez.ACTION_HRM_SENSOR_AND_WORKOUT_UPDATE");
        intent.putExtras(dataBundle);
        sendBroadcast(intent.setPackage(getPackageName()));

        updateNotification();
    }

    /**
     * Includes the connected sensor's name when there is one, so the app can restore its state,
     * then starts any scan requested through a start intent.
     */
    private void broadcastInitComplete() {
        Timber.d("broadcastServiceInitComplete");
        Intent intent = new Intent("com.example.cardiomez.ACTION_SERVICE_INIT_COMPLETE");
        if (currentSensor.isConnected()) {
            intent.putExtra("com.example.cardiomez.CONNECTED_HRM_NAME", currentSensor.getName());
            Timber.d("broadcastServiceInitComplete reporting connected to: %s", currentSensor.getName());
        }
        sendBroadcast(intent.setPackage(getPackageName()));

        if (scanRequested.getAndSet(false) == true) {
            startHrmScan();
        }
    }

    /**
     * Logs each characteristic at verbose level, with a readable name when BleUuids knows the
     * UUID.
     */
    private void logCharacteristics(List<BluetoothGattCharacteristic> chars) {
        for (BluetoothGattCharacteristic chara : chars) {
            String uuid = chara.getUuid().toString();
            Timber.v("--- %s: %s", BleUuids.nameForUuid(uuid, "Unknown characteristic"), uuid);
        }
    }

    private AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> createAntPlusReceiver() {
        // On success the returned device becomes the current sensor with battery level zero, heart
        // rate events are subscribed, the activity monitor starts and the connection is broadcast.
        // Every failure code is only logged and leaves the current sensor untouched.
        return new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
            @Override
            public void onResultReceived(AntPlusHeartRatePcc result, RequestAccessResult resultCode, DeviceState deviceState) {
                switch(resultCode) {
                    case SUCCESS:
                        antPlusHeartRatePcc = result;

                        logDebug("BGS - Connected to ANT+ device: " + antPlusHeartRatePcc.getDeviceName());
                        currentSensor.setName(result.getDeviceName());
                        currentSensor.setSource(HrmSensor.Source.ANT_PLUS);
                        currentSensor.setConnected(true);
                        currentSensor.setBatteryLevel(0);
                        updateLastActivity();
                        subscribeAntPlusHeartRate();
                        startActivityMonitor();
                        broadcastConnected(currentSensor.getName());

                        break;
                    case CHANNEL_NOT_AVAILABLE:
                        logDebug("BGS - ANT+ error: Channel Not Available");
                        break;
                    case ADAPTER_NOT_DETECTED:
                        logDebug("BGS - ANT+ error: Adapter Not Available. Built-in ANT hardware or external adapter required.");
                        break;
                    case BAD_PARAMS:
                        logDebug("BGS - ANT+ error: Bad request parameters.");
                        break;
                    case OTHER_FAILURE:
                        logDebug("BGS - ANT+ error: RequestAccess failed.");
                        break;
                    case DEPENDENCY_NOT_INSTALLED:
                        logDebug("BGS - ANT+ error: Missing Dependency - Required service missing: " + AntPluginPcc.getMissingDependencyName());
                        break;
                    case USER_CANCELLED:
                        logDebug("BGS - ANT+ operation cancelled.");
                        break;
                    case UNRECOGNIZED:
                        logDebug("BGS - ANT+ error: Unrecognized request.");
                        break;
                    default:
                        logDebug("BGS - ANT+ error: Unknown result: " + resultCode);
                        break;
                }
            }
        };
    }

    private void subscribeAntPlusHeartRate() {
        if (antPlusHeartRatePcc == null) {
            return;
        }

        // Only samples in the live data state reach setHeartRate, so other states neither change
        // the heart rate nor refresh the activity time.
        antPlusHeartRatePcc.subscribeHeartRateDataEvent(new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
            @Override
            public void onNewHeartRateData(final long estTimestamp, EnumSet<EventFlag> eventFlags, final int computedHeartRate,
                                           final long heartBeatCount, final BigDecimal heartBeatEventTime,
                                           final AntPlusHeartRatePcc.DataState dataState) {
                Timber.v("ANT+ heart rate = %s (%s)", computedHeartRate, dataState);
                if (dataState == AntPlusHeartRatePcc.DataState.LIVE_DATA) {
                    setHeartRate(computedHeartRate);
                }
            }
        });
    }

    // Callback for the GATT connection to the selected BLE sensor.
    private BluetoothGattCallback createGattCallback() {
        return new BluetoothGattCallback() {
            // The battery level is the first byte of the characteristic, read as an unsigned 8-bit
            // value.
            private int parseBatteryLevel(BluetoothGattCharacteristic characteristic) {
                return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            }

            // Bit 0 of the measurement's flags byte selects an 8 or 16 bit heart rate value.
            private int parseHeartRate(BluetoothGattCharacteristic characteristic) {
                // A flags byte with bit 0 set means the rate is the 16-bit value at offset 1;
                // otherwise it is the single byte at offset 1. For example, a flags byte of 0
                // followed by 72 gives 72.
                int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                if ((flags & 1) != 0) {
                    return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 1);
                }
                return characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                String uuid = characteristic.getUuid().toString();
                Timber.v("onCharacteristicChanged");
                Timber.v("- characteristic = %s: %s", BleUuids.nameForUuid(uuid, "Unknown characteristic"), uuid);
                // Notifications carry heart rate measurements; a parsed value of zero is ignored
                // so it does not refresh activity or show as the rate.
                if (characteristic.getUuid().equals(heartRateMeasurementUuid)) {
                    int heartRate = parseHeartRate(characteristic);
                    Timber.v("- BLE heart rate = %s", heartRate);
                    if (heartRate > 0) {
                        setHeartRate(heartRate);
                    }
                } else if (characteristic.getUuid().equals(batteryLevelUuid)) {
                    int batteryLevel = parseBatteryLevel(characteristic);
                    Timber.v("- BLE battery level = %s", batteryLevel);
                    setBatteryLevel(batteryLevel);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Reads arrive here after requestBatteryLevel; a failed read is only logged.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Timber.v("onCharacteristicRead, status = GATT_SUCCESS");
                    String uuid = characteristic.getUuid().toString();
                    Timber.v("- characteristic = %s: %s", BleUuids.nameForUuid(uuid, "Unknown characteristic"), uuid);
                    if (characteristic.getUuid().equals(heartRateMeasurementUuid)) {
                        int heartRate = parseHeartRate(characteristic);
                        Timber.v("- BLE heart rate = %s", heartRate);
                        if (heartRate > 0) {
                            setHeartRate(heartRate);
                        }
                    } else if (characteristic.getUuid().equals(batteryLevelUuid)) {
                        int batteryLevel = parseBatteryLevel(characteristic);
                        Timber.v("- BLE battery level = %s", batteryLevel);
                        setBatteryLevel(batteryLevel);
                    }
                } else {
                    Timber.w("onCharacteristicRead, failed, status = %s", status);
                }
            }

            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        logDebug("BGS - reported connection to BLE GATT server");
                        if (BackgroundService.this.gatt != null) {
                            pendingDevice = BackgroundService.this.gatt.getDevice();
                            BackgroundService.this.gatt.discoverServices();
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        logDebug("BGS - reported disconnection from BLE GATT server");
                        handleConnectionLost();
                    }
                } else {
                    logDebug(String.format("BGS - BLE connection state change status failure: %s, %s", status, newState));
                    handleConnectionLost();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Timber.d("onServicesDiscovered succeeded");
                    boolean heartRateServiceFound = false;
                    for (BluetoothGattService service : gatt.getServices()) {
                        String uuid = service.getUuid().toString();
                        Timber.d("- %s: %s", BleUuids.nameForUuid(uuid, "Unknown service"), uuid);
                        logCharacteristics(service.getCharacteristics());
                        if (uuid.equals(BleUuids.heartRateServiceUuid)) {
                            heartRateServiceFound = true;
                        }
                    }
                    if (heartRateServiceFound) {
                        if (enableBleNotifications(heartRateServiceUuid, heartRateMeasurementUuid)) {
                            gattRetries = 0;
                            if (pendingDevice != null) {
                                Timber.d("Enabled heart rate notifications from: %s", pendingDevice.getName());
                                currentSensor.setName(pendingDevice.getName());
                                currentSensor.setSource(BLE);
                                updateLastActivity();
                                currentSensor.setConnected(true);
                                currentSensor.setBatteryLevel(0);
                                startActivityMonitor();
                                broadcastConnected(currentSensor.getName());
                                releaseAntPlus();
                            }
                        }
                    }
                } else {
                    logDebug(String.format("BGS - BLE onServicesDiscovered failed, status = %s", status));
                    handleConnectionLost();
                }
            }
        };
    }

    private ScanCallback createScanCallback() {
        // Batch results are not used; each single result is handled in onScanResult.
        return new ScanCallback() {
            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                logDebug(String.format("BGS - BLE scan failed: %s", errorCode));
            }

            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Devices without a name are skipped, since every later lookup is by name. The
                // preferred name triggers an immediate connection, which stops the scan and its
                // timed ANT+ step.
                super.onScanResult(callbackType, result);
                BluetoothDevice device = result.getDevice();
                if (device != null) {
                    String name = device.getName();
                    if (name != null && !name.isEmpty()) {
                        // put returns null only for a name seen for the first time, so each device
                        // is logged once while its entry is still refreshed.
                        if (bleDevices.put(device.getName(), device) == null) {
                            logDebug(String.format("BGS - on BLE scan found: %s", name));
                        }
                        if (name.equals(preferredSensorName)) {
                            logDebug(String.format("BGS - auto-connecting to BLE: %s", name));
                            stopBleScan();
                            connectToSensor(name);
                        }
                    }
                } else {
                    logDebug("BGS - BLE scan failed. Device is null.");
                }
            }
        };
    }

    private BroadcastReceiver createAppReceiver() {
        // Each action maps to one service operation. A scan started this way clears
        // preferredSensorName, so it never auto-connects, unlike a scan started through a start
        // intent. Starting, stopping and disconnecting also end any running retry sequence by
        // clearing reconnecting.
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (!"com.example.cardiomez.ACTION_APP_ALIVE_PING".equals(action)) {
                    Timber.d("appBroadcastReceiver received: %s", action);
                }

                if ("com.example.cardiomez.ACTION_APP_ALIVE_PING".equals(action)) {
                    // App pings are the only thing that keeps the service alive outside a workout.
                    resetInactivityTimer();
                } else if ("com.example.cardiomez.ACTION_START_HRM_SCAN".equals(action)) {
                    reconnecting = false;
                    preferredSensorName = null;
                    startHrmScan();
                } else if ("com.example.cardiomez.ACTION_STOP_HRM_SCAN".equals(action)) {
                    reconnecting = false;
                    stopBleScan();
                    // A connected ANT+ sensor is kept when scanning stops; in every other case
                    // ANT+ scan resources are released.
                    if (!currentSensor.isConnected() || currentSensor.getSource() != ANT_PLUS) {
                        releaseAntPlus();
                    }
                } else if ("com.example.cardiomez.ACTION_CONNECT_TO_HRM".equals(action)) {
                    String sensorName = intent.getStringExtra("com.example.cardiomez.HRM_NAME");
                    logDebug("BGS - received connect request");
                    connectToSensor(sensorName);
                } else if ("com.example.cardiomez.ACTION_DISCONNECT_FROM_HRM".equals(action)) {
                    logDebug("BGS - received disconnect request");
                    reconnecting = false;
                    disconnectSensor(true);
                } else if ("com.example.cardiomez.ACTION_REQUEST_CONNECTED_HRM_NAME".equals(action)) {
                    if (currentSensor.isConnected()) {
                        broadcastConnectedName(currentSensor.getName());
                    }
                } else if ("com.example.cardiomez.ACTION_REQUEST_AVAILABLE_HRM_NAMES".equals(action)) {
                    broadcastAvailableSensors();
                } else if ("com.example.cardiomez.ACTION_START_WORKOUT".equals(action)) {
                    logDebug("BGS - received start workout request");
                    // A workout starts only while a sensor is connected; otherwise the request is
                    // logged and dropped.
                    if (currentSensor.isConnected()) {
                        WorkoutType workoutType = (WorkoutType) intent.getSerializableExtra("com.example.cardiomez.WORKOUT_TYPE");
                        TtsSettings ttsSettings = (TtsSettings) intent.getSerializableExtra("com.example.cardiomez.TTS_SETTINGS");
                        UserSettings userSettings = (UserSettings) intent.getSerializableExtra("com.example.cardiomez.USER_SETTINGS");
                        // The user's maximum heart rate also becomes the upper clamp for fake
                        // heart rate data.
                        maxHeartRate = userSettings.MaxHeartRate;
                        workoutController.startWorkout(workoutType, userSettings, ttsSettings);
                        updateLastActivity();
                        startActivityMonitor();
                    } else {
                        logDebug("BGS - start workout request aborted, not connected to a sensor.");
                    }
                } else if ("com.example.cardiomez.ACTION_REQUEST_FULL_WORKOUT_UPDATE".equals(action)) {
                    broadcastUpdate(true);
                } else if ("com.example.cardiomez.ACTION_PAUSE_WORKOUT".equals(action)) {
                    updateLastActivity();
                    workoutController.pauseWorkout();
                } else if ("com.example.cardiomez.ACTION_RESUME_WORKOUT".equals(action)) {
                    updateLastActivity();
                    workoutController.resumeWorkout();
                } else if ("com.example.cardiomez.ACTION_STOP_WORKOUT".equals(action)) {
                    updateLastActivity();
                    workoutController.stopWorkout();
                } else if ("com.example.cardiomez.ACTION_CANCEL_WORKOUT".equals(action)) {
                    workoutController.cancelWorkout();
                } else if ("com.example.cardiomez.ACTION_UPDATE_USER_SETTINGS".equals(action)) {
                    UserSettings userSettings = (UserSettings) intent.getSerializableExtra("com.example.cardiomez.USER_SETTINGS");
                    workoutController.applySettings(userSettings);
                } else if ("com.example.cardiomez.ACTION_UPDATE_TTS_SETTINGS".equals(action)) {
                    TtsSettings ttsSettings = (TtsSettings) intent.getSerializableExtra("com.example.cardiomez.TTS_SETTINGS");
                    // Settings without a value are ignored, so the controller keeps its current
                    // TTS settings.
                    if (ttsSettings != null) {
                        logDebug(String.format("BGS - received new TTS settings, enabled = %s", ttsSettings.statsEnabled));
                        workoutController.setTtsSettings(ttsSettings);
                    }
                } else if ("com.example.cardiomez.ACTION_SPEAK_TEXT".equals(action)) {
                    String text = intent.getStringExtra("com.example.cardiomez.TTS_TEXT");
                    logDebug("BGS - received request to speak text.");
                    if (text != null) {
                        workoutController.speakText(text);
                    }
                } else if ("com.example.cardiomez.ACTION_VOICE_FEEDBACK_NOW".equals(action)) {
                    logDebug("BGS - received request to give voice feedback now.");
                    workoutController.announceStatus();
                }
            }
        };
    }

    // Callback for temporary GATT connections to already connected devices, used to find HRM sensors.
    private BluetoothGattCallback createConnectedScanCallback() {
        // Probe connections add themselves to connectedGatts and discover services; any device
        // offering the heart rate service is added to bleDevices under its name, so it appears in
        // the sensor list and can be connected. Events arriving after stopGattConnections are
        // ignored.
        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (connectedScanRunning.get()) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        if (newState == BluetoothProfile.STATE_CONNECTED) {
                            Timber.d("Connected device scan - reported connection to GATT server");
                            if (gatt != null) {
                                connectedGatts.add(gatt);
                                gatt.discoverServices();
                            }
                        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                            Timber.d("Connected device scan - reported disconnection from GATT server");
                        }
                    } else {
                        Timber.d("Connected device scan - connection state change status failure: %s, %s", status, newState);
                    }
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (connectedScanRunning.get() && gatt != null) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        Timber.d("Connected device scan - onServicesDiscovered succeeded");
                        boolean heartRateServiceFound = false;
                        for (BluetoothGattService service : gatt.getServices()) {
                            String uuid = service.getUuid().toString();
                            Timber.d("- %s: %s", BleUuids.nameForUuid(uuid, "Unknown service"), uuid);
                            if (uuid.equals(BleUuids.heartRateServiceUuid)) {
                                heartRateServiceFound = true;
                            }
                        }
                        if (heartRateServiceFound) {
                            BluetoothDevice device = gatt.getDevice();
                            if (device != null) {
                                logDebug(String.format("BGS - connected BLE device scan found: %s", device.getName()));
                                bleDevices.put(device.getName(), device);
                            }
                        }
                    } else {
                        Timber.d("Connected device scan - BLE onServicesDiscovered failed, status = %s", status);
                    }
                }
            }
        };
    }

    /**
     * Maps ANT+ display names to scan results; connecting to an ANT+ sensor looks its name up
     * here.
     */
    private final Map<String, AsyncScanController.AsyncScanResultDeviceInfo> antPlusDevices = new ConcurrentHashMap<>();
    /**
     * Set only in onDestroy; ends the update loop and makes isActive return false.
     */
    private AtomicBoolean destroyed = new AtomicBoolean(false);
    /**
     * True while the activity monitor thread runs; the thread clears it itself when no workout is
     * active.
     */
    private AtomicBoolean activityMonitorRunning = new AtomicBoolean(false);
    private AtomicLong lastActivityTime = new AtomicLong(0);
    /**
     * Set by a full update request and cleared only once full data has actually been sent.
     */
    private AtomicBoolean pendingFullUpdate = new AtomicBoolean(false);
    /**
     * Name to auto-connect to when a scan finds it; set from a scan-start intent and cleared by
     * each start command and by scans started through broadcasts.
     */
    private String preferredSensorName = null;

    /**
     * Stays true until onDestroy runs.
     */
    public boolean isActive() {
        return !destroyed.get();
    }

    /**
     * Returned from onBind; it adds no methods, so binding only keeps the service running.
     */
    public class LocalBinder extends Binder {}
}
