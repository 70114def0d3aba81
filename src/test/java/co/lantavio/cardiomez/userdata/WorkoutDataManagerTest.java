/*
 * Checks, under Robolectric, which saved workouts the loads hand back to listeners. Before each
 * test an anonymous Firebase sign-in runs, and the manager is set up with the current user and a
 * UserDataManager built on the app resources and this same manager. Each test saves workouts
 * through the helper, registers a listener, starts a load and idles the main looper, then checks
 * what the listener got.
 */
package co.lantavio.cardiomez.userdata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import co.lantavio.cardiomez.shared.common.WorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutStats;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WorkoutDataManagerTest {
    private static final long DAY_MS = 24L * 3600 * 1000;
    private final WorkoutDataManager workouts = new WorkoutDataManager();

    @Before
    public void signIn() {
        FirebaseAuth.getInstance().signInAnonymously();
        workouts.init(FirebaseAuth.getInstance().getCurrentUser(),
                new UserDataManager(RuntimeEnvironment.getApplication().getResources(), workouts));
    }

    /**
     * Every saved workout has 600 active seconds and 100 calories, so only id, start time and
     * samples differ. The samples go into a new ArrayList because Arrays.asList alone gives a
     * fixed-size list.
     */
    private void save(long id, Date start, Integer... samples) {
        WorkoutData w = new WorkoutData();
        w.setWorkoutId(id);
        w.setStartTime(start);
        w.setActiveSeconds(600);
        w.setCaloriesBurned(100);
        w.setHeartRateSamples(new ArrayList<>(Arrays.asList(samples)));
        workouts.saveWorkout(w);
    }

    @Test
    public void loadLastWorkout_givesTheNewestSavedWorkout() {
        long now = System.currentTimeMillis();
        // These are saved out of date order (3, then 1, then 2 days ago), so the newest, id 2, is
        // neither the first nor the last saved. The test passes only if the load picks by start
        // time.
        save(1, new Date(now - 3 * DAY_MS), 100);
        save(2, new Date(now - DAY_MS), 120, 181, 95);
        save(3, new Date(now - 2 * DAY_MS), 110);
        final List<WorkoutData> loaded = new ArrayList<>();
        workouts.addListener(new WorkoutDataManager.WorkoutDataListener() {
            @Override
            public void onLatestWorkoutLoaded(WorkoutData lastWorkout) {
                loaded.add(lastWorkout);
            }

            @Override
            public void onWorkoutLoaded(WorkoutData workout) {
            }
        });

        workouts.loadLastWorkout();
        // Runs the tasks queued on the main looper; without this, listener calls posted there
        // would not have happened by the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, loaded.size());
        assertEquals(2, loaded.get(0).getWorkoutId());
        assertEquals(new Date(now - DAY_MS), loaded.get(0).getStartTime());
        assertEquals(Arrays.asList(120, 181, 95), loaded.get(0).getHeartRateSamples());
    }

    @Test
    public void loadYearStats_leavesOutWorkoutsBeforeThisYear() {
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        save(1, lastYear.getTime(), 100);
        // This start time is 5 seconds ahead of now, and lastYear is the same date and time one
        // year back, so the two workouts share a month in different years.
        save(2, new Date(System.currentTimeMillis() + 5000), 120);
        final List<WorkoutStats> stats = new ArrayList<>();
        WorkoutStatsManager statsManager = new WorkoutStatsManager();
        statsManager.addListener(new WorkoutStatsManager.WorkoutStatsListener() {
            @Override
            public void onStatsUpdated(WorkoutStats s) {
                stats.add(s);
            }
        });

        statsManager.loadYearStats();
        shadowOf(Looper.getMainLooper()).idle();

        // The month check of WorkoutStats alone would count last year's workout of the same month.
        assertEquals(1, stats.size());
        // Only workout 2 counts: one workout with the helper's 600 active seconds. Counting last
        // year's workout too would give 2 and 1200.
        assertEquals(1, stats.get(0).getMonthStats().getNumberOfWorkouts());
        assertEquals(600, stats.get(0).getMonthStats().getTotalActiveSeconds());
    }
}
