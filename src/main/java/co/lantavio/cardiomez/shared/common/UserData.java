/*
 * Holds one user's account, body, heart-rate, zone, sensor, display, voice feedback and prompt
 * settings. The field initialisers give a new object its defaults, so a stored document that lacks
 * a field leaves that default in place. Custom zones can be read and written as whole lists, which
 * the setters copy. They can also be handled one zone number at a time through helpers that map
 * zone to index, guard reads and pad the lists on writes. The recent workout types list is handed
 * out and taken in without copying, so callers share it.
 */
package co.lantavio.cardiomez.shared.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * The user's settings as stored in Firestore under Users/{uid}. A plain object: public no-arg
 * constructor and a getter and setter for each field. The custom zones 1..5 are kept in two lists,
 * where index 0 holds zone 1.
 */
public class UserData {
    /**
     * Starts as "" rather than null, like playStoreOrderId and preferredSensorName, so string
     * calls on a fresh object do not fail.
     */
    private String accountId = "";
    /**
     * Null until set, as is dateOfBirth below.
     */
    private Date lastUpdateTimestamp;
    /**
     * A fresh object is a trial member. SupportUtils.getMembershipTitle maps a null membership to
     * the free title.
     */
    private MembershipType membershipType = MembershipType.TRIAL;
    private String playStoreOrderId = "";
    private int workoutCount;

    private UserGender gender = UserGender.MALE;
    private Date dateOfBirth;
    private double weight = 70.0;
    private boolean metric = true;

    /**
     * The default formula A, a maximum of 170 and a resting rate of 70 hold until the user or a
     * stored document sets them.
     */
    private MaxHeartRateFormula maxHrFormula = MaxHeartRateFormula.A;
    private int maxHeartRate = 170;
    private int restingHeartRate = 70;
    private HeartRateIntensityFormula hrIntensityFormula = HeartRateIntensityFormula.PERCENT_OF_MHR;
    private double calorieCorrection = 1.0;

    /**
     * False by default, so the zone lists below hold values even while custom zones are off.
     */
    private boolean customHrZonesEnabled;
    /**
     * Five default names, one per zone 1 to 5.
     */
    private List<String> customZoneNames = new ArrayList<>(Arrays.asList("Warm-up", "Fitness", "Endurance", "Hardcore", "Red line"));
    /**
     * The default starts rise by 10 from 50 for zone 1 to 90 for zone 5, and they are kept in
     * ascending order.
     */
    private List<Double> customZoneStartPercentsOfMax = new ArrayList<>(Arrays.asList(50d, 60d, 70d, 80d, 90d));

    private String preferredSensorName = "";
    private boolean autoConnectToSensor = true;
    private boolean googleFitEnabled;

    private boolean keepScreenOnEnabled;
    private boolean workoutButtonAutoLockEnabled;
    private boolean showZonePercentDuringWorkout;
    private boolean showIntensityInHeartRateGauge;
    /**
     * The live graph shows 10 minutes by default.
     */
    private int liveHrGraphWidthMinutes = 10;

    private boolean voiceFeedbackEnabled = true;
    private double feedbackVolume = 1.0;
    /**
     * The default interval is 5, with the minute trigger and the zone-change trigger both on.
     */
    private int feedbackMinuteInterval = 5;
    private boolean triggerFeedbackOnMinutesEnabled = true;
    private boolean triggerFeedbackOnHrZoneChangeEnabled = true;
    private boolean feedbackReportCalories = true;
    private boolean feedbackReportDuration = true;
    private boolean feedbackReportHeartRate = true;
    /**
     * Average and maximum heart rate are left out of the feedback by default, while calories,
     * duration, heart rate and zone are in.
     */
    private boolean feedbackReportHeartRateAvg;
    private boolean feedbackReportHeartRateMax;
    private boolean feedbackReportHeartRateZone = true;

    private boolean liked;
    private boolean rated;
    private boolean gaveFeedback;
    private boolean reportedProblem;

    /**
     * Starts empty and mutable, because UserDataManager changes it in place through the getter.
     */
    private List<WorkoutType> recentWorkoutTypes = new ArrayList<>();

    /**
     * The public no-arg constructor lets Firestore create the object before it calls the setters.
     */
    public UserData() {
    }

    /**
     * A zone outside the stored list gives null.
     */
    public String getCustomZoneName(int zone) {
        // Zone numbers are 1-based. With five names, zone 1 reads index 0, while zone 0 or zone 6
        // gives null instead of throwing.
        return (zone >= 1 && zone <= customZoneNames.size()) ? customZoneNames.get(zone - 1) : null;
    }

    public void setCustomZoneName(int zone, String name) {
        // Pads with "" so the set below stays in range. Writing zone 7 into five names adds two
        // blanks and then sets index 6. A zone below 1 makes set throw IndexOutOfBoundsException.
        while (customZoneNames.size() < zone) {
            customZoneNames.add("");
        }
        customZoneNames.set(zone - 1, name);
    }

