// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    /** The side whose axis a data set is plotted against. */
    public enum AxisDependency {
        /**
         * Only LEFT here; MPAndroidChart also has RIGHT.
         */
        LEFT
    }
}
