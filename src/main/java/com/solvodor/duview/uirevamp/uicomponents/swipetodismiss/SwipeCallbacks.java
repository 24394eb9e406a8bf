package com.solvodor.duview.uirevamp.uicomponents.swipetodismiss;

/**
 * Callbacks of a SwipeToDeleteRecycleView.
 */
public interface SwipeCallbacks {

    /**
     * A row may be swiped away only when canDismiss allows it; onSwipeStart and onSwipeEnd frame
     * every swipe, and onDismiss comes in between when the row was swiped off the list.
     */
    interface DismissCallback {
        boolean canDismiss(int position);

        void onSwipeStart(SwipeViewHolder holder, int position);

        void onDismiss(SwipeViewHolder holder, int position);

        void onSwipeEnd(SwipeViewHolder holder, int position);
    }
}
