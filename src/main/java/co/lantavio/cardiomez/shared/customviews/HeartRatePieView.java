package co.lantavio.cardiomez.shared.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import co.lantavio.cardiomez.shared.R;
import co.lantavio.cardiomez.shared.common.Utils;
import co.lantavio.cardiomez.shared.common.WorkoutZoneManager;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class HeartRatePieView extends LinearLayout {
    private static final float PIE_CHART_HOLE_RADIUS = 60f;
    private static final float PIE_CHART_HOLE_TRANSPARENT_RADIUS = PIE_CHART_HOLE_RADIUS + 2f;
    private static final float CENTER_TEXT_FONT_RATIO = 0.11f;             // Center text font as a fraction of pie view size
    private static final float CENTER_TEXT_Y_ADJUST_RATIO = -.025f;          // Move center text up (slightly) to center text
    private static final float PIE_WEDGE_TEXT_MIN_SIZE = 14f;
    private static final float PIE_WEDGE_TEXT_FONT_RATIO_NONLIVE_MODE = 1f / 12.5f;   // Pie wedge (number) font as a fraction of pie view size for non-live mode
    private static final float PIE_WEDGE_TEXT_FONT_RATIO_LIVE_MODE = 1f / 20f;   // Pie wedge (number) font as a fraction of pie view size for live mode, which has more text to fill

    private PieChart pieChart;
    private View pieLinearLayout;
    private float centerTextSizeDp;
    private float centerTextVerticalOffsetDp;
    private float pieWedgeTextSizeDp = PIE_WEDGE_TEXT_MIN_SIZE;
    private int currentHeartRate;
    private int workoutDuration;
    private int caloriesBurned;
    private int currentZone;
    private int intensity;
    private boolean showIntensity;
    private boolean showPercentagesInLiveMode;  // True if we show zone percentages in live mode, except for ones that are very small
    private boolean isLiveMode;
    private boolean enableAnimation;
    private boolean isAnimationPulse; // Toggles to implement a blink of selected piece
    /**
     * Indexed directly by zone number 1..5, so slot 0 is never set from zone data; zone loops
     * start at 1.
     */
    private int[] percentInZone = new int[6];
    /**
     * Slot 0 is never loaded, so zone colors only exist for zones 1..5.
     */
    private int[] zoneColor = new int[6];
    private String calsString;

    public HeartRatePieView(Context context) {
        super(context);
        initializeViews(context);
    }

    public HeartRatePieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public HeartRatePieView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
    }

    private void initHeartRatePieChart() {
        pieChart.setDrawCenterText(true);
        pieChart.setUsePercentValues(true);
        pieChart.getDescription().setEnabled(false);
        pieChart.getLegend().setEnabled(false);

        pieChart.setDrawHoleEnabled(true);
        pieChart.setHoleColor(Color.TRANSPARENT);
        pieChart.setHoleRadius(PIE_CHART_HOLE_RADIUS);
        pieChart.setTransparentCircleRadius(PIE_CHART_HOLE_TRANSPARENT_RADIUS);
        pieChart.setTransparentCircleColor(Color.TRANSPARENT);
        pieChart.setTransparentCircleAlpha(110);

        pieChart.setRotationAngle(-90);     // Start at 12:00
        pieChart.setRotationEnabled(false); // Disable spinning the chart with touch
        pieChart.setHighlightPerTapEnabled(false); // Disable highlighting by touch
        pieChart.setCenterTextColor(Color.WHITE);
        pieChart.setCenterTextSize(centerTextSizeDp);
        pieChart.setCenterTextOffset(0, centerTextVerticalOffsetDp);
    }

    private void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Without an inflater nothing is inflated, the size listener is never registered, and the
        // font sizes keep their defaults.
        if (inflater == null) {
            return;
        }

        pieLinearLayout = inflater.inflate(R.layout.heart_rate_pie_view, this);

        // Load strings and zone colors that are used on startup
        Resources res = getResources();
        calsString = res.getString(R.string.title_calories_short_lowercase);
        zoneColor[1] = res.getColor(R.color.zone1Color);
        zoneColor[2] = res.getColor(R.color.zone2Color);
        zoneColor[3] = res.getColor(R.color.zone3Color);
        zoneColor[4] = res.getColor(R.color.zone4Color);
        zoneColor[5] = res.getColor(R.color.zone5Color);

        // Register a layout listener so we know when the view is measured so that we can load fonts appropriately.
        pieLinearLayout.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed on first call so font sizes are computed once, from the first
                        // measured width.
                        pieLinearLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        // Get the size of the pie chart view so that we can scale the fonts appropriately.
                        float pieSizeDp = Utils.pixelsToDp(getResources(), pieLinearLayout.getMeasuredWidth());

                        // Scale font size and shift position of center text according to the size of the pie chart.
                        centerTextSizeDp = CENTER_TEXT_FONT_RATIO * pieSizeDp;
                        // Example for a 300dp wide view: center text 33dp, offset -7.5dp, wedge
                        // text 24dp in non-live mode or 15dp in live mode.
                        centerTextVerticalOffsetDp = CENTER_TEXT_Y_ADJUST_RATIO * pieSizeDp;
                        if (isLiveMode) {
                            pieWedgeTextSizeDp = PIE_WEDGE_TEXT_FONT_RATIO_LIVE_MODE * pieSizeDp;
                        } else {
                            pieWedgeTextSizeDp = PIE_WEDGE_TEXT_FONT_RATIO_NONLIVE_MODE * pieSizeDp;
                        }
                        // A 200dp view in live mode gives 10dp, which is raised to the 14dp floor.
                        if (pieWedgeTextSizeDp < PIE_WEDGE_TEXT_MIN_SIZE) {
                            pieWedgeTextSizeDp = PIE_WEDGE_TEXT_MIN_SIZE;
                        }
                        // The wedge text size is only applied on the next chart update, since it
                        // is read when PieData is built.
                        pieChart.setCenterTextSize(centerTextSizeDp);
                        pieChart.setCenterTextOffset(0, centerTextVerticalOffsetDp);
                    }
        });
    }

    private void updateHeartRatePieChart() {
        // The center text in the pie chart for live mode shows different font sizes. That's done by
        // by creating a SpannableString with multiple RelativeSize spans. We split the string into
        // different sections for time, HR, and calories, and make the HR the largest.
        if (isLiveMode) {
            // Live mode lays out three lines: time, then HR or intensity, then calories.
            String timeStr = Utils.secondsToHHMMSS(workoutDuration);
            String hrValueStr;
            if (showIntensity) {
                hrValueStr = String.format("%d%%", intensity);
            } else {
                hrValueStr = Integer.toString(currentHeartRate);
            }
            String caloriesStr = String.format("%d %s", caloriesBurned, calsString);

            // Show the zone color for HR, and white if it's not yet valid.
            int hrColor;
            // currentZone indexes zoneColor directly, so it must lie in 0..5 or this throws. Zone 0
            // has no color.
            if (workoutDuration > 0 && currentZone > 0) {
                hrColor = zoneColor[currentZone];
            } else {
                hrColor = Color.WHITE;
            }

            String centerText = String.format("%s\n%s\n%s", timeStr, hrValueStr, caloriesStr);
            SpannableString centerSpan = new SpannableString(centerText);

            // Set the HR text to be a larger font and the alternate color
            centerSpan.setSpan(new RelativeSizeSpan(0.6f), 0, timeStr.length(), 0);
            // The +1 offsets skip the newline after the time. With time "01:04:05" (8 chars) and
            // HR "145", the HR span is 9..12 and calories start at 13.
            centerSpan.setSpan(new RelativeSizeSpan(1.7f),
                    timeStr.length()+1, timeStr.length()+hrValueStr.length()+1, 0);
            centerSpan.setSpan(new ForegroundColorSpan(hrColor),
                    timeStr.length()+1, timeStr.length()+hrValueStr.length()+1, 0);

            // Set the calories text to be a smaller font
            centerSpan.setSpan(new RelativeSizeSpan(0.6f),
                    timeStr.length()+hrValueStr.length()+2, centerSpan.length(), 0);

            // Update the pie chart with the new center text
            pieChart.setCenterText(centerSpan);
        }

        // Create a list of percent values and corresponding colors for each zone
        ArrayList<PieEntry> entries = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        int currentZoneColorIndex = -1;
        // colorIndex counts only the zones added, so it is the entry index in the data set that
        // highlightValue expects.
        int colorIndex = 0;         // colorIndex is needed since we may skip certain zones if they have no values
        for (int zone = WorkoutZoneManager.MIN_ZONE; zone <= WorkoutZoneManager.MAX_ZONE; zone++) {
            // Zones at 0% or below get no slice and no color, keeping entries and colors aligned.
            if (percentInZone[zone] > 0) {
                colors.add(zoneColor[zone]);
                entries.add(new PieEntry(percentInZone[zone]));
                if (isLiveMode && zone == currentZone && workoutDuration > 0) {
                    currentZoneColorIndex = colorIndex;
                }
                colorIndex++;
            }
        }

        PieDataSet dataSet = new PieDataSet(entries, "");
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(10f);
        dataSet.setColors(colors);

        PieData data = new PieData(dataSet);
        // With "###" no decimals are shown, so 24.6 appears as "25%".
        data.setValueFormatter(new CustomPercentFormatter(new DecimalFormat("###")));
        data.setValueTextSize(pieWedgeTextSizeDp);

        if (isLiveMode) {
            // In live mode percentages show only when the current zone has a slice and the workout
            // has started.
            if (showPercentagesInLiveMode && currentZoneColorIndex >= 0) {
                data.setValueTextColor(Color.WHITE);
            } else {
                data.setValueTextColor(Color.TRANSPARENT);  // Hide percentages
            }
        } else {
            data.setValueTextColor(Color.WHITE);
        }
        pieChart.setData(data);

        pieChart.highlightValues(null); // Unhighlight previously selected value
        // The highlight is applied on alternate updates because the flag flips every call, which
        // makes the current zone blink.
        if (isAnimationPulse && currentZoneColorIndex >= 0) {
            pieChart.highlightValue(currentZoneColorIndex, 0, false); // Highlight selected zone
        }
        isAnimationPulse = !isAnimationPulse;

        // The animation plays once, on the first update after init requested it; later updates
        // just redraw.
        if (!enableAnimation) {
            pieChart.invalidate();  // Invalidate irrespective of number of entries
        } else {
            pieChart.animateX(500);
            enableAnimation = false;
        }
    }

    /**
     * Uses pieChart, so call it only after inflation has finished and found the chart. Non-live
     * mode hides both the hole and the center text.
     */
    public void init(boolean isLiveMode, boolean showPercentagesInLiveMode, boolean enableAnimation) {
        this.isLiveMode = isLiveMode;
        this.showPercentagesInLiveMode = showPercentagesInLiveMode;
        this.enableAnimation = enableAnimation;

        if (isLiveMode) {
            pieChart.setDrawCenterText(true);
            pieChart.setDrawHoleEnabled(true);
        } else {
            pieChart.setDrawCenterText(false);
            pieChart.setDrawHoleEnabled(false);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        pieChart = findViewById(R.id.pieChart);

        // Initialize various pie chart properties that won't change after inflation.
        if (pieChart != null) {
            initHeartRatePieChart();
            // All fields are still zero here, so the first draw has an empty data set.
            updateHeartRatePieChart();
        }

        // Layout-editor preview only: shows sample live data.
        if (isInEditMode()) {
            init(true, true, false);
            updateLiveData(145, 3845, 476, 3, 15, 15, 25, 30, 15, 0, false);
        }
    }

    /**
     * Passing the width spec for both dimensions makes the view square, sized by its width.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Create a square view based on the requested width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    public void setHistoricalData(int zone1Percent, int zone2Percent, int zone3Percent, int zone4Percent, int zone5Percent) {
        percentInZone[1] = zone1Percent;
        percentInZone[2] = zone2Percent;
        percentInZone[3] = zone3Percent;
        percentInZone[4] = zone4Percent;
        percentInZone[5] = zone5Percent;

        updateHeartRatePieChart();
    }

    public void updateLiveData(int currentHeartRate, int workoutDuration, int calories, int currentZone, int zone1Percent, int zone2Percent, int zone3Percent, int zone4Percent, int zone5Percent, int intensity, boolean showIntensity) {
        this.currentHeartRate = currentHeartRate;
        this.workoutDuration = workoutDuration;
        this.caloriesBurned = calories;
        this.currentZone = currentZone;

        percentInZone[1] = zone1Percent;
        percentInZone[2] = zone2Percent;
        percentInZone[3] = zone3Percent;
        percentInZone[4] = zone4Percent;
        percentInZone[5] = zone5Percent;

        this.intensity = intensity;
        this.showIntensity = showIntensity;

        updateHeartRatePieChart();
    }

    private static class CustomPercentFormatter extends PercentFormatter {

        private static final float MIN_VALUE_FOR_DISPLAY = 8f;

        public CustomPercentFormatter(DecimalFormat format) {
            super(format);
        }

        // Specifies whether to show a percentage for each zone. We don't show for tiny ones.
        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            // With percent values enabled, value is the slice's share of the total; shares under 8
            // show no label, so a 5% slice is blank.
            if (value >= MIN_VALUE_FOR_DISPLAY) {
                return mFormat.format(value) + "%";
            }
            else
            {
                return "";
            }
        }

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
            // Same 8-percent threshold as the entry-based overload.
            if (value >= MIN_VALUE_FOR_DISPLAY) {
                return mFormat.format(value) + "%";
            }
            else
            {
                return "";
            }
        }
    }
}
