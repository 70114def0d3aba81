/*
 * Keeps the app-wide managers and a bounded in-memory log. onCreate plants a Timber tree that, for
 * every log call from any thread, appends a timestamped line under a lock on logEntries and
 * forwards the message to the platform log. getLogEntries copies the list under the same lock. The
 * three managers are built once in onCreate and handed out by the getters; the workout manager is
 * built first because the user manager takes it.
 */
package co.lantavio.cardiomez;

import android.app.Application;
import android.util.Log;

import co.lantavio.cardiomez.userdata.ServiceManager;
import co.lantavio.cardiomez.userdata.UserDataManager;
import co.lantavio.cardiomez.userdata.WorkoutDataManager;

import timber.log.Timber;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the one UserDataManager, WorkoutDataManager and ServiceManager that every screen shares,
 * and keeps the recent log lines for the debug log e-mail.
 */
public class CardioMezApplication extends Application {

    /**
     * Caps entries, not calls: a logged Throwable adds its whole stack trace as one extra entry.
     */
    private static final int MAX_LOG_ENTRIES = 2000;

    private final LinkedList<String> logEntries = new LinkedList<>();
    private WorkoutDataManager workoutDataManager;
    private UserDataManager userDataManager;
    private ServiceManager serviceManager;

    /**
     * Keeps each line with its time and level, dropping the oldest beyond MAX_LOG_ENTRIES, and
     * passes it on to the platform log.
     */
    private class LogEntryTree extends Timber.Tree {
        private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        private final String levels = "??VDIWEA";

        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // The lock also covers timeFormat, since SimpleDateFormat keeps mutable state and log
            // may run on several threads at once.
            synchronized (logEntries) {
                logEntries.add(String.format("%s %s %s", timeFormat.format(new Date()),
                        levels.charAt(Math.min(priority, levels.length() - 1)), message));
                if (t != null) {
                    logEntries.add(Log.getStackTraceString(t));
                }
                // A loop rather than one removal, because a call with a Throwable adds two
                // entries.
                while (logEntries.size() > MAX_LOG_ENTRIES) {
                    logEntries.removeFirst();
                }
            }
            // This runs outside the lock, so the platform write doesn't hold other loggers
            // waiting; a null tag falls back to CardioMez.
            Log.println(priority, tag != null ? tag : "CardioMez", message);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A test run creates the application again in one process; the earlier tree goes.
        for (Timber.Tree tree : Timber.forest()) {
            if (tree instanceof LogEntryTree) {
                Timber.uproot(tree);
            }
        }
        Timber.plant(new LogEntryTree());
        workoutDataManager = new WorkoutDataManager();
        userDataManager = new UserDataManager(getResources(), workoutDataManager);
        serviceManager = new ServiceManager(this);
    }

    /**
     * A copy of the kept log lines, oldest first.
     */
    public List<String> getLogEntries() {
        synchronized (logEntries) {
            return new ArrayList<>(logEntries);
        }
    }

    public UserDataManager getUserDataManager() {
        return userDataManager;
    }

    public WorkoutDataManager getWorkoutDataManager() {
        return workoutDataManager;
    }

    public ServiceManager getServiceManager() {
        return serviceManager;
    }
}
