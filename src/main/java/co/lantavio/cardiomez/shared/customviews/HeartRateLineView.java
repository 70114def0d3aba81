package co.lantavio.cardiomez.shared.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.lantavio.cardiomez.shared.R;
import co.lantavio.cardiomez.shared.common.Utils;
import co.lantavio.cardiomez.shared.common.WorkoutZoneManager;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.LineDataSet.Mode;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.List;

/**
 * Custom view used to show heart rate line chart
 */
public class HeartRateLineView extends LinearLayout implements OnChartValueSelectedListener {

    // Views
    private LinearLayout layoutGraphBackground;
    private LinearLayout layoutGraphForeground;
    private TextView txtHeartRateBpm;
    private LineChart heartRateLineChart;

    // Vars
    private List<Integer> zoneStartHrs;
    private String bpmLabelTitle;
    private List<String> zoneNames;
    private int userMaxHeartRate;
    private int maxSamplesToDisplay;
    private boolean isLiveMode;
    private boolean enableSelectAndZoom;

    // Constants
    private static final float MIN_LAYOUT_WEIGHT_TO_SHOW_ZONE_TEXT = 0.02f;
    /**
     * The Y axis shows the top 60% of the max rate. For example, max 190 gives a range of 76 to
     * 190.
     */
    private static final float PERCENT_OF_HR_RANGE_TO_SHOW = 0.6f;

    /**
     * Constructor used for inline creation
     * @param context The context of the parent activity
     */
    public HeartRateLineView(Context context) {
        super(context);
        initializeViews(context);
        // Nothing inflates this view itself, so its views are looked up here.
        onFinishInflate();
    }

    /**
     * Constructor used for non-inline creation via XML inflation.
     * @param context The context of the parent activity
     * @param attrs The attributes of this view
     */
    public HeartRateLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    /**
     * Constructor used for non-inline creation via XML inflation.
     * @param context The context of the parent activity
     * @param attrs The attributes of this view
     * @param defStyle The style of this view - used for resource lookup
     */
    public HeartRateLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * Inflates this view's layout into memory.
     */
    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Without an inflater nothing is inflated and bpmLabelTitle stays null.
        if (inflater == null)
        {
            return;
        }

        bpmLabelTitle = getResources().getString(R.string.title_heart_rate_bpm_lowercase);

