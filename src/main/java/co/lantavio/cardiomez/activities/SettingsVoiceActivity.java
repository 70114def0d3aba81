/*
 * Shows and edits the user's spoken-feedback settings: the master switch, volume, when feedback is
 * spoken and which workout metrics it reports. Creating the screen inflates its layout into the
 * inherited contentFrame, binds the widgets, loads stored values from userManager and greys out
 * controls that don't apply. Each switch click writes its new state straight to userManager, while
 * volume and interval are chosen in NumberPicker dialogs. On pause a fresh TtsSettings built from
 * those stored values is handed to hrmService, and the test button speaks sample values through
 * it.
 */
package co.lantavio.cardiomez.activities;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.userdata.TtsSettings;
import timber.log.Timber;

/**
 * One OnClickListener serves every clickable view; onClick tells them apart by view id.
 */
public class SettingsVoiceActivity extends BaseActivity implements View.OnClickListener  {

	private TextView volumeText;
	private TextView volumeSummaryText;
	private TextView intervalsText;
	private CheckBox intervalsSwitch;
	private TextView intervalText;
	private TextView intervalSummaryText;
	private TextView hrZoneChangeText;
	private CheckBox hrZoneChangeSwitch;
	private TextView caloriesText;
	private CheckBox caloriesSwitch;
	private TextView durationText;
	private CheckBox durationSwitch;
	private TextView heartRateText;
	private CheckBox heartRateSwitch;
	private TextView averageHeartRateText;
	private CheckBox averageHeartRateSwitch;
	private TextView maxHeartRateText;
	private CheckBox maxHeartRateSwitch;
	private TextView heartRateZoneText;
	private CheckBox heartRateZoneSwitch;
	private CheckBox voiceFeedbackSwitch;
	private Button testButton;
	private TextView testSummaryText;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			// The title and the summary line of a row both open the same dialog, so a tap anywhere
			// on the row works.
			case R.id.txtVoiceFeedbackVolume:
			case R.id.txtVoiceFeedbackVolumeSummary:
				showVolumeDialog();
				break;
			// For a CheckBox the listener runs after the click has toggled it, so each save method
			// reads the new checked state.
			case R.id.switchVoiceFeedbackEnable:
				saveFeedbackEnabled();
				break;
			case R.id.btnVoiceSettingsTest:
				runTestFeedback();
				break;
			case R.id.switchVoiceFeedbackAtRegularIntervals:
				saveIntervalsEnabled();
				break;
			case R.id.txtVoiceFeedbackInterval:
			case R.id.txtVoiceFeedbackIntervalSummary:
				showIntervalDialog();
				break;
			case R.id.switchVoiceFeedbackEnableOnHrZoneChange:
				saveHrZoneChangeEnabled();
				break;
			case R.id.switchVoiceFeedbackCalories:
				saveCaloriesEnabled();
				break;
			case R.id.switchVoiceFeedbackDuration:
				saveDurationEnabled();
				break;
			case R.id.switchVoiceFeedbackHeartRate:
				saveHeartRateEnabled();
				break;
			case R.id.switchVoiceFeedbackAverageHeartRate:
				saveAverageHeartRateEnabled();
				break;
			case R.id.switchVoiceFeedbackMaxHeartRate:
				saveMaxHeartRateEnabled();
				break;
			case R.id.switchVoiceFeedbackHeartRateZone:
				saveHeartRateZoneEnabled();
				break;
			// Views not in this list fall through to a logged warning and change nothing.
			default:
				Timber.w("onClick() from unexpected view: %s", v.toString());
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getLayoutInflater();
		// The layout is inflated into the inherited contentFrame rather than set as the whole
		// content view.
		inflater.inflate(R.layout.content_settings_voice, contentFrame);

