/*
 * Stores, fetches and deletes the signed-in user's workouts in Firestore, under
 * Users/{uid}/Workouts/{workoutId}. init must supply the user and the profile first. The profile's
 * zone start rates, zone names and maximum heart rate turn stored documents into WorkoutData.
 * Loads report back asynchronously to every registered listener. Every load ends by notifying
 * listeners once, either with the workout or with null on a missing user, an absent document, a
 * failed conversion or a query failure. Saves and deletes only log their outcome.
 */
package co.lantavio.cardiomez.userdata;

import co.lantavio.cardiomez.shared.common.FirebaseWorkoutData;
import co.lantavio.cardiomez.shared.common.WorkoutData;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import timber.log.Timber;

import java.util.HashSet;
import java.util.Set;

public class WorkoutDataManager {

    /**
     * Listeners get null whenever the workout could not be loaded, so they must handle null.
     */
    public interface WorkoutDataListener {
        void onLatestWorkoutLoaded(WorkoutData lastWorkout);
        void onWorkoutLoaded(WorkoutData workout);
    }

    /**
     * Stays null until init runs; every operation then only logs, and loads also notify with null.
     */
    private FirebaseUser user = null;
    /**
     * A set, so adding the same listener twice still yields a single callback per load.
     */
    private Set<WorkoutDataListener> listeners = new HashSet<>();
    private UserDataManager profile;

    private void notifyLatestWorkout(WorkoutData workout) {
        for (WorkoutDataListener l : listeners) {
            l.onLatestWorkoutLoaded(workout);
        }
    }

    private void notifyWorkout(WorkoutData workout) {
        for (WorkoutDataListener l : listeners) {
            l.onWorkoutLoaded(workout);
        }
    }

