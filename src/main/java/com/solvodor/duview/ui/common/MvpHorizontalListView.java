/*
 * Horizontal cell list that turns touch gestures into a scroll offset, nextX, and applies that
 * offset on each layout pass. dispatchTouchEvent first asks scrollDirectionDetector whether the
 * gesture is mostly vertical. If it is, the parent is allowed to take the gesture; otherwise the
 * parent is kept out and events reach the children and gestureDetector. Drags add their distance
 * to nextX, and flings start the Scroller. onLayout reads the Scroller, clamps nextX to [0, maxX],
 * trims the shift at either end of the data, arranges the children, and reposts itself while a
 * fling is running. scroller and gestureDetector are created only in reset, so layout and touch
 * handling depend on reset having run.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

public class MvpHorizontalListView extends HorizontalCellList {
    /**
     * Both flags are copied from DebugLog once, when the class loads.
     */
    public static boolean verboseLogging2 = DebugLog.debugLogging;
    public static boolean traceLogging = DebugLog.featureFlags;
    public static final String TAG2 = MvpHorizontalListView.class.getSimpleName();

    /**
     * The fling animator. handleFling starts it, handleDown stops it, and onLayout reads its
     * current x while it runs.
     */
    protected Scroller scroller;
    private GestureDetector gestureDetector;
    public HorizontalScrollListener scrollListener;
    private GestureDetector.OnGestureListener gestureListener;

    public boolean scrollEnabled = true;
    /**
     * A value of -1 means no width is cached yet. cellWidthAt fills it, and setCellWidth clears it
     * again.
     */
    private int cachedCellWidth = -1;

    /**
     * The x of the last ACTION_DOWN. ACTION_UP compares against it to tell a drag of more than 10
     * px from a tap.
     */
    private float lastTouchX = 0;

    public MvpHorizontalListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHorisontalScrollListener(HorizontalScrollListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public interface HorizontalScrollListener {
        void onScrolled(MvpHorizontalListView view, int item);
    }

    /**
     * Created during field initialisation, which runs after the super constructor, so getContext()
     * already returns the view's context.
     */
    private GestureDetector scrollDirectionDetector = new GestureDetector(getContext(), new ScrollDirectionListener());

    // Reports a scroll as handled when it is mostly vertical
    class ScrollDirectionListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // Mostly vertical means the vertical distance is strictly larger. For example,
            // distances of 3 and 8 give true, while equal distances give false.
            return Math.abs(distanceY) > Math.abs(distanceX);
        }
    }

    @Override
    public synchronized void reset() {
        if (traceLogging) {
            DebugLog.logDebug(TAG2, "initView ");
        }
        super.reset();
        this.gestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(final MotionEvent e) {
                return handleDown(e);
            }

            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                                   final float velocityY) {
                return handleFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX,
                                    final float distanceY) {

                // nextX is shared with onLayout and handleFling, and both of them also lock on
                // this view.
                synchronized (MvpHorizontalListView.this) {
                    // GestureDetector reports distanceX as the previous x minus the current x. A
                    // finger moving left therefore raises nextX, and the content moves left.
                    nextX += (int) distanceX;
                }
                requestLayout();

                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(final MotionEvent e) {
                // Hit-tests each child with raw screen coordinates. Child i maps to adapter
                // position leftViewIndex + 1 + i, because child 0 holds position leftViewIndex +
                // 1. For example, leftViewIndex 4 and i 2 give position 7.
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (AppUtils.isPointInView((int) e.getRawX(), (int) e.getRawY(), child)) {
                        if (onItemClickListener != null) {
                            onItemClickListener.onItemClick(MvpHorizontalListView.this, child, leftViewIndex + 1 + i, adapter.getItemId(leftViewIndex + 1 + i));
                        }
                        if (onItemSelectedListener != null) {
                            onItemSelectedListener.onItemSelected(MvpHorizontalListView.this, child, leftViewIndex + 1 + i, adapter.getItemId(leftViewIndex + 1 + i));
                        }
                        // Only the first child that contains the point is reported.
                        break;
                    }
                }
                // The tap counts as handled even when no child was hit.
                return true;
            }

            @Override
            public void onLongPress(final MotionEvent e) {
                // Uses the same child-to-position mapping as a single tap.
                int childCount = getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = getChildAt(i);
                    if (AppUtils.isPointInView((int) e.getRawX(), (int) e.getRawY(), child)) {
                        if (onItemLongClickListener != null) {
                            onItemLongClickListener.onItemLongClick(MvpHorizontalListView.this, child, leftViewIndex + 1 + i, adapter.getItemId(i + (leftViewIndex + 1)));
                        }
                        break;
                    }
                }
            }
        };
        scroller = new Scroller(getContext());
        gestureDetector = new GestureDetector(getContext(), gestureListener);
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
    }

    @Override
    protected synchronized void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (adapter == null) {
            return;
        }
        // Rebinds each shown child in place by passing it to adapter.getView for positions
        // leftViewIndex + 1 up to rightViewIndex - 1. The returned view is not used, so the
        // adapter has to update the view it is given.
        if (dataChanged) {
            int childCount = 0;
            for (int i = leftViewIndex + 1; i < rightViewIndex; i++) {
                View child = getChildAt(childCount);
                adapter.getView(i, child, this);
                childCount++;
            }
            dataChanged = false;
        }


        // While a fling is running, its current position replaces the offset built up by drags.
        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
            if (DebugLog.debugLogging) DebugLog.logDebug(TAG2, "onLayout mNextX from scroller: " + nextX);
        }

        // Clamps nextX to the scroll range [0, maxX].
        if (nextX <= 0) {
            nextX = 0;
        }
        if (nextX >= maxX) {
            nextX = maxX;
            if (DebugLog.debugLogging) DebugLog.logDebug(TAG2, "onLayout mNextX too big moved to mMaxX: " + nextX);
        }

        int childCount = getChildCount();
        if (childCount > 0) {
            View lastView = getChildAt(childCount - 1);
            View firstView = getChildAt(0);
            // dx is the pixel shift the children will get. A positive value moves the content to
            // the right.
            int dx = currentX - nextX;
            int toPosition = dx + lastView.getRight();
            // When the last adapter item is already laid out, the shift is cut so its right edge
            // stays flush with the view's right edge, and the fling stops. Example: width 1000,
            // last right 1050, dx -100 gives toPosition 950, so dx becomes -50 and nextX = currentX
            // + 50.
            if ((toPosition < getWidth()) & (rightViewIndex == adapter.getCount())) {
                dx = getWidth() - lastView.getRight();
                nextX = currentX - dx;
                scroller.forceFinished(true);
                if (DebugLog.debugLogging)
                    DebugLog.logDebug(TAG2, "onLayout reached scroller end -> mNextX: " + nextX + " /n mCurrentX: " + currentX + "/m dx: " + dx);
            }
            // When the first adapter item is shown (leftViewIndex -1) and would move right of the
            // left edge, nextX grows by that gap, so the item's left edge ends at 0. For example,
            // left 0, currentX 200 and nextX 150 give dx 50, and nextX becomes 200.
            toPosition = firstView.getLeft() + dx;
            if (toPosition > 0 & (leftViewIndex == -1)) {
                nextX = nextX + toPosition;
                if (DebugLog.debugLogging) DebugLog.logDebug(TAG2, "onLayout from start: mNextX: " + nextX);
            }
        }

        // Children are arranged only after nextX has passed every clamp above.
        arrangeViews();
        updateScrollRange();

        // Each pass posts the next one while the fling is unfinished, which animates the fling one
        // frame at a time.
        if (!scroller.isFinished()) {
            post(new Runnable() {

                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    @Override
    protected int cellWidthAt(int position) {
        if (cachedCellWidth == -1) {
            cachedCellWidth = super.cellWidthAt(0);
        }
        return cachedCellWidth;
    }

    @Override
    public void setCellWidth(int cellWidth) {
        cachedCellWidth = -1;
        super.setCellWidth(cellWidth);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean consume = false;
        if (scrollDirectionDetector.onTouchEvent(event)) {
            // Lets the parent intercept, so a vertical scroll can go to it.
            getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (traceLogging) DebugLog.logDebug(TAG2, "ACTION_DOWN ");
                    // Stops the parent from intercepting, so a horizontal drag stays with this
                    // view.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    lastTouchX = event.getX();
                    break;
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(false);
                    if (traceLogging) DebugLog.logDebug(TAG2, "ACTION_UP ");
                    // If the finger moved more than 10 px from the down point, ACTION_UP goes only
                    // to gestureDetector and not to the children, so the drag is not taken as a
                    // child tap. For example, down at 100 and up at 115 is a 15 px move.
                    if (Math.abs(event.getX() - lastTouchX) > 10) {
                        consume = gestureDetector.onTouchEvent(event);
                        if (traceLogging) DebugLog.logDebug(TAG2, "handled ");
                        return consume;
                    }

                    break;
            }
            boolean processed = super.dispatchTouchEvent(event);
            // The non-short-circuit | makes gestureDetector see the event even when a child has
            // already consumed it.
            consume = processed | gestureDetector.onTouchEvent(event);
        }
        return consume;
    }

    protected boolean handleFling(final MotionEvent e1, final MotionEvent e2, final float velocityX,
                                  final float velocityY) {
        synchronized (MvpHorizontalListView.this) {
            scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
        }
        requestLayout();

        return true;
    }

    protected boolean handleDown(final MotionEvent e) {
        // A touch down stops any running fling, so the finger catches the list.
        scroller.forceFinished(true);
        return true;
    }

    private void updateScrollRange() {
        // Reports leftViewIndex + 1 as the first shown position. Nothing is reported while
        // leftViewIndex is -1, so position 0 is never reported.
        if ((scrollListener != null) && (leftViewIndex >= 0)) {
            scrollListener.onScrolled(this, leftViewIndex + 1);
        }
    }
}
