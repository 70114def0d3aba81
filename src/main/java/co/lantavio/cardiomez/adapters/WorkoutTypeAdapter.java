/*
 * Builds one row of list_item_workout_type for each WorkoutTypeItem, reusing rows the list view
 * hands back. A row shows its section title only when the item carries one, so the items' order
 * alone decides where each section begins. The label is set as given, keeping its icon span.
 */
package co.lantavio.cardiomez.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.lantavio.cardiomez.R;

import java.util.List;

/**
 * Rows of the workout type dialog: a section title above the rows that start a section, then the
 * type's label with its icon.
 */
public class WorkoutTypeAdapter extends ArrayAdapter<WorkoutTypeItem> {

    public WorkoutTypeAdapter(Context context, List<WorkoutTypeItem> items) {
        // Resource id 0 is passed because getView inflates the row layout itself.
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_workout_type, parent, false);
        WorkoutTypeItem item = getItem(position);
        TextView titleText = row.findViewById(R.id.txtWorkoutTypeSectionTitle);
        TextView labelText = row.findViewById(R.id.txtWorkoutTypeName);
        // Visibility is set in both branches because rows are recycled. A row that once showed a
        // title would otherwise keep it when reused for an item whose title is null.
        if (item.getSectionTitle() != null) {
            titleText.setText(item.getSectionTitle());
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
        // The label is a SpannableString, and setText keeps its spans, so the icon drawn into it
        // shows in the row.
        labelText.setText(item.getLabel());
        return row;
    }
}
