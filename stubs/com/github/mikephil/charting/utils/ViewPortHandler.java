// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/** The chart's size and the part of it, inside the offsets, where the data is drawn. */
public class ViewPortHandler {
    private final RectF contentRect = new RectF();
    private float width;
    private float height;
    private float offsetLeft;
    private float offsetTop;
    private float offsetRight;
    private float offsetBottom;

    public void setChartDimens(float width, float height) {
        this.width = width;
        this.height = height;
        update();
    }

    public void setOffsets(float left, float top, float right, float bottom) {
        offsetLeft = left;
        offsetTop = top;
        offsetRight = right;
        offsetBottom = bottom;
        update();
    }

    public RectF getContentRect() {
        return contentRect;
    }

    private void update() {
        contentRect.set(offsetLeft, offsetTop, width - offsetRight, height - offsetBottom);
    }
}
