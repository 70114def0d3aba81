package co.lantavio.cardiomez.shared.common;

import android.content.res.Resources;

import co.lantavio.cardiomez.shared.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Convenience class for working with heart rate zones
 */
public class WorkoutZoneManager {

    /**
     * The heart rate zones info and names
     */
    private Map<Integer, WorkoutZoneInfo> zoneInfoMap;

    /**
     * Constructs a new WorkoutZoneManager using the default zone names and zone start percentages of MAX HR.
     * @param resources The resources of the activity/service/etc. This is used to fetch the default workout zone names.
     * @param restingHr The user's resting HR.
     * @param maxHr The user defined MAX HR.
     * @param heartRateIntensityFormula The heart rate intensity formula to use in determining the zone start heart rates.
     */
    public WorkoutZoneManager(Resources resources, int restingHr, int maxHr, HeartRateIntensityFormula heartRateIntensityFormula) {
        // Zone keys 1 to 5 must match MIN_ZONE to MAX_ZONE. The loop below unboxes
        // zonePercentOfMax.get(curZone), so a zone with no entry here throws a
        // NullPointerException.
        Map<Integer, String> zoneNames = new HashMap<>();
        Map<Integer, Double> zonePercentOfMax = new HashMap<>();

        zoneNames.put(1, resources.getString(R.string.default_workout_zone_1));
        zoneNames.put(2, resources.getString(R.string.default_workout_zone_2));
        zoneNames.put(3, resources.getString(R.string.default_workout_zone_3));
        zoneNames.put(4, resources.getString(R.string.default_workout_zone_4));
        zoneNames.put(5, resources.getString(R.string.default_workout_zone_5));

        // Start percentages must rise with the zone number. getZoneForHr keeps the last zone whose
        // start is reached, so it relies on ascending start rates.
        zonePercentOfMax.put(1, 50d);
        zonePercentOfMax.put(2, 60d);
        zonePercentOfMax.put(3, 70d);
        zonePercentOfMax.put(4, 80d);
        zonePercentOfMax.put(5, 90d);

        // construct the zoneInfoMap
        zoneInfoMap = new HashMap<Integer, WorkoutZoneInfo>();

        for (int curZone = MIN_ZONE; curZone <= MAX_ZONE; curZone++) {
            double curZoneStartPercentOfMax = zonePercentOfMax.get(curZone);
            int curZoneStartHr = HeartRateIntensityFormula.calculateHeartRate(heartRateIntensityFormula, curZoneStartPercentOfMax, maxHr, restingHr);

            WorkoutZoneInfo workoutZoneInfo = new WorkoutZoneInfo(zoneNames.get(curZone), curZoneStartHr, curZoneStartPercentOfMax);
            zoneInfoMap.put(curZone, workoutZoneInfo);
        }
    }

    /**
     * Given a list of heart rate readings separated by a second, calculates the percentage spent in each of the zones.
     * @param heartRateReadings List of heart rates. Readings are assumed to be 1 second apart.
     * @param percentInZones The result map with key as zone (see {@link #MIN_ZONE}), with value as percentage spent in the zone.
     */
    public void calculatePercentInZones(List<Integer> heartRateReadings, Map<Integer, Integer> percentInZones) {

        // The caller's map is overwritten for all five zones. An empty reading list therefore
        // leaves every zone at 0.
        percentInZones.put(1, 0);
        percentInZones.put(2, 0);
        percentInZones.put(3, 0);
        percentInZones.put(4, 0);
        percentInZones.put(5, 0);

        Map<Integer, Integer> timeInZoneMap = new HashMap<Integer, Integer>();

        timeInZoneMap.put(1, 0);
        timeInZoneMap.put(2, 0);
        timeInZoneMap.put(3, 0);
        timeInZoneMap.put(4, 0);
        timeInZoneMap.put(5, 0);

        // get the time spent in each zone
        for (int curHr : heartRateReadings) {
            // getZoneForHr always returns a value from 1 to 5, so the key is always present and
            // the get below never unboxes null.
            int curZone = getZoneForHr(curHr);

            timeInZoneMap.put(curZone, timeInZoneMap.get(curZone) + 1);
        }

        // calculate the percent spent in each zone

        if (heartRateReadings.size() > 0) {
            int percentCalculatedInZones = 0;

            for (int curZone = MIN_ZONE; curZone <= MAX_ZONE; curZone++) {
                int numSecondsInZone = timeInZoneMap.get(curZone);
                // Integer division truncates. For example, three readings, one each in zones 1, 2
                // and 3, give 33 + 33 + 33 = 99.
                int percentInZone = 100 * numSecondsInZone / heartRateReadings.size();

                percentCalculatedInZones += percentInZone;

                percentInZones.put(curZone, percentInZone);
            }

            // due to int conversion, we might not hit 100, in this case, just pick the zone with the latest reading and give it the delta
            if (percentCalculatedInZones != 100) {
                int latestHrZone = getZoneForHr(heartRateReadings.get(heartRateReadings.size() - 1));
                int delta = 100 - percentCalculatedInZones;

                percentInZones.put(latestHrZone, percentInZones.get(latestHrZone) + delta);
            }
        }
    }

