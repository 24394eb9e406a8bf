/*
 * Gives every RecyclerView item the same right and bottom offset and no left or top offset. This
 * puts a gap after each item, including the last one.
 */
package com.solvodor.duview.ui.common.adapter;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private int rightSpacing;
    private int bottomSpacing = 0;

    public ItemSpacingDecoration(int rightSpacing) {
        this.rightSpacing = rightSpacing;
    }

    public ItemSpacingDecoration(int rightSpacing, int bottomSpacing) {
        this(rightSpacing);
        this.bottomSpacing = bottomSpacing;
    }


    @Override
    public void getItemOffsets( Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets( outRect, view, parent, state);
        // Overwrites whatever the base call left in outRect. The bottom gap stays 0 when the
        // one-argument constructor was used.
        outRect.set(0,  0, rightSpacing, bottomSpacing);
    }
}