		// Order matters: loadSettings and updateEnabledStates use the fields bindViews assigns and
		// would hit null views if run first.
		bindViews();
		loadSettings();
		updateEnabledStates();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Rebuilding TtsSettings from the stored values lets the service pick up any change made
		// here as soon as the screen leaves the foreground.
		hrmService.updateTextToSpeechSettings(TtsSettings.fromSettings(userManager, getResources()));
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Timber.i("SVF - enter");
		// Marks the settings entry as checked in the inherited navigation drawer.
		navigationView.getMenu().findItem(R.id.nav_settings).setChecked(true);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		pushUserSettings();
		Timber.i("SVF - exit");
	}

	/**
	 * Only the switches, the volume and interval rows and the test button get a click listener;
	 * the other label TextViews are bound just so updateEnabledStates can grey them out.
	 */
	private void bindViews() {
		voiceFeedbackSwitch = findViewById(R.id.switchVoiceFeedbackEnable);
		voiceFeedbackSwitch.setOnClickListener(this);

		volumeText = findViewById(R.id.txtVoiceFeedbackVolume);
		volumeText.setOnClickListener(this);

		volumeSummaryText = findViewById(R.id.txtVoiceFeedbackVolumeSummary);
		volumeSummaryText.setOnClickListener(this);

		testSummaryText = findViewById(R.id.txtVoiceSettingsTestSummary);

		testButton = findViewById(R.id.btnVoiceSettingsTest);
		testButton.setOnClickListener(this);

		hrZoneChangeText = findViewById(R.id.txtVoiceFeedbackOnHrZoneChange);

		hrZoneChangeSwitch = findViewById(R.id.switchVoiceFeedbackEnableOnHrZoneChange);
		hrZoneChangeSwitch.setOnClickListener(this);

		intervalsText = findViewById(R.id.txtVoiceFeedbackAtRegularIntervals);

		intervalsSwitch = findViewById(R.id.switchVoiceFeedbackAtRegularIntervals);
		intervalsSwitch.setOnClickListener(this);

		intervalText = findViewById(R.id.txtVoiceFeedbackInterval);
		intervalText.setOnClickListener(this);

		intervalSummaryText = findViewById(R.id.txtVoiceFeedbackIntervalSummary);
		intervalSummaryText.setOnClickListener(this);

		caloriesText = findViewById(R.id.txtVoiceFeedbackCalories);

		caloriesSwitch = findViewById(R.id.switchVoiceFeedbackCalories);
		caloriesSwitch.setOnClickListener(this);

		durationText = findViewById(R.id.txtVoiceFeedbackDuration);

		durationSwitch = findViewById(R.id.switchVoiceFeedbackDuration);
		durationSwitch.setOnClickListener(this);

		heartRateText = findViewById(R.id.txtVoiceFeedbackHeartRate);

		heartRateSwitch = findViewById(R.id.switchVoiceFeedbackHeartRate);
		heartRateSwitch.setOnClickListener(this);

		averageHeartRateText = findViewById(R.id.txtVoiceFeedbackAverageHeartRate);

		averageHeartRateSwitch = findViewById(R.id.switchVoiceFeedbackAverageHeartRate);
		averageHeartRateSwitch.setOnClickListener(this);

		maxHeartRateText = findViewById(R.id.txtVoiceFeedbackMaxHeartRate);

		maxHeartRateSwitch = findViewById(R.id.switchVoiceFeedbackMaxHeartRate);
		maxHeartRateSwitch.setOnClickListener(this);

		heartRateZoneText = findViewById(R.id.txtVoiceFeedbackHeartRateZone);

		heartRateZoneSwitch = findViewById(R.id.switchVoiceFeedbackHeartRateZone);
		heartRateZoneSwitch.setOnClickListener(this);
	}

	private void loadSettings() {
		Timber.d("loadSettingsForLoggedInUser");
		// setChecked does not fire OnClickListener, so loading values here writes nothing back to
		// userManager.
		voiceFeedbackSwitch.setChecked(userManager.isVoiceFeedbackEnabled());
		updateVolumeSummary();
		hrZoneChangeSwitch.setChecked(userManager.isTriggerFeedbackOnHrZoneChangeEnabled());
		intervalsSwitch.setChecked(userManager.isTriggerFeedbackOnMinutesEnabled());
		updateIntervalSummary();
		caloriesSwitch.setChecked(userManager.isFeedbackReportCalories());
		durationSwitch.setChecked(userManager.isFeedbackReportDuration());
		heartRateSwitch.setChecked(userManager.isFeedbackReportHeartRate());
		averageHeartRateSwitch.setChecked(userManager.isFeedbackReportHeartRateAvg());
		maxHeartRateSwitch.setChecked(userManager.isFeedbackReportHeartRateMax());
		heartRateZoneSwitch.setChecked(userManager.isFeedbackReportHeartRateZone());
		updateEnabledStates();
	}

	/**
	 * Each of the save methods below copies one switch's checked state into its matching
	 * userManager setting.
	 */
	private void saveAverageHeartRateEnabled() {
		userManager.setFeedbackReportHeartRateAvg(averageHeartRateSwitch.isChecked());
	}

	private void saveCaloriesEnabled() {
		userManager.setFeedbackReportCalories(caloriesSwitch.isChecked());
	}

	private void saveDurationEnabled() {
		userManager.setFeedbackReportDuration(durationSwitch.isChecked());
	}

	private void saveHeartRateEnabled() {
		userManager.setFeedbackReportHeartRate(heartRateSwitch.isChecked());
	}

	private void saveHeartRateZoneEnabled() {
		userManager.setFeedbackReportHeartRateZone(heartRateZoneSwitch.isChecked());
	}

	private void saveHrZoneChangeEnabled() {
		userManager.setTriggerFeedbackOnHrZoneChangeEnabled(hrZoneChangeSwitch.isChecked());
	}

	private void saveMaxHeartRateEnabled() {
		userManager.setFeedbackReportHeartRateMax(maxHeartRateSwitch.isChecked());
	}

	private void saveIntervalsEnabled() {
		userManager.setTriggerFeedbackOnMinutesEnabled(intervalsSwitch.isChecked());
		// The interval rows depend on this switch, so their enabled state is refreshed right after
		// saving.
		updateIntervalEnabled();
	}

	private void saveFeedbackEnabled() {
		Timber.i("SVF - setting feedback enabled: %s", voiceFeedbackSwitch.isChecked());
		userManager.setVoiceFeedbackEnabled(voiceFeedbackSwitch.isChecked());
		// The master switch gates every other control, so all enabled states are recomputed from
		// the value just saved.
		updateEnabledStates();
	}

	private void showVolumeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pref_voice_feedback_title_volume);

		final NumberPicker picker = new NumberPicker(this);
		// The picker works in whole percent from 0 to 100.
		picker.setMinValue(0);
		picker.setMaxValue(100);
		// Volume is stored as a fraction and shown as a percent: 0.75 becomes 75. It is rounded,
		// so 0.337 becomes 34.
		picker.setValue((int) Math.round(userManager.getFeedbackVolume() * 100));

		FrameLayout layout = new FrameLayout(this);
		layout.addView(picker, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
		builder.setView(layout);

		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Timber.i("SVF - setting feedback volume: %s", picker.getValue());
						// Converts the percent back to a fraction, for example 75 becomes 0.75,
						// then refreshes the summary to match.
						userManager.setFeedbackVolume(picker.getValue() / 100.0);
						updateVolumeSummary();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Cancel only closes the dialog; nothing is saved.
						dialog.cancel();
					}
				});
		builder.show();
	}

	private void showIntervalDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.pref_voice_feedback_title_interval);

		final NumberPicker picker = new NumberPicker(this);
		// The interval is picked in whole minutes from 1 to 30.
		picker.setMinValue(1);
		picker.setMaxValue(30);
		picker.setValue(userManager.getFeedbackMinuteInterval());

		FrameLayout layout = new FrameLayout(this);
		layout.addView(picker, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));
		builder.setView(layout);

		builder.setPositiveButton(getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Stores the chosen minutes and refreshes the summary text.
						userManager.setFeedbackMinuteInterval(picker.getValue());
						updateIntervalSummary();
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	private void runTestFeedback() {
		// Before speaking, the service is started and given settings rebuilt from userManager, so
		// the test uses the volume and metric choices already saved on this screen.
		hrmService.startService(false, null);
		TtsSettings ttsSettings = TtsSettings.fromSettings(userManager, getResources());
		hrmService.updateTextToSpeechSettings(ttsSettings);

		// Speak sample values for each enabled metric
		StringBuilder stringBuilder = new StringBuilder();

		// Fixed sample values, each formatted into its metric's template with a trailing space, in
		// the order duration, heart rate, average, maximum, calories, zone. With only heart rate
		// and calories on, the text is the heart-rate template filled with 153, a space, the
		// calories template filled with 188, and a space.
		if (ttsSettings.metricsDuration) {
			stringBuilder.append(String.format(ttsSettings.durationText, 14));
			stringBuilder.append(" ");
		}

		if (ttsSettings.metricsHeartRate) {
			stringBuilder.append(String.format(ttsSettings.heartRateText, 153));
			stringBuilder.append(" ");
		}

		if (ttsSettings.metricsHeartRateAvg) {
			stringBuilder.append(String.format(ttsSettings.heartRateAvgText, 142));
			stringBuilder.append(" ");
		}

		if (ttsSettings.metricsHeartRateMax) {
			stringBuilder.append(String.format(ttsSettings.heartRateMaxText, 172));
			stringBuilder.append(" ");
		}

		if (ttsSettings.metricsCalories) {
			stringBuilder.append(String.format(ttsSettings.caloriesText, 188));
			stringBuilder.append(" ");
		}

		// The zone sample is the ready-made zone 3 text, so no formatting is applied.
		if (ttsSettings.metricsHeartRateZone) {
			stringBuilder.append(ttsSettings.heartRateZone3Text);
			stringBuilder.append(" ");
		}

		// When every metric is off the builder stays empty and nothing is spoken.
		if (!TextUtils.isEmpty(stringBuilder.toString()))
		{
			hrmService.speakText(stringBuilder.toString());
		}
	}

	/**
	 * Every control follows the stored master switch; the interval rows go through
	 * updateIntervalEnabled because they also depend on the intervals switch.
	 */
	private void updateEnabledStates() {
		boolean enabled = userManager.isVoiceFeedbackEnabled();
		volumeText.setEnabled(enabled);
		volumeSummaryText.setEnabled(enabled);
		testSummaryText.setEnabled(enabled);
		testButton.setEnabled(enabled);
		hrZoneChangeText.setEnabled(enabled);
		hrZoneChangeSwitch.setEnabled(enabled);
		intervalsText.setEnabled(enabled);
		intervalsSwitch.setEnabled(enabled);
		updateIntervalEnabled();
		caloriesText.setEnabled(enabled);
		caloriesSwitch.setEnabled(enabled);
		durationText.setEnabled(enabled);
		durationSwitch.setEnabled(enabled);
		heartRateText.setEnabled(enabled);
		heartRateSwitch.setEnabled(enabled);
		averageHeartRateText.setEnabled(enabled);
		averageHeartRateSwitch.setEnabled(enabled);
		maxHeartRateText.setEnabled(enabled);
		maxHeartRateSwitch.setEnabled(enabled);
		heartRateZoneText.setEnabled(enabled);
		heartRateZoneSwitch.setEnabled(enabled);
	}

	private void updateIntervalEnabled() {
		// Both conditions are needed: with feedback on but intervals off, the interval rows are
		// still disabled.
		boolean enabled = userManager.isVoiceFeedbackEnabled() && userManager.isTriggerFeedbackOnMinutesEnabled();
		intervalText.setEnabled(enabled);
		intervalSummaryText.setEnabled(enabled);
	}

	private void updateIntervalSummary() {
		int interval = userManager.getFeedbackMinuteInterval();
		// Picks the plural or singular wording: an interval of 5 fills the formatted string with
		// 5, while 1, and any smaller value, shows the single-minute text.
		if (interval > 1) {
			intervalSummaryText.setText(String.format(getString(R.string.pref_voice_feedback_summary_interval), interval));
		}
		else
		{
			intervalSummaryText.setText(R.string.pref_voice_feedback_summary_interval_single);
		}
	}

	private void updateVolumeSummary() {
		// Shows the stored fraction as a rounded whole percent, the same value the volume dialog
		// starts from.
		volumeSummaryText.setText(String.format(getString(R.string.pref_voice_feedback_summary_volume), (int) Math.round(userManager.getFeedbackVolume() * 100)));
	}

}