    /**
     * A zone outside the stored list gives 0, which UserDataManager treats as broken zones and
     * resets.
     */
    public double getCustomZoneStartPercentOfMax(int zone) {
        // Out of range gives 0 instead of throwing, for example zone 6 with five starts.
        return (zone >= 1 && zone <= customZoneStartPercentsOfMax.size()) ? customZoneStartPercentsOfMax.get(zone - 1) : 0;
    }

    public void setCustomZoneStartPercentOfMax(int zone, double percent) {
        // Pads with 0 the same way. Writing zone 7 into five starts leaves zone 6 at 0, which
        // UserDataManager then sees as broken.
        while (customZoneStartPercentsOfMax.size() < zone) {
            customZoneStartPercentsOfMax.add(0d);
        }
        customZoneStartPercentsOfMax.set(zone - 1, percent);
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Date getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
        this.lastUpdateTimestamp = lastUpdateTimestamp;
    }

    public MembershipType getMembershipType() {
        return membershipType;
    }

    public void setMembershipType(MembershipType membershipType) {
        this.membershipType = membershipType;
    }

    public String getPlayStoreOrderId() {
        return playStoreOrderId;
    }

    public void setPlayStoreOrderId(String playStoreOrderId) {
        this.playStoreOrderId = playStoreOrderId;
    }

    public int getWorkoutCount() {
        return workoutCount;
    }

    public void setWorkoutCount(int workoutCount) {
        this.workoutCount = workoutCount;
    }

    public UserGender getGender() {
        return gender;
    }

    public void setGender(UserGender gender) {
        this.gender = gender;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }

    public MaxHeartRateFormula getMaxHrFormula() {
        return maxHrFormula;
    }

    public void setMaxHrFormula(MaxHeartRateFormula maxHrFormula) {
        this.maxHrFormula = maxHrFormula;
    }

    public int getMaxHeartRate() {
        return maxHeartRate;
    }

    public void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public int getRestingHeartRate() {
        return restingHeartRate;
    }

    public void setRestingHeartRate(int restingHeartRate) {
        this.restingHeartRate = restingHeartRate;
    }

    public HeartRateIntensityFormula getHrIntensityFormula() {
        return hrIntensityFormula;
    }

    public void setHrIntensityFormula(HeartRateIntensityFormula hrIntensityFormula) {
        this.hrIntensityFormula = hrIntensityFormula;
    }

    public double getCalorieCorrection() {
        return calorieCorrection;
    }

    public void setCalorieCorrection(double calorieCorrection) {
        this.calorieCorrection = calorieCorrection;
    }

    public boolean isCustomHrZonesEnabled() {
        return customHrZonesEnabled;
    }

    public void setCustomHrZonesEnabled(boolean customHrZonesEnabled) {
        this.customHrZonesEnabled = customHrZonesEnabled;
    }

    public List<String> getCustomZoneNames() {
        // Returns the stored list itself, so a caller's change alters the zones directly.
        return customZoneNames;
    }

    public void setCustomZoneNames(List<String> customZoneNames) {
        // The list is copied, so later changes to the caller's list do not reach this object. The
        // copy is always a resizable ArrayList, even from a fixed-size list, which the padding in
        // setCustomZoneName needs. A null argument throws NullPointerException.
        this.customZoneNames = new ArrayList<>(customZoneNames);
    }

    public List<Double> getCustomZoneStartPercentsOfMax() {
        return customZoneStartPercentsOfMax;
    }

    public void setCustomZoneStartPercentsOfMax(List<Double> customZoneStartPercentsOfMax) {
        // Copied for the same reasons as setCustomZoneNames: later changes to the caller's list
        // stay out, and the padding in setCustomZoneStartPercentOfMax can grow the list.
        this.customZoneStartPercentsOfMax = new ArrayList<>(customZoneStartPercentsOfMax);
    }

    public String getPreferredSensorName() {
        return preferredSensorName;
    }

    public void setPreferredSensorName(String preferredSensorName) {
        this.preferredSensorName = preferredSensorName;
    }

    public boolean isAutoConnectToSensor() {
        return autoConnectToSensor;
    }

    public void setAutoConnectToSensor(boolean autoConnectToSensor) {
        this.autoConnectToSensor = autoConnectToSensor;
    }

    public boolean isGoogleFitEnabled() {
        return googleFitEnabled;
    }

    public void setGoogleFitEnabled(boolean googleFitEnabled) {
        this.googleFitEnabled = googleFitEnabled;
    }

    public boolean isKeepScreenOnEnabled() {
        return keepScreenOnEnabled;
    }

    public void setKeepScreenOnEnabled(boolean keepScreenOnEnabled) {
        this.keepScreenOnEnabled = keepScreenOnEnabled;
    }

    public boolean isWorkoutButtonAutoLockEnabled() {
        return workoutButtonAutoLockEnabled;
    }

    public void setWorkoutButtonAutoLockEnabled(boolean workoutButtonAutoLockEnabled) {
        this.workoutButtonAutoLockEnabled = workoutButtonAutoLockEnabled;
    }

