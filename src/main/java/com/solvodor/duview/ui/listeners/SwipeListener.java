/*
 * Turns a view's touches into swipe calls by feeding each one to a GestureDetector whose fling
 * handler drops short, slow or mostly vertical flings and calls onSwipeLeft or onSwipeRight, which
 * subclasses override.
 */
package com.solvodor.duview.ui.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that reports horizontal flings as left and right swipes; the user overrides the
 * side it handles.
 */
public class SwipeListener implements View.OnTouchListener {

    private static final int MIN_DISTANCE = 100;
    private static final int MIN_VELOCITY = 100;

    private final GestureDetector detector;

    public SwipeListener(Context context) {
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event makes onTouch consume it, so the view keeps
                // getting the rest of the gesture and onFling can fire at all.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                float dx = end.getX() - start.getX();
                // Rejects a fling whose vertical travel exceeds its horizontal travel, that moves
                // under 100 pixels across, or whose horizontal speed is under 100 pixels per
                // second.
                if (Math.abs(dx) < Math.abs(end.getY() - start.getY()) || Math.abs(dx) < MIN_DISTANCE
                        || Math.abs(velocityX) < MIN_VELOCITY) {
                    return false;
                }
                // A positive dx means the finger moved right: for example, a start at x 50 and an
                // end at x 300 gives dx 250 and onSwipeRight.
                if (dx > 0) {
                    onSwipeRight();
                } else {
                    onSwipeLeft();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }
}
