package com.solvodor.duview.ui.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Recycler view that stops a settling scroll on touch down and ignores requests
 * to disallow intercepting touch events.
 */

public class ParentVerticalRecyclerView extends ImprovedRecyclerView {
    public ParentVerticalRecyclerView(Context context) {
        super(context);
    }

    public ParentVerticalRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParentVerticalRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only stop fling on a touch down if the view is already settling.
        if ((ev.getAction() == MotionEvent.ACTION_DOWN)
                && (getScrollState() == SCROLL_STATE_SETTLING)) {
            // Stopping the settling scroll on touch down makes the list halt where it is, so this
            // touch starts a fresh gesture instead of riding the old fling.
            stopScroll();
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Because children can never switch interception off, a vertical drag that starts inside a
     * child can still be taken over by this list.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        // Do nothing, which disallows turning off touch events for the duration of the current touch drag.
    }
}
