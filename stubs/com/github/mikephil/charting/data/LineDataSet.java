// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.formatter.IFillFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {

    /** How the points are joined; this plain chart joins them with straight lines in every mode. */
    public enum Mode {
        /**
         * MPAndroidChart also has LINEAR, STEPPED and HORIZONTAL_BEZIER.
         */
        CUBIC_BEZIER
    }

    private AxisDependency axisDependency = AxisDependency.LEFT;
    private boolean drawCircles = true;
    private float lineWidth = 1f;
    private int fillColor = Color.BLUE;
    private int fillAlpha = 85;
    private int highLightColor = Color.BLACK;
    private float[] highlightDash;
    private boolean drawFilled;
    private IFillFormatter fillFormatter;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    /**
     * Ignores its argument, as setCubicIntensity does; MPAndroidChart keeps both for drawing the
     * line.
     */
    public void setMode(Mode mode) {
    }

    public void setCubicIntensity(float intensity) {
    }

    public void setAxisDependency(AxisDependency dependency) {
        axisDependency = dependency;
    }

    @Override
    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    @Override
    public boolean isDrawCirclesEnabled() {
        return drawCircles;
    }

    /** Line width in dp. */
    public void setLineWidth(float widthDp) {
        // Kept unchanged; MPAndroidChart caps it at 10 and converts it to pixels.
        lineWidth = widthDp;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    @Override
    public int getFillColor() {
        return fillColor;
    }

    public void setFillAlpha(int alpha) {
        fillAlpha = alpha;
    }

    @Override
    public int getFillAlpha() {
        return fillAlpha;
    }

    public void setHighLightColor(int color) {
        highLightColor = color;
    }

    @Override
    public int getHighLightColor() {
        return highLightColor;
    }

    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) {
        highlightDash = new float[] {lineLength, spaceLength, phase};
    }

    @Override
    public float[] getHighlightDash() {
        return highlightDash;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    @Override
    public boolean isDrawFilledEnabled() {
        return drawFilled;
    }

    public void setFillFormatter(IFillFormatter formatter) {
        // Null is kept and is the default here; MPAndroidChart substitutes its
        // DefaultFillFormatter in both cases.
        fillFormatter = formatter;
    }

    @Override
    public IFillFormatter getFillFormatter() {
        return fillFormatter;
    }
}
