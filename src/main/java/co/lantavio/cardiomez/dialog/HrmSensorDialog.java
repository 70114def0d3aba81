/*
 * Shows a dialog that scans for heart-rate sensors, lists them, lets the user connect to or
 * disconnect from one, and reports the chosen sensor name to the host activity. The sensor service
 * comes from the hosting BaseActivity and calls back into this dialog: scan results arrive through
 * onSensorsFound and onHrmScanComplete, and connection state through onHrmConnected, onWorkoutData
 * and onHrmDisconnected. Each callback updates the adapter's own HrmSensor rows, which are looked
 * up by name. A 15 s Handler timeout guards each connection attempt. A connection is confirmed by
 * the first connected data update or by onHrmConnected, and either one enables OK.
 */
package co.lantavio.cardiomez.dialog;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.adapters.HrmSensorAdapter;
import co.lantavio.cardiomez.activities.BaseActivity;
import co.lantavio.cardiomez.callbacks.SensorListener;
import co.lantavio.cardiomez.callbacks.SensorSession;
import co.lantavio.cardiomez.logging.SupportUtils;
import co.lantavio.cardiomez.shared.common.HrmSensor;
import co.lantavio.cardiomez.shared.common.WorkoutData;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class HrmSensorDialog extends DialogFragment implements AdapterView.OnItemClickListener, SensorListener {

    /**
     * Implemented by the host activity; the OK button hands it the connected sensor's name, or
     * else the preferred name given to newInstance.
     */
    public interface SensorSelectionListener {
        void onSensorSelected(String selectedSensor);
    }

    private static final String ARG_PREFERRED_SENSOR = "ARG_PREFERRED_SENSOR";

    private ListView sensorList;
    private Button okButton;
    private Button cancelButton;
    private HrmSensorAdapter sensorAdapter;
    private TextView statusText;
    /**
     * Holds the most recent list from onSensorsFound, so onHrmScanComplete can tell whether
     * anything was found. The rows actually shown live in sensorAdapter.
     */
    private List<HrmSensor> sensors = new LinkedList<>();
    /**
     * True from a connect tap until the connection succeeds, fails, times out or is dropped;
     * onDismiss uses it to abort a connection still in progress.
     */
    private boolean connecting;
    private String preferredSensor = "";
    /**
     * Only used for the connection timeout, so removeCallbacksAndMessages(null) cancels any
     * pending timeout.
     */
    private Handler handler;
    private SensorSession hrmManager;
    /**
     * The adapter row being connected or last confirmed as connected; onHrmDisconnected sets it
     * back to null.
     */
    private HrmSensor selectedSensor;

    private void addSensor(HrmSensor s) {
        sensorAdapter.add(s);
    }

    private void clearSensors() {
        sensorAdapter.clear();
        // Refreshes the list at once so the old rows vanish before the new scan reports anything.
        sensorAdapter.notifyDataSetChanged();
    }

    private void connectSensor(HrmSensor hrm) {
        // Tapping a different sensor drops the earlier connection first. Re-tapping the same name
        // skips the disconnect and just connects again.
        if (selectedSensor != null && !selectedSensor.getName().equals(hrm.getName())) {
            // selected sensor has changed, so cancel previous connection.
            hrmManager.disconnectFromHrm();
        }
        selectedSensor = hrm;
        hrmManager.connect(hrm.getName());
        // A new timeout is posted on every attempt, and all of them are cancelled together by
        // removeCallbacksAndMessages(null).
        handler.postDelayed(connectionTimeoutTask(), 15000L);
    }

    /**
     * Runs 15 s after connectSensor unless onHrmConnected or a connected onWorkoutData removed it
     * first.
     */
    private Runnable connectionTimeoutTask() {
        // Gives up on the attempt: disconnects, resets the row's flags and alerts the user that
        // the connection failed.
        return new Runnable() {
            @Override
            public void run() {
                hrmManager.disconnectFromHrm();
                if (selectedSensor != null) {
                    selectedSensor.setConnected(false);
                    selectedSensor.setConnecting(false);
                    connecting = false;
                }
                Timber.i("SD - connection failed.");
                SupportUtils.showAlert(getString(R.string.app_name), getString(R.string.pref_sensor_connection_failed), getActivity());
                sensorAdapter.notifyDataSetChanged();
            }
        };
    }

    private void disconnectSensor() {
        hrmManager.disconnectFromHrm();
    }

    /**
     * Scans the adapter rows in display order and returns the first one flagged connected, or null
     * if there is none.
     */
    private String getConnectedSensorName() {
        for (int i=0; i<sensorAdapter.getCount(); i++) {
            HrmSensor s = sensorAdapter.getItem(i);
            if (s != null && s.isConnected()) {
                return s.getName();
            }
        }
        return null;
    }

    /**
     * Compares names exactly; rows are told apart only by their name, so two sensors with the same
     * name cannot both be shown.
     */
    private HrmSensor findSensor(String sensorName) {
        for (int i=0; i<sensorAdapter.getCount(); i++) {
            HrmSensor s = sensorAdapter.getItem(i);
            if (s != null && s.getName().equals(sensorName)) {
                return s;
            }
        }
        return null;
    }

    /**
     * The preferred name goes into the fragment arguments, so onCreate can read it back when
     * Android recreates the fragment.
     */
    public static HrmSensorDialog newInstance(String preferredSensor) {
        HrmSensorDialog dialogFragment = new HrmSensorDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PREFERRED_SENSOR, preferredSensor);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    private void startScan() {
        clearSensors();
        statusText.setText(getActivity().getString(R.string.pref_sensor_scanning));
        // Stopping first lets a scan that is already running start over, instead of the start
        // request overlapping it.
        hrmManager.stopHrmScan();
        hrmManager.startHrmScan();
    }

    private void stopScanIfNotConnected() {
        // Stops the scan only when a sensor was picked but is not connected; if nothing was
        // picked, the scan keeps running until onDismiss stops it.
        if (selectedSensor != null && !selectedSensor.isConnected()) {
            hrmManager.stopHrmScan();
        }
    }

    /**
     * Adds only names not already listed, so existing rows keep their connecting and connected
     * state. For example, with row A shown and found list [A, B], only B is added.
     */
    private void addFoundSensors() {
        if (sensors != null && sensors.size() > 0) {
            for (HrmSensor s : sensors) {
                String sensorDescription = "- " + s.getName() + (s.isConnected() ? " (connected)" : "");
                Timber.v(sensorDescription);
                HrmSensor existingSensor = findSensor(s.getName());
                if (existingSensor == null) {
                    Timber.i("SD - device found: %s", sensorDescription);
                    addSensor(s);
                }
            }
        }
    }

    @Override
    public void onSensorsFound(List<HrmSensor> hrmSensors) {
        Timber.v("onHrmDevicesFound: ");
        // Keeps the reference so that onHrmScanComplete can add any rows still missing and choose
        // between the complete and nothing-found messages.
        sensors = hrmSensors;
        addFoundSensors();

    }

    @Override
    public void onWorkoutData(HrmSensor hrmSensor, WorkoutData wd) {
        // Updates for sensors that are not connected are ignored.
        if (hrmSensor.isConnected()) {
            // one data update is enough to signal connection is ok.
            handler.removeCallbacksAndMessages(null);

            Timber.v("onHrmSensorAndWorkoutDataReceived - %s", hrmSensor.toLongString());
            // selectedSensor can be null here when the sensor was already connected before this
            // dialog opened, or after a disconnect; the matching row is then adopted.
            if (selectedSensor == null) {
                // capture the fact that this sensor is connected and record it.
                selectedSensor = findSensor(hrmSensor.getName());
            }
            if (selectedSensor != null) {
                connecting = false;
                selectedSensor.setConnecting(false);
                selectedSensor.setConnected(true);
                // Copies the readings onto the adapter's own row, since that row is what the list
                // draws.
                selectedSensor.setBatteryLevel(hrmSensor.getBatteryLevel());
                selectedSensor.setHeartRate(hrmSensor.getHeartRate());
                sensorAdapter.notifyDataSetChanged();
                this.okButton.setEnabled(true);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Can be null if the arguments were not set through newInstance.
        this.preferredSensor  = getArguments().getString(ARG_PREFERRED_SENSOR);
        // Created in onCreate, so timeout runnables run on the thread that created the fragment.
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_heart_rate_sensor_dialog, container, false);
        getDialog().setTitle(getString(R.string.pref_sensor_title));

        // Casting here means the dialog can only be hosted by a BaseActivity.
        BaseActivity activity = (BaseActivity) getActivity();
        this.hrmManager = activity.getHrmService();
        // Registered here and removed in onDismiss; the callbacks below touch views, so they
        // depend on this ordering.
        hrmManager.addListener(this);

        sensorAdapter = new HrmSensorAdapter(getActivity(), new ArrayList<>());

        statusText = view.findViewById(R.id.textViewScanState);

        sensorList = view.findViewById(R.id.listViewSensors);
        sensorList.setAdapter(sensorAdapter);
        sensorList.setOnItemClickListener(this);

        okButton = view.findViewById(R.id.btnSensorDialogOk);
        // OK stays disabled until a connection is confirmed, so it can only be pressed after a
        // sensor has connected.
        okButton.setEnabled(false);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Falls back to the preferred name from the arguments when no row is flagged
                // connected.
                String connectedSensor = getConnectedSensorName();
                if (connectedSensor != null) {
                    preferredSensor = connectedSensor;
                }
                // A host that does not implement SensorSelectionListener causes a
                // ClassCastException; it is swallowed, and the dialog just closes without
                // reporting.
                try {
                    SensorSelectionListener hrmSensorSelectionListener = (SensorSelectionListener) getActivity();
                    if (hrmSensorSelectionListener != null) {
                        hrmSensorSelectionListener.onSensorSelected(preferredSensor);
                    }
                }
                catch (ClassCastException ex) {
                    // do nothing
                }
                dismiss();
            }
        });

        cancelButton = view.findViewById(R.id.btnSensorDialogCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing also runs onDismiss, which stops the scan in every case.
                stopScanIfNotConnected();
                dismiss();
            }
        });

        // Starts a scan every time the view is created, which also clears any earlier rows.
        startScan();
        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        // Cancels the pending timeout so that it cannot show an alert or touch the adapter after
        // the dialog is gone.
        handler.removeCallbacksAndMessages(null);
        hrmManager.stopHrmScan();
        hrmManager.removeListener(this);

        // Only an attempt still in progress is torn down; an established connection stays up for
        // the host to use.
        if (connecting) {
            hrmManager.disconnectFromHrm();
            connecting = false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Finds the sensor by the name shown in the tapped row rather than by its position.
        TextView lblSensorName = view.findViewById(R.id.txtSensorName);
        TextView lblConnectionStatus = view.findViewById(R.id.txtConnectOrDisconnect);
        Timber.d("Row clicked for sensor: %s", lblSensorName.getText());
        HrmSensor s = findSensor(lblSensorName.getText().toString());
        if (s != null) {
            if (s.isConnecting()) {
                Timber.d("- already attempting connection, ignoring item click.");
            }
            else {
                // The placeholder row added by onHrmScanComplete carries the tap-to-scan-again
                // text as its name; tapping it starts a new scan.
                if (s.getName().equals(getActivity().getString(R.string.pref_sensor_tap_to_scan_again))) {
                    Timber.i("SD - starting new scan");
                    okButton.setEnabled(false);
                    startScan();
                } else if (s.isConnected()) {
                    Timber.i("SD - clicked disconnect");
                    okButton.setEnabled(false);
                    s.setConnecting(false);
                    connecting = false;
                    disconnectSensor();
                } else {
                    Timber.i("SD - clicked connect");
                    okButton.setEnabled(false);
                    statusText.setText(getActivity().getString(R.string.pref_sensor_scan_complete));
                    // The row label is changed directly so the user sees the change before any
                    // adapter refresh.
                    lblConnectionStatus.setText(R.string.connecting);
                    s.setConnecting(true);
                    connecting = true;
                    connectSensor(s);
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This also cancels a pending connection timeout, so an attempt still running when the
        // dialog pauses never gets the timeout alert.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onHrmConnected(String sensorName) {
        Timber.i("SD - connected to: %s", sensorName);
        // Overwrites selectedSensor, with null if the name is not listed, and in that case leaves
        // the timeout pending.
        selectedSensor = findSensor(sensorName);
        if (selectedSensor != null) {
            handler.removeCallbacksAndMessages(null);

            connecting = false;
            selectedSensor.setConnecting(false);
            selectedSensor.setConnected(true);
            sensorAdapter.notifyDataSetChanged();
            this.okButton.setEnabled(true);
        }
    }

    @Override
    public void onHrmScanComplete() {
        Timber.d("onHrmScanComplete");
        Context context = getActivity();
        // Relies on the list stored by onSensorsFound; when no list has arrived, or it is empty,
        // the nothing-found path runs.
        if (sensors != null && sensors.size() > 0) {
            Timber.i("SD - scan complete");
            statusText.setText(context.getString(R.string.pref_sensor_scan_complete));
            addFoundSensors();
        }
        else {
            Timber.i("SD - scan complete, no devices found");
            statusText.setText(context.getString(R.string.pref_sensor_scan_found_nothing));
            // A fake HrmSensor, not connected, whose name is the tap-to-scan-again text, so
            // onItemClick can recognise it by name.
            addSensor(new HrmSensor(context.getString(R.string.pref_sensor_tap_to_scan_again), false));
        }
    }

    @Override
    public void onHrmDisconnected(String sensorName) {
        Timber.i("SD - disconnected from: %s", sensorName);
        HrmSensor s = findSensor(sensorName);
        if (s != null) {
            connecting = false;
            s.setConnecting(false);
            s.setConnected(false);
            sensorAdapter.notifyDataSetChanged();
            // Clearing the selection means a later connection is adopted afresh by onHrmConnected
            // or onWorkoutData.
            selectedSensor = null;
            this.okButton.setEnabled(false);
        }
    }
}
