package co.lantavio.cardiomez;

import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.cardiomez.activities.WorkoutActivity;
import co.lantavio.cardiomez.shared.common.WorkoutType;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The workout type dialog of the workout screen shows its sections through WorkoutTypeAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutTypeDialogTest {

    /** Opens the dialog for a new user, who has done the given workout type unless it is null. */
    private ListView openDialog(WorkoutType recent) {
        FirebaseAuth.getInstance().signInAnonymously();
        WorkoutActivity activity = Robolectric.buildActivity(WorkoutActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        if (recent != null) {
            ((CardioMezApplication) RuntimeEnvironment.getApplication()).getUserDataManager().recordRecentWorkout(recent);
        }
        activity.findViewById(R.id.txtWorkoutType).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WorkoutTypeDialog");
        return dialog.getView().findViewById(R.id.listViewWorkoutTypes);
    }

    private static TextView title(ListView list, int position) {
        return list.getAdapter().getView(position, null, list).findViewById(R.id.txtWorkoutTypeSectionTitle);
    }

    @Test
    public void recentTypesComeFirstUnderTheirOwnTitle() {
        ListView list = openDialog(new WorkoutType("rowing", "Rowing"));
        ListAdapter adapter = list.getAdapter();

        TextView recentTitle = title(list, 0);
        assertEquals(View.VISIBLE, recentTitle.getVisibility());
        assertEquals("Recent", recentTitle.getText().toString());
        TextView label = adapter.getView(0, null, list).findViewById(R.id.txtWorkoutTypeName);
        assertEquals("   Rowing", label.getText().toString());
        TextView allTitle = title(list, 1);
        assertEquals(View.VISIBLE, allTitle.getVisibility());
        assertEquals("All workout types", allTitle.getText().toString());
        assertEquals(View.GONE, title(list, 2).getVisibility());
    }

    @Test
    public void withoutRecentTypesThereAreNoTitles() {
        ListView list = openDialog(null);
        assertTrue(list.getAdapter().getCount() > 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals(View.GONE, title(list, i).getVisibility());
        }
    }
}
