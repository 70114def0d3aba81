/*
 * Converts a workout between the in-memory WorkoutData model and a flat bean of simple fields plus
 * a compressed byte Blob of heart-rate samples, a shape Firestore can store. The constructor that
 * takes WorkoutData copies the summary fields and copies the zone and percentage collections. It
 * also caps the notes and packs the samples into the blob. createWorkoutDataObject reverses this:
 * it unpacks the blob and fills the per-user zone settings from the caller's defaults when this
 * object lacks them. The no-arg constructor with getters and setters lets the bean be filled field
 * by field instead.
 */
package co.lantavio.cardiomez.shared.common;

import com.google.firebase.firestore.Blob;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseWorkoutData {

    /**
     * -1 marks the value as not stored, and createWorkoutDataObject then uses the caller's default
     * max heart rate.
     */
    private int userMaxHr = -1;
    /**
     * Null here, as in zoneNames below, means no zone settings were stored, so
     * createWorkoutDataObject falls back to the caller's defaults.
     */
    private List<Integer> zoneStartHrs = null;
    private List<String> zoneNames = null;

    private long id;
    private int appVerCode;
    private Date start;
    private Date end;
    private int activeSec;
    private int avgHr;
    private int maxHr;
    private int avgInt;
    private int maxInt;
    private double calsBurned;
    private double calsPerHour;
    private WorkoutType workoutType;
    private int avgZone;
    private int maxZone;
    private MembershipType membership;
    private Map<String, Integer> percInZone;
    /**
     * Compressed heart-rate samples, one byte per sample; null when no samples were packed.
     */
    private Blob hrBlob;
    private String notes;

    /**
     * Empty constructor for Firestore's object mapping, which fills the fields through the
     * setters.
     */
    @SuppressWarnings({"unused"})
    public FirebaseWorkoutData() {

    }

    /**
     * Keeps only the low 8 bits of each sample, so values 0 to 255 survive the round trip: 200
     * becomes byte -56 and createSamplesFromBlob reads it back as 200. An empty list leaves hrBlob
     * unchanged, which is null when called from the constructor.
     */
    private void createBlob(ArrayList<Integer> samples) {
        if (samples.size() > 0) {
            byte[] byteSamples = new byte[samples.size()];
            for (int i = 0; i < samples.size(); i++) {
                byteSamples[i] = samples.get(i).byteValue();
            }
            byte[] comByteSamples = Utils.compress(byteSamples);
            hrBlob = Blob.fromBytes(comByteSamples);
        }
    }

    /**
     * Undoes createBlob by decompressing the blob and widening each byte as unsigned with & 0xff.
     * It returns an empty list, not null, when no blob is stored.
     */
    private ArrayList<Integer> createSamplesFromBlob() {
        ArrayList<Integer> fullHrs = new ArrayList<>();
        if (hrBlob != null) {
            byte[] compBytes = hrBlob.toBytes();
            byte[] fullBytes = Utils.decompress(compBytes);
            for (byte aByte : fullBytes) {
                fullHrs.add(aByte & 0xff);
            }
        }
        return fullHrs;
    }

    /**
     * Rebuilds a completed workout, setting the current heart rate, intensity and zone to the
     * stored averages because only summaries are kept. percInZone must be non-null, since it is
     * copied into a new map. The three defaults are used only for fields still at their unset
     * markers.
     */
    public WorkoutData createWorkoutDataObject(List<Integer> defaultZoneStartHrs, List<String> defaultZoneNames, int defaultUserMaxHr) {
        WorkoutData workoutData = new WorkoutData();
        workoutData.setWorkoutId(getId());
        workoutData.setWorkoutState(WorkoutState.COMPLETED);
        workoutData.setStartTime(getStart());
        workoutData.setEndTime(getEnd());
        workoutData.setActiveSeconds(getActiveSec());
        workoutData.setCurHeartRate(getAvgHr());
        workoutData.setAvgHeartRate(getAvgHr());
        workoutData.setMaxHeartRate(getMaxHr());
        workoutData.setCurIntensity(getAvgInt());
        workoutData.setAvgIntensity(getAvgInt());
        workoutData.setMaxIntensity(getMaxInt());
        workoutData.setCaloriesBurned(getCalsBurned());
        workoutData.setCaloriesPerHour(getCalsPerHour());
        workoutData.setWorkoutType(getWorkoutType());
        workoutData.setCurrentZone(getAvgZone());
        workoutData.setAverageZone(getAvgZone());
        workoutData.setMaxZone(getMaxZone());
        workoutData.setPercentTimeInZone(new HashMap<>(getPercInZone()));
        workoutData.setNotes(getNotes());
        // Samples are decoded from hrBlob on every call, so each WorkoutData gets its own new
        // list.
        workoutData.setHeartRateSamples(createSamplesFromBlob());
        workoutData.setMembershipType(getMembership());

        if (userMaxHr != -1) {
            workoutData.setUserMaxHeartRate(getUserMaxHr());
        } else {
            workoutData.setUserMaxHeartRate(defaultUserMaxHr);
        }
        if (zoneStartHrs != null) {
            workoutData.setZoneStartHrs(getZoneStartHrs());
        } else {
            workoutData.setZoneStartHrs(defaultZoneStartHrs);
        }
        if (zoneNames != null) {
            workoutData.setZoneNames(getZoneNames());
        } else {
            workoutData.setZoneNames(defaultZoneNames);
        }

        return workoutData;
    }

    public int getActiveSec() {
        return activeSec;
    }

    public int getAppVerCode() {
        return appVerCode;
    }

    public int getAvgHr() {
        return avgHr;
    }

    public int getAvgInt() {
        return avgInt;
    }

    public int getAvgZone() {
        return avgZone;
    }

    public double getCalsBurned() {
        return calsBurned;
    }

    public double getCalsPerHour() {
        return calsPerHour;
    }

    public Date getEnd() {
        return end;
    }

    public Blob getHrBlob() {
        return hrBlob;
    }

    public long getId() {
        return id;
    }

    public int getMaxHr() {
        return maxHr;
    }

    public int getMaxInt() {
        return maxInt;
    }

    public int getMaxZone() {
        return maxZone;
    }

    public MembershipType getMembership() {
        return membership;
    }

    public String getNotes() {
        return notes;
    }

    public Map<String, Integer> getPercInZone() {
        return percInZone;
    }

    public Date getStart() {
        return start;
    }

    public int getUserMaxHr() {
        return userMaxHr;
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

    public void setActiveSec(int activeSec) {
        this.activeSec = activeSec;
    }

    public void setAppVerCode(int appVerCode) {
        this.appVerCode = appVerCode;
    }

    public void setAvgHr(int avgHr) {
        this.avgHr = avgHr;
    }

    public void setAvgInt(int avgInt) {
        this.avgInt = avgInt;
    }

    public void setAvgZone(int avgZone) {
        this.avgZone = avgZone;
    }

    public void setCalsBurned(double calsBurned) {
        this.calsBurned = calsBurned;
    }

    public void setCalsPerHour(double calsPerHour) {
        this.calsPerHour = calsPerHour;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public void setHrBlob(Blob hrBlob) {
        this.hrBlob = hrBlob;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMaxHr(int maxHr) {
        this.maxHr = maxHr;
    }

    public void setMaxInt(int maxInt) {
        this.maxInt = maxInt;
    }

    public void setMaxZone(int maxZone) {
        this.maxZone = maxZone;
    }

    public void setMembership(MembershipType membership) {
        this.membership = membership;
    }

    /**
     * Caps notes at 1000 characters: a 1200-character note keeps its first 1000, while null and
     * shorter notes are stored as given.
     */
    public void setNotes(String notes) {
        if (notes != null && notes.length() > 1000) {
            this.notes = notes.substring(0, 1000);
        } else {
            this.notes = notes;
        }
    }

    public void setPercInZone(Map<String, Integer> percInZone) {
        this.percInZone = percInZone;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public void setUserMaxHr(int userMaxHr) {
        this.userMaxHr = userMaxHr;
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
     * Builds a snapshot of a workout. The zone lists and percentage map are copied into new
     * collections, so they must be non-null in workoutData. Current readings are not kept, and the
     * samples are compressed into hrBlob.
     */
    public FirebaseWorkoutData(WorkoutData workoutData, int appVerCode) {
        this.appVerCode = appVerCode;
        this.id = workoutData.getWorkoutId();
        this.start = workoutData.getStartTime();
        this.end = workoutData.getEndTime();
        this.activeSec = workoutData.getActiveSeconds();
        this.avgHr = workoutData.getAvgHeartRate();
        this.maxHr = workoutData.getMaxHeartRate();
        this.avgInt = workoutData.getAvgIntensity();
        this.maxInt = workoutData.getMaxIntensity();
        this.calsBurned = workoutData.getCaloriesBurned();
        this.calsPerHour = workoutData.getCaloriesPerHour();
        this.workoutType = workoutData.getWorkoutType();
        this.avgZone = workoutData.getAverageZone();
        this.maxZone = workoutData.getMaxZone();
        this.membership = workoutData.getMembershipType();
        this.percInZone = new HashMap<>(workoutData.getPercentTimeInZone());

        this.userMaxHr = workoutData.getUserMaxHeartRate();
        this.zoneStartHrs = new ArrayList<>(workoutData.getZoneStartHrs());
        this.zoneNames = new ArrayList<>(workoutData.getZoneNames());
        // Goes through setNotes so the 1000-character cap also applies here.
        setNotes(workoutData.getNotes());
        createBlob(workoutData.getHeartRateSamples());
    }


}
