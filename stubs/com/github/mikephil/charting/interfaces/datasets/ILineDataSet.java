// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis.AxisDependency;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IFillFormatter;

/** A data set drawn as a line. */
public interface ILineDataSet {
    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    boolean addEntry(Entry entry);

    boolean removeFirst();

    void clear();

    float getYMin();

    float getYMax();

    int getColor();

    int getValueTextColor();

    float getValueTextSize();

    boolean isDrawValuesEnabled();

    AxisDependency getAxisDependency();

    boolean isDrawCirclesEnabled();

    float getLineWidth();

    int getFillColor();

    int getFillAlpha();

    int getHighLightColor();

    /** Dash and gap lengths and phase of the highlight line, null for a solid line. */
    float[] getHighlightDash();

    boolean isDrawFilledEnabled();

    IFillFormatter getFillFormatter();
}
