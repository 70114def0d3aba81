/*
 * Shows a simple dialog with the app name as its title and a layout of upgrade information; its
 * single OK button closes it.
 */
package co.lantavio.cardiomez.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import co.lantavio.cardiomez.R;

public class UpgradeInfoDialog extends DialogFragment {
    public UpgradeInfoDialog() {

    }

    public static UpgradeInfoDialog newInstance() {
        return new UpgradeInfoDialog();
    }

    /**
     * Only calls the superclass; adds no behaviour of its own.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialog_upgrade_info, container, false);
        getDialog().setTitle(getString(R.string.app_name));

        Button btnOk = view.findViewById(R.id.btnUpgradeInfoDialogOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Only calls the superclass; adds no behaviour of its own.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }
}
