/*
 * Holds one snapshot of voice-feedback preferences: the on/off switches, volume, reminder
 * interval, which metrics to announce, and the phrases to speak. fromSettings builds a snapshot by
 * reading UserDataManager and localized string resources. The main constructor replaces an
 * out-of-range volume or interval with a default, so holders can rely on both ranges. The
 * no-argument constructor gives a fully disabled, silent instance with empty phrases.
 */
package co.lantavio.cardiomez.userdata;

import android.content.res.Resources;

import co.lantavio.cardiomez.R;

import java.io.Serializable;

/**
 * Immutable object containing all settings regarding Text-To-Speech (TTS) during workouts.
 * This class can be passed to the background service via a broadcast, allowing the service to use the most
 * up-to-date settings while a workout is running.
 */
public class TtsSettings implements Serializable {


    /**
     * Fields are public and final, so a settings change means building a new instance and sending
     * it again with updateTextToSpeechSettings.
     */
    public final boolean statsEnabled;
    /**
     * When true, feedback is given on each heart-rate zone change.
     */
    public final boolean triggerHrZoneChange;
    public final boolean triggerMinutesEnabled;
    /**
     * Always between 0 and 1 inclusive. The main constructor turns any value outside that range,
     * including NaN, into 1.0, while the no-argument constructor sets 0.
     */
    public final double feedbackVolume;
    /**
     * Always between 1 and 30 inclusive when built through either constructor; values outside that
     * range become 5.
     */
    public final int triggerMinutes;
    /**
     * The metrics flags choose which values are included in each spoken report.
     */
    public final boolean metricsCalories;
    public final boolean metricsDuration;
    public final boolean metricsHeartRate;
    public final boolean metricsHeartRateAvg;
    public final boolean metricsHeartRateMax;
    public final boolean metricsHeartRateZone;
    /**
     * Phrases are stored as given, with no null check, so the main constructor can leave any of
     * them null.
     */
    public final String startText;
    public final String pauseText;
    public final String completeText;
    public final String caloriesText;
    public final String caloriesTextSingle;
    public final String durationText;
    public final String durationTextSingle;
    public final String heartRateText;
    public final String heartRateAvgText;
    public final String heartRateMaxText;
    /**
     * The five zone phrases are ordered from the lowest zone to the highest, matching the warm-up
     * through red-line resources that fromSettings loads.
     */
    public final String heartRateZone1Text;
    public final String heartRateZone2Text;
    public final String heartRateZone3Text;
    public final String heartRateZone4Text;
    public final String heartRateZone5Text;
    /**
     * Filled from its own resource in fromSettings and empty in the no-argument constructor.
     */
    public final String sensorConnectionLostText;


    /**
     * The parameter order differs from the field order, because feedbackVolume comes second here.
     * Positional calls must follow this list, not the declarations above.
     */
    public TtsSettings(final boolean statsEnabled,
                       final double feedbackVolume,
                       final boolean triggerHrZoneChange,
                       final boolean triggerMinutesEnabled,
                       final int triggerMinutes,
                       final boolean metricsCalories,
                       final boolean metricsDuration,
                       final boolean metricsHeartRate,
                       final boolean metricsHeartRateAvg,
                       final boolean metricsHeartRateMax,
                       final boolean metricsHeartRateZone,
                       final String startText,
                       final String pauseText,
                       final String completeText,
                       final String caloriesText,
                       final String caloriesTextSingle,
                       final String durationText,
                       final String durationTextSingle,
                       final String heartRateText,
                       final String heartRateAvgText,
                       final String heartRateMaxText,
                       final String heartRateZone1Text,
                       final String heartRateZone2Text,
                       final String heartRateZone3Text,
                       final String heartRateZone4Text,
                       final String heartRateZone5Text,
                       final String sensorConnectionLostText) {

        this.statsEnabled = statsEnabled;

        // Example: 0.4 is kept, while 1.5 and -0.2 both become 1.0. A NaN fails both comparisons
        // and also becomes 1.0.
        if (feedbackVolume >= 0 && feedbackVolume <= 1.0)
            this.feedbackVolume = feedbackVolume;
        else
            this.feedbackVolume = 1.0;

        this.triggerHrZoneChange = triggerHrZoneChange;
        this.triggerMinutesEnabled = triggerMinutesEnabled;

        // Example: 1 and 30 are kept, while 0 and 31 both become 5.
        if (triggerMinutes >= 1 && triggerMinutes <= 30)
            this.triggerMinutes = triggerMinutes;
        else
            this.triggerMinutes = 5;

        this.metricsCalories = metricsCalories;
        this.metricsDuration = metricsDuration;
        this.metricsHeartRate = metricsHeartRate;
        this.metricsHeartRateAvg = metricsHeartRateAvg;
        this.metricsHeartRateMax = metricsHeartRateMax;
        this.metricsHeartRateZone = metricsHeartRateZone;

        this.startText = startText;
        this.pauseText = pauseText;
        this.completeText = completeText;
        this.caloriesText = caloriesText;
        this.caloriesTextSingle = caloriesTextSingle;
        this.durationText = durationText;
        this.durationTextSingle = durationTextSingle;
        this.heartRateText = heartRateText;
        this.heartRateAvgText = heartRateAvgText;
        this.heartRateMaxText = heartRateMaxText;
        this.heartRateZone1Text = heartRateZone1Text;
        this.heartRateZone2Text = heartRateZone2Text;
        this.heartRateZone3Text = heartRateZone3Text;
        this.heartRateZone4Text = heartRateZone4Text;
        this.heartRateZone5Text = heartRateZone5Text;
        this.sensorConnectionLostText = sensorConnectionLostText;
    }


