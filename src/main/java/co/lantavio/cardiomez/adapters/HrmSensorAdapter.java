/*
 * Builds one row of list_item_hrm_sensor for each HrmSensor in the list, inflating a row only when
 * the list view offers none to reuse. The name goes in as it is, and the state line comes from the
 * sensor's flags, checked in a fixed order of precedence.
 */
package co.lantavio.cardiomez.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.shared.common.HrmSensor;

import java.util.List;

/**
 * Rows of the sensor dialog: the exact sensor name, which the dialog reads back to find the
 * tapped sensor, and its connection state.
 */
public class HrmSensorAdapter extends ArrayAdapter<HrmSensor> {

    public HrmSensorAdapter(Context context, List<HrmSensor> sensors) {
        // Resource id 0 is passed because getView inflates its own layout, so ArrayAdapter never
        // builds a row itself.
        super(context, 0, sensors);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still holds the previous sensor's texts, so every branch below sets
        // stateText, even if only to "", so no old state is left showing.
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.list_item_hrm_sensor, parent, false);
        HrmSensor sensor = getItem(position);
        TextView nameText = row.findViewById(R.id.txtSensorName);
        TextView stateText = row.findViewById(R.id.txtConnectOrDisconnect);
        nameText.setText(sensor.getName());
        // The placeholder row of an empty scan is not a sensor and has no state to show.
        if (sensor.getName().equals(getContext().getString(R.string.pref_sensor_tap_to_scan_again))) {
            stateText.setText("");
        } else if (sensor.isConnecting()) {
            stateText.setText(R.string.connecting);
        } else if (sensor.isConnected() && sensor.getHeartRate() > 0) {
            stateText.setText(getContext().getString(R.string.sensor_state_connected_heart_rate, sensor.getHeartRate()));
        } else if (sensor.isConnected()) {
            stateText.setText(R.string.sensor_state_connected);
        } else {
            stateText.setText(R.string.sensor_state_tap_to_connect);
        }
        return row;
    }
}
