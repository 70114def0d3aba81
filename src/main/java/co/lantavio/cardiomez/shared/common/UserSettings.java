/*
 * Holds the user's heart-rate, body and membership values for one workout as public fields, with
 * no logic of its own. Fields are set directly and start at Java's zeros, false and nulls until
 * assigned.
 */
package co.lantavio.cardiomez.shared.common;

import java.io.Serializable;
import java.util.Map;

/**
 * The user's settings as the background service needs them for a workout. Sent to the service
 * as an intent extra, so every field must stay serializable.
 */
public class UserSettings implements Serializable {
    public int MaxHeartRate;
    public int RestingHeartRate;
    public HeartRateIntensityFormula HrIntensityFormula;
    /**
     * Weight is in kilograms when IsMetric is set, else in pounds.
     */
    public boolean IsMetric;
    public double Weight;
    public double Age;
    public boolean IsMale;
    public double CalorieCorrection;
    /**
     * Zones 1..5 to their names and start rates.
     */
    public Map<Integer, WorkoutZoneInfo> WorkoutZoneInfoMap;
    public MembershipType Membership;
}
