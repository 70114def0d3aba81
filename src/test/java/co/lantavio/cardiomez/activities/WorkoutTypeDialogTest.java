/*
 * Opens the workout screen for a new user, optionally records one recent workout type, then clicks
 * the type row to open the dialog. It inspects the rows WorkoutTypeAdapter builds for the dialog's
 * list. The recent type is recorded after launch but before the click, so the dialog created by
 * the click sees it.
 */
package co.lantavio.cardiomez.activities;

import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.cardiomez.CardioMezApplication;
import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.shared.common.WorkoutType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The workout type dialog of the workout screen shows its sections through WorkoutTypeAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutTypeDialogTest extends ScreenTest {

    /** Opens the dialog for a new user, who has done the given workout type unless it is null. */
    private ListView openDialog(WorkoutType recent) {
        WorkoutActivity activity = launch(WorkoutActivity.class, new Intent(app, WorkoutActivity.class));
        if (recent != null) {
            ((CardioMezApplication) app).getUserDataManager().recordRecentWorkout(recent);
        }
        // The dialog is created by this click and found by its tag after idle.
        activity.findViewById(R.id.txtWorkoutType).performClick();
        idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WorkoutTypeDialog");
        return dialog.getView().findViewById(R.id.listViewWorkoutTypes);
    }

    private static TextView rowText(ListView list, int position, int id) {
        // Asks the adapter for a fresh row view with no recycled view, so each check sees that
        // position's own layout.
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    @Test
    public void recentTypesComeFirstUnderTheirOwnTitle() {
        // With one recent type, row 0 carries the Recent title and the indented name, row 1 starts
        // the full list and row 2 has no title.
        ListView list = openDialog(new WorkoutType("rowing", "Rowing"));

        TextView recentTitle = rowText(list, 0, R.id.txtWorkoutTypeSectionTitle);
        assertEquals(View.VISIBLE, recentTitle.getVisibility());
        assertEquals("Recent", recentTitle.getText().toString());
        assertEquals("   Rowing", rowText(list, 0, R.id.txtWorkoutTypeName).getText().toString());
        TextView allTitle = rowText(list, 1, R.id.txtWorkoutTypeSectionTitle);
        assertEquals(View.VISIBLE, allTitle.getVisibility());
        assertEquals("All workout types", allTitle.getText().toString());
        assertEquals(View.GONE, rowText(list, 2, R.id.txtWorkoutTypeSectionTitle).getVisibility());
    }

    @Test
    public void withoutRecentTypesThereAreNoTitles() {
        ListView list = openDialog(null);
        // Requiring more than one row ensures the loop below actually checks something.
        assertTrue(list.getAdapter().getCount() > 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertEquals(View.GONE, rowText(list, i, R.id.txtWorkoutTypeSectionTitle).getVisibility());
        }
    }
}
