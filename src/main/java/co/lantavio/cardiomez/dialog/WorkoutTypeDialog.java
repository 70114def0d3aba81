/*
 * Builds a list of workout types to pick from. Any recent types come first, then every type, and
 * each entry is labelled with an icon supplied by the host activity. The host must implement
 * WorkoutTypeHost. It is read once in onCreate, which both fills the adapter and provides the
 * icons. A tap closes the dialog and reports the type, and pausing closes it as well.
 */
package co.lantavio.cardiomez.dialog;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.adapters.WorkoutTypeAdapter;
import co.lantavio.cardiomez.adapters.WorkoutTypeItem;
import co.lantavio.cardiomez.shared.common.WorkoutType;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DialogFragment} subclass used to select a workout type.
 */
public class WorkoutTypeDialog extends DialogFragment implements AdapterView.OnItemClickListener {

    /**
     * The activity must provide this interface: the two type lists, the icons and the selection
     * callback.
     */
    public interface WorkoutTypeHost {
        List<WorkoutType> getRecentWorkoutTypes();
        List<WorkoutType> getAllWorkoutTypes();
        void onWorkoutTypeSelected(WorkoutType type);
        Drawable getWorkoutTypeIcon(WorkoutType type);
    }

    private WorkoutTypeAdapter adapter;
    private WorkoutTypeHost host;

    /**
     * Prefixes the name with three spaces and replaces the first one with the icon through an
     * ImageSpan over characters 0 to 1. setBounds is needed because ImageSpan draws the drawable
     * at its current bounds.
     */
    private SpannableString createTypeLabel(WorkoutType wt) {
        String label = "   " + wt.getName();
        SpannableString ss1=  new SpannableString(label);
        Drawable d = host.getWorkoutTypeIcon(wt);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
        ss1.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss1;
    }

    public WorkoutTypeDialog() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException if the activity does not implement WorkoutTypeHost.
        this.host = (WorkoutTypeHost) getActivity();

        ArrayList<WorkoutTypeItem> items = new ArrayList<>();
        List<WorkoutType> recentTypes = host.getRecentWorkoutTypes();
        // Section headers appear only when there are recent types; with none, the full list is
        // shown with no header.
        boolean showRecentTypesTitle = recentTypes.size() > 0;
        for (int i=0; i<recentTypes.size(); i++) {
            WorkoutType wt = recentTypes.get(i);
            SpannableString ss1 = createTypeLabel(wt);
            // Only the first row of each section has a header string; null means no header. For
            // recents [Run, Bike] and all types [Run, Bike, Row], the 5 items get headers at
            // positions 0 and 2.
            if (i == 0) {
                items.add(new WorkoutTypeItem(wt, ss1, getResources().getString(R.string.workout_screen_recent_workout_types_title)));
            }
            else {
                items.add(new WorkoutTypeItem(wt, ss1, null));
            }
        }

        List<WorkoutType> allWorkoutTypes = host.getAllWorkoutTypes();
        for (int i=0; i<allWorkoutTypes.size(); i++) {
            WorkoutType wt = allWorkoutTypes.get(i);
            SpannableString ss1 = createTypeLabel(wt);
            if (i == 0 && showRecentTypesTitle) {
                items.add(new WorkoutTypeItem(wt, ss1, getResources().getString(R.string.workout_screen_all_workout_types_title)));
            }
            else {
                items.add(new WorkoutTypeItem(wt, ss1, null));
            }
        }

        adapter = new WorkoutTypeAdapter(getActivity(), items);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_workout_type_selection_dialog, container, false);
        getDialog().setTitle(getString(R.string.title_select_workout_type));

        ListView list = view.findViewById(R.id.listViewWorkoutTypes);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        WorkoutTypeItem item = (WorkoutTypeItem) adapterView.getItemAtPosition(i);
        WorkoutType wt = item.getWorkoutType();
        // Dismisses before calling the host, so the host's callback runs after the dialog has been
        // told to close.
        dismiss();
        host.onWorkoutTypeSelected(wt);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing on pause means the dialog never comes back after the app returns to the
        // foreground.
        dismiss();
    }
}
