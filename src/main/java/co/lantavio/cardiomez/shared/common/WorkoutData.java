/*
 * Holds one workout's identity, state, start and end times, live heart-rate, intensity, calorie
 * and zone figures, percent-of-time per zone, raw heart-rate samples and the user's zone settings,
 * as a Firestore-mappable, Serializable object. Most accessors lock on the instance, and
 * updateActiveWorkoutDetails writes all live figures under one lock, so readers never see a
 * half-applied update. Samples travel in two forms: convertToSendAsBroadcast packs them into
 * compressed bytes and empties the list, and the receiving side calls
 * convertAfterReceivedBroadcast to rebuild the list. The copy constructor makes an independent
 * snapshot, with or without samples.
 */
package co.lantavio.cardiomez.shared.common;

import com.google.firebase.firestore.IgnoreExtraProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@IgnoreExtraProperties
public class WorkoutData implements Serializable {
    public static final int MAX_SAMPLES_ALLOWED = 3600*24*7;// =604,800 seconds in a week hence restricting total number of heart rate samples to this (imposed restriction)
    public static final int MAX_SAMPLES_BEFORE_COMPRESSING = MAX_SAMPLES_ALLOWED/7/6; //= 14400 Maximum number of samples before deciding to compress
    public static final long INVALID_ID = -1L;

    /**
     * Stays INVALID_ID until setWorkoutId assigns a real id.
     */
    private long workoutId = INVALID_ID;
    private WorkoutState workoutState = WorkoutState.INACTIVE;
    private Date startTime = null, endTime = null;
    private int activeSeconds = 0;
    private int curHeartRate = 0, avgHeartRate = 0, maxHeartRate = 0;
    private int curIntensity = 0, avgIntensity = 0, maxIntensity = 0;
    private double caloriesBurned = 0.0, caloriesPerHour = 0.0;
    private int currentZone = 1, averageZone = 1, maxZone = 1;
    private WorkoutType workoutType = new WorkoutType();
    private String notes = "";
    private MembershipType membershipType = MembershipType.TRIAL; // to be able to set this when the workout is first created
    /**
     * String keys let the map be stored as a Firestore map, whose keys are always strings.
     */
    private Map<String, Integer> percentTimeInZone = new HashMap<>();
    /** percentTimeInZone is structured as a map as follows
     *  <zone#(1-5), percentage>
     */
    private ArrayList<Integer> heartRateSamples = new ArrayList<>();
    private byte[] compressedHeartRateSamples = null; // load the IntArray as a byte array in order to compress it

    /**
     * To store these here so that they can be saved to the database on sync
     */
    private int userMaxHeartRate = 0; // to store at start of workout
    /**
     * Arrays.asList gives fixed-size lists: set works in place, but add or remove would throw, so
     * updateActiveWorkoutDetails overwrites indices 0 to 5 rather than rebuilding them.
     */
    private List<Integer> zoneStartHrs = Arrays.asList(0, 0, 0, 0, 0, 0); // to store at start of workout
    private List<String> zoneNames = Arrays.asList("", "", "", "", "", ""); // to store at start of workout

    /**
     * A new workout starts with all of its time in zone 1 (100, then 0 for zones 2 to 5), matching
     * the zone fields' default of 1.
     */
    public WorkoutData() {
        /** percentTimeInZone is structured as a map as follows
         *  <zone#(1-5), percentage>
         */
        percentTimeInZone.put(Integer.toString(1),100);
        for (int i = 2; i <= 5; i++) {
            percentTimeInZone.put(Integer.toString(i),0);
        }
    }
    public synchronized int getActiveSeconds() {
        return activeSeconds;
    }

    public synchronized int getAverageZone() {
        return averageZone;
    }

    public synchronized int getAvgHeartRate() {
        return avgHeartRate;
    }

    public synchronized int getAvgIntensity() {
        return avgIntensity;
    }

    public synchronized double getCaloriesBurned() {
        return caloriesBurned;
    }

    public synchronized double getCaloriesPerHour() {
        return caloriesPerHour;
    }

