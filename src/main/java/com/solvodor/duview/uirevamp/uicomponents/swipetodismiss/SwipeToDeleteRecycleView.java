/*
 * Turns a RecyclerView into a list whose rows can be swiped left or right to be dismissed. An
 * ItemTouchHelper drives SwipeHandler, which asks the dismiss callback for each row whether a
 * swipe may begin. When a swipe begins, SwipeHandler wraps the row in a SwipeViewHolder and
 * reports start, dismissal and end to the callback through the shared swipes map. A row attached
 * to the window also gets the click listener if it has none of its own.
 */
package com.solvodor.duview.uirevamp.uicomponents.swipetodismiss;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.AttributeSet;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * A list whose rows are deleted by swiping them sideways, as the dismiss callback allows. A tap on
 * a row that handles no click itself goes to the click listener.
 */
public class SwipeToDeleteRecycleView extends RecyclerView {

    private SwipeCallbacks.DismissCallback dismissCallback;
    private View.OnClickListener clickListener;
    /**
     * Rows whose swipe has begun, mapped to the wrapper given to onSwipeStart, so onDismiss and
     * onSwipeEnd receive that same object; entries leave in clearView.
     */
    private final Map<ViewHolder, SwipeViewHolder> swipes = new HashMap<>();

    public SwipeToDeleteRecycleView(Context context) {
        this(context, null);
    }

    public SwipeToDeleteRecycleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeToDeleteRecycleView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        new ItemTouchHelper(new SwipeHandler()).attachToRecyclerView(this);
        addOnChildAttachStateChangeListener(new OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // A row is given the listener only when it is attached and only if it has no
                // listener yet, so a listener set later reaches only rows attached afterwards that
                // still have none.
                if (clickListener != null && !view.hasOnClickListeners()) {
                    view.setOnClickListener(clickListener);
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public void setDismissCallback(SwipeCallbacks.DismissCallback callback) {
        this.dismissCallback = callback;
    }

    public void setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    private class SwipeHandler extends ItemTouchHelper.SimpleCallback {

        SwipeHandler() {
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }

        @Override
        public int getSwipeDirs(RecyclerView recyclerView, ViewHolder viewHolder) {
            int position = viewHolder.getAdapterPosition();
            // canDismiss is asked before a swipe starts; the swipe under way (which the callback counts) may end.
            if (dismissCallback == null || position == NO_POSITION || !swipes.containsKey(viewHolder) && !dismissCallback.canDismiss(position)) {
                // && binds tighter than ||, so a row already in swipes skips canDismiss. Returning
                // 0 gives the row no swipe direction when no callback is set, when the holder has
                // no adapter position, or when canDismiss refuses.
                return 0;
            }
            // Otherwise the LEFT and RIGHT directions given in the constructor apply.
            return super.getSwipeDirs(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder from, ViewHolder to) {
            // Drag directions are 0, so rows are not dragged; false refuses any move.
            return false;
        }

        @Override
        public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            // Only the start of a swipe is recorded, and only while a callback is set; the end of
            // the swipe is handled in clearView.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && viewHolder != null && dismissCallback != null) {
                SwipeViewHolder swiping = new SwipeViewHolder(viewHolder);
                swipes.put(viewHolder, swiping);
                dismissCallback.onSwipeStart(swiping, viewHolder.getAdapterPosition());
            }
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int direction) {
            if (dismissCallback != null) {
                SwipeViewHolder swiped = swipes.get(viewHolder);
                // A swipe that began while no callback was set has no entry, so a fresh wrapper is
                // passed instead.
                dismissCallback.onDismiss(swiped != null ? swiped : new SwipeViewHolder(viewHolder), viewHolder.getAdapterPosition());
            }
        }

        @Override
        public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // The entry is removed even when no callback is set. onSwipeEnd fires only for swipes
            // that onSwipeStart saw, and the position may be NO_POSITION once onDismiss has
            // removed the item.
            SwipeViewHolder ended = swipes.remove(viewHolder);
            if (ended != null && dismissCallback != null) {
                dismissCallback.onSwipeEnd(ended, viewHolder.getAdapterPosition());
            }
        }
    }
}