    /**
     * Gets the zone for the provided HR in this WorkoutZoneManager.
     * @param heartRate The heart rate to check the zone for
     * @return An integer between {@link #MIN_ZONE} and {@link #MAX_ZONE} for the zone the provided HR is within, or {@link #MIN_ZONE} if one could not be determined.
     */
    public int getZoneForHr(int heartRate) {

        // All zones are checked, the last zone whose start the heart rate reaches wins

        int matchingZone = MIN_ZONE;

        for (int curZone = MIN_ZONE; curZone <= MAX_ZONE; curZone++)
        {
            WorkoutZoneInfo curWorkoutZoneInfo = zoneInfoMap.get(curZone);
            int curZoneStartHr = curWorkoutZoneInfo.getZoneStartHr();

            // Readings of 0 or below never match a zone, so they count as MIN_ZONE. So do readings
            // below zone 1's start.
            if (heartRate >= curZoneStartHr && heartRate > 0)
            {
                matchingZone = curZone;
            }
        }

        return matchingZone;
    }

    /**
     * Returns an unmodifiable view of the heart rate zones info map.
     * @return The heart rate zones
     */
    public Map<Integer, WorkoutZoneInfo> getZoneInfoMap() {
        // Only the map is read-only. The WorkoutZoneInfo values are the live instances, and the
        // setters in this class still change them through the view.
        return Collections.unmodifiableMap(zoneInfoMap);
    }

    /**
     * Returns the name of the supplied workout zone
     * @param zone The zone to get name of. Passing in an invalid zone will return a default name.
     * @return The zone name.
     */
    public String getZoneName(int zone) {

        // Out-of-range zones fall back to MIN_ZONE and never throw.
        if (zone < MIN_ZONE || zone > MAX_ZONE) {
            zone = MIN_ZONE;
        }

        return zoneInfoMap.get(zone).getName();
    }

    /**
     * Returns the starting BPM value for the supplied workout zone
     * @param zone The zone to get starting BPM of. Passing in an invalid zone will return a default starting BPM.
     * @return The zone start heart rate.
     */
    public int getZoneStartHr(int zone) {

        if (zone < MIN_ZONE || zone > MAX_ZONE) {
            zone = MIN_ZONE;
        }

        return zoneInfoMap.get(zone).getZoneStartHr();
    }

    /**
     * Returns the starting % of MAX HR for the supplied workout zone
     * @param zone The zone to get starting % of MAX of. Passing in an invalid zone will return a default starting % of MAX.
     * @return The zone start % of MAX HR.
     */
    public double getZoneStartPercentOfMax(int zone) {

        if (zone < MIN_ZONE || zone > MAX_ZONE) {
            zone = MIN_ZONE;
        }

        return zoneInfoMap.get(zone).getZoneStartPercentOfMax();
    }

    /**
     * Sets a new zone name
     * @param zone The zone to set the name of.
     * @param name The zone's new name.
     */
    public void setZoneName(int zone, String name) {

        // Unlike the other accessors, an invalid zone is ignored here rather than redirected to
        // MIN_ZONE.
        if (zone < MIN_ZONE || zone > MAX_ZONE) {
            return;
        }

        WorkoutZoneInfo workoutZoneInfo = zoneInfoMap.get(zone);
        workoutZoneInfo.setName(name);
    }

