/*
 * Checks that WorkoutStats puts a workout in a week or month only when its year matches too: only
 * the workout dated now counts for week, month and year, while the one a calendar year back and
 * the one 364 days back count for none of them.
 */
package co.lantavio.cardiomez.shared.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

public class WorkoutStatsTest {

    @Test
    public void workoutsOfThisWeekAndMonthInAnEarlierYearCountForNeither() {
        WorkoutStats stats = new WorkoutStats();
        stats.addWorkout(workout(new Date()));
        Calendar yearAgo = Calendar.getInstance();
        yearAgo.add(Calendar.YEAR, -1);
        stats.addWorkout(workout(yearAgo.getTime()));
        // 52 weeks ago: the same week number.
        stats.addWorkout(workout(new Date(System.currentTimeMillis() - 364L * 24 * 3600 * 1000)));

        assertEquals(1, stats.getWeekStats().getNumberOfWorkouts());
        assertEquals(1, stats.getMonthStats().getNumberOfWorkouts());
        assertEquals(1, stats.getYearStats().getNumberOfWorkouts());
    }

    /**
     * A workout with the given start and 600 active seconds.
     */
    private static FirebaseWorkoutData workout(Date start) {
        FirebaseWorkoutData workout = new FirebaseWorkoutData();
        workout.setStart(start);
        workout.setActiveSec(600);
        return workout;
    }
}
