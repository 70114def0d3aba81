// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
package com.github.mikephil.charting.components;

/** The chart's description text; this plain chart has none to show. */
public class Description extends ComponentBase {
}