    /**
     * Sets a new zone's start hr as a % of MAX hr. The new hr will be calculated from the % of MAX hr and set within the zone.
     * @param zone The zone to set the start hr of. Passing in an invalid zone will update the default zone.
     * @param maxHr The user's MAX HR
     * @param startPercentOfMax New start of max
     */
    public void setZoneStartHrFromPercentOfMax(int zone, int maxHr, double startPercentOfMax) {

        if (zone < MIN_ZONE || zone > MAX_ZONE) {
            zone = MIN_ZONE;
        }

        WorkoutZoneInfo workoutZoneInfo = zoneInfoMap.get(zone);

        workoutZoneInfo.setZoneStartPercentOfMax(startPercentOfMax);
        // This is a plain share of maxHr, truncated. It ignores the resting rate and intensity
        // formula that updateZonesStartHr uses. For example, 185 at 70 gives 129.5, stored as 129.
        workoutZoneInfo.setZoneStartHr((int)(maxHr*(startPercentOfMax/100d)));
    }

    /**
     * Will calculate all zones' start HRs from their percent of MAX HRs set.
     * @param maxHr The user's MAX HR
     */
    public void setZonesStartHrAsPercentOfMax(int maxHr) {
        for (int curZone = MIN_ZONE; curZone <= MAX_ZONE; curZone++) {
            WorkoutZoneInfo curWorkoutZoneInfo = zoneInfoMap.get(curZone);

            // This recomputes every zone's start with the plain-percentage rule above, not the
            // intensity formula.
            setZoneStartHrFromPercentOfMax(curZone, maxHr, curWorkoutZoneInfo.getZoneStartPercentOfMax());
        }
    }

    /**
     * Updates the zone start HRs based on the current zone start percentage of max.
     * @param restingHr The user's resting HR.
     * @param maxHr The new max HR.
     * @param heartRateIntensityFormula The heart rate intensity formula to use in determining the zone start heart rates.
     */
    public void updateZonesStartHr(int restingHr, int maxHr, HeartRateIntensityFormula heartRateIntensityFormula) {

        for (int curZone = MIN_ZONE; curZone <= MAX_ZONE; curZone++) {

            WorkoutZoneInfo curWorkoutZoneInfo = zoneInfoMap.get(curZone);
            double curZoneStartPercentage = curWorkoutZoneInfo.getZoneStartPercentOfMax();
            // The stored percentage is kept. Only the start rate is recomputed for the new max or
            // resting rate.
            int curZoneStartHr = HeartRateIntensityFormula.calculateHeartRate(heartRateIntensityFormula, curZoneStartPercentage, maxHr, restingHr);

            curWorkoutZoneInfo.setZoneStartHr(curZoneStartHr);
        }
    }

    /**
     * Constructs a new WorkoutZoneManager using the provided workout zone info
     * @param workoutZoneInfoMap User's defined workout zone info
     */
    public WorkoutZoneManager(Map<Integer, WorkoutZoneInfo> workoutZoneInfoMap) {
        // Only keys MIN_ZONE to MAX_ZONE are read from the given map. Each entry goes through the
        // WorkoutZoneInfo constructor rather than being stored as-is.
        zoneInfoMap = new HashMap<>();

        for (int curZone = MIN_ZONE; curZone <= MAX_ZONE; curZone++) {
            WorkoutZoneInfo workoutZoneInfo = workoutZoneInfoMap.get(curZone);
            this.zoneInfoMap.put(curZone, new WorkoutZoneInfo(workoutZoneInfo));
        }
    }

    /**
     * Copy constructor.
     * @param workoutZoneManager WorkoutZoneManager to copy from
     */
    public WorkoutZoneManager(WorkoutZoneManager workoutZoneManager) {
        // This reuses the map constructor, so the same per-zone WorkoutZoneInfo construction
        // applies.
        this(workoutZoneManager.zoneInfoMap);
    }

    /**
     * Number of workout zones
     */
    public static final int NUM_ZONES = 5;

    /**
     * The minimum zone number supported
     */
    public static final int MIN_ZONE = 1;

    /**
     * The maximum zone number supported
     */
    public static final int MAX_ZONE = NUM_ZONES;
}
