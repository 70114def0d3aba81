/*
 * Accumulates the workout count, total active seconds, total calories and a running mean heart
 * rate over a set of workouts.
 */
package co.lantavio.cardiomez.shared.common;

public class PeriodWorkoutStats {

    private int numberOfWorkouts = 0;
    private int totalActiveSeconds = 0;
    private int totalCalories = 0;
    private int averageHeartRate = 0;

    /**
     * Rebuilds the previous sum from the stored mean and count, so the setters must keep those two
     * consistent. Integer division truncates: a mean of 100 over 2 workouts plus a workout at 131
     * gives 331 / 3 = 110.
     */
    public void addWorkout(int activeSeconds, int calories, int averageHeartRate) {
        int sum = this.averageHeartRate * numberOfWorkouts;
        numberOfWorkouts++;
        totalActiveSeconds += activeSeconds;
        totalCalories += calories;
        this.averageHeartRate = (sum + averageHeartRate) / numberOfWorkouts;
    }

    public int getAverageHeartRate() {
        return averageHeartRate;
    }

    public int getNumberOfWorkouts() {
        return numberOfWorkouts;
    }

    public int getTotalActiveSeconds() {
        return totalActiveSeconds;
    }

    public int getTotalCalories() {
        return totalCalories;
    }

    public void setAverageHeartRate(int averageHeartRate) {
        this.averageHeartRate = averageHeartRate;
    }

    public void setNumberOfWorkouts(int numberOfWorkouts) {
        this.numberOfWorkouts = numberOfWorkouts;
    }

    public void setTotalActiveSeconds(int totalActiveSeconds) {
        this.totalActiveSeconds = totalActiveSeconds;
    }

    public void setTotalCalories(int totalCalories) {
        this.totalCalories = totalCalories;
    }

}
