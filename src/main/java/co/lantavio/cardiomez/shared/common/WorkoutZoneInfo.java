/*
 * Mutable, serializable record of one heart-rate zone: a display name, the heart rate where it
 * starts, and that start as a percentage of max heart rate.
 */
package co.lantavio.cardiomez.shared.common;

import java.io.Serializable;

public class WorkoutZoneInfo implements Serializable {


    //display name for this zone
    private String name;

    //Start HR of zone
    private int zoneStartHr;

    //Start value of zone percent of max HR.
    private double zoneStartPercentOfMax;

    public WorkoutZoneInfo(String name, int zoneStartHr, double zoneStartPercentOfMax) {
        this.name = name;
        this.zoneStartHr = zoneStartHr;
        this.zoneStartPercentOfMax = zoneStartPercentOfMax;
    }

    public String getName() {
        return name;
    }

    public int getZoneStartHr() {
        return zoneStartHr;
    }

    public double getZoneStartPercentOfMax() {
        return zoneStartPercentOfMax;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setZoneStartHr(int zoneStartHr) {
        this.zoneStartHr = zoneStartHr;
    }

    public void setZoneStartPercentOfMax(double zoneStartPercentOfMax) {
        this.zoneStartPercentOfMax = zoneStartPercentOfMax;
    }

    @Override
    public String toString() {
        return "WorkoutZoneInfo{" +
                "name='" + name + '\'' +
                ", zoneStartHr=" + zoneStartHr +
                ", zoneStartPercentOfMax=" + zoneStartPercentOfMax +
                '}';
    }

    /**
     * Copies all three fields. The name is an immutable String and the other two are primitives,
     * so using setters on the copy leaves the source unchanged. source must not be null.
     */
    public WorkoutZoneInfo(WorkoutZoneInfo source) {
        this.name = source.name;
        this.zoneStartHr = source.zoneStartHr;
        this.zoneStartPercentOfMax = source.zoneStartPercentOfMax;
    }
}
