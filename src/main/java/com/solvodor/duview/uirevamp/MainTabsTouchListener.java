/*
 * Watches touches on the tab views for long presses. A down on a view whose tag has an entry with
 * longPressMode 1 starts a 5000 ms timer, which up, cancel or reset cancels; if the timer fires
 * first, that entry's callback gets the view. pressState (-1 idle, 1 pressing), pressedView and
 * the timer are shared between the UI thread and the timer thread. onTouch returns false, so each
 * event still reaches the view's own handling.
 */
package com.solvodor.duview.uirevamp;

import android.view.MotionEvent;
import android.view.View;

import com.solvodor.duview.utils.DebugLog;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MainTabsTouchListener implements View.OnTouchListener {

    public interface LongPressCallback {
        public void onLongPress(View v, int touchAction);
    }

    /**
     * Registration for one view tag; equality compares only tags, so an entry equals another entry
     * with the same tag or an object equal to its tag.
     */
    public class TouchEntry {
        Object tag;
        int longPressMode;
        LongPressCallback callback;

        @Override
        public boolean equals(Object o) {
            if(o instanceof TouchEntry)
                return (((TouchEntry)o).tag).equals(tag);
            else
                return o.equals(tag);
        }

    }

    /**
     * Entries keyed by view tag; a down on a view whose tag has no entry is ignored.
     */
    private HashMap<Object, TouchEntry> entries = new HashMap<>();
    private int pressState = -1;
    private View pressedView = null;
    private Timer longPressTimer;

    /**
     * Cancels any pending long press and returns to idle; MainTabsMenu calls it on every tab
     * selection.
     */
    public void reset() {
        onActionUp(null);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        DebugLog.logDebug("MainTabsMenuTouchListener", "::onTouch :" + motionEvent.getAction());
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            DebugLog.logDebug("MainTabsMenuTouchListener", "::onTouch action down");
            onActionDown(view);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            DebugLog.logDebug("MainTabsMenuTouchListener", "::onTouch action move");
            onActionMove(view);
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            DebugLog.logDebug("MainTabsMenuTouchListener", "::onTouch action Up");
            onActionUp(view);
        }

        return false;
    }

    private synchronized void onActionUp(View view) {
        // abort on long press event
        DebugLog.logDebug("MainTabsMenuTouchListener", "::actionUp");
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer.purge();
        }
        pressedView = null;
        pressState = -1;

    }

    private void onActionMove(View view) {
    }

    /**
     * A down that arrives while a press is still pending is logged and dropped, so it does not
     * restart the timer.
     */
    private void onActionDown(View view) {
        // add new touch event
        if (pressState != -1) {
            DebugLog.logDebug("MainTabsMenuTouchListener", "::actionDown an older event not finished yet");
        } else {
            Object tag = view.getTag();
            if (tag == null || !entries.keySet().contains(tag)) {
                return;
            } else {
                DebugLog.logDebug("MainTabsMenuTouchListener", "::actionDown starting an event on the view: " + tag);
                if (entries.get(tag).longPressMode == 1) {
                    startLongPress(view);
                }
            }
        }

    }

    /**
     * Any earlier timer is cancelled before a new one is made, so at most one long press is
     * pending.
     */
    private synchronized void startLongPress(View holdView) {
        DebugLog.logDebug("MainTabsMenuTouchListener", "::startLongPress");
        pressState = 1;
        pressedView = holdView;
        //start a long press callback, should be aborted with corresponding events
        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer.purge();
        }
        longPressTimer = new Timer();
        // java.util.Timer runs this on its own background thread, so the callback runs off the
        // main thread; the press state is only touched under this listener's lock.
        longPressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onLongPressTimeout();
            }
        }, 5000);
    }

    /**
     * Fires only if the press is still pending, since an up or reset in the meantime has already
     * set pressState to -1. The callback receives pressState, which is 1 here, and the state
     * returns to idle afterwards.
     */
    private synchronized void onLongPressTimeout() {
        if (pressState == 1 && pressedView != null) {
            Object tag = pressedView.getTag();
            entries.get(tag).callback.onLongPress(pressedView, pressState);
        }
        pressState = -1;
        pressedView = null;
    }
}
