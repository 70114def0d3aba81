// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry serves.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;

/** Draws its one data set as slices, each in its colour, clockwise from the rotation angle. */
public class PieChart extends Chart<PieData> {
    private boolean drawCenterText = true;
    private boolean usePercentValues;
    private boolean drawHole = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private int transparentCircleColor = Color.WHITE;
    private int transparentCircleAlpha = 100;
    private float rotationAngle = 270f;
    private CharSequence centerText;
    private int centerTextColor = Color.BLACK;
    private float centerTextSize = 12f;
    private float centerTextOffsetX;
    private float centerTextOffsetY;

    /**
     * No touch handling is added, so a tap never selects a slice as it does in MPAndroidChart;
     * only highlightValue calls select one.
     */
    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    /** When set, the values drawn on the slices are their percentages of the total. */
    public void setUsePercentValues(boolean enabled) {
        usePercentValues = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** Hole radius as a percentage of the pie radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setTransparentCircleColor(int color) {
        transparentCircleColor = color;
    }

    public void setTransparentCircleAlpha(int alpha) {
        transparentCircleAlpha = alpha;
    }

    /** Angle in degrees, clockwise from 3 o'clock, where the first slice starts. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
    }

    /** Turning the pie by touch; this plain chart never turns it. */
    public void setRotationEnabled(boolean enabled) {
    }

    public void setCenterText(CharSequence text) {
        centerText = text;
        invalidate();
    }

    public CharSequence getCenterText() {
        return centerText;
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
    }

    public void setCenterTextSize(float sizeDp) {
        centerTextSize = sizeDp;
    }

    public void setCenterTextOffset(float xDp, float yDp) {
        centerTextOffsetX = xDp;
        centerTextOffsetY = yDp;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight highlight) {
        PieDataSet set = getData() == null ? null : getData().getDataSetByIndex(highlight.getDataSetIndex());
        int index = (int) highlight.getX();
        return set == null || index < 0 || index >= set.getEntryCount() ? null : set.getEntryForIndex(index);
    }

    private boolean isHighlighted(int index) {
        Highlight[] highlights = getHighlighted();
        if (highlights != null) {
            for (Highlight h : highlights) {
                if (h != null && h.getDataSetIndex() == 0 && (int) h.getX() == index) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        PieData data = getData();
        PieDataSet set = data == null ? null : data.getDataSet();
        RectF content = viewPortHandler.getContentRect();
        float cx = content.centerX();
        float cy = content.centerY();
        float shift = set == null ? 0f : dpToPx(set.getSelectionShift());
        float radius = Math.min(content.width(), content.height()) / 2f - shift;
        if (radius <= 0) {
            return;
        }
        float innerRadius = drawHole ? radius * holeRadius / 100f : 0f;

        // With null data, nothing but the hole and centre text is drawn; MPAndroidChart shows its
        // no-data text when the data is null.
        if (set != null && set.getEntryCount() > 0) {
            float total = 0f;
            for (int i = 0; i < set.getEntryCount(); i++) {
                total += set.getEntryForIndex(i).getValue();
            }
            float gap = dpToPx(set.getSliceSpace()) / radius * 57.29578f;  // slice space as degrees
            float angle = rotationAngle;
            Path path = new Path();
            paint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < set.getEntryCount(); i++) {
                float sweep = total > 0 ? set.getEntryForIndex(i).getValue() / total * 360f : 0f;
                float drawn = set.getEntryCount() > 1 ? Math.max(0f, sweep - gap) : sweep;
                double mid = Math.toRadians(angle + sweep / 2f);
                float dx = isHighlighted(i) ? (float) Math.cos(mid) * shift : 0f;
                float dy = isHighlighted(i) ? (float) Math.sin(mid) * shift : 0f;
                path.reset();
                if (drawn >= 360f) {
                    // One slice is the whole ring: arcTo would take a 360 degree sweep as none.
                    path.addCircle(cx + dx, cy + dy, radius, Path.Direction.CW);
                    if (innerRadius > 0) path.addCircle(cx + dx, cy + dy, innerRadius, Path.Direction.CCW);
                } else {
                    path.arcTo(new RectF(cx + dx - radius, cy + dy - radius, cx + dx + radius, cy + dy + radius),
                            angle + (sweep - drawn) / 2f, drawn);
                    if (innerRadius > 0) {
                        path.arcTo(new RectF(cx + dx - innerRadius, cy + dy - innerRadius, cx + dx + innerRadius,
                                cy + dy + innerRadius), angle + (sweep + drawn) / 2f, -drawn);
                    } else {
                        path.lineTo(cx + dx, cy + dy);
                    }
                    path.close();
                }
                paint.setColor(set.getColor(i));
                canvas.drawPath(path, paint);
                angle += sweep;
            }
            drawValues(canvas, data, set, total, cx, cy, (radius + innerRadius) / 2f);
        }

        if (drawHole) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(transparentCircleColor);
            paint.setAlpha(Color.alpha(transparentCircleColor) * transparentCircleAlpha / 255);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, innerRadius, paint);
        }

        if (drawCenterText && centerText != null && centerText.length() > 0) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(centerTextColor);
            textPaint.setTextSize(dpToPx(centerTextSize));
            int width = (int) Math.max(1f, (innerRadius > 0 ? innerRadius : radius) * 2f);
            StaticLayout layout = new StaticLayout(centerText, textPaint, width, Layout.Alignment.ALIGN_CENTER,
                    1f, 0f, false);
            canvas.save();
            canvas.translate(cx - width / 2f + dpToPx(centerTextOffsetX),
                    cy - layout.getHeight() / 2f + dpToPx(centerTextOffsetY));
            layout.draw(canvas);
            canvas.restore();
        }

        if (set != null) {
            // The legend shows only the data set's label in its first colour, whereas
            // MPAndroidChart lists one legend entry per slice.
            drawLegend(canvas, new String[] {set.getLabel()}, new int[] {set.getColor(0)});
        }
    }

    private void drawValues(Canvas canvas, PieData data, PieDataSet set, float total, float cx, float cy,
                            float textRadius) {
        if (!set.isDrawValuesEnabled() || Color.alpha(data.getValueTextColor()) == 0) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(data.getValueTextColor());
        paint.setTextSize(dpToPx(data.getValueTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        float angle = rotationAngle;
        // Only values are drawn: MPAndroidChart also draws each entry's label on its slice unless
        // entry labels are turned off.
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry entry = set.getEntryForIndex(i);
            float sweep = total > 0 ? entry.getY() / total * 360f : 0f;
            float value = usePercentValues && total > 0 ? entry.getY() / total * 100f : entry.getY();
            String text = data.getValueFormatter() != null
                    ? data.getValueFormatter().getFormattedValue(value, entry, 0, viewPortHandler)
                    : String.valueOf(value);
            double mid = Math.toRadians(angle + sweep / 2f);
            canvas.drawText(text, cx + (float) Math.cos(mid) * textRadius,
                    cy + (float) Math.sin(mid) * textRadius - (paint.ascent() + paint.descent()) / 2f, paint);
            angle += sweep;
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }
}
