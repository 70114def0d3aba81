/*
 * Fills the home screen from three asynchronous loads that refresh starts: the year stats through
 * WorkoutStatsManager, the latest workout through WorkoutDataManager, and the workout list through
 * a Firestore query. The first refresh waits for onUserReady. After that, every onStart refreshes
 * again, because the listeners are attached only between onStart and onStop. workoutIds mirrors
 * the adapter's rows, so a tapped position finds its workout id.
 */
package co.lantavio.cardiomez.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.dialog.UpgradeInfoDialog;
import co.lantavio.cardiomez.shared.common.FirebaseWorkoutData;
import co.lantavio.cardiomez.shared.common.PeriodWorkoutStats;
import co.lantavio.cardiomez.shared.common.Utils;
import co.lantavio.cardiomez.shared.common.WorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutStats;
import co.lantavio.cardiomez.userdata.WorkoutDataManager;
import co.lantavio.cardiomez.userdata.WorkoutStatsManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher screen: this week's, month's and year's figures, the latest workout and the list of
 * the user's workouts, newest first. Tapping a workout opens its details.
 */
public class HomeActivity extends BaseActivity implements WorkoutDataManager.WorkoutDataListener, WorkoutStatsManager.WorkoutStatsListener {

    /**
     * Owned by this screen, unlike the shared workout manager.
     */
    private final WorkoutStatsManager statsManager = new WorkoutStatsManager();
    /**
     * Row i of workoutsAdapter shows the workout whose id is workoutIds.get(i); both are cleared
     * and filled together.
     */
    private final List<Long> workoutIds = new ArrayList<>();
    private ArrayAdapter<String> workoutsAdapter;
    /**
     * Keeps onStart from loading before the user's data is ready; onUserReady sets it and does the
     * first refresh.
     */
    private boolean userReady = false;
    /**
     * Kept per screen instance, so a recreated home screen may show the dialog again.
     */
    private boolean upgradeInfoShown = false;

    private TextView weekStatsText;
    private TextView monthStatsText;
    private TextView yearStatsText;
    private TextView latestWorkoutText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.content_home, contentFrame);

        weekStatsText = findViewById(R.id.txtHomeWeekStats);
        monthStatsText = findViewById(R.id.txtHomeMonthStats);
        yearStatsText = findViewById(R.id.txtHomeYearStats);
        latestWorkoutText = findViewById(R.id.txtHomeLatestWorkout);
        // Empty stats fill the three texts before any data arrives.
        onStatsUpdated(new WorkoutStats());

        workoutsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView workoutsList = findViewById(R.id.listHomeWorkouts);
        workoutsList.setAdapter(workoutsAdapter);
        workoutsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(HomeActivity.this, DetailsActivity.class);
                // The position indexes the parallel id list, so it stays valid only while rows and
                // ids are refilled together.
                intent.putExtra("ARG_WORKOUT_ID", workoutIds.get(position).longValue());
                startActivity(intent);
            }
        });

        findViewById(R.id.btnHomeStartWorkout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, WorkoutActivity.class));
            }
        });

        // The onboarding is shown once, on the very first start.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("PREFS_ONBOARDING_SHOWN", false)) {
            // Written before the onboarding opens, so leaving it early doesn't show it again.
            prefs.edit().putBoolean("PREFS_ONBOARDING_SHOWN", true).apply();
            startActivity(new Intent(this, OnboardingActivity.class));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.i("HOME - enter");
        navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
        // Updates that arrive while the screen is stopped are missed; the refresh below makes up
        // for them.
        workoutRepository.addListener(this);
        statsManager.addListener(this);
        // Coming back from a workout or a deleted one shows the current figures.
        if (userReady) refresh();
    }

    @Override
    public void onStop() {
        super.onStop();
        workoutRepository.removeListener(this);
        statsManager.removeListener(this);
        Timber.i("HOME - exit");
    }

    @Override
    protected void onUserReady() {
        userReady = true;
        refresh();

        // Shown at most once per screen instance, and only to free members.
        if (isFreeMembership() && !upgradeInfoShown) {
            upgradeInfoShown = true;
            // commitAllowingStateLoss because onUserReady comes from an asynchronous load and can
            // land after the state was saved.
            getFragmentManager().beginTransaction()
                    .add(UpgradeInfoDialog.newInstance(), UpgradeInfoDialog.class.getSimpleName())
                    .commitAllowingStateLoss();
        }
    }

    private void refresh() {
        // The three loads run independently, and their results may arrive in any order.
        statsManager.loadYearStats();
        workoutRepository.loadLastWorkout();
        loadWorkouts();
    }

    private void loadWorkouts() {
        Query query = workoutRepository.getWorkoutsQuery();
        // A null query leaves the current rows in place.
        if (query == null) return;

        query.get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot snapshot) {
                // Cleared only on success, so a failed query keeps the old list.
                workoutIds.clear();
                workoutsAdapter.clear();
                for (DocumentSnapshot document : snapshot.getDocuments()) {
                    FirebaseWorkoutData workout = document.toObject(FirebaseWorkoutData.class);
                    // A document that maps to null is skipped before either list grows, which
                    // keeps the two aligned.
                    if (workout == null) continue;
                    workoutIds.add(workout.getId());
                    workoutsAdapter.add(getString(R.string.home_workout_row_format,
                            Utils.toMediumDateTimeFormat(workout.getStart()),
                            workout.getWorkoutType().getName(),
                            Utils.secondsToHHMMSS(workout.getActiveSec())));
                }
            }
        });
    }

    @Override
    public void onStatsUpdated(WorkoutStats stats) {
        weekStatsText.setText(formatStats(stats.getWeekStats()));
        monthStatsText.setText(formatStats(stats.getMonthStats()));
        yearStatsText.setText(formatStats(stats.getYearStats()));
    }

    private String formatStats(PeriodWorkoutStats stats) {
        // The count both picks the plural form and fills the first placeholder: 1 workout takes
        // the singular, while 0 or 3 take whatever form the locale gives.
        return getResources().getQuantityString(R.plurals.home_stats, stats.getNumberOfWorkouts(),
                stats.getNumberOfWorkouts(),
                Utils.secondsToHHMMSS(stats.getTotalActiveSeconds()),
                stats.getTotalCalories(),
                stats.getAverageHeartRate());
    }

    @Override
    public void onLatestWorkoutLoaded(WorkoutData workout) {
        // A null workout shows the no-workouts text.
        if (workout == null) {
            latestWorkoutText.setText(R.string.home_no_workouts);
        } else {
            latestWorkoutText.setText(getString(R.string.home_latest_format,
                    Utils.toMediumDateTimeFormat(workout.getStartTime()),
                    workout.getWorkoutType().getName(),
                    Utils.secondsToHHMMSS(workout.getActiveSeconds()),
                    workout.getAvgHeartRate()));
        }
    }

    /**
     * Only the latest workout is used here; loads of a single workout are ignored.
     */
    @Override
    public void onWorkoutLoaded(WorkoutData workout) { }
}
