// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.LineData;

/** What a line chart tells the parts that help draw it. */
public interface LineDataProvider {
    float getYChartMin();

    float getYChartMax();

    LineData getLineData();
}
