/*
 * Lays out a list like LinearLayoutManager and, after every layout and vertical scroll, scales
 * each visible child by its distance from the list's vertical middle. A child at the centre keeps
 * full size, and one a quarter of the height away or farther shrinks to 85%. scrollToPosition is
 * redirected so the target item lands at an offset derived from the screen height.
 */
package com.solvodor.duview.player;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solvodor.duview.R;

public class MiniEpgCenterZoomLayoutManager extends LinearLayoutManager {
    // how much an item shrinks at the edge of the focus area
    private final float shrinkAmount = 0.15f;

    /**
     * Share of half the list height over which the scale falls off; 0.5 means the minimum is
     * reached a quarter of the height from the centre.
     */
    private final float focusFraction = 0.50f;

    // EPG list is centered on the screen vertically
    private final int verticalOffset;

    public MiniEpgCenterZoomLayoutManager(Context context) {
        super(context);
        // EPG is vertically centered (minus top offset).
        Resources re = context.getResources();
        int screenHeight = re.getDisplayMetrics().heightPixels;
        int topOffset = re.getDimensionPixelSize(R.dimen.player_controls_logo_layout_height);
        // E.g. a 1920 px screen with a 200 px logo area gives an offset of 860 px.
        this.verticalOffset = (screenHeight - topOffset) / 2;
    }

    @Override
    public void scrollToPosition(int position) {
        // Puts the item's top at verticalOffset from the list top instead of scrolling it just
        // into view.
        scrollToPositionWithOffset(position, verticalOffset);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // A zero-distance scroll reapplies the scaling to the freshly laid out children.
        scrollVerticallyBy(0, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // items are only zoomed in vertical orientation (1)
        if (getOrientation() == 1) {
            int scrolled = super.scrollVerticallyBy(dx, recycler, state);
            float midpoint = getHeight() / 2;
            float d = focusFraction * midpoint;
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                float childMidpoint =
                        (getDecoratedTop(child) + getDecoratedBottom(child)) / 2.f;
                // Distance is capped at d, so every item farther out gets the minimum scale.
                float percent = Math.min(d, Math.abs(midpoint - childMidpoint));
                // Maps distance 0..d linearly onto scale 1..0.85, e.g. height 1000 gives midpoint
                // 500 and d 250, so a child centred at 375 is 125 away and gets 0.925.
                float scale = computeScale(0.f, d, 1.f, 1.f - shrinkAmount, percent);
                // Pivot at the left edge, so items shrink toward the left rather than toward their
                // centre.
                child.setPivotX(0);
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
            return scrolled;
        } else {
            return 0;
        }
    }

    private float computeScale(
            float minExtent, float maxExtent, float minScale, float maxScale, float value) {
        // Linear interpolation: value at minExtent gives minScale, value at maxExtent gives
        // maxScale.
        return (maxScale - minScale) * (value - minExtent) / (maxExtent - minExtent) + minScale;
    }
}
