/*
 * Checks the home screen end to end. Workouts are saved through WorkoutDataManager under a fresh
 * anonymous user. HomeActivity is then launched, and its period stat lines, latest-workout line,
 * workout list and started intents are read back. Launching, idling, sign-in and intent lookup
 * come from ScreenTest, so each test starts signed out. The helpers build a WorkoutData from plain
 * numbers and read a TextView's text by id.
 */
package co.lantavio.cardiomez.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.shared.common.MembershipType;
import co.lantavio.cardiomez.shared.common.UserData;
import co.lantavio.cardiomez.shared.common.WorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutType;
import co.lantavio.cardiomez.userdata.WorkoutDataManager;

import com.google.firebase.auth.FirebaseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends ScreenTest {

    @Test
    public void showsThisPeriodsFiguresTheLatestAndTheListAndOpensDetails() {
        FirebaseUser user = signInAnonymously();
        WorkoutDataManager saver = new WorkoutDataManager();
        saver.init(user, null);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // The cycling workout is dated one year back, so it belongs to no current period and shows
        // only in the list.
        saver.saveWorkout(workout(1, lastYear.getTime(), "Cycling", 3600, 120, 500));
        saver.saveWorkout(workout(2, new Date(), "Running", 1800, 140, 300));

        HomeActivity home = launch(HomeActivity.class, null);

        // Last year's workout counts in no period, this week's in all three.
        String figures = home.getResources().getQuantityString(R.plurals.home_stats, 1, 1, "0:30:00", 300, 140);
        assertEquals(figures, text(home, R.id.txtHomeWeekStats));
        assertEquals(figures, text(home, R.id.txtHomeMonthStats));
        assertEquals(figures, text(home, R.id.txtHomeYearStats));
        String latest = text(home, R.id.txtHomeLatestWorkout);
        assertEquals(true, latest.contains("Running · 0:30:00 · avg 140 bpm"));
        // With no membership stored for this user, no upgrade dialog is expected.
        assertNull(home.getFragmentManager().findFragmentByTag("UpgradeInfoDialog"));

        ListView list = home.findViewById(R.id.listHomeWorkouts);
        // The list is newest first: the running workout is at position 0 and the cycling one at
        // position 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(true, list.getAdapter().getItem(0).toString().contains("Running"));
        assertEquals(true, list.getAdapter().getItem(1).toString().contains("Cycling · 1:00:00"));
        // Clicking position 1 with id 1 must open details for the cycling workout, whose id 1
        // arrives as the ARG_WORKOUT_ID extra.
        list.performItemClick(null, 1, 1);
        Intent details = nextStarted(DetailsActivity.class);
        assertEquals(1, details.getLongExtra("ARG_WORKOUT_ID", -1));

        // A workout at midnight of January 1 counts in this year, whatever the time of day now.
        Calendar newYear = Calendar.getInstance();
        // This set call leaves the milliseconds unchanged, which is why they are cleared
        // separately on the next line.
        newYear.set(newYear.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        newYear.set(Calendar.MILLISECOND, 0);
        saver.saveWorkout(workout(3, newYear.getTime(), "Rowing", 600, 140, 100));
        // The relaunch reloads the workouts, so the year now holds two: 1800 + 600 seconds gives
        // 0:40:00, 300 + 100 calories gives 400, and both averages are 140.
        home = launch(HomeActivity.class, null);
        assertEquals(home.getResources().getQuantityString(R.plurals.home_stats, 2, 2, "0:40:00", 400, 140),
                text(home, R.id.txtHomeYearStats));
    }

    @Test
    public void onboardingOpensOnTheFirstStartOnly() {
        // The first launch must start onboarding; the second launch in the same test must not, so
        // the first-start state persists between launches.
        launch(HomeActivity.class, null);
        assertNotNull(nextStarted(OnboardingActivity.class));
        launch(HomeActivity.class, null);
        assertNull(nextStarted(OnboardingActivity.class));
    }

    @Test
    public void upgradeInfoShowsForAFreeMembership() {
        UserData free = new UserData();
        free.setMembershipType(MembershipType.FREE);
        // The FREE membership is written to the user's document before the screen launches.
        userDocument(signInAnonymously()).set(free);

        HomeActivity home = launch(HomeActivity.class, null);
        assertNotNull(home.getFragmentManager().findFragmentByTag("UpgradeInfoDialog"));
    }

    private static WorkoutData workout(long id, Date start, String type, int seconds, int avgHeartRate, int calories) {
        WorkoutData workout = new WorkoutData();
        workout.setWorkoutId(id);
        workout.setStartTime(start);
        // The type id is the lowercased display name; for example, "Cycling" gives "cycling".
        workout.setWorkoutType(new WorkoutType(type.toLowerCase(), type));
        workout.setActiveSeconds(seconds);
        workout.setAvgHeartRate(avgHeartRate);
        workout.setCaloriesBurned(calories);
        return workout;
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }
}
