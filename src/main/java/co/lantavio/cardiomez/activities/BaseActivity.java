/*
 * Holds the behaviour every screen shares. onCreate fetches the app-wide managers, sets up the
 * drawer layout and registers the screen as a sensor listener. onPostCreate then resolves the
 * Firebase user: it signs in anonymously if needed, reads Users/{uid}, and loads or creates that
 * data before onUserReady fires. While a screen is resumed, it keeps the background service's
 * receiver registered and pings the service every two seconds. Helpers send the user's settings to
 * the service, start the service once location permission is granted, and connect to Google Fit
 * and write workouts into it.
 */
package co.lantavio.cardiomez.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import co.lantavio.cardiomez.CardioMezApplication;
import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.callbacks.SensorListener;
import co.lantavio.cardiomez.logging.SupportUtils;
import co.lantavio.cardiomez.shared.common.HrmSensor;
import co.lantavio.cardiomez.shared.common.MembershipType;
import co.lantavio.cardiomez.shared.common.UserGender;
import co.lantavio.cardiomez.shared.common.UserSettings;
import co.lantavio.cardiomez.shared.common.WorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutTypeManager;
import co.lantavio.cardiomez.userdata.ServiceManager;
import co.lantavio.cardiomez.userdata.UserDataManager;
import co.lantavio.cardiomez.userdata.WorkoutDataManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import timber.log.Timber;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Every screen extends this: the navigation drawer around the screen's content, the app's shared
 * managers, the link to the background service and the signed-in user. Each screen inflates its
 * content into contentFrame and hears about the user through onUserReady().
 */
public class BaseActivity extends AppCompatActivity implements SensorListener, NavigationView.OnNavigationItemSelectedListener {

    /**
     * Against the service's five-second idle limit, this leaves room for one ping to be late.
     */
    private static final long ALIVE_PING_INTERVAL_MS = 2000;
    /**
     * Matched in onRequestPermissionsResult to tell this request from any other.
     */
    private static final int REQUEST_CODE_SENSOR_PERMISSIONS = 110;

    /**
     * These three point at the single instances held by CardioMezApplication, so every screen sees
     * the same state.
     */
    protected UserDataManager userManager;
    protected WorkoutDataManager workoutRepository;
    protected WorkoutTypeManager workoutTypeManager;
    protected ServiceManager hrmService;
    /**
     * Built on the first connectFitIfPermitted call and set back to null by disconnectGoogleFit.
     */
    protected GoogleApiClient fitClient;

