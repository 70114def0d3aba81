/*
 * Runs the settings screen. It inflates its layout into the inherited content frame and sends
 * every tappable row and switch to one click dispatcher. Each choice is written straight to the
 * shared userManager, and then only the affected row is redrawn. refreshLoggedInSettings repaints
 * every section from userManager on each resume and when the user becomes ready. Sensor callbacks
 * post empty messages to a weakly held handler, which repaints only the sensor row on the main
 * thread. The support actions either send a bug report, which restarts the application on the next
 * resume, or build a debug log file on a background thread and email it, asking for storage
 * permission first.
 */
package co.lantavio.cardiomez.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;

import co.lantavio.cardiomez.CardioMezApplication;
import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.dialog.HrmSensorDialog;
import co.lantavio.cardiomez.logging.SupportUtils;
import co.lantavio.cardiomez.shared.common.HrmSensor;
import co.lantavio.cardiomez.shared.common.MembershipType;
import co.lantavio.cardiomez.shared.common.UserGender;
import co.lantavio.cardiomez.shared.common.Utils;
import co.lantavio.cardiomez.shared.common.WorkoutData;

import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;

import timber.log.Timber;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class SettingsActivity extends BaseActivity implements View.OnClickListener, HrmSensorDialog.SensorSelectionListener {

    private CheckBox googleFitSwitch;
    private CheckBox sensorAutoConnectSwitch;
    private CheckBox workoutButtonAutoLockSwitch;
    private CheckBox keepScreenOnSwitch;
    private CheckBox showPercentSwitch;

    private MenuItem logInOutMenuItem;
    /**
     * Set only while the debug log is being prepared. Both the dismiss listener and the worker's
     * UI callback set it back to null, so every use is guarded by a null check.
     */
    private ProgressDialog progressDialog = null;
    /**
     * The worker thread in sendDebugLog writes this field, and the UI callback that follows reads
     * it. Null means the file could not be created.
     */
    private File debugLogFile = null;

    /**
     * Starts empty, so updateSensorSection shows the hint until refreshLoggedInSettings or
     * onSensorSelected fills it from the stored preferred sensor.
     */
    private String sensorName = "";
    /**
     * This label and the next are read once in onCreate and reused on every sensor-row repaint,
     * which runs for each workout data sample.
     */
    private String heartRateLabel;
    private String deviceNotConnectedLabel;
    private RefreshHandler refreshHandler;
    /**
     * Set just before the bug report is handed off. The next onResume clears it and restarts the
     * application, so the restart happens once per report.
     */
    private boolean awaitingBugReportReturn = false;

    private TextView sensorNameText;
    private TextView profileNameText;
    private TextView emailText;
    private View emailLayout;
    private TextView googleFitTitleText;
    private TextView googleFitSummaryText;
    private TextView membershipText;
    private TextView dateOfBirthText;
    private TextView weightText;
    private TextView liveHrGraphText;
    private TextView calorieCorrectionText;
    private TextView membershipUpgradeText;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private RadioButton imperialRadio;
    private RadioButton metricRadio;

    /**
     * Back navigates up to the parent activity declared for this screen instead of simply
     * finishing it.
     */
    @Override
    public void onBackPressed() {
        NavUtils.navigateUpFromSameTask(this);
    }

    /**
     * A single dispatcher for every view registered in bindViews. Most settings pair a title view
     * with a value view, so tapping either one opens the same dialog or screen. Any other view
     * only logs a warning.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtProfileName:
            case R.id.txtProfileNameTitle:
                onProfileNameClicked();
                break;

            case R.id.txtMembership:
            case R.id.txtMembershipUpgradeInstructions:
                openMembership();
                break;

            case R.id.txtDateOfBirth:
            case R.id.txtDateOfBirthTitle:
                showDateOfBirthPicker();
                break;

            case R.id.txtWeight:
            case R.id.txtWeightTitle:
                showWeightDialog();
                break;

            case R.id.txtCalorieCorrection:
            case R.id.txtCalorieCorrectionTitle:
                showCalorieCorrectionDialog();
                break;

            case R.id.switchWorkoutButtonAutoLock:
                saveWorkoutAutoLockSetting();
                break;

            case R.id.switchKeepScreenOn:
                onKeepScreenOnToggled();
                break;

            case R.id.switchShowPercentDuringWorkout:
                onShowPercentToggled();
                break;

            case R.id.txtLiveHrGraph:
            case R.id.txtLiveHrGraphTitle:
                showLiveHrGraphDialog();
                break;

            case R.id.txtSelectedSensorName:
            case R.id.txtSensorTitle:
                showSensorSelection();
                break;

            case R.id.switchGoogleFit:
                onGoogleFitToggled();
                break;

            case R.id.switchSensorAutoConnect:
                onSensorAutoConnectToggled();
                break;

            case R.id.txtSettingsVisitWebsite:
                SupportUtils.openHomepage(this);
                break;

            case R.id.txtSettingsReportProblem:
                sendBugReport();
                break;

            case R.id.txtSettingsSendDebugLog:
                // Writing the debug log needs storage write permission. Without it, a request is
                // made with code 114 and nothing more happens here. onRequestPermissionsResult
                // matches the same code and calls sendDebugLog once permission is granted.
                if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Timber.i("SET - can't create debug log, requesting file permission");
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 114);
                    return;
                }

                sendDebugLog();
                break;

            case R.id.txtViewPrivacyPolicy:
                SupportUtils.openPrivacyPolicy(this);
                break;

            case R.id.txtHeartRateCategory:
            case R.id.txtHeartRateSettings:
                openHeartRateSettings();
                break;

            case R.id.txtVoiceFeedback:
            case R.id.txtVoiceFeedbackCategory:
                openVoiceSettings();
                break;

            default:
                Timber.w("onClick() from unexpected view: %s", v.toString());
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content layout is added inside the inherited contentFrame, so bindViews must run
        // after this inflate or its findViewById calls find nothing.
        getLayoutInflater().inflate(R.layout.content_settings, contentFrame);

        // The handler is created here, before any sensor or selection callback can post a refresh
        // message to it.
        refreshHandler = new RefreshHandler(this);
        heartRateLabel = getString(R.string.heart_rate_label);
        deviceNotConnectedLabel = getString(R.string.device_is_not_connected);

        // Bind views
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_menu_settings, menu);

        // The log in or out action is taken as the first item of the inflated menu. onResume and
        // onUserReady retitle it only after this method has stored it, which is why they check for
        // null.
        logInOutMenuItem = menu.getItem(0);
        updateLogInOutTitle();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_log_in_or_out:
                // Logging out disconnects Google Fit before the Firebase sign-out and clearing the
                // local user. It then opens HomeActivity with CLEAR_TOP and finishes this screen
                // so that settings is not left on the back stack.
                if (userManager.hasSignedInUser()) {
                    Timber.i("SET - user logging out: %s", userManager.getAccountId());
                    disconnectGoogleFit();
                    FirebaseAuth.getInstance().signOut();
                    userManager.clearUser();
                    Intent intent = new Intent(SettingsActivity.this.getApplicationContext(), HomeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    Timber.i("SET - user logging in.");
                    // When nobody is signed in, the same menu action starts the login flow
                    // instead.
                    startLoginFlow();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onFitPermissionDenied() {
        Snackbar snackbar = Snackbar.make(findViewById(R.id.settingsMainLayout), R.string.pref_error_google_fit_permissions, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.action_settings, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Build intent that displays the App settings screen.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", "co.lantavio.cardiomez", null);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    Timber.i("US - no activity to set app permissions.");
                }
            }
        });
        snackbar.show();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Clear any remaining pending messages
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the debug-log storage request (code 114) is handled here, and any other request
        // code is ignored.
        if (requestCode != 114) return;

        // Only a single granted result continues to sendDebugLog. An empty result array, as on a
        // cancelled request, counts as denied and shows the dialog, and dismissing that dialog
        // finishes this activity.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Timber.i("SET - file permission granted for debug log");
            sendDebugLog();
        } else {
            // Permission request was denied
            Timber.i("SET - file permission refused for debug log");
            showPermissionDeniedDialog(getString(R.string.debug_log_file_permissions));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The flag is cleared before restartApplication runs, so returning to this screen again
        // does not trigger a second restart.
        if (awaitingBugReportReturn) {
            awaitingBugReportReturn = false;
            restartApplication();
        }

        // Update UI.
        refreshLoggedInSettings();

        if (logInOutMenuItem != null) updateLogInOutTitle();
    }

    /**
     * Callback from HrmSensorDialog. The name is stored both locally, for the next repaint, and in
     * userManager, and then a message is posted so that updateSensorSection runs through the
     * handler.
     */
    @Override
    public void onSensorSelected(String sensorName) {
        // Update the internal variable.
        this.sensorName = sensorName;

        // Save selection.
        userManager.setPreferredSensorName(sensorName);

        // Ask for UI update.
        refreshHandler.sendEmptyMessage(0);
    }

    @Override
    public void onStart() {
        super.onStart();

        Timber.i("SET - enter");

        // Marks the settings entry as checked in the navigation drawer each time the screen
        // starts.
        navigationView.getMenu().findItem(R.id.nav_settings).setChecked(true);

        // A Fit connection is attempted on every start, and the result is ignored here.
        connectFitIfPermitted();
    }

    @Override
    public void onStop() {
        super.onStop();

        // pushUserSettings runs on every stop, after the changes made on this screen have already
        // been written to userManager one by one.
        pushUserSettings();
        Timber.i("SET - exit");
    }

    @Override
    public void onUserReady() {
        // Called once user data is available, so the rows reflect the loaded user instead of the
        // defaults shown before.
        refreshLoggedInSettings();

        if (logInOutMenuItem != null) updateLogInOutTitle();
    }

    /**
     * Each workout data sample triggers a sensor-row repaint so that the heart rate shown beside
     * the sensor name stays current. Connect and disconnect callbacks below do the same.
     */
    @Override
    public void onWorkoutData(HrmSensor sensor, WorkoutData data) {
        // Ask for UI update.
        refreshHandler.sendEmptyMessage(0);
    }

    @Override
    public void onHrmConnected(String sensorName) {
        refreshHandler.sendEmptyMessage(0);
    }

    @Override
    public void onHrmDisconnected(String sensorName) {
        refreshHandler.sendEmptyMessage(0);
    }

    /**
     * Finds each view, keeps a reference to those that are updated later, and registers this
     * activity as the click listener for everything handled in onClick. Views that are only
     * clicked and never updated reuse the local tv.
     */
    private void bindViews() {
        // Profile name
        TextView tv = findViewById(R.id.txtProfileNameTitle);
        tv.setOnClickListener(this);

        profileNameText = findViewById(R.id.txtProfileName);
        profileNameText.setOnClickListener(this);

        // Email
        emailText = findViewById(R.id.txtEmail);
        emailLayout = findViewById(R.id.layoutEmail);

        // Google Fit
        googleFitTitleText = findViewById(R.id.txtGoogleFitTitle);
        googleFitSummaryText = findViewById(R.id.txtGoogleFitSummary);
        googleFitSwitch = findViewById(R.id.switchGoogleFit);
        googleFitSwitch.setOnClickListener(this);

        // Sensor settings
        tv = findViewById(R.id.txtSensorTitle);
        tv.setOnClickListener(this);

        sensorAutoConnectSwitch = findViewById(R.id.switchSensorAutoConnect);
        sensorAutoConnectSwitch.setOnClickListener(this);

        sensorNameText = findViewById(R.id.txtSelectedSensorName);
        sensorNameText.setOnClickListener(this);

        // Membership
        membershipText = findViewById(R.id.txtMembership);
        membershipText.setOnClickListener(this);

        membershipUpgradeText = findViewById(R.id.txtMembershipUpgradeInstructions);
        membershipUpgradeText.setOnClickListener(this);

        // Gender
        maleRadio = findViewById(R.id.radioButtonGenderMale);
        femaleRadio = findViewById(R.id.radioButtonGenderFemale);
        ((RadioGroup) findViewById(R.id.radioGroupGender)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (maleRadio.isChecked()) {
                    userManager.setGender(UserGender.MALE);
                } else {
                    userManager.setGender(UserGender.FEMALE);
                }
            }
        });

        // Date of birth
        tv = findViewById(R.id.txtDateOfBirthTitle);
        tv.setOnClickListener(this);

        dateOfBirthText = findViewById(R.id.txtDateOfBirth);
        dateOfBirthText.setOnClickListener(this);

        // Weight
        tv = findViewById(R.id.txtWeightTitle);
        tv.setOnClickListener(this);

        weightText = findViewById(R.id.txtWeight);
        weightText.setOnClickListener(this);

        // Units
        imperialRadio = findViewById(R.id.radioButtonUnitsImperial);
        metricRadio = findViewById(R.id.radioButtonUnitsMetric);
        ((RadioGroup) findViewById(R.id.radioGroupUnits)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                userManager.setMetric(metricRadio.isChecked());
                updateWeightText();
            }
        });

        // Heart rate settings
        tv = findViewById(R.id.txtHeartRateCategory);
        tv.setOnClickListener(this);

        tv = findViewById(R.id.txtHeartRateSettings);
        tv.setOnClickListener(this);

        // Voice
        tv = findViewById(R.id.txtVoiceFeedbackCategory);
        tv.setOnClickListener(this);

        tv = findViewById(R.id.txtVoiceFeedback);
        tv.setOnClickListener(this);

        // Workout screen
        workoutButtonAutoLockSwitch = findViewById(R.id.switchWorkoutButtonAutoLock);
        workoutButtonAutoLockSwitch.setOnClickListener(this);

        keepScreenOnSwitch = findViewById(R.id.switchKeepScreenOn);
        keepScreenOnSwitch.setOnClickListener(this);

        showPercentSwitch = findViewById(R.id.switchShowPercentDuringWorkout);
        showPercentSwitch.setOnClickListener(this);

        tv = findViewById(R.id.txtLiveHrGraphTitle);
        tv.setOnClickListener(this);

        liveHrGraphText = findViewById(R.id.txtLiveHrGraph);
        liveHrGraphText.setOnClickListener(this);

        // Calorie correction
        tv = findViewById(R.id.txtCalorieCorrectionTitle);
        tv.setOnClickListener(this);

        calorieCorrectionText = findViewById(R.id.txtCalorieCorrection);
        calorieCorrectionText.setOnClickListener(this);

        // App version
        tv = findViewById(R.id.txtAppVersion);
        // The version label is built from two literal values, formatted as the text followed by
        // the number in parentheses.
        tv.setText(String.format("%s (%s)", "1.1.8", 25));

        // Support
        findViewById(R.id.txtSettingsVisitWebsite).setOnClickListener(this);
        findViewById(R.id.txtSettingsReportProblem).setOnClickListener(this);
        findViewById(R.id.txtSettingsSendDebugLog).setOnClickListener(this);
        findViewById(R.id.txtViewPrivacyPolicy).setOnClickListener(this);
    }

    /**
     * Writes the current weight to Google Fit history as one raw weight data point. It returns at
     * once unless SupportUtils.isNotEmulator is true, Fit is enabled in userManager, and fitClient
     * exists and is connected.
     */
    private void logWeightToGoogleFit() {
        if (!SupportUtils.isNotEmulator() || !userManager.isGoogleFitEnabled() || fitClient == null || !fitClient.isConnected()) return;

        try {
            double weight = userManager.getWeight();
            Timber.d("US - logUserWeightToGoogleFit(): %s", weight);

            // Fit stores weight in kilograms, so a weight entered in imperial units is converted
            // with Utils.lbsToKg first. A metric weight is sent unchanged.
            if (!userManager.isMetric()) weight = Utils.lbsToKg(weight);

            // Set date range
            Calendar cal = Calendar.getInstance();
            Date now = new Date();
            cal.setTime(now);
            long endTime = cal.getTimeInMillis();
            long startTime = endTime;

            // The data source names this app's package with the stream name "weight" and the
            // weight data type.
            DataSource.Builder dataSourceBuilder = new DataSource.Builder();
            dataSourceBuilder.setAppPackageName(this);
            dataSourceBuilder.setStreamName("weight");
            dataSourceBuilder.setDataType(DataType.TYPE_WEIGHT);
            dataSourceBuilder.setType(DataSource.TYPE_RAW);

            // Create a data set
            DataSet dataSet = DataSet.create(dataSourceBuilder.build());
            DataPoint dataPoint = dataSet.createDataPoint();
            dataPoint.setTimeInterval(startTime, endTime, TimeUnit.MILLISECONDS);
            dataPoint.getValue(Field.FIELD_WEIGHT).setFloat((float)weight);
            dataSet.add(dataPoint);

            // The insert result is not awaited. Only exceptions thrown while building or
            // submitting the data set reach the catch, which logs them, and the weight is then not
            // written.
            Fitness.HistoryApi.insertData(fitClient, dataSet);
        } catch (Exception ex) {
            Timber.i("US - log weight to GF - exception: %s", ex.toString());
        }
    }

    /**
     * The switch state is saved first so that connectFitIfPermitted sees the new setting. When
     * that call returns false, Fit is disconnected.
     */
    private void onGoogleFitToggled() {
        userManager.setGoogleFitEnabled(googleFitSwitch.isChecked());
        if (!connectFitIfPermitted()) disconnectGoogleFit();
    }

    private void onKeepScreenOnToggled() {
        userManager.setKeepScreenOnEnabled(keepScreenOnSwitch.isChecked());
    }

    /**
     * The profile name acts only when nobody is signed in, and then starts login. When a user is
     * signed in, the tap does nothing.
     */
    private void onProfileNameClicked() {
        if (!userManager.hasSignedInUser()) {
            Timber.i("SET - user logging in.");
            startLoginFlow();
        }
    }

    private void onSensorAutoConnectToggled() {
        userManager.setAutoConnectToSensor(sensorAutoConnectSwitch.isChecked());
    }

    private void onShowPercentToggled() {
        userManager.setShowZonePercentDuringWorkout(showPercentSwitch.isChecked());
    }

    private void openHeartRateSettings() {
        startActivity(new Intent(this, SettingsHeartRateActivity.class));
    }

    private void openMembership() {
        startActivity(new Intent(this, MembershipActivity.class));
    }

    private void openVoiceSettings() {
        startActivity(new Intent(this, SettingsVoiceActivity.class));
    }

    /**
     * Repaints every section from userManager. sensorName is reloaded before updateSensorSection
     * so that the row shows the stored preferred sensor and not an older local value.
     */
    private void refreshLoggedInSettings() {
        Timber.d("updateSettingsForLoggedInUser");

        updateProfileName(userManager.getUserDisplayName());
        updateEmailText(userManager.getUserEmail());
        updateGoogleFitSection();
        sensorName = userManager.getPreferredSensorName();
        updateSensorSection();
        updateMembershipSection();
        updateGenderSelection();
        updateDateOfBirthText();
        updateWeightText();
        updateAutoLockCheckbox();
        updateKeepScreenOnCheckbox();
        updateShowPercentCheckbox();
        updateLiveHrGraphText();
        updateCalorieCorrectionText();
    }

    private void saveWorkoutAutoLockSetting() {
        userManager.setWorkoutButtonAutoLockEnabled(workoutButtonAutoLockSwitch.isChecked());
    }

    private void sendBugReport() {
        Timber.i("US - Sending bug report email.");

        // The flag is set before handing off, so that when the user returns from the report,
        // onResume restarts the application.
        awaitingBugReportReturn = true;
        SupportUtils.sendBugReport(this, userManager);
    }

    /**
     * Shows a progress dialog, then builds the log file on a new thread. Back on the main thread
     * it dismisses the dialog and either emails the file or shows an error alert.
     */
    private void sendDebugLog() {
        Timber.i("US - Sending debug log email.");

        progressDialog = createProgressDialog(getString(R.string.progress_dialog_preparing_debug_log));
        progressDialog.show();
        // Clears the field on any dismissal, including one by the user. The later UI callback then
        // finds null and skips its own dismiss.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressDialog = null;
            }
        });

        Thread createDebugLogThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reset at the start so that only a file created by this run can be emailed.
                debugLogFile = null;

                // Get debug log (in collection, on background thread).
                List<String> logEntries = ((CardioMezApplication)getApplication()).getLogEntries();

                // Create debug log file.
                try {
                    // The collected log entries are written to a file with this fixed name, and an
                    // IOException leaves the field null.
                    debugLogFile = Utils.createDebugLogFile("CardioMezDebugLog.txt", logEntries, SettingsActivity.this);
                } catch (IOException ex) {
                    debugLogFile = null;
                    Timber.i("SET - failed to create debug log: %s", ex.getMessage());
                }

                // Update UI.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may have been destroyed while the file was being written.
                        // In that case neither the email nor the error alert is shown.
                        if (!isDestroyed()) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }

                            if (debugLogFile != null) {
                                SupportUtils.sendDebugLogEmail(SettingsActivity.this, userManager, debugLogFile);
                            } else {
                                SupportUtils.showAlert(
                                        getString(R.string.error),
                                        getString(R.string.debug_log_error_saving),
                                        SettingsActivity.this);
                            }
                        }
                    }
                });
            }
        });

        createDebugLogThread.start();
    }

    /**
     * Edits the calorie correction factor with a number picker running from 1 to 200, centred in a
     * FrameLayout so that it does not stretch across the dialog.
     */
    private void showCalorieCorrectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_calorie_correction_title);

        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(1);
        picker.setMaxValue(200);
        // The factor is stored as a fraction and shown as a whole percent from 1 to 200. For
        // example 0.85 shows as 85, and it is rounded, so 1.15 (114.99999... times 100) shows as 115.
        picker.setValue((int) Math.round(userManager.getCalorieCorrection() * 100));

        FrameLayout layout = new FrameLayout(this);
        layout.addView(picker, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        builder.setView(layout);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // OK divides the picker value by 100, so a pick of 85 is saved as 0.85. Cancel
                // leaves the stored factor unchanged.
                double correctionFactor = (double)picker.getValue() / 100;
                userManager.setCalorieCorrection(correctionFactor);
                updateCalorieCorrectionText();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Opens a date picker at the stored birth date, or at today when none is stored. The listener
     * passed to the constructor is null, so the date is saved only through the OK button set
     * below.
     */
    private void showDateOfBirthPicker() {
        // Get current selection.
        Calendar cal = GregorianCalendar.getInstance();
        Date userDate = userManager.getDateOfBirth();
        Date date = userDate == null ? new Date() : userDate;
        cal.setTime(date);

        DatePickerDialog dialog = new DatePickerDialog(
                SettingsActivity.this,
                null,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DatePicker datePicker = ((DatePickerDialog) dialog).getDatePicker();

                // Save selected date
                Calendar cal = new GregorianCalendar();
                // DatePicker months are zero-based, the same as Calendar's, so they pass straight
                // through. The time of day is set to 00:00 in the default time zone, so only the
                // day matters.
                cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), 0, 0);
                Date dateOfBirth = cal.getTime();
                userManager.setDateOfBirth(dateOfBirth);

                // Update UI
                updateDateOfBirthText();
            }
        });
        // Cancel, an outside touch and the back key all close the dialog without saving.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Nothing to do here.
            }
        });
        dialog.show();
    }

    /**
     * Picks the live graph width in whole minutes from 1 to 60. OK saves the value and repaints
     * its label, while cancel keeps the stored value.
     */
    private void showLiveHrGraphDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_live_workout_graph_title);

        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(1);
        picker.setMaxValue(60);
        picker.setValue(userManager.getLiveHrGraphWidthMinutes());

        FrameLayout layout = new FrameLayout(this);
        layout.addView(picker, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        builder.setView(layout);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                int minutes = picker.getValue();
                userManager.setLiveHrGraphWidthMinutes(minutes);
                updateLiveHrGraphText();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Explains a refused permission. OK opens the system app-details screen for this package.
     * Dismissal by any route finishes this activity, so the user leaves settings either way.
     */
    private void showPermissionDeniedDialog(String message) {
        Timber.i("SET - refused file permission.");
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.error));
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Build intent that displays the App settings screen.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", "co.lantavio.cardiomez", null);
                        intent.setData(uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException activityNotFoundException) {
                            Timber.i("SET - no activity to set app permissions.");
                        }
                    }
                });
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                SettingsActivity.this.finish();
            }
        });
        alertDialog.show();
    }

    /**
     * The sensor chooser opens only when startHrmIfPermitted(true) returns true. It starts with
     * the stored preferred name and reports the user's choice back through onSensorSelected.
     */
    private void showSensorSelection() {
        Timber.i("SET - selected scan");

        if (startHrmIfPermitted(true)) {
            FragmentManager fm = getFragmentManager();
            HrmSensorDialog.newInstance(userManager.getPreferredSensorName())
                    .show(fm, HrmSensorDialog.class.getSimpleName());
        }
    }

    /**
     * Edits the weight as free text, prefilled with one decimal in the current units and fully
     * selected so typing replaces it. Input is parsed by Utils.stringToDouble with 0 as the
     * fallback.
     */
    private void showWeightDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_body_weight_title);

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        input.setText(String.format("%.1f", userManager.getWeight()));
        input.selectAll();
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                String selectedWeight = input.getText().toString();
                double weightValue = Utils.stringToDouble(selectedWeight, 0);
                userManager.setWeight(weightValue);
                updateWeightText();
                // After saving, the label is repainted, and the weight is sent to Google Fit,
                // which happens only when Fit is enabled and connected.
                logWeightToGoogleFit();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    private void updateAutoLockCheckbox() {
        workoutButtonAutoLockSwitch.setChecked(userManager.isWorkoutButtonAutoLockEnabled());
    }

    /**
     * Same rounding conversion as the picker, so 1.0 reads "100" followed by the units string.
     */
    private void updateCalorieCorrectionText() {
        calorieCorrectionText.setText(String.format("%d %s",
                (int) Math.round(userManager.getCalorieCorrection() * 100),
                getString(R.string.pref_calorie_correction_units)));
    }

    private void updateDateOfBirthText() {
        Date date = userManager.getDateOfBirth();
        dateOfBirthText.setText(Utils.toLongDateFormat(date));
    }

    /**
     * Hides the whole email row and clears its text when the address is null or empty. Otherwise
     * the row is shown with the address.
     */
    private void updateEmailText(final String email) {
        if (!TextUtils.isEmpty(email)) {
            emailLayout.setVisibility(View.VISIBLE);
            emailText.setText(email);
        } else {
            emailLayout.setVisibility(View.GONE);
            emailText.setText("");
        }
    }

    /**
     * Any stored value other than MALE, null included, checks the female radio.
     */
    private void updateGenderSelection() {
        final UserGender gender = userManager.getGender();

        if (gender == UserGender.MALE) {
            maleRadio.setChecked(true);
            femaleRadio.setChecked(false);
        } else {
            maleRadio.setChecked(false);
            femaleRadio.setChecked(true);
        }
    }

    /**
     * A free membership disables the whole Fit row, shows the switch as off and displays the
     * upgrade summary. The stored Fit setting is not changed, and it shows again once the
     * membership is not free.
     */
    private void updateGoogleFitSection() {
        final boolean isFreeMembership = isFreeMembership();

        googleFitSwitch.setEnabled(!isFreeMembership);
        googleFitTitleText.setEnabled(!isFreeMembership);
        googleFitSummaryText.setEnabled(!isFreeMembership);

        if (!isFreeMembership) {
            googleFitSwitch.setChecked(userManager.isGoogleFitEnabled());
            googleFitSummaryText.setText(R.string.pref_google_fit_summary);
        } else {
            googleFitSwitch.setChecked(false);
            googleFitSummaryText.setText(R.string.pref_google_fit_summary_upgrade);
        }
    }

    private void updateKeepScreenOnCheckbox() {
        keepScreenOnSwitch.setChecked(userManager.isKeepScreenOnEnabled());
    }

    private void updateLiveHrGraphText() {
        int minutes = userManager.getLiveHrGraphWidthMinutes();
        // The plural form is picked by the minute count, and the same count fills the format, so a
        // value of 1 uses the singular form.
        liveHrGraphText.setText(getResources().getQuantityString(R.plurals.pref_live_workout_graph_units, minutes, minutes));
    }

    /**
     * Requires logInOutMenuItem to be set, which happens in onCreateOptionsMenu.
     */
    private void updateLogInOutTitle() {
        if (userManager.hasSignedInUser()) {
            logInOutMenuItem.setTitle(getString(R.string.action_logout));
        } else {
            logInOutMenuItem.setTitle(getString(R.string.action_login));
        }
    }

    private void updateMembershipSection() {
        MembershipType membership = userManager.getMembershipType();
        final String membershipTitle = SupportUtils.getMembershipTitle(membership, this);
        membershipText.setText(membershipTitle);

        // The upgrade instructions are hidden only for PRO. Every other membership type, null
        // included, shows them.
        if (membership == MembershipType.PRO) {
            membershipUpgradeText.setVisibility(View.GONE);
        } else {
            membershipUpgradeText.setVisibility(View.VISIBLE);
        }
    }

    private void updateProfileName(String displayName) {
        if (userManager.hasSignedInUser()) {
            profileNameText.setText(displayName);
        } else {
            profileNameText.setText(getResources().getString(R.string.pref_profile_name_not_signed_in));

        }
    }

    /**
     * There are three states. A connected sensor shows hrmService's sensor name with the heart
     * rate label and current rate. A stored name with no connection shows that name marked as not
     * connected. Otherwise a hint is shown.
     */
    private void updateSensorSection() {
        if (hrmService.isConnected()) {
            sensorNameText.setText(String.format("%s (%s %s)", hrmService.getHrmName(), heartRateLabel, hrmService.getHeartRate()));
        } else if (!TextUtils.isEmpty(sensorName)) {
            sensorNameText.setText(String.format("%s (%s)", sensorName, deviceNotConnectedLabel));
        } else {
            sensorNameText.setText(R.string.pref_sensor_hint);
        }

        // The auto-connect switch is refreshed on every sensor repaint, including repaints
        // triggered by the handler.
        sensorAutoConnectSwitch.setChecked(userManager.isAutoConnectToSensor());
    }

    private void updateShowPercentCheckbox() {
        showPercentSwitch.setChecked(userManager.isShowZonePercentDuringWorkout());
    }

    /**
     * Also syncs the unit radios to the stored setting and formats the weight with one decimal.
     * For example, a stored 72.46 in metric shows as 72.5 followed by the metric unit label.
     */
    private void updateWeightText() {
        double weightValue = userManager.getWeight();
        if (userManager.isMetric()) {
            metricRadio.setChecked(true);
            imperialRadio.setChecked(false);
            weightText.setText(String.format("%.1f %s", weightValue, getString(R.string.weight_units_metric)));
        } else {
            metricRadio.setChecked(false);
            imperialRadio.setChecked(true);
            weightText.setText(String.format("%.1f %s", weightValue, getString(R.string.weight_units_imperial)));
        }
    }

    // Refreshes the sensor section on the UI thread without leaking the activity.
    private static class RefreshHandler extends Handler {
        /**
         * Held weakly so that a queued message does not keep a finished activity alive. onPause
         * also empties the queue.
         */
        private final WeakReference<SettingsActivity> activityRef;

        /**
         * Created in onCreate on the main thread, so the no-argument Handler constructor binds it
         * to the main looper, and updates run where views may be touched.
         */
        public RefreshHandler(SettingsActivity settingsActivity) {
            activityRef = new WeakReference<>(settingsActivity);
        }

        @Override
        public void handleMessage(Message message) {
            // Every message, whatever its what value, repaints only the sensor row. If the
            // activity has already been collected, the message is dropped.
            SettingsActivity activity = activityRef.get();
            if (activity != null) activity.updateSensorSection();
        }
    }
}