    /**
     * Gives a silent, fully disabled default. Its interval of 5 matches the constructor's
     * fallback, but its volume of 0 differs from the fallback of 1.0.
     */
    public TtsSettings() {
        statsEnabled = false;
        feedbackVolume = 0;
        triggerHrZoneChange = false;
        triggerMinutesEnabled = false;
        triggerMinutes = 5;
        metricsCalories = false;
        metricsDuration = false;
        metricsHeartRate = false;
        metricsHeartRateAvg = false;
        metricsHeartRateMax = false;
        metricsHeartRateZone = false;
        startText = "";
        pauseText = "";
        completeText = "";
        caloriesText = "";
        caloriesTextSingle = "";
        durationText = "";
        durationTextSingle = "";
        heartRateText = "";
        heartRateAvgText = "";
        heartRateMaxText = "";
        heartRateZone1Text = "";
        heartRateZone2Text = "";
        heartRateZone3Text = "";
        heartRateZone4Text = "";
        heartRateZone5Text = "";
        sensorConnectionLostText = "";
    }

    /**
     * Reads every value when called, so later preference or locale changes need a new call. Volume
     * and interval still pass through the constructor's range checks, and each phrase is localized
     * for the configuration of the given resources.
     */
    public static TtsSettings fromSettings(final UserDataManager userDataManager, final Resources resources) {
        return new TtsSettings(userDataManager.isVoiceFeedbackEnabled(),
                userDataManager.getFeedbackVolume(),
                userDataManager.isTriggerFeedbackOnHrZoneChangeEnabled(),
                userDataManager.isTriggerFeedbackOnMinutesEnabled(),
                userDataManager.getFeedbackMinuteInterval(),
                userDataManager.isFeedbackReportCalories(),
                userDataManager.isFeedbackReportDuration(),
                userDataManager.isFeedbackReportHeartRate(),
                userDataManager.isFeedbackReportHeartRateAvg(),
                userDataManager.isFeedbackReportHeartRateMax(),
                userDataManager.isFeedbackReportHeartRateZone(),
                resources.getString(R.string.voice_feedback_workout_start),
                resources.getString(R.string.voice_feedback_workout_pause),
                resources.getString(R.string.voice_feedback_workout_complete),
                resources.getString(R.string.voice_feedback_calories),
                resources.getString(R.string.voice_feedback_calories_single),
                resources.getString(R.string.voice_feedback_duration),
                resources.getString(R.string.voice_feedback_duration_single),
                resources.getString(R.string.voice_feedback_heart_rate),
                resources.getString(R.string.voice_feedback_heart_rate_avg),
                resources.getString(R.string.voice_feedback_heart_rate_max),
                resources.getString(R.string.voice_feedback_heart_rate_zone_warmup),
                resources.getString(R.string.voice_feedback_heart_rate_zone_fitness),
                resources.getString(R.string.voice_feedback_heart_rate_zone_endurance),
                resources.getString(R.string.voice_feedback_heart_rate_zone_hardcore),
                resources.getString(R.string.voice_feedback_heart_rate_zone_red_line),
                resources.getString(R.string.voice_feedback_sensor_connection_lost)
        );
    }


    @Override
    public String toString() {
        // Builds a one-line dump for logging, with each phrase wrapped in single quotes.
        return "TtsSettings{" +
                "StatsIsEnabled=" + statsEnabled +
                ", FeedbackVolume=" + feedbackVolume +
                ", TriggerHrZoneChange=" + triggerHrZoneChange +
                ", TriggerMinutesEnabled=" + triggerMinutesEnabled +
                ", TriggerMinutes=" + triggerMinutes +
                ", MetricsCalories=" + metricsCalories +
                ", MetricsDuration=" + metricsDuration +
                ", MetricsHeartRate=" + metricsHeartRate +
                ", MetricsHeartRateAvg=" + metricsHeartRateAvg +
                ", MetricsHeartRateMax=" + metricsHeartRateMax +
                ", MetricsHeartRateZone=" + metricsHeartRateZone +
                ", StartText='" + startText + '\'' +
                ", PauseText='" + pauseText + '\'' +
                ", CompleteText='" + completeText + '\'' +
                ", CaloriesText='" + caloriesText + '\'' +
                ", CaloriesTextSingle='" + caloriesTextSingle + '\'' +
                ", DurationText='" + durationText + '\'' +
                ", DurationTextSingle='" + durationTextSingle + '\'' +
                ", HeartRateText='" + heartRateText + '\'' +
                ", HeartRateAvgText='" + heartRateAvgText + '\'' +
                ", HeartRateMaxText='" + heartRateMaxText + '\'' +
                ", HeartRateZone1Text='" + heartRateZone1Text + '\'' +
                ", HeartRateZone2Text='" + heartRateZone2Text + '\'' +
                ", HeartRateZone3Text='" + heartRateZone3Text + '\'' +
                ", HeartRateZone4Text='" + heartRateZone4Text + '\'' +
                ", HeartRateZone5Text='" + heartRateZone5Text + '\'' +
                '}';
    }
}
