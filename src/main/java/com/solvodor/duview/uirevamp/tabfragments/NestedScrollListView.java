/*
 * A ListView that takes part in nested scrolling by routing each NestedScrollingChild call to a
 * NestedScrollingChildHelper, which tracks the cooperating parent and forwards scroll and fling
 * events to it.
 */
package com.solvodor.duview.uirevamp.tabfragments;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.widget.ListView;

public class NestedScrollListView extends ListView implements NestedScrollingChild
{
    private NestedScrollingChildHelper scrollHelper;

    public NestedScrollListView(Context context)
    {
        super(context);
        initScrollHelper();
    }

    public NestedScrollListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initScrollHelper();
    }

    public NestedScrollListView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initScrollHelper();
    }

    public NestedScrollListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        initScrollHelper();
    }

    private void initScrollHelper()
    {
        // The helper is created before setNestedScrollingEnabled runs, because that override and
        // every other one read scrollHelper.
        scrollHelper = new NestedScrollingChildHelper(this);
        // Nested scrolling is switched on for every instance, whichever constructor is used.
        setNestedScrollingEnabled(true);
    }

    // NestedScrollingChild methods delegate to the helper
    @Override
    public void setNestedScrollingEnabled(boolean enabled)
    {
        scrollHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled()
    {
        return scrollHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes)
    {
        // Returns true when an ancestor accepts a nested scroll along the given axes; the dispatch
        // calls below reach a parent only after that.
        return scrollHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll()
    {
        scrollHelper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent()
    {
        return scrollHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow)
    {
        // Reports the scroll the list has already applied and what is left over, so the parent can
        // use the remainder.
        return scrollHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow)
    {
        // Offers the scroll to the parent before the list acts on it; the parent's share comes
        // back in consumed.
        return scrollHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed)
    {
        // consumed tells the parent whether the list itself handled the fling.
        return scrollHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY)
    {
        // Returns true when the parent takes the whole fling, so the list should not fling itself.
        return scrollHelper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
