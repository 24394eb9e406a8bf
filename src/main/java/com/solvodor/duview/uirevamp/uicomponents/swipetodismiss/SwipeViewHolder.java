package com.solvodor.duview.uirevamp.uicomponents.swipetodismiss;

import android.support.v7.widget.RecyclerView;

/**
 * The row of a SwipeToDeleteRecycleView that is being swiped, as the dismiss callbacks get it.
 */
public class SwipeViewHolder {

    public final RecyclerView.ViewHolder holder;

    public SwipeViewHolder(RecyclerView.ViewHolder holder) {
        this.holder = holder;
    }
}