    public void deleteWorkout(final long workoutId) {
        if (user != null) {
            String workoutIdStr = Long.toString(workoutId);
            String userId = user.getUid();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            DocumentReference ref = db.collection("Users")
                    .document(userId)
                    .collection("Workouts")
                    .document(workoutIdStr);
            // The catch covers exceptions thrown while starting the delete; errors from the delete
            // itself arrive in the failure listener and are only logged.
            try {
                Task<Void> task = ref.delete();
                task.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Timber.i("WDM - Deleted workout %s", workoutId);
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Timber.i("WDM - Failed to delete workout %s. Exception: %s", workoutId, e.getMessage());
                    }
                });
            } catch (Exception e) {
                Timber.d("WDM - exception while deleting workout: %s", e.getMessage());
            }
        }
        else {
            Timber.i("WDM - error deleting workout %s: no user reference", workoutId);
        }
    }

    /**
     * Returns null when no user is set, so callers must check before using it; results are newest
     * first by the start field.
     */
    public Query getWorkoutsQuery() {
        if (user != null) {
            String userId = user.getUid();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            return db.collection("Users")
                    .document(userId)
                    .collection("Workouts")
                    .orderBy("start", Query.Direction.DESCENDING);
        }
        return null;
    }

    /**
     * Reports the newest workout by start time through onLatestWorkoutLoaded. Each outcome,
     * whether success, empty result, conversion error, query failure or no user, produces exactly
     * one notification.
     */
    public void loadLastWorkout() {
        if (user != null) {
            String userId = user.getUid();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            Task<QuerySnapshot> task = db.collection("Users")
                    .document(userId)
                    .collection("Workouts")
                    .orderBy("start", Query.Direction.DESCENDING)
                    .limit(1)
                    .get();
            task.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                    WorkoutData latestWorkout = null;
                    if (!queryDocumentSnapshots.isEmpty()) {
                        try {
                            DocumentSnapshot snapshot = queryDocumentSnapshots.getDocuments().get(0);
                            // toObject can return null or throw on a malformed document, and both
                            // cases end in a null notification.
                            FirebaseWorkoutData workout = snapshot.toObject(FirebaseWorkoutData.class);
                            if (workout != null) {
                                // Needs the profile passed to init; the zone settings decide how
                                // the stored data becomes a WorkoutData.
                                latestWorkout = workout.createWorkoutDataObject(
                                        profile.getActiveZoneStartHrs(),
                                        profile.getActiveZoneNames(),
                                        profile.getMaxHeartRate());
                                notifyLatestWorkout(latestWorkout);
                            }
                            else {
                                Timber.i("WDM - could not create latest workout data from database.");
                                notifyLatestWorkout(null);
                            }
                        } catch (Exception e) {
                            Timber.i("WDM - could not create latest workout data from database. Exception = %s", e.getMessage());
                            notifyLatestWorkout(null);
                        }
                    }
                    else {
                        Timber.i("WDM - could not find last workout.");
                        notifyLatestWorkout(null);
                    }
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Timber.i("WDM - Failed to get last workout. Exception: %s", e.getMessage());
                    notifyLatestWorkout(null);
                }
            });
        }
        else {
            Timber.i("WDM - error loading last workout: no user reference");
            notifyLatestWorkout(null);
        }
    }

    /**
     * Fetches one document whose id is the decimal form of workoutId and reports it through
     * onWorkoutLoaded, or null if it does not exist or fails to convert.
     */
    public void loadWorkout(final long workoutId) {
        if (user != null) {
            String workoutIdStr = Long.toString(workoutId);
            String userId = user.getUid();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            Task<DocumentSnapshot> task = db.collection("Users")
                    .document(userId)
                    .collection("Workouts")
                    .document(workoutIdStr)
                    .get();
            task.addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
                @Override
                public void onSuccess(DocumentSnapshot documentSnapshot) {
                    WorkoutData workoutData = null;
                    if (documentSnapshot.exists()) {
                        try {
                            FirebaseWorkoutData fwd = documentSnapshot.toObject(FirebaseWorkoutData.class);
                            if (fwd != null) {
                                workoutData = fwd.createWorkoutDataObject(profile.getActiveZoneStartHrs(), profile.getActiveZoneNames(), profile.getMaxHeartRate());
                                notifyWorkout(workoutData);
                            }
                            else {
                                Timber.i("WDM - could not create workout %s data from database.", workoutId);
                                notifyWorkout(null);
                            }
                        } catch (Exception e) {
                            Timber.i("WDM - could not create workout %s data from database. Exception = %s", workoutId, e.getMessage());
                            notifyWorkout(null);
                        }
                    }
                    else {
                        Timber.i("WDM - document for workout %s doesn't exist.", workoutId);
                        notifyWorkout(null);
                    }
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Timber.i("WDM - Failed to get workout %s. Exception: %s", workoutId, e.getMessage());
                    notifyWorkout(null);
                }
            });
        }
        else {
            Timber.i("WDM - error loading workout %s: no user reference", workoutId);
            notifyWorkout(null);
        }
    }

    /**
     * Must run before any other call; the user and profile are replaced on every call.
     */
    public void init(FirebaseUser user, UserDataManager profile) {
        this.user = user;
        this.profile = profile;
    }

    public void addListener(WorkoutDataListener listener) {
        listeners.add(listener);
    }

    public void saveWorkout(WorkoutData workout) {
        if (user != null) {
            // The document id comes from the converted data's getId, not from
            // workout.getWorkoutId. Firestore set overwrites any document with that id, so saving
            // again replaces the stored copy.
            FirebaseWorkoutData data = new FirebaseWorkoutData(workout, 25);
            String workoutIdStr = Long.toString(data.getId());
            String userId = user.getUid();
            FirebaseFirestore db = FirebaseFirestore.getInstance();
            Task<Void> task = db.collection("Users")
                    .document(userId)
                    .collection("Workouts")
                    .document(workoutIdStr)
                    .set(data);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    Timber.i("WDM - workout %s saved", data.getId());
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    Timber.i("WDM - error saving workout %s: %s", data.getId(), e.getMessage());
                }
            });
        }
        else {
            // Without a user nothing is written and no listener is told; the failure is only
            // logged.
            Timber.i("WDM - error updating workout %s: no user reference", workout.getWorkoutId());
        }
    }

    public void removeListener(WorkoutDataListener listener) {
        listeners.remove(listener);
    }
}
