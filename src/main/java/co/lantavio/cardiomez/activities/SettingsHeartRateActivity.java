/*
 * Lets the user view and edit heart-rate settings: whether maximum heart rate comes from formula
 * A, formula B or a manual value, the resting rate, the intensity formula, and whether workout
 * zones are automatic or custom, with a start percent and name per zone. Each edit writes straight
 * to userManager and then calls one or more refresh methods, which read userManager back to set
 * radios, texts and enabled states, so the screen mirrors stored values rather than widget state.
 * onCreate fills the preset zone names, wires listeners in bindViews and does a full refresh,
 * while onStop calls pushUserSettings. setZoneStart keeps custom zone starts strictly ascending
 * whenever one zone's start changes.
 */
package co.lantavio.cardiomez.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import co.lantavio.cardiomez.R;
import co.lantavio.cardiomez.logging.SupportUtils;
import co.lantavio.cardiomez.shared.common.HeartRateIntensityFormula;
import co.lantavio.cardiomez.shared.common.MaxHeartRateFormula;
import co.lantavio.cardiomez.shared.common.WorkoutZoneManager;
import timber.log.Timber;

public class SettingsHeartRateActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Start percents of maximum heart rate written by applyHrTribeValues, indexed by zone number
     * so that entry n becomes zone n's start; the table already ascends, so no reordering is
     * needed when it is applied.
     */
    private static final double[] hrTribeZoneBounds = {
            0,
            55,
            65,
            75,
            85,
            95
    };

    private RadioGroup maxHeartRateFormulaGroup;
    private RadioButton maxHeartRateFormulaARadio;
    private RadioButton maxHeartRateFormulaBRadio;
    private RadioButton maxHeartRateFormulaManualRadio;

    private RadioGroup intensityFormulaGroup;
    private RadioButton intensityPercentRadio;
    private RadioButton intensityKarvonenRadio;

    private RadioGroup zoneAutoOrManualGroup;
    private RadioButton zoneAutoRadio;
    private RadioButton zoneManualRadio;

    private TextView maxHeartRateTitleView;
    private TextView maxHeartRateView;
    private TextView restingHeartRateTitleView;
    private TextView restingHeartRateView;
    private TextView intensityDescTopView;
    private TextView intensityDescBottomView;
    private Button hrTribeValuesButton;
    private ImageButton hrTribeHelpButton;

    /**
     * Indexed by zone number like the other per-zone arrays; bindViews fills only slots 1 to 5.
     */
    private TextView[] customZoneValueViews = new TextView[6];
    private TextView[] customZoneNameViews = new TextView[6];

    /**
     * Filled from string resources in onCreate and read by applyHrTribeValues, using the same
     * zone-number indexing as hrTribeZoneBounds.
     */
    private final String[] hrTribeZoneNames = new String[6];

    /**
     * Stores one zone's start and then pushes neighbours so starts stay strictly increasing by at
     * least 1 percent. Example: zones 1 to 5 at 0, 62, 70, 58, 90 and zone 3 set to 60: going
     * down, zone 2 (62 >= 60) becomes 59 and zone 1 (0) stays; going up, zone 4 (58 <= 60) becomes
     * 61 and zone 5 (90) stays.
     */
    private void setZoneStart(double zoneStart, int zoneNumber) {
        Timber.i("SHR - set zone %d = %f", zoneNumber, zoneStart);
        userManager.setCustomZoneStartPercentOfMax(zoneNumber, zoneStart);

        // keep lower-numbered zones below this zone's start
        double beforeZone = userManager.getCustomZoneStartPercent(zoneNumber);
        // beforeZone always holds the start of the zone just above x, read after any change, so
        // one push can ripple down to the zones below it; the loop stops at zone 1 and never
        // touches slot 0.
        for (int x = zoneNumber - 1; x > 0; x--) {
            if (userManager.getCustomZoneStartPercent(x) >= beforeZone) {
                userManager.setCustomZoneStartPercentOfMax(x, beforeZone - 1);
            }
            beforeZone = userManager.getCustomZoneStartPercent(x);
        }

        // keep higher-numbered zones above this zone's start
        beforeZone = userManager.getCustomZoneStartPercent(zoneNumber);
        // Mirror of the downward pass. With the bounds editZoneStart puts on the picker, upward
        // pushes stay at or below 100; for example zone 4 set to 99 moves a zone 5 start of 95 to
        // 100.
        for (int x = zoneNumber + 1; x <= WorkoutZoneManager.MAX_ZONE; x++) {
            if (userManager.getCustomZoneStartPercent(x) <= beforeZone) {
                userManager.setCustomZoneStartPercentOfMax(x, beforeZone + 1);
            }
            beforeZone = userManager.getCustomZoneStartPercent(x);
        }
    }

    /**
     * Writes every zone's start and name directly, without setZoneStart, because the table is
     * already ascending. It does not check whether custom zones are enabled, so the values are
     * stored in either mode, and refreshZoneUi then shows whatever the active values are.
     */
    private void applyHrTribeValues() {
        Timber.i("SHR - setting zones to HRTRIBE values with user max = %s", userManager.getMaxHeartRate());
        for (int zone = WorkoutZoneManager.MIN_ZONE; zone <= WorkoutZoneManager.MAX_ZONE; zone++) {
            userManager.setCustomZoneStartPercentOfMax(zone, hrTribeZoneBounds[zone]);
            userManager.setCustomZoneName(zone, hrTribeZoneNames[zone]);
        }
        refreshZoneUi();
    }

    /**
     * Opens the help page through SupportUtils.openWebsite.
     */
    private void openHrTribeHelp() {
        final String url = "http://www.hrtribe.training/braking-down-the-zones/";
        SupportUtils.openWebsite(this, url);
    }

    /**
     * Looks up every view and attaches listeners. The radio listeners are attached before
     * refreshAllUi runs in onCreate, so the first setChecked calls in the refresh methods can fire
     * them; those handlers then write the stored choice back unchanged and refresh again.
     */
    private void bindViews() {
        // max heart rate formula
        maxHeartRateFormulaARadio = findViewById(R.id.radioButtonMaxHeartRateFormulaA);
        maxHeartRateFormulaBRadio = findViewById(R.id.radioButtonMaxHeartRateFormulaB);
        maxHeartRateFormulaManualRadio = findViewById(R.id.radioButtonMaxHeartRateFormulaManual);
        maxHeartRateFormulaGroup = findViewById(R.id.radioGroupMaxHeartRateFormula);
        maxHeartRateFormulaGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateMaxHeartRateFormula();
            }
        });

        // intensity formula
        intensityPercentRadio = findViewById(R.id.radioButtonHeartRateIntensityFormulaPercent);
        intensityKarvonenRadio = findViewById(R.id.radioButtonHeartRateIntensityFormulaKarvonen);
        intensityFormulaGroup = findViewById(R.id.radioGroupHeartRateIntensityFormula);
        intensityFormulaGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateIntensityFormula();
            }
        });

        // HRTribe auto-values
        hrTribeValuesButton = findViewById(R.id.btnSetHrTribeValues);
        hrTribeValuesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyHrTribeValues();
            }
        });
        hrTribeHelpButton = findViewById(R.id.btnHrTribeHelp);
        hrTribeHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openHrTribeHelp();
            }
        });

        // max and resting heart rate
        maxHeartRateTitleView = findViewById(R.id.txtMaxHeartRateTitle);
        // The title and the value views of both rates all route to this activity's onClick, which
        // picks a dialog by view id.
        maxHeartRateTitleView.setOnClickListener(this);
        maxHeartRateView = findViewById(R.id.txtMaxHeartRate);
        maxHeartRateView.setOnClickListener(this);
        restingHeartRateTitleView = findViewById(R.id.txtRestingHeartRateTitle);
        restingHeartRateTitleView.setOnClickListener(this);
        restingHeartRateView = findViewById(R.id.txtRestingHeartRate);
        restingHeartRateView.setOnClickListener(this);

        intensityDescTopView = findViewById(R.id.txtHeartRateIntensityDescTop);
        intensityDescBottomView = findViewById(R.id.txtHeartRateIntensityDescBottom);

        zoneAutoRadio = findViewById(R.id.radioButtonHeartRateZoneAuto);
        zoneManualRadio = findViewById(R.id.radioButtonHeartRateZoneManual);
        zoneAutoOrManualGroup = findViewById(R.id.radioGroupHeartRateZoneAutoOrManual);
        zoneAutoOrManualGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                updateZoneAutoOrManual();
            }
        });

        customZoneNameViews[5] = findViewById(R.id.txtNameCustomZone5);
        customZoneNameViews[4] = findViewById(R.id.txtNameCustomZone4);
        customZoneNameViews[3] = findViewById(R.id.txtNameCustomZone3);
        customZoneNameViews[2] = findViewById(R.id.txtNameCustomZone2);
        customZoneNameViews[1] = findViewById(R.id.txtNameCustomZone1);

        customZoneValueViews[5] = findViewById(R.id.txtValCustomZone5);
        customZoneValueViews[4] = findViewById(R.id.txtValCustomZone4);
        customZoneValueViews[3] = findViewById(R.id.txtValCustomZone3);
        customZoneValueViews[2] = findViewById(R.id.txtValCustomZone2);
        customZoneValueViews[1] = findViewById(R.id.txtValCustomZone1);

        // Every zone's name view opens the name editor, but only zones 2 and up get a start
        // editor, because zone 1's start is not editable.
        for (int i = WorkoutZoneManager.MIN_ZONE; i <= WorkoutZoneManager.MAX_ZONE; i++) {
            final int zoneId = i;
            customZoneNameViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editZoneName(zoneId);
                }
            });
            if (i == 1) {
                continue; // zone 1 start is not editable
            }
            customZoneValueViews[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    editZoneStart(zoneId);
                }
            });
        }
    }

    /**
     * Lets the user pick a manual maximum between 130 and 224, prefilled with the current maximum.
     * It is reachable only in manual mode, because refreshMaxHeartRateUi disables the clickable
     * views for the other formulas.
     */
    private void showMaxHeartRateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_heart_rate_max_title);
        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(130);
        picker.setMaxValue(224);
        picker.setValue(userManager.getMaxHeartRate());

        // Wrapping the picker in a FrameLayout with WRAP_CONTENT and CENTER keeps it at its
        // natural size, centred in the dialog, instead of stretched to the dialog's width.
        FrameLayout frame = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        frame.addView(picker, layoutParams);
        builder.setView(frame);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                int value = picker.getValue();
                Timber.i("SHR - set manual max: %s", value);
                userManager.setManualMaxHeartRate(value);
                refreshMaxHeartRateUi();
                // Keeps zone 5 from starting above the new maximum. For example, if zone 5's start
                // works out to 175 bpm and the user picks 170, zone 5 is reset to 100 percent and
                // setZoneStart pushes any lower zone that now clashes down below it.
                if (value < userManager.getCustomZoneStartHr(5)) {
                    setZoneStart(100.0, 5);
                }
                refreshZoneUi();
            }
        });
        // Cancelling only dismisses the dialog; nothing is written to userManager.
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * The 35 to 105 picker range matches the range that refreshRestingHeartRateUi enforces, so the
     * value it prefills is always within the picker's bounds.
     */
    private void showRestingHeartRateDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_heart_rate_resting_hr);
        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(35);
        picker.setMaxValue(105);
        picker.setValue(userManager.getRestingHeartRate());

        FrameLayout frame = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        frame.addView(picker, layoutParams);
        builder.setView(frame);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                int value = picker.getValue();
                Timber.i("SHR - set RHR: %s", value);
                userManager.setRestingHeartRate(value);
                refreshRestingHeartRateUi();
                // Zone heart rates shown in refreshZoneUi are re-read from userManager, so they
                // are refreshed after the resting rate changes.
                refreshZoneUi();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Renames one zone, but only when custom zones are enabled; otherwise it shows an alert asking
     * the user to switch to manual zones and changes nothing.
     */
    private void editZoneName(final int zoneId) {
        Timber.d("onCustomHrZoneNameClicked(%d)", zoneId);
        if (!userManager.isCustomHrZonesEnabled()) {
            Timber.d("- ignoring, custom zones disabled");
            SupportUtils.showAlert(
                    getString(R.string.app_name),
                    getString(R.string.pref_heart_rate_zone_name_message_change_to_manual),
                    this);
            return;
        }
        // Guards against zone numbers outside 1 to 5 before any per-zone lookup.
        if (zoneId < 1 || zoneId > 5) {
            Timber.w("- invalid zone number: %d", zoneId);
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pref_heart_rate_zone_name_title);
        builder.setMessage(String.format(
                getResources().getString(R.string.pref_heart_rate_zone_name_default), userManager.getDefaultZoneName(zoneId)));
        final EditText edittext = new EditText(this);
        edittext.setInputType(InputType.TYPE_CLASS_TEXT);
        final String customName = userManager.getCustomZoneName(zoneId);
        // Prefills the stored custom name, or the default name when none has been stored, and
        // selects all of it so typing replaces it.
        edittext.setText(customName == null ? userManager.getDefaultZoneName(zoneId) : customName);
        edittext.selectAll();
        builder.setView(edittext);

        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // The text is stored as typed, including an empty string.
                String value = edittext.getText().toString();
                userManager.setCustomZoneName(zoneId, value);
                refreshZoneUi();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Edits the start percent of zones 2 to 5 with the same custom-zones guard as editZoneName.
     * The picker bounds leave one whole percent for each zone below and above it.
     */
    private void editZoneStart(final int zoneId) {
        Timber.d("onCustomHrZoneValueClicked(%d)", zoneId);
        if (!userManager.isCustomHrZonesEnabled()) {
            Timber.d("- ignoring, custom zones disabled");
            SupportUtils.showAlert(
                    getString(R.string.app_name),
                    getString(R.string.pref_heart_rate_zone_start_message_change_to_manual),
                    this);
            return;
        }
        if (zoneId < 1 || zoneId > 5) {
            Timber.w("- invalid zone number: %d", zoneId);
            return;
        }

        final int absoluteMin = 0;
        // For zone 3, minValue is 0 + 3 - 1 = 2 and maxValue is 100 - (5 - 3) = 98, so zones 1 and
        // 2 can still fit at 0 and 1, and zones 4 and 5 at 99 and 100.
        final int minValue = absoluteMin + zoneId - 1; // leave 1 per lower zone
        final int maxValue = 100 - (5 - zoneId); // leave 1 per higher zone
        int cur = (int) userManager.getCustomZoneStartPercent(zoneId);
        // A stored start outside the allowed range is shown as minValue instead, so the picker
        // always opens within its bounds.
        if (cur < minValue || cur > maxValue) {
            cur = minValue;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(String.format(getString(R.string.pref_heart_rate_zone_start), zoneId));
        builder.setMessage(R.string.pref_heart_rate_zone_start_dialog_info);
        final NumberPicker picker = new NumberPicker(this);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        picker.setValue(cur);

        FrameLayout frame = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,  FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        frame.addView(picker, layoutParams);
        builder.setView(frame);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                int value = picker.getValue();
                // setZoneStart, not a plain store, so that picking a value that overlaps a
                // neighbour pushes the neighbour instead of breaking the ascending order.
                setZoneStart(value, zoneId);
                refreshZoneUi();
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Stores the formula matching the checked radio, with Karvonen as the fallback for anything
     * other than percent, then refreshes the description texts and the zone figures that depend on
     * it.
     */
    private void updateIntensityFormula() {
        if (intensityPercentRadio.isChecked()) {
            Timber.i("SHR - set percent MHR");
            userManager.setHrIntensityFormula(HeartRateIntensityFormula.PERCENT_OF_MHR);
        } else {
            Timber.i("SHR - set karvonen");
            userManager.setHrIntensityFormula(HeartRateIntensityFormula.KARVONEN);
        }
        refreshIntensityFormulaUi();
        refreshZoneUi();
    }

    /**
     * Only the auto radio is tested, so any other state enables custom zones. refreshZoneUi then
     * redraws the zone figures, which come from the active values.
     */
    private void updateZoneAutoOrManual() {
        if (zoneAutoRadio.isChecked()) {
            Timber.i("SHR - set custom zones disabled");
            userManager.setCustomHrZonesEnabled(false);
        } else {
            Timber.i("SHR - set custom zones enabled");
            userManager.setCustomHrZonesEnabled(true);
        }
        refreshZoneUi();
    }

    /**
     * If none of the three radios is checked, no formula is written, but the zone 5 check and both
     * refreshes still run.
     */
    private void updateMaxHeartRateFormula() {
        if (maxHeartRateFormulaARadio.isChecked()) {
            Timber.i("SHR - set formula A");
            userManager.setMaxHrFormula(MaxHeartRateFormula.A);
        } else if (maxHeartRateFormulaBRadio.isChecked()) {
            Timber.i("SHR - set formula B");
            userManager.setMaxHrFormula(MaxHeartRateFormula.B);
        } else if (maxHeartRateFormulaManualRadio.isChecked()) {
            Timber.i("SHR - set manual");
            userManager.setMaxHrFormula(MaxHeartRateFormula.MANUAL);
        }
        // Switching formula can lower the computed maximum, so zone 5 is pulled back to 100
        // percent whenever its start would exceed the new maximum, as in the manual dialog.
        if (userManager.getMaxHeartRate() < userManager.getCustomZoneStartHr(5)) {
            setZoneStart(100, 5);
        }
        refreshMaxHeartRateUi();
        refreshZoneUi();
    }

    /**
     * Only the percent formula gets its own branch; every other stored formula shows the Karvonen
     * radio and texts.
     */
    private void refreshIntensityFormulaUi() {
        if (userManager.getHrIntensityFormula() == HeartRateIntensityFormula.PERCENT_OF_MHR) {
            intensityPercentRadio.setChecked(true);
            intensityDescTopView.setText(
                    getString(R.string.pref_heart_rate_percent_of_mhr_desc));
            intensityDescBottomView.setText(
                    getString(R.string.pref_heart_rate_percent_of_mhr_desc2));
        } else {
            intensityKarvonenRadio.setChecked(true);
            intensityDescTopView.setText(
                    getString(R.string.pref_heart_rate_karvonen_desc));
            intensityDescBottomView.setText(
                    getString(R.string.pref_heart_rate_karvonen_desc2));
        }
    }

    /**
     * Shows the active zone values, which may differ from the stored custom values when custom
     * zones are disabled.
     */
    private void refreshZoneUi() {
        if (userManager.isCustomHrZonesEnabled()) {
            zoneManualRadio.setChecked(true);
        } else {
            zoneAutoRadio.setChecked(true);
        }

        for (int i = WorkoutZoneManager.MIN_ZONE; i <= WorkoutZoneManager.MAX_ZONE; i++) {
            // Zone 1 has no start text, matching bindViews, where its value view gets no editor.
            // Other zones read like "65% (120)": the whole-percent start followed by its heart
            // rate.
            if (i != 1) {
                customZoneValueViews[i].setText(String.format("%d%% (%d)",
                        (int) userManager.getActiveZoneStartPercent(i), userManager.getActiveZoneStartHr(i)));
            }
            customZoneNameViews[i].setText(userManager.getActiveZoneName(i));
        }
    }

    /**
     * Rate entry is enabled only when MANUAL is stored. If the stored formula matches none of the
     * three branches, autoMaxHrEnabled stays true and the entry stays disabled.
     */
    private void refreshMaxHeartRateUi() {
        // max hr entry is only enabled for the manual formula
        boolean autoMaxHrEnabled = true;
        if (userManager.getMaxHrFormula() == MaxHeartRateFormula.A) {
            maxHeartRateFormulaARadio.setChecked(true);
        } else if (userManager.getMaxHrFormula() == MaxHeartRateFormula.B) {
            maxHeartRateFormulaBRadio.setChecked(true);
        } else if (userManager.getMaxHrFormula() == MaxHeartRateFormula.MANUAL) {
            maxHeartRateFormulaManualRadio.setChecked(true);
            autoMaxHrEnabled = false;
        }
        // Disabled views receive no clicks, so this also decides whether showMaxHeartRateDialog
        // can be reached.
        maxHeartRateTitleView.setEnabled(!autoMaxHrEnabled);
        maxHeartRateView.setEnabled(!autoMaxHrEnabled);

        maxHeartRateView.setText(Integer.toString(userManager.getMaxHeartRate()));
    }

    /**
     * A stored resting rate outside 35 to 105 is replaced by 70 and saved, so later reads and the
     * resting-rate picker start from a valid value.
     */
    private void refreshRestingHeartRateUi() {
        int restingHr = userManager.getRestingHeartRate();
        if (restingHr < 35 || restingHr > 105) {
            restingHr = 70;
            userManager.setRestingHeartRate(restingHr);
        }
        restingHeartRateView.setText(Integer.toString(restingHr));
    }

    /**
     * Order matters: resting rate is corrected before refreshZoneUi reads zone heart rates, and
     * the formula radios are set before the zone figures are drawn.
     */
    private void refreshAllUi() {
        Timber.d("refreshUiFromUserSettings");
        refreshMaxHeartRateUi();
        refreshRestingHeartRateUi();
        refreshIntensityFormulaUi();
        refreshZoneUi();
    }

    /**
     * Both the title and the value of a rate open the same dialog; clicks from other views fall
     * through the switch and do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.txtMaxHeartRateTitle:
            case R.id.txtMaxHeartRate:
                showMaxHeartRateDialog();
                break;
            case R.id.txtRestingHeartRateTitle:
            case R.id.txtRestingHeartRate:
                showRestingHeartRateDialog();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated into contentFrame supplied by BaseActivity, and this must happen
        // before bindViews looks up the views by id.
        getLayoutInflater().inflate(R.layout.content_settings_heart_rate, contentFrame);

        // HRTribe zone names
        hrTribeZoneNames[1] = getString(R.string.hr_tribe_zone_1);
        hrTribeZoneNames[2] = getString(R.string.hr_tribe_zone_2);
        hrTribeZoneNames[3] = getString(R.string.hr_tribe_zone_3);
        hrTribeZoneNames[4] = getString(R.string.hr_tribe_zone_4);
        hrTribeZoneNames[5] = getString(R.string.hr_tribe_zone_5);

        // bindViews must run before refreshAllUi, since every refresh method writes to the views
        // it looks up.
        bindViews();
        refreshAllUi();
    }

    @Override
    public void onStart() {
        super.onStart();
        Timber.i("SHR - enter");
        // Marks the settings entry in BaseActivity's navigation menu as checked each time the
        // screen starts.
        Menu menu=navigationView.getMenu();
        MenuItem navSettings = menu.findItem(R.id.nav_settings);
        navSettings.setChecked(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Calls pushUserSettings on every stop, after whatever edits were written to userManager
        // during this visit.
        pushUserSettings();
        Timber.i("SHR - exit");
    }

}
