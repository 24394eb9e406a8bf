// Stand-in for MPAndroidChart's com.github.mikephil.charting.charts.PieChart (not served by any
// registry): a plain View that draws the data set's entries as filled arcs in the set's colours, with
// the gap between slices, the hole and its translucent ring, each value (as a percentage of the total
// when asked) through the set's formatter, the entry labels and the description. A tap on a slice
// selects it (drawn a little larger) and tells the listener; a tap on it again or off the pie clears
// the selection. It draws no legend and does not animate, rotate or fling.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class PieChart extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final float density;
    private PieData data;
    private Description description = new Description();
    private OnChartValueSelectedListener listener;
    private boolean usePercentValues;
    private boolean highlightPerTapEnabled = true;
    private int holeColor = Color.WHITE;
    private int entryLabelColor = Color.WHITE;
    private float holeRadius = 50f;
    private float transparentCircleRadius = 55f;
    private int highlighted = -1;

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setData(PieData data) {
        this.data = data;
        highlighted = -1;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    /** Nothing is cached from the data, so a redraw shows its changes. */
    public void notifyDataSetChanged() {
        // Redraws by itself here; the library's notifyDataSetChanged only recomputes, and the
        // caller must still call invalidate().
        invalidate();
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setUsePercentValues(boolean usePercentValues) {
        this.usePercentValues = usePercentValues;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    /** In percent of the pie's radius. */
    public void setTransparentCircleRadius(float percent) {
        transparentCircleRadius = percent;
    }

    public void setEntryLabelColor(int color) {
        entryLabelColor = color;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        highlightPerTapEnabled = enabled;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    /** Accepted; this stand-in neither rotates nor flings. */
    public void setRotationEnabled(boolean enabled) {
    }

    /** Accepted; this stand-in neither rotates nor flings. */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** Draws at once instead of animating. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        viewPortHandler.setChartDimens(getWidth(), getHeight());
        String text = description == null ? null : description.getText();
        paint.setTypeface(null);
        if (text != null && !text.isEmpty()) {
            paint.setColor(Color.BLACK);
            paint.setTextSize(8 * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(text, getWidth() - 4 * density, getHeight() - 4 * density, paint);
        }
        PieDataSet set = data == null ? null : data.getDataSet();
        float total = total(set);
        if (total <= 0) return;
        float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = radius();
        float gap = (float) Math.toDegrees(set.getSliceSpace() * density / radius);
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getValue() / total * 360f;
            float r = i == highlighted ? radius + 6 * density : radius;
            paint.setColor(set.getColor(i));
            canvas.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), angle + gap / 2, Math.max(0f, sweep - gap), true, paint);
            angle += sweep;
        }
        if (transparentCircleRadius > holeRadius) {
            paint.setColor(holeColor);
            paint.setAlpha(100);
            canvas.drawCircle(cx, cy, radius * transparentCircleRadius / 100f, paint);
        }
        paint.setColor(holeColor);
        canvas.drawCircle(cx, cy, radius * holeRadius / 100f, paint);
        drawValues(canvas, set, total, cx, cy, radius);
    }

    private void drawValues(Canvas canvas, PieDataSet set, float total, float cx, float cy, float radius) {
        float middle = radius * (1f + holeRadius / 100f) / 2f;
        float angle = 270f;
        paint.setTextAlign(Paint.Align.CENTER);
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry entry = set.getEntryForIndex(i);
            float sweep = entry.getValue() / total * 360f;
            double mid = Math.toRadians(angle + sweep / 2);
            float x = cx + (float) Math.cos(mid) * middle, y = cy + (float) Math.sin(mid) * middle;
            float value = usePercentValues ? entry.getValue() / total * 100f : entry.getValue();
            String text = set.getValueFormatter() == null ? String.valueOf(value)
                    : set.getValueFormatter().getFormattedValue(value, entry, 0, viewPortHandler);
            paint.setColor(set.getValueTextColor());
            paint.setTextSize(set.getValueTextSize() * density);
            paint.setTypeface(set.getValueTypeface());
            canvas.drawText(text, x, y, paint);
            if (entry.getLabel() != null && !entry.getLabel().isEmpty()) {
                paint.setColor(entryLabelColor);
                canvas.drawText(entry.getLabel(), x, y + paint.getTextSize(), paint);
            }
            angle += sweep;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!highlightPerTapEnabled || data == null) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int index = indexAt(event.getX() - getWidth() / 2f, event.getY() - getHeight() / 2f);
            highlighted = index == highlighted ? -1 : index;
            invalidate();
            if (listener != null && highlighted < 0) {
                listener.onNothingSelected();
            } else if (listener != null) {
                listener.onValueSelected(data.getDataSet().getEntryForIndex(highlighted), new Highlight(highlighted,
                        data.getDataSet().getEntryForIndex(highlighted).getValue(), 0));
            }
        }
        return true;
    }

    private int indexAt(float dx, float dy) {
        PieDataSet set = data.getDataSet();
        float total = total(set);
        if (total <= 0 || Math.hypot(dx, dy) > radius()) return -1;
        float angle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360);
        for (int i = 0; i < set.getEntryCount(); i++) {
            angle -= set.getEntryForIndex(i).getValue() / total * 360f;
            if (angle < 0) return i;
        }
        return -1;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - 8 * density;
    }

    private static float total(PieDataSet set) {
        float total = 0;
        for (int i = 0; set != null && i < set.getEntryCount(); i++) {
            total += set.getEntryForIndex(i).getValue();
        }
        return total;
    }
}