    protected NavigationView navigationView;
    protected FrameLayout contentFrame;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Remembers the startScan argument across the permission dialog, so the retry asks for the
     * same scan.
     */
    private boolean pendingHrmScan;
    /**
     * Bound to the main looper, so alivePing runs on the UI thread.
     */
    private final Handler pingHandler = new Handler(Looper.getMainLooper());
    private final Runnable alivePing = new Runnable() {
        @Override
        public void run() {
            // The service closes itself after 5 s without a ping unless a workout is running.
            hrmService.sendAlivePing();
            // Reposts itself; the chain stops only when onPause removes it.
            pingHandler.postDelayed(this, ALIVE_PING_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast holds only while the manifest names CardioMezApplication as the application
        // class.
        CardioMezApplication app = (CardioMezApplication) getApplication();
        userManager = app.getUserDataManager();
        workoutRepository = app.getWorkoutDataManager();
        hrmService = app.getServiceManager();
        // Built per screen from its resources, unlike the shared managers above.
        workoutTypeManager = new WorkoutTypeManager(getResources());

        // Subclasses inflate their layouts into contentFrame after this call, so they must call
        // super.onCreate first.
        setContentView(R.layout.activity_base);
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
        contentFrame = findViewById(R.id.contentFrame);
        navigationView.setNavigationItemSelectedListener(this);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.nav_drawer_open, R.string.nav_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Paired with removeListener in onDestroy, so the listener stays in place through pauses
        // and stops.
        hrmService.addListener(this);
    }

    /**
     * Runs once the screen's own onCreate has bound its views, so onUserReady can use them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
        initUser();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver and the ping run only between onResume and onPause; post sends the first
        // ping at once instead of after one interval.
        hrmService.registerReceiver();
        pingHandler.post(alivePing);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this, the handler would keep pinging from a paused screen.
        pingHandler.removeCallbacks(alivePing);
        hrmService.unregisterReceiver();
    }

    @Override
    protected void onDestroy() {
        hrmService.removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes the home button to open or close the drawer; every other item gets the
        // default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        drawerLayout.closeDrawers();
        // Items other than the three known ones leave screen null and open nothing.
        Class<?> screen = null;
        switch (item.getItemId()) {
            case R.id.nav_home:
                screen = HomeActivity.class;
                break;
            case R.id.nav_workout:
                screen = WorkoutActivity.class;
                break;
            case R.id.nav_settings:
                screen = SettingsActivity.class;
                break;
        }
        // Picking the screen already shown only closes the drawer instead of stacking a second
        // copy.
        if (screen != null && screen != getClass()) {
            startActivity(new Intent(this, screen));
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked; a denial does
        // nothing and leaves pendingHrmScan as it was.
        if (requestCode == REQUEST_CODE_SENSOR_PERMISSIONS && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The permission is now held, so this call starts the service instead of asking again.
            startHrmIfPermitted(pendingHrmScan);
        }
    }

    // SensorListener: screens override what they need.

    @Override
    public void onSensorsFound(List<HrmSensor> hrmSensors) { }

    @Override
    public void onWorkoutData(HrmSensor hrmSensor, WorkoutData workoutData) { }

    @Override
    public void onHrmConnected(String sensorName) { }

    @Override
    public void onHrmScanComplete() { }

    @Override
    public void onHrmDisconnected(String sensorName) { }

    /**
     * Called once the signed-in user's data is loaded.
     */
    protected void onUserReady() { }

    /**
     * With no current user, signs in anonymously first. A user whose data is already loaded is
     * ready at once.
     */
    private void initUser() {
        // A null user means nobody is signed in yet.
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) {
            FirebaseAuth.getInstance().signInAnonymously()
                    .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                        @Override
                        public void onSuccess(AuthResult result) {
                            loadUser(result.getUser());
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // A failed sign-in only logs, so onUserReady never fires and the
                            // screen stays without user data.
                            Timber.w("BASE - anonymous sign-in failed: %s", e.getMessage());
                        }
                    });
        } else if (user.getUid().equals(userManager.getAccountId()) && userManager.isDataLoaded()) {
            // Skips the Firestore read when the same account is already loaded, for example when
            // another screen loaded it earlier in this process.
            onUserReady();
        } else {
            loadUser(user);
        }
    }

    /**
     * Loads the user's data when Users/{uid} exists, else creates it. A failed read creates
     * nothing, so stored data is never overwritten.
     */
    private void loadUser(final FirebaseUser user) {
        // One callback serves both branches below.
        final UserDataManager.InitCallback callback = new UserDataManager.InitCallback() {
            @Override
            public void onLoaded() {
                // The load runs asynchronously, so the screen may be gone by the time it ends.
                if (!isDestroyed()) onUserReady();
            }
        };
        // Only whether the document exists decides between loading and creating; its contents are
        // left to UserDataManager.
        FirebaseFirestore.getInstance().collection("Users").document(user.getUid()).get()
                .addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                    @Override
                    public void onSuccess(DocumentSnapshot snapshot) {
                        if (snapshot.exists()) {
                            userManager.initializeForUser(user, callback);
                        } else {
                            userManager.createUserData(user, callback);
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failed read only logs; onUserReady never fires for this screen.
                        Timber.w("BASE - failed to read data of user %s: %s", user.getUid(), e.getMessage());
                    }
                });
    }

    /**
     * Asks the e-mail address and signs in with it, then loads that user's data.
     */
    protected void startLoginFlow() {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        input.setHint(R.string.login_email_hint);

        new AlertDialog.Builder(this)
                .setTitle(R.string.login_title)
                .setView(input)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = input.getText().toString().trim();
                        // An empty or blank address shows a toast, and the dialog still closes, so
                        // the user has to start the flow again.
                        if (TextUtils.isEmpty(email)) {
                            Toast.makeText(BaseActivity.this, R.string.login_no_email, Toast.LENGTH_LONG).show();
                            return;
                        }
                        FirebaseAuth.getInstance().signInWithEmail(email)
                                .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                                    @Override
                                    public void onSuccess(AuthResult result) {
                                        Timber.i("BASE - signed in: %s", result.getUser().getUid());
                                        // Takes the same read-then-load-or-create path as
                                        // initUser.
                                        loadUser(result.getUser());
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        // The sign-in error text is shown as it comes.
                                        Toast.makeText(BaseActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                });
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public ServiceManager getHrmService() {
        return hrmService;
    }

    /**
     * The user's settings as the background service needs them for a workout.
     */
    protected UserSettings createUserSettings() {
        // Copies the current values, so later setting changes reach the service only through
        // another call such as pushUserSettings.
        UserSettings settings = new UserSettings();
        settings.MaxHeartRate = userManager.getMaxHeartRate();
        settings.RestingHeartRate = userManager.getRestingHeartRate();
        settings.HrIntensityFormula = userManager.getHrIntensityFormula();
        settings.IsMetric = userManager.isMetric();
        settings.Weight = userManager.getWeight();
        settings.Age = userManager.getAge();
        // Any gender other than MALE, including a null one, gives false.
        settings.IsMale = userManager.getGender() == UserGender.MALE;
        settings.CalorieCorrection = userManager.getCalorieCorrection();
        // A new HashMap, so later edits to the user's map don't change settings already built; the
        // entries themselves are shared.
        settings.WorkoutZoneInfoMap = new HashMap<>(userManager.getZoneInfoMap());
        settings.Membership = userManager.getMembershipType();
        return settings;
    }

    protected void pushUserSettings() {
        // The service gets the settings before the user data is pushed.
        hrmService.updateUserSettings(createUserSettings());
        userManager.pushUserDataIfDirty();
    }

    protected void logAnalyticsEvent(String event) {
        // Only writes a log line tagged ANALYTICS; nothing else is sent.
        Timber.i("ANALYTICS - %s", event);
    }

    protected ProgressDialog createProgressDialog(String message) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // The dialog is indeterminate and can't be cancelled, so the caller must dismiss it.
        dialog.setCancelable(false);
        return dialog;
    }

    protected boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    protected boolean isFreeMembership() {
        return userManager.getMembershipType() == MembershipType.FREE;
    }

    /**
     * Starts the background service once the location permission that BLE scans need is granted,
     * else asks for it and starts the service when it is granted. With auto-connect on, the
     * service scans for the preferred sensor and connects to it.
     */
    protected boolean startHrmIfPermitted(boolean startScan) {
        // False tells the caller that the service isn't started yet; it starts from
        // onRequestPermissionsResult once the permission is granted.
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            pendingHrmScan = startScan;
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_SENSOR_PERMISSIONS);
            return false;
        }

        String sensorName = userManager.getPreferredSensorName();
        // For example, auto-connect on with sensor HRM-1 gives connectTo HRM-1 and forces a scan.
        // Auto-connect off, or no stored name, gives null, and the scan runs only if startScan
        // asked for it.
        String connectTo = userManager.isAutoConnectToSensor() && !TextUtils.isEmpty(sensorName) ? sensorName : null;
        // The service connects to a named sensor only when it finds it in a scan.
        hrmService.startService(startScan || connectTo != null, connectTo);
        // True means the start request went to the service, not that a sensor is connected.
        return true;
    }

    protected void restartApplication() {
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        // NEW_TASK with CLEAR_TASK drops every screen of the task and starts HomeActivity fresh;
        // finish ends this one too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Connects to Google Fit when the user has it on and the membership allows it. A refused
     * access reaches onFitPermissionDenied().
     */
    protected boolean connectFitIfPermitted() {
        // Neither case creates or touches fitClient.
        if (isFreeMembership() || !userManager.isGoogleFitEnabled()) return false;

        // The client is built once and reused, so repeated calls only reconnect it.
        if (fitClient == null) {
            fitClient = new GoogleApiClient.Builder(this)
                    .addApi(Fitness.HISTORY_API)
                    .addScope(new Scope(Scopes.FITNESS_BODY_READ_WRITE))
                    .addScope(new Scope(Scopes.FITNESS_ACTIVITY_READ_WRITE))
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle connectionHint) {
                            Timber.i("BASE - Google Fit connected");
                        }

                        @Override
                        public void onConnectionSuspended(int cause) {
                            Timber.i("BASE - Google Fit connection suspended: %s", cause);
                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult result) {
                            Timber.i("BASE - Google Fit connection failed: %s", result.getErrorCode());
                            // Only a missing sign-in counts as refused access; every other failure
                            // is just logged.
                            if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
                                onFitPermissionDenied();
                            }
                        }
                    })
                    .build();
        }
        fitClient.connect();
        return true;
    }

    protected void disconnectGoogleFit() {
        if (fitClient != null) {
            fitClient.disconnect();
            // Nulling it makes the next connectFitIfPermitted build a fresh client.
            fitClient = null;
        }
    }

    protected void onFitPermissionDenied() {
        Timber.i("BASE - Google Fit permission denied");
    }

    /**
     * Writes the workout's heart rate samples (one a second from its start) and its calories to
     * Google Fit, on a real device with a connected client.
     */
    protected void saveWorkoutToFit(WorkoutData workout) {
        // Any failed guard returns without a word, so nothing is written for a workout without a
        // start time or while Fit is disconnected.
        if (!SupportUtils.isNotEmulator() || fitClient == null || !fitClient.isConnected() || workout.getStartTime() == null) return;

        try {
            long startTime = workout.getStartTime().getTime();
            DataSet heartRates = DataSet.create(createFitDataSource(DataType.TYPE_HEART_RATE_BPM, "heart_rate"));
            List<Integer> samples = workout.getHeartRateSamples();
            for (int i = 0; i < samples.size(); i++) {
                // Sample i is stamped i seconds after the start: with start S, samples 0, 1 and 2
                // land at S, S + 1000 ms and S + 2000 ms. The 1000L keeps the product in long
                // arithmetic.
                DataPoint point = heartRates.createDataPoint().setTimestamp(startTime + i * 1000L, TimeUnit.MILLISECONDS);
                point.getValue(Field.FIELD_BPM).setFloat(samples.get(i));
                heartRates.add(point);
            }

            DataSet calories = DataSet.create(createFitDataSource(DataType.TYPE_CALORIES_EXPENDED, "calories"));
            // One point covers the whole span: 1800 active seconds give an interval from the start
            // to the start + 1,800,000 ms that holds the total calories.
            DataPoint point = calories.createDataPoint().setTimeInterval(
                    startTime, startTime + workout.getActiveSeconds() * 1000L, TimeUnit.MILLISECONDS);
            // The double calorie total is narrowed to float for the Fit field.
            point.getValue(Field.FIELD_CALORIES).setFloat((float) workout.getCaloriesBurned());
            calories.add(point);

            // The returned results are not waited on, so the catch below sees only errors thrown
            // while building or submitting the data.
            Fitness.HistoryApi.insertData(fitClient, heartRates);
            Fitness.HistoryApi.insertData(fitClient, calories);
        } catch (Exception e) {
            Timber.i("BASE - saving workout %s to Google Fit failed: %s", workout.getWorkoutId(), e.toString());
        }
    }

    private DataSource createFitDataSource(DataType dataType, String streamName) {
        // Each stream name gives the heart rate set and the calorie set their own raw source for
        // this app.
        return new DataSource.Builder()
                .setAppPackageName(this)
                .setStreamName(streamName)
                .setDataType(dataType)
                .setType(DataSource.TYPE_RAW)
                .build();
    }
}
