/*
 * The four states a workout can be in; WorkoutData starts at INACTIVE.
 */
package co.lantavio.cardiomez.shared.common;

public enum WorkoutState {
    INACTIVE,
    RUNNING,
    PAUSED,
    COMPLETED,
}
