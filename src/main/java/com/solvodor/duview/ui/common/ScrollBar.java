/*
 * Draws a horizontal scrollbar inside the padding box and hides it after scrolling stops.
 * setScrollPx and onSizeChanged both recompute the thumb width and the ratio between track pixels
 * and content pixels. scrollTo turns a content position into a thumb offset with that ratio. Each
 * move redraws the bar and restarts a 500 ms timer on a Handler, whose task sets pendingHide so
 * onDraw stops painting until the next move.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.solvodor.duview.utils.DebugLog;

/**
 * Implements a scrollbar view whose thumb moves according to the scroll offset of another view.
 * <p/>
 * {@link #setScrollPx(int)} sets the scrollable length of the tracked content. {@link #scrollTo(int)} moves
 * the thumb of the scrollbar.
 */

public class ScrollBar extends View {

    private static String TAG = ScrollBar.class.getSimpleName();
    private static Boolean DEBUG = DebugLog.debugLogging;

    private Handler handler;
    private Paint trackPaint;
    private Paint thumbPaint;
    private Rect trackRect;
    private Rect thumbRect;

    private int trackWidth;
    private int trackHeight;
    private int thumbWidth;
    private int contentLength;
    private int scrollOffset;
    // 0 means no scroll
    private float scaleFactor;
    /**
     * True once the hide timer has fired; onDraw draws nothing while it is set.
     */
    private boolean pendingHide;

    private Runnable hideRunnable;

    public ScrollBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        trackPaint = new Paint();
        thumbPaint = new Paint();
        trackRect = new Rect();
        thumbRect = new Rect();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                pendingHide = true;
                redraw();
            }
        };
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        // Track size is the view size less padding on each side, and the track rect starts at the
        // top-left padding corner.
        trackWidth = w - getPaddingRight() - getPaddingLeft();
        trackHeight = h - getPaddingBottom() - getPaddingTop();

        trackRect.top = getPaddingTop();
        trackRect.left = getPaddingLeft();
        trackRect.bottom = trackRect.top + trackHeight;
        trackRect.right = trackRect.left + trackWidth;

        // The thumb depends on the track width, so it is recomputed whenever the size changes.
        updateScale();
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (!pendingHide) {
            canvas.drawRect(trackRect, trackPaint);
            canvas.drawRect(thumbRect, thumbPaint);
        }
    }

    /**
     * Set the new scroll width
     *
     * @param scrollLength of the generic element
     */
    public void setScrollPx(final int scrollLength) {
        contentLength = scrollLength;
        updateScale();
    }

    /**
     * Move the thumb of the scrollbar to the new relative position (of the element that the scrollbar tracks).
     *
     * @param position in pixels of the tracked element
     */
    public void scrollTo(final int position) {

        if (DEBUG) DebugLog.logDebug(TAG, "Scroll To new Position: " + position);

        // With a ratio of 0 the content fits, so calls are ignored and the bar keeps its state.
        // Example: ratio 0.25 and position 400 give offset 100.
        if (scaleFactor != 0) {
            final int newOffset = (int) (position * scaleFactor);
            if (newOffset != scrollOffset) {
                scrollOffset = newOffset;
                applyScroll();
            } else {
                // An unchanged offset does not move the thumb but still shows the bar and restarts
                // the hide timer.
                scheduleHide(true);
            }
        }
    }

    private void updateScale() {
        // Example: track 200 and content 800 give a thumb of 200*200/800 = 50 px and a ratio of
        // 0.25; content of 200 or less makes the thumb fill the track.
        if (contentLength <= trackWidth) {
            thumbWidth = trackWidth;
            scaleFactor = 0;
        } else {
            thumbWidth = (trackWidth * trackWidth / contentLength);
            scaleFactor = ((float) trackWidth / contentLength);
        }

        updateThumbRect();
    }

    private void updateThumbRect() {

        thumbRect.top = trackRect.top;
        // The stored offset is reused here, so after a rescale the thumb keeps its old offset
        // until the next scrollTo.
        thumbRect.left = trackRect.left + scrollOffset;
        thumbRect.bottom = trackRect.bottom;
        thumbRect.right = thumbRect.left + thumbWidth;

        // Only the right edge is clamped to the track; the left edge follows the offset.
        if (thumbRect.right > trackRect.right) {
            thumbRect.right = trackRect.right;
        }


        if (DEBUG) DebugLog.logDebug(TAG, "recalculated scrollrect: " + thumbRect);
    }

    private void applyScroll() {
        updateThumbRect();
        scheduleHide(false);
        redraw();
    }

    /**
     * Makes the bar visible, drops any pending hide and posts a new one for 500 ms later;
     * cancelCurrent asks for an immediate redraw, which applyScroll does on its own.
     */
    private void scheduleHide(final boolean cancelCurrent) {
        pendingHide = false;
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, 500);
        if (cancelCurrent) {
            redraw();
        }
    }

    private void redraw() {
        invalidate();
        requestLayout();
    }
}
