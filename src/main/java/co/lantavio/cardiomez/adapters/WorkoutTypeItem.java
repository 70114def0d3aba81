/*
 * An immutable value built once per dialog row and read by WorkoutTypeAdapter to draw it. The
 * adapter shows the label and title, while getWorkoutType hands the row's type back to whoever
 * handles the list.
 */
package co.lantavio.cardiomez.adapters;

import android.text.SpannableString;

import co.lantavio.cardiomez.shared.common.WorkoutType;

/**
 * One row of the workout type dialog: the type, its label with the icon, and the title of the
 * section that starts at this row (null when none starts here).
 */
public class WorkoutTypeItem {
    private final WorkoutType workoutType;
    private final SpannableString label;
    /**
     * Null means this row starts no section, and WorkoutTypeAdapter then hides the title view.
     */
    private final String sectionTitle;

    public WorkoutTypeItem(WorkoutType workoutType, SpannableString label, String sectionTitle) {
        this.workoutType = workoutType;
        this.label = label;
        this.sectionTitle = sectionTitle;
    }

    public WorkoutType getWorkoutType() {
        return workoutType;
    }

    public SpannableString getLabel() {
        return label;
    }

    public String getSectionTitle() {
        return sectionTitle;
    }
}
