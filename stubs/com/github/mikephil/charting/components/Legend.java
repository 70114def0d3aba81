// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
package com.github.mikephil.charting.components;

/** The list of data set labels, drawn in each set's colour under the chart. */
public class Legend extends ComponentBase {
}
