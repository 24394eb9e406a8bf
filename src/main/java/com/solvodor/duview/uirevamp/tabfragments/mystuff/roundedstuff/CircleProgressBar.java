package com.solvodor.duview.uirevamp.tabfragments.mystuff.roundedstuff;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.solvodor.duview.R;
import com.solvodor.duview.Styleables;

/**
 * Draws a circular gauge as two stroked arcs over a 270-degree span: a full background track and a
 * progress arc whose sweep is progress scaled against max. onMeasure forces a square size and sets
 * the arc bounds that onDraw uses. Setters that change geometry therefore also request layout,
 * while setters that only change values just invalidate. setProgressWithAnimation drives
 * setProgress through an ObjectAnimator.
 */
public class CircleProgressBar extends View {
    private float strokeWidth = 4;
    private float progress = 0;
    private int min = 0;
    private int max = 100;
    private int startAngle = -90;
    private int color = Color.DKGRAY;
    private Paint backgroundPaint;
    private Paint progressPaint;
    private RectF progressBounds;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        backgroundPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeWidth(strokeWidth);
        invalidate();
        // requestLayout reruns onMeasure, which recomputes progressBounds with the new half-stroke
        // inset.
        requestLayout();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public int getMin() {
        return min;
    }

    public void setMin(int min) {
        this.min = min;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        // The track uses the same color at 30 percent of its alpha. An opaque color with alpha 255
        // gives round(76.5) = 77 in withAlpha.
        backgroundPaint.setColor(withAlpha(color, 0.3f));
        progressPaint.setColor(color);
        invalidate();
        requestLayout();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        progressBounds = new RectF();
        // Values are read by index into the styleable array passed here. Each one keeps its field
        // default when the attribute is absent, and recycle() sits in finally so the TypedArray is
        // returned even if a read throws.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, Styleables.StyleableAttrs.CircleProgressBar, 0, 0);
        try {
            strokeWidth = attributes.getDimension(3, strokeWidth);
            progress = attributes.getFloat(2, progress);
            color = attributes.getInt(4, color);
            min = attributes.getInt(1, min);
            max = attributes.getInt(0, max);
        } finally {
            attributes.recycle();
        }
        // Both paints take their colors from color resources. The color attribute read above is
        // only stored in the field, and it reaches the paints when setColor is called.
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.primary_vs_lightGray));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.magenta_vs_primary));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Mirror horizontally so the arc grows in the opposite direction
        canvas.scale(-1, 1, super.getWidth() * 0.5f, super.getHeight() * 0.5f);
        super.onDraw(canvas);
        // The sweep is 270 * progress / max degrees in float arithmetic, so progress 50 with max
        // 100 gives 135 degrees.
        float angle = 270 * progress / max;
        // startAngle -90 is the top of the circle, because Canvas angles start at 3 o'clock and
        // grow clockwise. The track always sweeps the full 270 degrees, and the progress arc is
        // drawn over it.
        canvas.drawArc(progressBounds, startAngle, 270, false, backgroundPaint);
        canvas.drawArc(progressBounds, startAngle, angle, false, progressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
        // The bounds are inset by half the stroke on every side so the stroke, which is centered
        // on the path, stays inside the view. A 100 px view with stroke 4 gets the rectangle from
        // 2,2 to 98,98.
        progressBounds.set(0 + strokeWidth / 2f, 0 + strokeWidth / 2f, size - strokeWidth / 2f, size - strokeWidth / 2f);
    }

    public int withAlpha(int color, float alpha) {
        return android.graphics.Color.argb(Math.round(android.graphics.Color.alpha(color) * alpha),
                android.graphics.Color.red(color),
                android.graphics.Color.green(color),
                android.graphics.Color.blue(color));
    }

    public void setProgressWithAnimation(float progress) {
        // With a single target value, the animator reads the start from getProgress() and sets
        // each frame through setProgress(), which redraws. The change takes 1.5 s and slows toward
        // the end.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "progress", progress);
        animator.setDuration(1500);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
    }
}
