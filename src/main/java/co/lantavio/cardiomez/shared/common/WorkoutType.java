/*
 * Pairs a display name with a Google Fit activity name as a serializable value. Equality and
 * hashing both use the two strings, and either may be null.
 */
package co.lantavio.cardiomez.shared.common;

import java.io.Serializable;

public class WorkoutType implements Serializable {
    private String googleFitActivityName, name;

    /**
     * Defaults to empty strings rather than null, which is the value WorkoutData's default field
     * receives.
     */
    public WorkoutType() {
        super();
        this.name = "";
        googleFitActivityName = "";
    }

    public WorkoutType(String googleFitActivityName, String name) {
        super();
        this.googleFitActivityName = googleFitActivityName;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so an instance of a subclass is never equal to a
        // WorkoutType.
        if (o == null || WorkoutType.class != o.getClass()) return false;

        WorkoutType that = (WorkoutType) o;

        // The comparison is null-safe: two nulls match, but null and an empty string do not.
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return googleFitActivityName != null ? googleFitActivityName.equals(that.googleFitActivityName) : that.googleFitActivityName == null;

    }

    public String getGoogleFitActivityName() {
        return googleFitActivityName;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null counted as 0, so equal objects always get
        // equal hash codes.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (googleFitActivityName != null ? googleFitActivityName.hashCode() : 0);
        return result;
    }

    public void setGoogleFitActivityName(String googleFitActivityName) {
        this.googleFitActivityName = googleFitActivityName;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "WorkoutType{" +
                "name='" + name + '\'' +
                ", googleFitActivityName='" + googleFitActivityName + '\'' +
                '}';
    }
}