    public synchronized int getCurHeartRate() {
        return curHeartRate;
    }

    public synchronized int getCurIntensity() {
        return curIntensity;
    }

    public synchronized int getCurrentZone() {
        return currentZone;
    }

    public synchronized Date getEndTime() {
        return endTime;
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes this object's samples.
     */
    public synchronized ArrayList<Integer> getHeartRateSamples() {
        return heartRateSamples;
    }

    public synchronized int getMaxHeartRate() {
        return maxHeartRate;
    }

    public synchronized int getMaxIntensity() {
        return maxIntensity;
    }

    public synchronized int getMaxZone() {
        return maxZone;
    }

    public MembershipType getMembershipType() {
        return membershipType;
    }

    public synchronized String getNotes() {
        return notes;
    }

    /**
     * A zone outside MIN_ZONE..MAX_ZONE is read as MIN_ZONE instead of failing. The stored Integer
     * is unboxed, so the map must hold an entry for the requested key.
     */
    public synchronized int getPercentTimeInZone (int zone) {
        if (zone < WorkoutZoneManager.MIN_ZONE || zone > WorkoutZoneManager.MAX_ZONE) {
            zone = WorkoutZoneManager.MIN_ZONE;
        }
        return percentTimeInZone.get(Integer.toString(zone));
    }

    public synchronized Map<String, Integer> getPercentTimeInZone () {
        return percentTimeInZone;
    }

    public synchronized Date getStartTime() {
        return startTime;
    }

    public int getUserMaxHeartRate() {
        return userMaxHeartRate;
    }

    public synchronized long getWorkoutId() {
        return workoutId;
    }

    public synchronized WorkoutState getWorkoutState() {
        return workoutState;
    }

    public WorkoutType getWorkoutType() {
        return workoutType;
    }

    public List<String> getZoneNames() {
        return zoneNames;
    }

    public List<Integer> getZoneStartHrs() {
        return zoneStartHrs;
    }


    public synchronized void setActiveSeconds(int activeSeconds) {
        this.activeSeconds = activeSeconds;
    }

    public synchronized void setAverageZone(int averageZone) {
        this.averageZone = averageZone;
    }

    public synchronized void setAvgHeartRate(int avgHeartRate) {
        this.avgHeartRate = avgHeartRate;
    }

    public synchronized void setAvgIntensity(int avgIntensity) {
        this.avgIntensity = avgIntensity;
    }

    public synchronized void setCaloriesBurned(double caloriesBurned) {
        this.caloriesBurned = caloriesBurned;
    }

    public synchronized void setCaloriesPerHour(double caloriesPerHour) {
        this.caloriesPerHour = caloriesPerHour;
    }

    public synchronized void setCurHeartRate(int curHeartRate) {
        this.curHeartRate = curHeartRate;
    }

    public synchronized void setCurIntensity(int curIntensity) {
        this.curIntensity = curIntensity;
    }

    public synchronized void setCurrentZone(int currentZone) {
        this.currentZone = currentZone;
    }

    public synchronized void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    /**
     * A list within MAX_SAMPLES_ALLOWED is kept by reference, so later changes by the caller show
     * up here.
     */
    public synchronized void setHeartRateSamples(ArrayList<Integer> ints) {
        // limit the size of the ints according to the limitation imposed
        if (ints.size() <= MAX_SAMPLES_ALLOWED) {
            this.heartRateSamples = ints;
        } else {
            // A longer list keeps only its first MAX_SAMPLES_ALLOWED entries, copied into a new
            // list so the oversized source is not held through a subList view.
            this.heartRateSamples = new ArrayList<>(ints.subList(0, MAX_SAMPLES_ALLOWED));
        }
    }

    public synchronized void setMaxHeartRate(int maxHeartRate) {
        this.maxHeartRate = maxHeartRate;
    }

    public synchronized void setMaxIntensity(int maxIntensity) {
        this.maxIntensity = maxIntensity;
    }

    public synchronized void setMaxZone(int maxZone) {
        this.maxZone = maxZone;
    }

    public void setMembershipType(MembershipType membershipType) {
        this.membershipType = membershipType;
    }

    /**
     * Text longer than 1000 characters is cut to its first 1000; null is stored unchanged.
     */
    public synchronized void setNotes(String notes) {
        if ((notes != null) && (notes.length() > 1000)) {
            this.notes = notes.substring(0, 1000);
        } else {
            this.notes = notes;
        }
    }

    /**
     * A zone outside MIN_ZONE..MAX_ZONE is ignored without any error.
     */
    public synchronized void setPercentTimeInZone(int zone, int percentTimeInZone) {
        if (zone >= WorkoutZoneManager.MIN_ZONE && zone <= WorkoutZoneManager.MAX_ZONE) {
            this.percentTimeInZone.put(Integer.toString(zone), percentTimeInZone);
        }
    }

    /**
     * Replaces the whole map by reference. The int getter unboxes its entries, so the new map
     * needs a value for every zone that gets read.
     */
    public synchronized void setPercentTimeInZone(Map<String, Integer> percentTimeInZone) {
        this.percentTimeInZone = percentTimeInZone;
    }

    public synchronized void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public void setUserMaxHeartRate(int userMaxHeartRate) {
        this.userMaxHeartRate = userMaxHeartRate;
    }

    public synchronized void setWorkoutId(long workoutId) {
        this.workoutId = workoutId;
    }

    public synchronized void setWorkoutState(WorkoutState workoutState) {
        this.workoutState = workoutState;
    }

    public void setWorkoutType(WorkoutType workoutType) {
        this.workoutType = workoutType;
    }

    public void setZoneNames(List<String> zoneNames) {
        this.zoneNames = zoneNames;
    }

    public void setZoneStartHrs(List<Integer> zoneStartHrs) {
        this.zoneStartHrs = zoneStartHrs;
    }

    /**
     * One synchronized call replaces every live figure and the zone settings together, so a reader
     * taking the lock sees either the old set or the new set.
     */
    public synchronized void updateActiveWorkoutDetails(int activeSeconds, int curHeartRate, int avgHeartRate, int maxHeartRate, int curIntensity, int avgIntensity, int maxIntensity, double caloriesBurned,
                                                        double caloriesPerHour, int currentZone, int averageZone, int maxZone, int percentTimeInZone1, int percentTimeInZone2, int percentTimeInZone3,
                                                        int percentTimeInZone4, int percentTimeInZone5, int userMaxHeartRate, List<Integer> zoneStartHrs, List<String> zoneNames) {

        this.activeSeconds = activeSeconds;

        this.curHeartRate = curHeartRate;
        this.avgHeartRate = avgHeartRate;
        this.maxHeartRate = maxHeartRate;

        this.curIntensity = curIntensity;
        this.avgIntensity = avgIntensity;
        this.maxIntensity = maxIntensity;

        this.caloriesBurned = caloriesBurned;
        this.caloriesPerHour = caloriesPerHour;

        this.currentZone = currentZone;
        this.averageZone = averageZone;
        this.maxZone = maxZone;

        /** percentTimeInZone is structured as a map as follows
         *  <zone#(1-5), percentage>
         */
        this.percentTimeInZone.put("1", percentTimeInZone1);
        this.percentTimeInZone.put("2", percentTimeInZone2);
        this.percentTimeInZone.put("3", percentTimeInZone3);
        this.percentTimeInZone.put("4", percentTimeInZone4);
        this.percentTimeInZone.put("5", percentTimeInZone5);

        /**
         * To store these here so that they can be saved to the database on sync
         */
        this.userMaxHeartRate = userMaxHeartRate;
        // Requires both incoming lists to hold at least six entries (indices 0 to 5). Values are
        // copied element by element into this object's own lists rather than adopting the
        // caller's.
        for(int i = 0; i <= 5; i++) {
            this.zoneStartHrs.set(i, zoneStartHrs.get(i));
            this.zoneNames.set(i, zoneNames.get(i));
        }
    }

    //decompresses the received byte array back into the integer heart rate samples
    public synchronized void convertAfterReceivedBroadcast() {
        // When nothing was compressed, the list is emptied instead. The compressed bytes are left
        // in place either way, so heartRateSamplesHaveBeenCompressedForBroadcast still reports
        // true after a successful rebuild.
        if (compressedHeartRateSamples != null) {
            byte[] decompressed = Utils.decompress(compressedHeartRateSamples);
            heartRateSamples = new ArrayList<>(decompressed.length);
            for (byte b : decompressed) {
                // Masking with 0xff reads each byte as unsigned, so a sample of 200, sent as byte
                // -56, comes back as 200.
                heartRateSamples.add(b & 0xff);
            }
        } else {
            heartRateSamples.clear();
        }
    }

    //converts the integer heart rate samples to a compressed byte array to send as a broadcast
    public synchronized void convertToSendAsBroadcast() {
        // Each sample is narrowed to one byte, so the round trip keeps only values from 0 to 255.
        if (!heartRateSamples.isEmpty()) {
            byte[] byteArray = new byte[heartRateSamples.size()];
            for (int i = 0; i < heartRateSamples.size(); i++) {
                byteArray[i] = heartRateSamples.get(i).byteValue();
            }
            compressedHeartRateSamples = Utils.compress(byteArray);
            // The list is emptied once compressed. A second call would then find it empty and set
            // the compressed bytes to null, so the method should run only once before each send.
            heartRateSamples.clear();
        } else {
            compressedHeartRateSamples = null;
        }
    }

    /**
     * Null and a zero-length array both count as not compressed.
     */
    public synchronized boolean heartRateSamplesHaveBeenCompressedForBroadcast() {
        return (compressedHeartRateSamples != null) && (compressedHeartRateSamples.length > 0);
    }
    /**
     * Copy constructor
     * @param copyFrom  WorkoutData object to be copied
     * @param copySamples   determines whether the samples should be copied or not (if true, the samples and the compressed samples are copied, otherwise both are left empty)
     */
    public WorkoutData(WorkoutData copyFrom, boolean copySamples) {
        // Read under the source's lock, as its setters write, so the copy is of one moment.
        synchronized (copyFrom) {
            workoutId = copyFrom.workoutId;
            workoutState = copyFrom.workoutState;
            startTime = copyFrom.startTime;
            endTime = copyFrom.endTime;

            activeSeconds = copyFrom.activeSeconds;
            curHeartRate = copyFrom.curHeartRate;
            avgHeartRate = copyFrom.avgHeartRate;
            maxHeartRate = copyFrom.maxHeartRate;
            curIntensity = copyFrom.curIntensity;
            avgIntensity = copyFrom.avgIntensity;
            maxIntensity = copyFrom.maxIntensity;

            caloriesBurned = copyFrom.caloriesBurned;
            caloriesPerHour = copyFrom.caloriesPerHour;

            currentZone = copyFrom.currentZone;
            averageZone = copyFrom.averageZone;
            maxZone = copyFrom.maxZone;
            workoutType = copyFrom.workoutType;
            // A new map, so zone percentages set on the copy do not alter the source. The
            // WorkoutType and Date objects are shared, not duplicated.
            percentTimeInZone = new HashMap<>(copyFrom.percentTimeInZone);

            membershipType = copyFrom.membershipType;
            // Passing through setNotes applies the 1000-character cap to the copied notes.
            this.setNotes(copyFrom.notes);
            if (copySamples) {
                heartRateSamples = new ArrayList<>(copyFrom.heartRateSamples);
                // The compressed byte array is shared with the source, while the sample list is
                // copied into a new ArrayList.
                compressedHeartRateSamples = copyFrom.compressedHeartRateSamples;
            } else {
                heartRateSamples = new ArrayList<>();
                compressedHeartRateSamples = null;
            }

            userMaxHeartRate = copyFrom.userMaxHeartRate;
            // Fresh ArrayList copies separate the zone settings from the source, so
            // updateActiveWorkoutDetails on either object does not change the other.
            zoneStartHrs = new ArrayList<>(copyFrom.zoneStartHrs);
            zoneNames = new ArrayList<>(copyFrom.zoneNames);
        }
    }
}
