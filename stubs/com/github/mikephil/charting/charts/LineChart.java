// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.LineDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * Draws each data set as straight lines between its entries, x over the range of the data and y over
 * its axis range. A tap, or a drag when enabled, selects the entry nearest in x.
 */
public class LineChart extends Chart<LineData> implements LineDataProvider {
    /**
     * The X axis is kept but never drawn: unlike MPAndroidChart, this chart draws no axis labels
     * or grid lines, and of the Y axes only their minimum and maximum are used.
     */
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private boolean drawBorders;
    private boolean drawGridBackground = true;
    private boolean highlightPerDragEnabled = true;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    /** Margins, in pixels, between the view's edges and the plot. */
    public void setViewPortOffsets(float left, float top, float right, float bottom) {
        viewPortHandler.setOffsets(left, top, right, bottom);
        invalidate();
    }

    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    /** Markers, dragging and zooming are not offered by this plain chart. */
    public void setDrawMarkers(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDragEnabled = enabled;
    }

    @Override
    public float getYChartMin() {
        return getYChartMin(AxisDependency.LEFT);
    }

    @Override
    public float getYChartMax() {
        return getYChartMax(AxisDependency.LEFT);
    }

    private float getYChartMin(AxisDependency side) {
        LineData data = getData();
        float dataMin = data == null || data.getYMin() > data.getYMax() ? 0f : data.getYMin();
        return (side == AxisDependency.LEFT ? axisLeft : axisRight).getAxisMinimum(dataMin);
    }

    private float getYChartMax(AxisDependency side) {
        LineData data = getData();
        float dataMax = data == null || data.getYMin() > data.getYMax() ? 1f : data.getYMax();
        return (side == AxisDependency.LEFT ? axisLeft : axisRight).getAxisMaximum(dataMax);
    }

    @Override
    public LineData getLineData() {
        return getData();
    }

    @Override
    protected Entry getEntryForHighlight(Highlight highlight) {
        ILineDataSet set = getData() == null ? null : getData().getDataSetByIndex(highlight.getDataSetIndex());
        if (set != null) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                if (set.getEntryForIndex(i).getX() == highlight.getX()) {
                    return set.getEntryForIndex(i);
                }
            }
        }
        return null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isTouchEnabled() || getData() == null) {
            return false;
        }
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP && isHighlightPerTapEnabled())
                || (action == MotionEvent.ACTION_MOVE && highlightPerDragEnabled)) {
            Entry nearest = null;
            // Only data set 0 is searched, and by x alone; MPAndroidChart picks the closest entry
            // over all data sets.
            ILineDataSet set = getData().getDataSetByIndex(0);
            float x = toDataX(event.getX());
            for (int i = 0; set != null && i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) {
                    nearest = e;
                }
            }
            highlightValue(nearest == null ? null : new Highlight(nearest.getX(), 0), true);
        }
        return true;
    }

    private float toDataX(float pixelX) {
        RectF content = viewPortHandler.getContentRect();
        float xMin = getData().getXMin();
        float xRange = Math.max(getData().getXMax() - xMin, 1f);
        return xMin + (pixelX - content.left) / Math.max(content.width(), 1f) * xRange;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF content = viewPortHandler.getContentRect();
        if (drawGridBackground) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.LTGRAY);
            canvas.drawRect(content, paint);
        }
        if (drawBorders) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(1f));
            paint.setColor(Color.BLACK);
            canvas.drawRect(content, paint);
        }
        LineData data = getData();
        if (data == null || data.getXMin() > data.getXMax()) {
            return;
        }
        float xMin = data.getXMin();
        float xRange = Math.max(data.getXMax() - xMin, 1f);
        String[] labels = new String[data.getDataSetCount()];
        int[] colors = new int[data.getDataSetCount()];

        for (int s = 0; s < data.getDataSetCount(); s++) {
            ILineDataSet set = data.getDataSetByIndex(s);
            labels[s] = set.getLabel();
            colors[s] = set.getColor();
            if (set.getEntryCount() == 0) {
                continue;
            }
            float yMin = getYChartMin(set.getAxisDependency());
            float yRange = Math.max(getYChartMax(set.getAxisDependency()) - yMin, 1f);
            float[] px = new float[set.getEntryCount()];
            float[] py = new float[set.getEntryCount()];
            // Always straight segments: the set's drawing mode, such as cubic or stepped, is not
            // read here, unlike in MPAndroidChart.
            Path line = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                px[i] = content.left + (e.getX() - xMin) / xRange * content.width();
                py[i] = content.bottom - (e.getY() - yMin) / yRange * content.height();
                if (i == 0) {
                    line.moveTo(px[i], py[i]);
                } else {
                    line.lineTo(px[i], py[i]);
                }
            }

            if (set.isDrawFilledEnabled()) {
                float fillY = set.getFillFormatter() != null
                        ? set.getFillFormatter().getFillLinePosition(set, this) : yMin;
                float fillPx = content.bottom - (fillY - yMin) / yRange * content.height();
                Path fill = new Path(line);
                fill.lineTo(px[px.length - 1], fillPx);
                fill.lineTo(px[0], fillPx);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getFillColor());
                paint.setAlpha(set.getFillAlpha());
                canvas.drawPath(fill, paint);
            }

            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(set.getLineWidth()));
            paint.setColor(set.getColor());
            canvas.drawPath(line, paint);

            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < px.length; i++) {
                if (set.isDrawCirclesEnabled()) {
                    // Circles have a fixed 2dp radius in the line colour; the set's circle radius,
                    // circle colours and hole are not used as MPAndroidChart uses them.
                    canvas.drawCircle(px[i], py[i], dpToPx(2f), paint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                paint.setColor(set.getValueTextColor());
                paint.setTextSize(dpToPx(set.getValueTextSize()));
                for (int i = 0; i < px.length; i++) {
                    // Values are drawn as whole numbers at the point itself, not through the set's
                    // value formatter and offset above the point as in MPAndroidChart.
                    canvas.drawText(String.valueOf((int) set.getEntryForIndex(i).getY()), px[i], py[i], paint);
                }
            }
        }

        Highlight[] highlights = getHighlighted();
        ILineDataSet highlightedSet = highlights == null ? null : data.getDataSetByIndex(highlights[0].getDataSetIndex());
        if (highlightedSet != null) {
            float hx = content.left + (highlights[0].getX() - xMin) / xRange * content.width();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dpToPx(1f));
            paint.setColor(highlightedSet.getHighLightColor());
            float[] dash = highlightedSet.getHighlightDash();
            paint.setPathEffect(dash == null ? null : new DashPathEffect(new float[] {dash[0], dash[1]}, dash[2]));
            // Only the vertical highlight line is drawn; MPAndroidChart by default also draws a
            // horizontal one through the selected value.
            canvas.drawLine(hx, content.top, hx, content.bottom, paint);
            paint.setPathEffect(null);
        }

        drawLegend(canvas, labels, colors);
    }
}