    public boolean isShowZonePercentDuringWorkout() {
        return showZonePercentDuringWorkout;
    }

    public void setShowZonePercentDuringWorkout(boolean showZonePercentDuringWorkout) {
        this.showZonePercentDuringWorkout = showZonePercentDuringWorkout;
    }

    public boolean isShowIntensityInHeartRateGauge() {
        return showIntensityInHeartRateGauge;
    }

    public void setShowIntensityInHeartRateGauge(boolean showIntensityInHeartRateGauge) {
        this.showIntensityInHeartRateGauge = showIntensityInHeartRateGauge;
    }

    public int getLiveHrGraphWidthMinutes() {
        return liveHrGraphWidthMinutes;
    }

    public void setLiveHrGraphWidthMinutes(int liveHrGraphWidthMinutes) {
        this.liveHrGraphWidthMinutes = liveHrGraphWidthMinutes;
    }

    public boolean isVoiceFeedbackEnabled() {
        return voiceFeedbackEnabled;
    }

    public void setVoiceFeedbackEnabled(boolean voiceFeedbackEnabled) {
        this.voiceFeedbackEnabled = voiceFeedbackEnabled;
    }

    public double getFeedbackVolume() {
        return feedbackVolume;
    }

    public void setFeedbackVolume(double feedbackVolume) {
        this.feedbackVolume = feedbackVolume;
    }

    public int getFeedbackMinuteInterval() {
        return feedbackMinuteInterval;
    }

    public void setFeedbackMinuteInterval(int feedbackMinuteInterval) {
        this.feedbackMinuteInterval = feedbackMinuteInterval;
    }

    public boolean isTriggerFeedbackOnMinutesEnabled() {
        return triggerFeedbackOnMinutesEnabled;
    }

    public void setTriggerFeedbackOnMinutesEnabled(boolean triggerFeedbackOnMinutesEnabled) {
        this.triggerFeedbackOnMinutesEnabled = triggerFeedbackOnMinutesEnabled;
    }

    public boolean isTriggerFeedbackOnHrZoneChangeEnabled() {
        return triggerFeedbackOnHrZoneChangeEnabled;
    }

    public void setTriggerFeedbackOnHrZoneChangeEnabled(boolean triggerFeedbackOnHrZoneChangeEnabled) {
        this.triggerFeedbackOnHrZoneChangeEnabled = triggerFeedbackOnHrZoneChangeEnabled;
    }

    public boolean isFeedbackReportCalories() {
        return feedbackReportCalories;
    }

    public void setFeedbackReportCalories(boolean feedbackReportCalories) {
        this.feedbackReportCalories = feedbackReportCalories;
    }

    public boolean isFeedbackReportDuration() {
        return feedbackReportDuration;
    }

    public void setFeedbackReportDuration(boolean feedbackReportDuration) {
        this.feedbackReportDuration = feedbackReportDuration;
    }

    public boolean isFeedbackReportHeartRate() {
        return feedbackReportHeartRate;
    }

    public void setFeedbackReportHeartRate(boolean feedbackReportHeartRate) {
        this.feedbackReportHeartRate = feedbackReportHeartRate;
    }

    public boolean isFeedbackReportHeartRateAvg() {
        return feedbackReportHeartRateAvg;
    }

    public void setFeedbackReportHeartRateAvg(boolean feedbackReportHeartRateAvg) {
        this.feedbackReportHeartRateAvg = feedbackReportHeartRateAvg;
    }

    public boolean isFeedbackReportHeartRateMax() {
        return feedbackReportHeartRateMax;
    }

    public void setFeedbackReportHeartRateMax(boolean feedbackReportHeartRateMax) {
        this.feedbackReportHeartRateMax = feedbackReportHeartRateMax;
    }

    public boolean isFeedbackReportHeartRateZone() {
        return feedbackReportHeartRateZone;
    }

    public void setFeedbackReportHeartRateZone(boolean feedbackReportHeartRateZone) {
        this.feedbackReportHeartRateZone = feedbackReportHeartRateZone;
    }

    public boolean isLiked() {
        return liked;
    }

    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    public boolean isRated() {
        return rated;
    }

    public void setRated(boolean rated) {
        this.rated = rated;
    }

    public boolean isGaveFeedback() {
        return gaveFeedback;
    }

    public void setGaveFeedback(boolean gaveFeedback) {
        this.gaveFeedback = gaveFeedback;
    }

    public boolean isReportedProblem() {
        return reportedProblem;
    }

    public void setReportedProblem(boolean reportedProblem) {
        this.reportedProblem = reportedProblem;
    }

    /**
     * The live list: UserDataManager changes it in place.
     */
    public List<WorkoutType> getRecentWorkoutTypes() {
        return recentWorkoutTypes;
    }

    public void setRecentWorkoutTypes(List<WorkoutType> recentWorkoutTypes) {
        // Keeps the caller's list itself, unlike the zone setters, so the caller and this object
        // share it afterwards.
        this.recentWorkoutTypes = recentWorkoutTypes;
    }
}
