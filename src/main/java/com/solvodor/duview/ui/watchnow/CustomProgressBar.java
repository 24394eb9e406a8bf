/*
 * Draws a progress marker through EpgProgramHighlight in one of two modes. In the first, progress
 * is how far the current wall-clock time lies between a start and an end. In the second, it is a
 * position against a maximum. Each setter clears the other mode's fields and asks for a redraw.
 * onDraw uses the date mode when rangeStart is positive, otherwise the position mode when
 * positionValue is positive, and otherwise passes -1.
 */
package com.solvodor.duview.ui.watchnow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CustomProgressBar extends View {

    private long rangeStart = -1;
    private long rangeEnd = -1;
    private long positionValue = -1;
    private long positionMax = -1;

    RectF bounds;
    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        EpgProgramHighlight.initPaints(getResources());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)  {
        // bounds is only set here, so onDraw relies on a size change having happened first.
        bounds = new RectF(
                getPaddingLeft(),
                getPaddingTop(),
                getWidth() -getPaddingRight(),
                getHeight()-getPaddingBottom());
        super.onSizeChanged(w,h,oldw,oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int progress = -1;
        if (rangeStart > 0) {
            progress = getDrawDateProgress();
        } else if (positionValue > 0){
            progress = getDrawPositionProgress();
        }
        EpgProgramHighlight.drawTimeMarker(canvas, bounds, progress, 0);
        super.onDraw(canvas);
    }



    public void setDateRange(long rangeStart, long rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.positionMax = -1;
        this.positionValue = -1;

        invalidate();
    }

    public void setPositionRange(long positionMax, long positionValue) {
        this.rangeStart = -1;
        this.rangeEnd = -1;
        this.positionMax = positionMax;
        this.positionValue = positionValue;
        invalidate();
    }

    private int getDrawDateProgress() {
        int result = -1;
        long now = System.currentTimeMillis();
        // Outside the range the result stays -1. Example: a range of 1000 to 3000 ms, now at 2000
        // and a width of 200 give 100 px.
        if (rangeStart <= now && now <= rangeEnd){
            long range = rangeEnd - rangeStart;
            double progress = (now - rangeStart);
            result = (int)(progress * bounds.width() / range);
        }
        return result;

    }

    private int getDrawPositionProgress() {
        // Example: max 600, value 150 and width 400 give 100 px; a value above the max gives -1.
        return (positionValue <= positionMax) ?
                 (int)((double) bounds.width() * positionValue / positionMax) : -1;
    }


}
