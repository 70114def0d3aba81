/*
 * Totals the current user's workouts started since January 1 of this year and passes a
 * WorkoutStats to every registered listener. The user comes from FirebaseAuth at call time rather
 * than from stored state. Each call builds fresh stats. Listeners are notified even when there is
 * no user, the query fails or no workouts are found, in which case they get stats with nothing
 * added.
 */
package co.lantavio.cardiomez.userdata;

import co.lantavio.cardiomez.shared.common.FirebaseWorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutStats;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import timber.log.Timber;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class WorkoutStatsManager {

    /**
     * A set, so each listener is called once per update even if it was added twice.
     */
    private Set<WorkoutStatsListener> listeners = new HashSet<>();

    /**
     * Synchronized on the manager, as is loadYearStats, so a notification cannot run while another
     * call holds the lock.
     */
    private synchronized void notifyListeners(WorkoutStats s) {
        for (WorkoutStatsListener l : listeners) {
            l.onStatsUpdated(s);
        }
    }

    /**
     * The lock covers only starting the query; the Firestore callbacks run later and notify
     * outside it.
     */
    public synchronized void loadYearStats() {

        final WorkoutStats s = new WorkoutStats();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {

            Query workoutsRef = FirebaseFirestore.getInstance().collection("Users")
                    .document(user.getUid())
                    .collection("Workouts");

            // Midnight of January 1 of this year in the local time zone (deprecated Date constructor).
            Date d = new Date(new Date().getYear(), 0, 1);
            // Filters on the start field, so only workouts whose start is on or after that
            // midnight are counted.
            Task<QuerySnapshot> task = workoutsRef.whereGreaterThanOrEqualTo("start", d).get();
            task.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                    if (!queryDocumentSnapshots.isEmpty()) {
                        // Each document is converted on its own, so one bad document is logged and
                        // skipped while the rest are still counted.
                        for (DocumentSnapshot snapshot : queryDocumentSnapshots.getDocuments()) {
                            try {
                                FirebaseWorkoutData workout = snapshot.toObject(FirebaseWorkoutData.class);
                                if (workout != null) {
                                    s.addWorkout(workout);
                                } else {
                                    Timber.i("WSM - document snapshot resulted in null.");
                                }
                            } catch (Exception e) {
                                Timber.i("WSM - document snapshot conversion failed. Exception = %s", e.getMessage());
                            }
                        }
                    }
                    else {
                        Timber.i("WSM - there are no workouts this year.");
                    }
                    notifyListeners(s);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Timber.i("WSM - Failed to get workouts. Exception: %s", e.getMessage());
                    // On failure, listeners receive the empty stats object created at the start of
                    // the call.
                    notifyListeners(s);
                }
            });
        }
        else {
            Timber.i("WSM - Could not get user");
            notifyListeners(s);
        }
    }

    public void addListener(WorkoutStatsListener listener) {
        listeners.add(listener);
    }

    public void removeListener(WorkoutStatsListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called with the stats from each loadYearStats call, including empty ones.
     */
    public interface WorkoutStatsListener {
        void onStatsUpdated(WorkoutStats stats);
    }
}
