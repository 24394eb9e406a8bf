/*
 * Makes a RecyclerView claim a touch gesture only after the finger has moved farther than the
 * touch slop along an axis the layout manager can scroll, so taps and off-axis drags still reach
 * child views. onInterceptTouchEvent records where the tracked pointer went down and measures the
 * distance on each move. It still passes events to the base class so that class can do its own
 * drag tracking. setScrollingTouchSlop keeps the locally held slop in step with the base class.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class ImprovedRecyclerView extends RecyclerView {

    /**
     * Pointer whose movement is measured; it is replaced whenever another finger goes down.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private int downX;
    private int downY;
    /**
     * Distance in pixels that a move must exceed before scrolling is considered; it starts as the
     * scaled default slop.
     */
    private int touchSlop;

    public ImprovedRecyclerView(Context context) {
        this(context, null);
    }

    public ImprovedRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImprovedRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public void setScrollingTouchSlop(int slopConstant) {
        super.setScrollingTouchSlop(slopConstant);
        final ViewConfiguration vc = ViewConfiguration.get(getContext());
        switch (slopConstant) {
            case TOUCH_SLOP_DEFAULT:
                touchSlop = vc.getScaledTouchSlop(); break;

            case TOUCH_SLOP_PAGING:
                touchSlop = vc.getScaledPagingTouchSlop(); break;

            // Any other constant leaves the current slop unchanged.
            default: break;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        boolean interceptRequest = false;

        switch (action) {

            case MotionEvent.ACTION_DOWN:
                // Remember location of down touch
                activePointerId = ev.getPointerId(0);
                // Adding 0.5 before the cast rounds the non-negative coordinate to the nearest
                // pixel instead of truncating it.
                downX = (int) (ev.getX() + 0.5f);
                downY = (int) (ev.getY() + 0.5f);
                // The down event always goes to the base class, so its own drag tracking starts
                // from the same point.
                interceptRequest = super.onInterceptTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE: {
                final int index = ev.findPointerIndex(activePointerId);
                // The tracked pointer is not in this event, so nothing is intercepted.
                if (index < 0) return interceptRequest;

                int x = (int) (ev.getX(index) + 0.5f);
                int y = (int) (ev.getY(index) + 0.5f);
                // The slop test applies only before a drag starts; while a drag is already under
                // way, the base class alone decides.
                if (getScrollState() != SCROLL_STATE_DRAGGING) {
                    final int dx = x - downX;
                    final int dy = y - downY;
                    boolean startScroll = false;
                    final boolean canScrollHorizontally = getLayoutManager().canScrollHorizontally();
                    final boolean canScrollVertically = getLayoutManager().canScrollVertically();
                    // A horizontal drag counts when it passes the slop and either outweighs the
                    // vertical distance or the list can also scroll vertically. Example: for a
                    // horizontal-only list with slop 8, dx 20 and dy 30, nothing is intercepted,
                    // so the mostly vertical gesture stays with the child.
                    if (canScrollHorizontally && Math.abs(dx) > touchSlop && (Math.abs(dx) >= Math.abs(dy) || canScrollVertically)) {
                        startScroll = true;
                    }
                    if (canScrollVertically && Math.abs(dy) > touchSlop && (Math.abs(dy) >= Math.abs(dx) || canScrollHorizontally)) {
                        startScroll = true;
                    }
                    // Even past the slop, the base class must also agree to intercept, which keeps
                    // its scroll state consistent with this decision.
                    if (startScroll && super.onInterceptTouchEvent(ev)) {
                        interceptRequest = true;
                    }
                }
                else interceptRequest = super.onInterceptTouchEvent(ev);
                break;
            }

            case MotionEvent.ACTION_POINTER_DOWN:
                final int actionIndex = ev.getActionIndex();
                // A new finger becomes the tracked pointer, and its position becomes the new
                // starting point for measuring distance.
                activePointerId = ev.getPointerId(actionIndex);
                downX = (int) (ev.getX(actionIndex) + 0.5f);
                downY = (int) (ev.getY(actionIndex) + 0.5f);
                interceptRequest = super.onInterceptTouchEvent(ev);
                break;

            default:
                interceptRequest = super.onInterceptTouchEvent(ev);
        }
        return interceptRequest;
    }
}