        // The layout is attached to this view. The fields below are looked up in onFinishInflate.
        inflater.inflate(R.layout.heart_rate_line_view, this);
    }

    /**
     * Initializes the line chart.
     */
    private void initLineChart() {
        heartRateLineChart.setOnChartValueSelectedListener(this);

        // no description text
        heartRateLineChart.getDescription().setEnabled(false);

        // With zero offsets the plot spans the whole view. Its Y range then lines up with the zone
        // strips, which are sized from the same share of the rate range.
        heartRateLineChart.setViewPortOffsets(0,0,0,0);

        // Transparent the default background color of the chart
        heartRateLineChart.setBackgroundColor(Color.TRANSPARENT);

        // Hide border lines
        heartRateLineChart.setDrawBorders(false);

        // Disable any actionable features of the grid
        heartRateLineChart.setDrawGridBackground(false);
        heartRateLineChart.setDrawMarkers(false);
        // These flags read enableSelectAndZoom, so init must assign it before calling
        // initLineChart.
        heartRateLineChart.setTouchEnabled(enableSelectAndZoom);
        heartRateLineChart.setDragEnabled(enableSelectAndZoom);
        heartRateLineChart.setScaleXEnabled(enableSelectAndZoom);
        heartRateLineChart.setScaleYEnabled(false);
        heartRateLineChart.setDoubleTapToZoomEnabled(false);
        heartRateLineChart.setHighlightPerTapEnabled(enableSelectAndZoom);
        heartRateLineChart.setHighlightPerDragEnabled(enableSelectAndZoom);

        // Add an empty data instance
        LineData data = new LineData();
        data.setValueTextColor(Color.WHITE);

        heartRateLineChart.setData(data);

        int heartRateDataSetLineColor = Color.WHITE;

        LineDataSet set = new LineDataSet(null, "Heart Rate Data");
        set.setMode(Mode.CUBIC_BEZIER);
        set.setCubicIntensity(0.2f);
        set.setAxisDependency(AxisDependency.LEFT);
        set.setDrawCircles(false);
        set.setColor(heartRateDataSetLineColor);
        set.setLineWidth(0.5f);
        set.setFillColor(Color.BLACK);
        set.setFillAlpha(128);
        set.setHighLightColor(Color.BLACK);
        set.setValueTextColor(Color.WHITE);
        set.setValueTextSize(9f);
        set.setDrawValues(false);
        set.enableDashedHighlightLine(10f, 10f, 0f);
        set.setDrawFilled(true);
        // Heart rates are positive, so dataSet.getYMin() >= 0 and data.getYMin() is not negative.
        // The fill then runs up to chartMaxY, shading the area above the line rather than below
        // it.
        set.setFillFormatter(new IFillFormatter() {
            @Override
            public float getFillLinePosition(ILineDataSet dataSet, LineDataProvider dataProvider) {
                float fillMin = 0f;
                float chartMinY = dataProvider.getYChartMin();
                float chartMaxY = dataProvider.getYChartMax();

                LineData data = dataProvider.getLineData();

                if (dataSet.getYMax() > 0 && dataSet.getYMin() < 0) {
                    fillMin = 0f;
                } else {
                    float max, min;
                    if (data.getYMax() > 0) {
                        max = 0f;
                    }
                    else {
                        max = chartMinY;
                    }
                    if (data.getYMin() < 0) {
                        min = 0f;
                    }
                    else {
                        min = chartMaxY;
                    }

                    fillMin = dataSet.getYMin() >= 0 ? min : max;
                }

                return fillMin;
            }
        });

        data.addDataSet(set);

        // Set chart styles
        Legend l = heartRateLineChart.getLegend();
        l.setEnabled(false);

        XAxis xAxis = heartRateLineChart.getXAxis();
        xAxis.setEnabled(false);

        YAxis rightAxis = heartRateLineChart.getAxisRight();
        rightAxis.setEnabled(false);

        YAxis leftAxis = heartRateLineChart.getAxisLeft();
        // The cast truncates. For example, 0.4 * 187 = 74.8 gives a minimum of 74.
        leftAxis.setAxisMinimum((int)((1f - PERCENT_OF_HR_RANGE_TO_SHOW)*userMaxHeartRate));
        leftAxis.setAxisMaximum(userMaxHeartRate);
        leftAxis.setEnabled(false);
    }

    /**
     * Gets called once on control creation after all views have been created, but before control has started rendering. Use for view initialization.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        layoutGraphBackground = findViewById(R.id.layoutGraphBackground);
        layoutGraphForeground = findViewById(R.id.layoutGraphForeground);
        heartRateLineChart = findViewById(R.id.heartRateLineChart);
        txtHeartRateBpm = findViewById(R.id.txtHeartRateBpm);

        // The readout stays hidden unless init enables selection.
        txtHeartRateBpm.setVisibility(INVISIBLE);
    }

    /**
     * Initializes the view with the necessary data.
     * @param zoneStartHrs Workout zone HR info
     * @param zoneNames The names of the zones (ex: Recovery, Endurance, ...)
     * @param userMaxHeartRate The user MAX HR
     * @param maxSamplesToDisplay Max samples to show on the graph
     * @param isLiveMode Whether the view to render will be used to show live streaming data or a static data set
     * @param enableSelectAndZoom Allow users to select and zoom the graph
     */
    public void init(List<Integer> zoneStartHrs, List<String> zoneNames, int userMaxHeartRate, int maxSamplesToDisplay, boolean isLiveMode, boolean enableSelectAndZoom) {
        // Call this after inflation. It uses the views found in onFinishInflate. zoneStartHrs and
        // zoneNames are indexed by zone number 1 to 5, so each list needs at least six elements
        // and index 0 is never read.
        this.zoneStartHrs = zoneStartHrs;
        this.zoneNames = zoneNames;
        this.userMaxHeartRate = userMaxHeartRate;
        this.maxSamplesToDisplay = maxSamplesToDisplay;
        this.isLiveMode = isLiveMode;
        this.enableSelectAndZoom = enableSelectAndZoom;

        if (enableSelectAndZoom) {
            txtHeartRateBpm.setVisibility(VISIBLE);
        }

        initLineChart();
        initAllWorkoutZoneLayouts();
    }

    /**
     * Called when a value has been selected inside the chart.
     *
     * @param e      The selected Entry.
     * @param h      The corresponding highlight object that contains information about the highlighted position
     */
    @Override
    public void onValueSelected(Entry e, Highlight h) {
        // Only data set 0 is ever created, in initLineChart.
        ILineDataSet set = heartRateLineChart.getData().getDataSetByIndex(0);

        if (set == null)
        {
            return;
        }

        // X is a seconds offset from the first plotted sample. In static mode curTimestamp
        // advances by samplePeriod, so X stays in seconds even when samples are skipped.
        String timeOffsetDescription = Utils.secondsToHHMMSS((int)e.getX());

        String yValDescription = Integer.toString((int)e.getY()) + " "
                + bpmLabelTitle + " ("
                + timeOffsetDescription + ")";

        txtHeartRateBpm.setText(yValDescription);
    }

    /**
     * Called when nothing has been selected or an "un-select" has been made.
     */
    @Override
    public void onNothingSelected() {
        txtHeartRateBpm.setText("");
    }

    /**
     * Initializes a layout for the specified workout zone
     * @param workoutZone The workout zone
     * @param workoutZoneBackgroundLayout The background layout
     * @param workoutZoneDetailsLayout The details layout
     * @param zoneLayoutWeight The zone weight
     */
    private void initWorkoutZoneLayout(int workoutZone, View workoutZoneBackgroundLayout, View workoutZoneDetailsLayout, float zoneLayoutWeight) {

        // clamp layout stretching to the part of the HR range shown in the graph
        if (workoutZone == WorkoutZoneManager.MIN_ZONE) {
            // Zone 1 is cut by the 40% of the range below the axis minimum. For example, max 190
            // with zone 2 at 114 gives 113/190 = 0.595, then 0.195, then 0.117 after scaling.
            zoneLayoutWeight -= (1f - PERCENT_OF_HR_RANGE_TO_SHOW);
        }

        zoneLayoutWeight *= PERCENT_OF_HR_RANGE_TO_SHOW;

        // If zone 1 ends below the axis minimum, its strip collapses to zero weight.
        if (zoneLayoutWeight < 0) {
            zoneLayoutWeight = 0;
        }

        LinearLayout.LayoutParams backgroundZoneParams = (LinearLayout.LayoutParams) workoutZoneBackgroundLayout.getLayoutParams();
        backgroundZoneParams.weight = zoneLayoutWeight;
        workoutZoneBackgroundLayout.setLayoutParams(backgroundZoneParams);

        LinearLayout.LayoutParams detailsZoneParams = (LinearLayout.LayoutParams) workoutZoneDetailsLayout.getLayoutParams();
        detailsZoneParams.weight = zoneLayoutWeight;
        workoutZoneDetailsLayout.setLayoutParams(detailsZoneParams);

        TextView txtZoneName = workoutZoneDetailsLayout.findViewById(R.id.txtZoneName);

        if (zoneLayoutWeight < MIN_LAYOUT_WEIGHT_TO_SHOW_ZONE_TEXT) {
            txtZoneName.setText("");
        } else {
            txtZoneName.setText(zoneNames.get(workoutZone));
        }

        TextView txtZoneStartHrAndPercent = workoutZoneDetailsLayout.findViewById(R.id.txtZoneStartHrAndPercent);

        // Zone 1 never shows a start rate, since its lower edge lies below the visible range.
        if (workoutZone != WorkoutZoneManager.MIN_ZONE &&
            !(zoneLayoutWeight < MIN_LAYOUT_WEIGHT_TO_SHOW_ZONE_TEXT)) {
            String zoneStartInfo = String.format("%d", zoneStartHrs.get(workoutZone));

            txtZoneStartHrAndPercent.setText(zoneStartInfo);
        } else {
            txtZoneStartHrAndPercent.setText("");
        }
    }

    /**
     * Initializes all of the workout zone layouts.
     */
    private void initAllWorkoutZoneLayouts() {

        // Each weight is the zone's width in bpm. The -1 terms make the five weights add up to
        // userMaxHeartRate - 4.
        float layoutWeightZone1 = (float)(zoneStartHrs.get(2) - 1);
        float layoutWeightZone2 = (float)(zoneStartHrs.get(3) - 1 - zoneStartHrs.get(2));
        float layoutWeightZone3 = (float)(zoneStartHrs.get(4) - 1 - zoneStartHrs.get(3));
        float layoutWeightZone4 = (float)(zoneStartHrs.get(5) - 1 - zoneStartHrs.get(4));
        float layoutWeightZone5 = (float)(userMaxHeartRate - zoneStartHrs.get(5));

        initWorkoutZoneLayout(1, layoutGraphBackground.findViewById(R.id.layoutBackgroundLineChartZone1), layoutGraphForeground.findViewById(R.id.layoutForegroundLineChartZone1), layoutWeightZone1 / userMaxHeartRate);
        initWorkoutZoneLayout(2, layoutGraphBackground.findViewById(R.id.layoutBackgroundLineChartZone2), layoutGraphForeground.findViewById(R.id.layoutForegroundLineChartZone2), layoutWeightZone2 / userMaxHeartRate);
        initWorkoutZoneLayout(3, layoutGraphBackground.findViewById(R.id.layoutBackgroundLineChartZone3), layoutGraphForeground.findViewById(R.id.layoutForegroundLineChartZone3), layoutWeightZone3 / userMaxHeartRate);
        initWorkoutZoneLayout(4, layoutGraphBackground.findViewById(R.id.layoutBackgroundLineChartZone4), layoutGraphForeground.findViewById(R.id.layoutForegroundLineChartZone4), layoutWeightZone4 / userMaxHeartRate);
        initWorkoutZoneLayout(5, layoutGraphBackground.findViewById(R.id.layoutBackgroundLineChartZone5), layoutGraphForeground.findViewById(R.id.layoutForegroundLineChartZone5), layoutWeightZone5 / userMaxHeartRate);
    }

    /**
     * Adds a single heart rate sample to the graph
     * @param heartRate The heart rate reading to add
     */
    public void addHeartRateSample(int heartRate) {

        // Readings of 0 or below are dropped here. setHeartRateSamples plots every value it is
        // given.
        if (heartRate <= 0) {
            return;
        }

        LineData data = heartRateLineChart.getData();

        ILineDataSet set = data.getDataSetByIndex(0);
        int count = set.getEntryCount();

        // trim down the dataset as needed
        if (isLiveMode && count >= maxSamplesToDisplay) {
            set.removeFirst();

            // Every entry shifts left by 1 so X stays 0 to count-1 and the new entry lands at X =
            // entry count. The cost is linear per sample.
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                e.setX(e.getX()-1);
            }
        }

        Entry newEntry = new Entry(set.getEntryCount(), heartRate);
        data.addEntry(newEntry, 0);
        // The data totals are recomputed before the chart is told, then invalidate redraws.
        data.notifyDataChanged();

        // let the chart know it's data has changed
        heartRateLineChart.notifyDataSetChanged();

        heartRateLineChart.invalidate();
    }

    /**
     * Sets the static set of heart rate samples to plot
     * @param heartRateSamples List of HR samples.
     */
    public void setHeartRateSamples(List<Integer> heartRateSamples) {

        LineData data = heartRateLineChart.getData();

        ILineDataSet set = data.getDataSetByIndex(0);
        // Previous entries are cleared, so each call replaces the plot rather than appending.
        set.clear();
        data.notifyDataChanged();

        int sampleValue = 0;
        int samplePeriod = 1;

        int firstIndex = 0;
        int count = heartRateSamples.size();

        if (isLiveMode) {
            // when live mode to display, only consider the last maxSamplesToDisplay samples
            if (firstIndex+count > maxSamplesToDisplay) {
                // Only the last maxSamplesToDisplay samples are kept. X restarts at 0 from the
                // first kept sample.
                firstIndex = count-maxSamplesToDisplay;
            }
        } else {
            // when static-mode, increase the sample period until we have a max of 5000 samples
            count = heartRateSamples.size();
            // The period is 1 + count/5000 in integer division. 4999 samples give period 1, 5000
            // give period 2 (2500 points), and 12000 give period 3 (4000 points).
            samplePeriod = (5000 + count)/5000;
        }

        int curTimestamp = 0;

        for (int i = firstIndex; i < count; i+=samplePeriod) {
            sampleValue = heartRateSamples.get(i);

            Entry rateEntry = new Entry((float)curTimestamp, (float)sampleValue);
            data.addEntry(rateEntry, 0);
            curTimestamp += samplePeriod;
        }

        data.notifyDataChanged();

        // let the chart know it's data has changed
        heartRateLineChart.notifyDataSetChanged();

        heartRateLineChart.invalidate();
    }
}
