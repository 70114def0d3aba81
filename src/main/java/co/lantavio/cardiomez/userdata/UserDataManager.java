/*
 * Keeps one signed-in user's settings as an in-memory UserData record and mirrors it into two
 * WorkoutZoneManager instances: one with default zones derived from resting HR, max HR and the
 * intensity formula, and one with custom zones stored as percent of max HR. Most setters only
 * change the record and mark it dirty, so callers must later call pushUserDataIfDirty to write the
 * whole record to the Firestore document Users/<uid>. initializeForUser must run first: it sets
 * the user and document reference, then asynchronously loads the record, rebuilds both zone
 * managers and sets the loaded flag. createUserData writes a fresh record and then goes through
 * initializeForUser.
 */
package co.lantavio.cardiomez.userdata;

import android.content.res.Resources;

import co.lantavio.cardiomez.shared.common.HeartRateIntensityFormula;
import co.lantavio.cardiomez.shared.common.MaxHeartRateFormula;
import co.lantavio.cardiomez.shared.common.MembershipType;
import co.lantavio.cardiomez.shared.common.UserData;
import co.lantavio.cardiomez.shared.common.UserGender;
import co.lantavio.cardiomez.shared.common.Utils;
import co.lantavio.cardiomez.shared.common.WorkoutType;
import co.lantavio.cardiomez.shared.common.WorkoutZoneInfo;
import co.lantavio.cardiomez.shared.common.WorkoutZoneManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class UserDataManager {
    /**
     * Set by every mutating setter and cleared only inside pushUserDataIfDirty. It starts true, so
     * the first push after a user is set always writes.
     */
    private boolean dirty;
    private FirebaseUser currentUser;
    /**
     * Null until initializeForUser runs; while null, pushUserDataIfDirty writes nothing.
     */
    private DocumentReference userDocument;
    private UserData userData;
    private WorkoutDataManager workoutDataManager;
    private WorkoutZoneManager zoneManager;
    /**
     * Starts as a copy of zoneManager. Its names and start percentages then come from the record,
     * and its start HRs are the max HR scaled by those percentages.
     */
    private WorkoutZoneManager customZoneManager;
    private Resources resources;
    /**
     * Read without the object lock by isDataLoaded. It starts true, becomes false in
     * initializeForUser and clearUser, and is set true again only after a record has been loaded.
     */
    private AtomicBoolean loaded;

    public UserDataManager(Resources resources, WorkoutDataManager workoutDataManager) {
        this.currentUser = null;
        this.dirty = true;
        this.resources = resources;
        this.workoutDataManager = workoutDataManager;
        this.userData = new UserData();
        // Built from a default UserData before any user is known, so the zone getters work before
        // a load.
        this.zoneManager = new WorkoutZoneManager(resources, getRestingHeartRate(), getMaxHeartRate(), getHrIntensityFormula());
        this.customZoneManager = new WorkoutZoneManager(zoneManager);
        this.loaded = new AtomicBoolean(true);
    }

    /**
     * Stores the value, then recomputes default zones and rescales custom zone HRs.
     * getMaxHeartRate returns the stored value only under the MANUAL formula; otherwise the zones
     * use the age-computed rate.
     */
    private void applyMaxHeartRate(int maxHeartRate) {
        dirty = true;
        userData.setMaxHeartRate(maxHeartRate);
        zoneManager.updateZonesStartHr(getRestingHeartRate(), getMaxHeartRate(), getHrIntensityFormula());
        customZoneManager.setZonesStartHrAsPercentOfMax(getMaxHeartRate());
    }

    private double getAgeInYears() {
        return Utils.getAgeInYears(getDateOfBirth());
    }

    private int computeMaxHeartRate() {
        double ageInYears = getAgeInYears();
        // Falls back to 170 when the computed age is 1 year or less.
        return (ageInYears > 1) ? Utils.calcMaxHeartRate(ageInYears, getMaxHrFormula()) : 170;
    }

    /**
     * Called after a load replaces userData. It recreates both managers from the loaded record,
     * then copies each stored custom name and percentage into the custom manager.
     */
    private void rebuildZoneSettings() {
        zoneManager = new WorkoutZoneManager(resources, getRestingHeartRate(), getMaxHeartRate(), getHrIntensityFormula());
        customZoneManager = new WorkoutZoneManager(zoneManager);
        for (int i = getMinZoneIndex(); i <= getMaxZoneIndex(); i++) {
            customZoneManager.setZoneName(i, userData.getCustomZoneName(i));
            customZoneManager.setZoneStartHrFromPercentOfMax(i, getMaxHeartRate(), userData.getCustomZoneStartPercentOfMax(i));
        }
        // Detect potential issue with custom zones: start HR values not in ascending order... reset if found
        int lastHR = 0;
        // lastHR starts at 0, so the lowest zone must also be nonzero. For example, starts 100,
        // 120, 110 reset at 110 because 110 < 120. resetCustomZones goes through the public
        // setters and so marks the record dirty.
        for (int i = getMinZoneIndex(); i <= getMaxZoneIndex(); i++) {
            int nextZoneHR = getCustomZoneStartHr(i);
            if (nextZoneHR == 0 || nextZoneHR < lastHR) {
                resetCustomZones();
                break;
            }
            lastHR = nextZoneHR;
        }
    }

    /**
     * Pushes at once instead of waiting for a later push, so the forced change is stored as soon
     * as a FREE record loads.
     */
    private void disableGoogleFitForFreeMembership() {
        if (userData.isGoogleFitEnabled()) {
            Timber.i("UDM - modifying settings for free membership.");
            userData.setGoogleFitEnabled(false);
            dirty = true;
            pushUserDataIfDirty();
        }
    }

    public synchronized boolean isAutoConnectToSensor() {
        return userData.isAutoConnectToSensor();
    }

    public synchronized void setAutoConnectToSensor(boolean autoConnectToSensor) {
        dirty = true;
        userData.setAutoConnectToSensor(autoConnectToSensor);
    }

    public synchronized boolean isCustomHrZonesEnabled() {
        return userData.isCustomHrZonesEnabled();
    }

    public synchronized void setCalorieCorrection(double calorieCorrection) {
        // Values outside 0.01..2 are dropped without marking the record dirty.
        if (calorieCorrection >= 0.01 && calorieCorrection <= 2) {
            dirty = true;
            userData.setCalorieCorrection(calorieCorrection);
        }
    }

    public synchronized void setCustomHrZonesEnabled(boolean customHrZonesEnabled) {
        dirty = true;
        userData.setCustomHrZonesEnabled(customHrZonesEnabled);
        // Both managers are refreshed so whichever set becomes active has current start HRs.
        zoneManager.updateZonesStartHr(getRestingHeartRate(), getMaxHeartRate(), getHrIntensityFormula());
        customZoneManager.setZonesStartHrAsPercentOfMax(getMaxHeartRate());
    }

    public synchronized UserGender getGender() {
        return userData.getGender();
    }

    public synchronized void setDateOfBirth(Date dateOfBirth) {
        dirty = true;
        userData.setDateOfBirth(dateOfBirth);
        // Under MANUAL the stored max HR is kept; otherwise the age-based value is stored and the
        // zones follow it.
        if (usesComputedMaxHeartRate()) {
            int maxHeartRate = computeMaxHeartRate();
            userData.setMaxHeartRate(maxHeartRate);
            zoneManager.updateZonesStartHr(getRestingHeartRate(), getMaxHeartRate(), getHrIntensityFormula());
            customZoneManager.setZonesStartHrAsPercentOfMax(getMaxHeartRate());
        }
    }

    public synchronized HeartRateIntensityFormula getHrIntensityFormula() {
        return userData.getHrIntensityFormula();
    }

    public synchronized int getFeedbackMinuteInterval() {
        return userData.getFeedbackMinuteInterval();
    }

    public synchronized void setFeedbackMinuteInterval(int minutes) {
        // Only 1..30 minutes is accepted; other values are ignored.
        if (minutes >= 1 && minutes <= 30) {
            dirty = true;
            userData.setFeedbackMinuteInterval(minutes);
        }
    }

    public synchronized boolean isVoiceFeedbackEnabled() {
        return userData.isVoiceFeedbackEnabled();
    }

    public synchronized void setVoiceFeedbackEnabled(boolean enabled) {
        dirty = true;
        userData.setVoiceFeedbackEnabled(enabled);
    }

    public synchronized boolean isTriggerFeedbackOnMinutesEnabled() {
        return userData.isTriggerFeedbackOnMinutesEnabled();
    }

    public synchronized String getActiveZoneName(int zone) {
        // The custom-zones flag chooses which manager answers. The same switch is used by the
        // other getActive* methods and getZoneInfoMap.
        return this.isCustomHrZonesEnabled() ? getCustomZoneName(zone) : getDefaultZoneName(zone);
    }

    public synchronized void setTriggerFeedbackOnMinutesEnabled(boolean enabled) {
        dirty = true;
        userData.setTriggerFeedbackOnMinutesEnabled(enabled);
    }

    public synchronized List<String> getActiveZoneNames() {
        // Fixed-size list of six, indexed by zone number. Arrays.asList supports set but not add
        // or remove, and any index outside MIN_ZONE..MAX_ZONE keeps its empty placeholder.
        List<String> listOfZones = Arrays.asList("", "", "", "", "", "");
        for (int i = WorkoutZoneManager.MIN_ZONE; i <= WorkoutZoneManager.MAX_ZONE; i++) {
            listOfZones.set(i, getActiveZoneName(i));
        }
        return listOfZones;
    }

    public synchronized boolean isTriggerFeedbackOnHrZoneChangeEnabled() {
        return userData.isTriggerFeedbackOnHrZoneChangeEnabled();
    }

    public synchronized int getActiveZoneStartHr(int zone) {
        return this.isCustomHrZonesEnabled() ? getCustomZoneStartHr(zone) : getDefaultZoneStartHr(zone);
    }

    public synchronized void setTriggerFeedbackOnHrZoneChangeEnabled(boolean enabled) {
        dirty = true;
        userData.setTriggerFeedbackOnHrZoneChangeEnabled(enabled);
    }

    public synchronized double getActiveZoneStartPercent(int zone) {
        return this.isCustomHrZonesEnabled() ? getCustomZoneStartPercent(zone) : getDefaultZoneStartPercent(zone);
    }

    public synchronized boolean isKeepScreenOnEnabled() {
        return userData.isKeepScreenOnEnabled();
    }

    public synchronized List<Integer> getActiveZoneStartHrs() {
        // Same six-slot layout as getActiveZoneNames, with 0 left in any index outside the zone
        // range.
        List<Integer> listOfStartHrs = Arrays.asList(0,0,0,0,0,0);
        for (int i = WorkoutZoneManager.MIN_ZONE; i <= WorkoutZoneManager.MAX_ZONE; i++) {
            listOfStartHrs.set(i, getActiveZoneStartHr(i));
        }
        return listOfStartHrs;
    }

    public synchronized void setKeepScreenOnEnabled(boolean enabled) {
        dirty = true;
        userData.setKeepScreenOnEnabled(enabled);
    }

    public synchronized boolean isLiked() {
        return userData.isLiked();
    }

    public synchronized void setLiked(boolean liked) {
        dirty = true;
        userData.setLiked(liked);
    }

    public synchronized int getLiveHrGraphWidthMinutes() {
        return userData.getLiveHrGraphWidthMinutes();
    }

    public synchronized double getFeedbackVolume() {
        return userData.getFeedbackVolume();
    }

    public synchronized void setFeedbackVolume(double volume) {
        if (volume >= 0.0 && volume <= 1.0) {
            dirty = true;
            userData.setFeedbackVolume(volume);
        }
    }

    public synchronized int getMaxHeartRate() {
        // For every formula except MANUAL the stored max HR is ignored and recomputed from the
        // date of birth on each call.
        return usesComputedMaxHeartRate() ? computeMaxHeartRate(): userData.getMaxHeartRate();
    }

    public synchronized boolean isGaveFeedback() {
        return userData.isGaveFeedback();
    }

    public synchronized void setGaveFeedback(boolean gave) {
        dirty = true;
        userData.setGaveFeedback(gave);
    }

    public synchronized MaxHeartRateFormula getMaxHrFormula() {
        return userData.getMaxHrFormula();
    }

    public synchronized boolean isRated() {
        return this.userData.isRated();
    }

    public synchronized boolean isReportedProblem() {
        return userData.isReportedProblem();
    }

    public synchronized int getMaxZoneIndex() {
        return WorkoutZoneManager.MAX_ZONE;
    }

    public synchronized MembershipType getMembershipType() {
        return userData.getMembershipType();
    }

    public synchronized void setMembershipType(MembershipType membershipType) {
        dirty = true;
        userData.setMembershipType(membershipType);
    }

    public synchronized int getMinZoneIndex() {
        return WorkoutZoneManager.MIN_ZONE;
    }

    public synchronized boolean isMetric() {
        return userData.isMetric();
    }

    public synchronized void setMetric(boolean metric) {
        dirty = true;
        // Weight is converted only when the unit actually changes, so setting the current unit
        // again leaves it untouched.
        if (metric != userData.isMetric()) {
            double currentWeight = userData.getWeight();
            double newWeight = metric ? Utils.lbsToKg(currentWeight) : Utils.kgToLbs(currentWeight);
            // Rounds to one decimal by formatting and parsing; for example, a converted 154.3236
            // becomes 154.3. The unrounded value is passed as the second argument.
            newWeight = Utils.stringToDouble(String.format("%.1f", newWeight), newWeight);
            userData.setWeight(newWeight);
        }
        userData.setMetric(metric);
    }

    public synchronized String getPlayStoreOrderId() {
        return userData.getPlayStoreOrderId();
    }

    public synchronized void setPlayStoreOrderIdValue(String orderId) {
        dirty = true;
        userData.setPlayStoreOrderId(orderId);
    }

    public synchronized void setMaxHrFormula(MaxHeartRateFormula maxHrFormula) {
        dirty = true;
        userData.setMaxHrFormula(maxHrFormula);
        // Formulas A and B always recompute and store the max HR. Any other formula, MANUAL
        // included, recomputes only when the current max HR is not positive, which keeps an
        // existing manual value.
        if (maxHrFormula != MaxHeartRateFormula.A && maxHrFormula != MaxHeartRateFormula.B) {
            if (getMaxHeartRate() <= 0) {
                applyMaxHeartRate(computeMaxHeartRate());
            }
        } else {
            applyMaxHeartRate(computeMaxHeartRate());
        }
    }

    public synchronized int getRestingHeartRate() {
        return userData.getRestingHeartRate();
    }

    public synchronized void setRestingHeartRate(int restingHeartRate) {
        dirty = true;
        userData.setRestingHeartRate(restingHeartRate);
        // Only the default zones use resting HR. The custom zones depend only on percent of max,
        // so they are left alone.
        zoneManager.updateZonesStartHr(getRestingHeartRate(), getMaxHeartRate(), getHrIntensityFormula());
    }

    public synchronized boolean isShowIntensityInHeartRateGauge() {
        return userData.isShowIntensityInHeartRateGauge();
    }

    public synchronized void setShowIntensityInHeartRateGauge(boolean showIntensityInHeartRateGauge) {
        dirty = true;
        userData.setShowIntensityInHeartRateGauge(showIntensityInHeartRateGauge);
    }

    public synchronized boolean isShowZonePercentDuringWorkout() {
        return userData.isShowZonePercentDuringWorkout();
    }

    public synchronized double getWeight() {
        return userData.getWeight();
    }

    public synchronized void setWeight(double weight) {
        dirty = true;
        userData.setWeight(weight);
    }

    public synchronized void setShowZonePercentDuringWorkout(boolean showZonePercentDuringWorkout) {
        dirty = true;
        userData.setShowZonePercentDuringWorkout(showZonePercentDuringWorkout);
    }

    public synchronized int getZoneCount() {
        return WorkoutZoneManager.NUM_ZONES;
    }

    public synchronized Map<Integer, WorkoutZoneInfo> getZoneInfoMap() {
        // The returned map comes from whichever manager is active when called.
        return this.isCustomHrZonesEnabled() ? customZoneManager.getZoneInfoMap() : zoneManager.getZoneInfoMap();
    }

    /**
     * Builds an HTML-style text with <br/> breaks. It is not synchronized, so each value is read
     * under its own lock and the text is not one consistent snapshot. The calorie getter it calls
     * can also reset an out-of-range value and mark the record dirty. Volume 0.75 prints as 75.
     */
    public String describeUserInformation() {
        return "User Information:<br/>" +
                "--------------------------------<br/>" +
                String.format("Account: %s<br/>", getAccountId()) +
                String.format("Membership: %s<br/>", getMembershipType()) +
                String.format("Google Fit: %s<br/>", (isGoogleFitEnabled()) ? "enabled" : "disabled") +
                String.format("Keep screen on: %s<br/>", isKeepScreenOnEnabled() ? "enabled" : "disabled") +
                String.format("Workout button lock: %s<br/>", isWorkoutButtonAutoLockEnabled() ? "enabled" : "disabled") +
                String.format("Voice feedback: %s<br/>", isVoiceFeedbackEnabled() ? "enabled" : "disabled") +
                String.format("Volume: %s<br/>", (int) Math.round(getFeedbackVolume() * 100)) +
                String.format("Graph update: %s<br/>", getLiveHrGraphWidthMinutes()) +
                String.format("Max HR formula: %s<br/>", getMaxHrFormula()) +
                String.format("Intensity formula: %s<br/>", getHrIntensityFormula()) +
                String.format("Custom HR zones enabled: %s<br/>", isCustomHrZonesEnabled() ? "enabled" : "disabled") +
                String.format("Calorie calculation adjustment: %s<br/>", (int) Math.round(getCalorieCorrection() * 100));
    }

    public synchronized boolean isWorkoutButtonAutoLockEnabled() {
        return userData.isWorkoutButtonAutoLockEnabled();
    }

    public synchronized void setWorkoutButtonAutoLockEnabled(boolean enabled) {
        dirty = true;
        userData.setWorkoutButtonAutoLockEnabled(enabled);
    }

    public void createUserData(final FirebaseUser user, final InitCallback callback) {
        Timber.i("UDM - Creating data for new user: %s", user.getUid());

        CollectionReference users = FirebaseFirestore.getInstance().collection("Users");
        // The new record gets an age-based max HR and custom zones copied from the current default
        // zones, so the custom zones start equal to the defaults.
        final UserData newUserData = new UserData();
        newUserData.setMaxHeartRate(computeMaxHeartRate());
        for (int i = getMinZoneIndex(); i <= getMaxZoneIndex(); i++) {
            newUserData.setCustomZoneStartPercentOfMax(i, zoneManager.getZoneStartPercentOfMax(i));
            newUserData.setCustomZoneName(i, zoneManager.getZoneName(i));
        }
        Task<Void> writeTask = users.document(user.getUid()).set(newUserData);
        writeTask.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Timber.i("UDM - Data for new user created successfully.");
                // The push below writes the new record itself, not what was in memory before.
                userData = newUserData;
                // initializeForUser sets currentUser and userDocument synchronously before its
                // read returns, so the push just below has a target. Its asynchronous read later
                // replaces userData with the stored copy and calls the callback.
                initializeForUser(user, callback);
                dirty = true;
                pushUserDataIfDirty();
            }
        });

        writeTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // On failure only a log line is written; the callback is never called and no user
                // is set.
                Timber.i("UDM - Error creating data for new user: %s", e.getMessage());
            }
        });
    }

    public synchronized int getWorkoutCount() {
        return userData.getWorkoutCount();
    }

    public synchronized void incrementWorkoutCount() {
        dirty = true;
        userData.setWorkoutCount(userData.getWorkoutCount() + 1);
    }

    public synchronized void updateMembership(MembershipType membershipType, String orderId) {
        // Unlike most setters, this one pushes at once.
        userData.setMembershipType(membershipType);
        userData.setPlayStoreOrderId(orderId);
        dirty = true;
        pushUserDataIfDirty();
    }

    public synchronized String getAccountId() {
        // Returns "unknown" when no user is set, for example after clearUser.
        return this.currentUser != null ? this.currentUser.getUid() : "unknown";
    }

    public void initializeForUser(final FirebaseUser user, final InitCallback callback) {
        // Cleared first, so isDataLoaded is false until this user's record has arrived.
        loaded.set(false);
        FirebaseCrashlytics.getInstance().setUserId(user.getUid());
        Timber.i("UDM - Initializing for user: %s", user.getUid());
        this.currentUser = user;
        // The workout manager receives this manager, and it is initialised before the user record
        // is read.
        this.workoutDataManager.init(user, this);
        this.userDocument = FirebaseFirestore.getInstance().collection("Users").document(user.getUid());

        Task<DocumentSnapshot> readTask = this.userDocument.get();
        readTask.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // A missing document, a null conversion or a read failure is only logged. In those
                // cases loaded stays false and the callback is not called.
                if (documentSnapshot.exists()) {
                    UserData data = documentSnapshot.toObject(UserData.class);
                    if (data != null) {
                        userData = data;
                        Timber.i("UDM - loaded data for user: %s (%s)", user.getUid(), userData.getMembershipType());
                        // Rebuild runs before the membership check, so zones match the new record
                        // even if that check then pushes.
                        rebuildZoneSettings();
                        if (getMembershipType() == MembershipType.FREE) {
                            disableGoogleFitForFreeMembership();
                        }
                        loaded.set(true);
                        if (callback != null) {
                            callback.onLoaded();
                        }
                    } else {
                        Timber.i("UDM - null data retrieved for user: %s", user.getUid());
                    }
                } else {
                    Timber.i("UDM - data does not exist for user: %s", user.getUid());
                }
            }
        });
        readTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Timber.i("UDM - Failed to get data for user: %s. Exception: %s", user.getUid(), e.getMessage());
            }
        });
    }

    public synchronized double getCalorieCorrection() {
        // An out-of-range stored value is caught here on read, as well as in the setter.
        final double multiplier = userData.getCalorieCorrection();
        if (multiplier < 0.01 || multiplier > 2) {
            // An out-of-range stored value is reset to the default of 1.0.
            setCalorieCorrection(1.0);
            return 1.0;
        }
        return multiplier;
    }

    public synchronized String getCustomZoneName(int zone) {
        return customZoneManager.getZoneName(zone);
    }

    public synchronized int getCustomZoneStartHr(int zone) {
        return customZoneManager.getZoneStartHr(zone);
    }

    public synchronized double getCustomZoneStartPercent(int zone) {
        return customZoneManager.getZoneStartPercentOfMax(zone);
    }

    public synchronized Date getDateOfBirth() {
        return userData.getDateOfBirth();
    }

    public synchronized String getDefaultZoneName(int zone) {
        return zoneManager.getZoneName(zone);
    }

    public synchronized int getDefaultZoneStartHr(int zone) {
        return zoneManager.getZoneStartHr(zone);
    }

    public synchronized double getDefaultZoneStartPercent(int zone) {
        return zoneManager.getZoneStartPercentOfMax(zone);
    }

    public synchronized String getUserEmail() {
        if (currentUser != null && currentUser.getEmail() != null) {
            return currentUser.getEmail();
        }
        return "";
    }

    public synchronized String getPreferredSensorName() {
        return userData.getPreferredSensorName();
    }

    public synchronized void setPreferredSensorName(String preferredSensorName) {
        dirty = true;
        userData.setPreferredSensorName(preferredSensorName);
    }

    public synchronized void setManualMaxHeartRate(int manualMaxHeartRate) {
        // The formula is set to MANUAL first so that getMaxHeartRate inside applyMaxHeartRate
        // returns the stored manual value rather than an age-based one. If the stored rate was not
        // positive, setMaxHrFormula stores a computed rate, which is then overwritten here.
        setMaxHrFormula(MaxHeartRateFormula.MANUAL);
        applyMaxHeartRate(manualMaxHeartRate);
    }

    public synchronized String getUserDisplayName() {
        if (currentUser != null && currentUser.getDisplayName() != null) {
            return currentUser.getDisplayName();
        }
        return "";
    }

    public synchronized void setRated(boolean rated) {
        dirty = true;
        userData.setRated(rated);
    }

    public synchronized double getAge() {
        return getAgeInYears();
    }

    public synchronized boolean usesComputedMaxHeartRate() {
        // Every formula other than MANUAL counts as computed.
        return getMaxHrFormula() != MaxHeartRateFormula.MANUAL;
    }

    public synchronized boolean isGoogleFitEnabled() {
        return userData.isGoogleFitEnabled();
    }

    public synchronized void setGoogleFitEnabled(boolean enabled) {
        dirty = true;
        // A FREE membership always stores false; the record is marked dirty either way.
        if (getMembershipType() != MembershipType.FREE) {
            userData.setGoogleFitEnabled(enabled);
        } else {
            userData.setGoogleFitEnabled(false);
        }
    }

    public boolean hasSignedInUser() {
        // Anonymous Firebase users are not counted as signed in.
        return currentUser != null && !currentUser.isAnonymous();
    }

    public boolean isDataLoaded() {
        return loaded.get();
    }

    /**
     * Clears only the user and the flag; the record and document reference stay. Pushes are still
     * blocked because pushUserDataIfDirty requires a non-null currentUser.
     */
    public void clearUser() {
        loaded.set(false);
        currentUser = null;
    }

    public synchronized void setFeedbackReportCalories(boolean reportCalories) {
        dirty = true;
        userData.setFeedbackReportCalories(reportCalories);
    }

    public synchronized void setFeedbackReportDuration(boolean reportDuration) {
        dirty = true;
        userData.setFeedbackReportDuration(reportDuration);
    }

    public synchronized void resetCustomZones() {
        // Uses the public setters, so the zone range check and the 20-character name limit apply,
        // and the record is marked dirty.
        for (int i = getMinZoneIndex(); i <= getMaxZoneIndex(); i++) {
            setCustomZoneName(i, zoneManager.getZoneName(i));
            setCustomZoneStartPercentOfMax(i, zoneManager.getZoneStartPercentOfMax(i));
        }
    }

    public synchronized void setHrIntensityFormula(HeartRateIntensityFormula hrIntensityFormula) {
        dirty = true;
        userData.setHrIntensityFormula(hrIntensityFormula);
        // Like the resting-HR setter, this refreshes only the default zones.
        zoneManager.updateZonesStartHr(getRestingHeartRate(), getMaxHeartRate(), getHrIntensityFormula());
    }

    public synchronized boolean isFeedbackReportCalories() {
        return userData.isFeedbackReportCalories();
    }

    public synchronized void setFeedbackReportHeartRate(boolean reportHeartRate) {
        dirty = true;
        userData.setFeedbackReportHeartRate(reportHeartRate);
    }

    public synchronized boolean isFeedbackReportDuration() {
        return userData.isFeedbackReportDuration();
    }

    public synchronized void setFeedbackReportHeartRateAvg(boolean reportHeartRateAvg) {
        dirty = true;
        userData.setFeedbackReportHeartRateAvg(reportHeartRateAvg);
    }

    public synchronized void setGender(UserGender gender) {
        dirty = true;
        userData.setGender(gender);
    }

    public synchronized boolean isFeedbackReportHeartRateMax() {
        return userData.isFeedbackReportHeartRateMax();
    }

    public synchronized void setFeedbackReportHeartRateMax(boolean report) {
        dirty = true;
        userData.setFeedbackReportHeartRateMax(report);
    }

    public synchronized boolean isFeedbackReportHeartRateZone() {
        return userData.isFeedbackReportHeartRateZone();
    }

    public synchronized boolean isFeedbackReportHeartRate() {
        return userData.isFeedbackReportHeartRate();
    }

    public synchronized void setFeedbackReportHeartRateZone(boolean report) {
        dirty = true;
        userData.setFeedbackReportHeartRateZone(report);
    }

    public synchronized boolean isFeedbackReportHeartRateAvg() {
        return userData.isFeedbackReportHeartRateAvg();
    }

    public synchronized void setLiveHrGraphWidthMinutes(int minutes) {
        // Only 1..60 minutes is accepted.
        if (minutes >= 1 && minutes <= 60) {
            dirty = true;
            userData.setLiveHrGraphWidthMinutes(minutes);
        }
    }

    public synchronized void setCustomZoneStartPercentOfMax(int zone, double percent) {
        // An out-of-range zone is ignored; the percentage itself is not range-checked. The record
        // and the custom manager are updated together so they stay in step.
        if (zone >= getMinZoneIndex() && zone <= getMaxZoneIndex()) {
            dirty = true;
            userData.setCustomZoneStartPercentOfMax(zone, percent);
            customZoneManager.setZoneStartHrFromPercentOfMax(zone, getMaxHeartRate(), percent);
        }
    }

    public synchronized void setCustomZoneName(int zone, String name) {
        // name must be non-null because its length is read. Names over 20 characters are ignored
        // without marking the record dirty.
        if (zone >= getMinZoneIndex() && zone <= getMaxZoneIndex() && name.length() <= 20) {
            dirty = true;
            userData.setCustomZoneName(zone, name);
            customZoneManager.setZoneName(zone, name);
        }
    }

    public List<WorkoutType> getRecentWorkoutTypes() {
        // The caller gets a read-only view and cannot reorder or trim the list; changes go through
        // recordRecentWorkout.
        return Collections.unmodifiableList(userData.getRecentWorkoutTypes());
    }

    public void recordRecentWorkout(WorkoutType workoutType) {
        // Moves the type to the front without duplicates and keeps at most five. For example, [X,
        // Y, Z] plus Y gives [Y, X, Z]. This method is not synchronized.
        List<WorkoutType> workoutTypes = userData.getRecentWorkoutTypes();
        workoutTypes.remove(workoutType);
        workoutTypes.add(0, workoutType);
        while (workoutTypes.size() > 5) {
            workoutTypes.remove(workoutTypes.size() - 1);
        }
        userData.setRecentWorkoutTypes(workoutTypes);
        dirty = true;
    }

    /**
     * onLoaded is called only after a record has loaded successfully in initializeForUser.
     */
    public interface InitCallback {
        void onLoaded();
    }
    /**
     * Writes the whole record with set, replacing the stored document.
     */
    public void pushUserDataIfDirty() {
        if (dirty && userDocument != null && currentUser != null) {
            // Cleared before the asynchronous write. A failed write is only logged and the flag is
            // not restored, so the data is written again only after another setter marks it dirty.
            dirty = false;
            userData.setLastUpdateTimestamp(new Date());
            // Stamps the time and uid on every write, so the stored record always names the
            // current Firebase user.
            userData.setAccountId(currentUser.getUid());
            Task<Void> writeTask = this.userDocument.set(userData);
            writeTask.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Timber.i("UDM - User data updated successfully.");
                }
            });
            writeTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Timber.i("UDM - Error updating user data: %s", e.getMessage());
                }
            });
        }
    }
}
