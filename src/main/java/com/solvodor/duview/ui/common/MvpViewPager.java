/*
 * ViewPager with optional auto-advance every 10 seconds and swiping that can be switched off. Auto
 * paging runs only while autoPageChange is set and the view is attached. Attaching, or calling
 * setAutomaticPageChange(true), starts a Timer whose task posts advancePage to the main thread;
 * detaching, or setAutomaticPageChange(false), cancels and drops the Timer. On each layout, for a
 * CellAdapter whose data source is an EpgListAdapter, pages within pageRange of the current page
 * are preloaded.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.solvodor.duview.ui.watchnow.EpgListAdapter;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.util.Timer;
import java.util.TimerTask;

public class MvpViewPager extends ViewPager {
    public static boolean debugEnabled = DebugLog.debugLogging;
    public static boolean traceLogging = DebugLog.featureFlags;
    public static final String TAG = MvpViewPager.class.getSimpleName();

    private Timer autoPageTimer;
    private boolean autoPageChange = false;
    private boolean attached = false;
    /**
     * Guards against scheduling a second task on the same Timer.
     */
    private boolean timerScheduled = false;
    /**
     * Static, so every pager shares the same preload radius.
     */
    public static int pageRange = 5;
    private int[] visibleRange = {-1, -1};
    private boolean pagingEnabled = true;

    public MvpViewPager(Context context) {
        super(context);
        createTimer();
    }

    public MvpViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        createTimer();
    }

    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        PagerAdapter adapter = getAdapter();

        if (adapter instanceof CellAdapter) {
            int currentItem = getCurrentItem();
            // The window is clamped to the adapter's range. For example, current 2, pageRange 5
            // and count 6 give 0 to 5.
            int firstVisible = currentItem - pageRange;
            int lastVisible =   currentItem + pageRange;

            if (firstVisible < 0) firstVisible = 0;
            int count = getAdapter().getCount();
            if (lastVisible >= count)  lastVisible = count - 1;
            try {
                // Casting to PagedPagerAdapterBase throws if the CellAdapter is not one. The catch
                // below logs that case and skips preloading.
                if(((PagedPagerAdapterBase) adapter).getDataSource() instanceof EpgListAdapter) {
                    CellAdapter.preloadVisibleItems((CellAdapter) getAdapter(), pageRange, firstVisible, lastVisible, visibleRange, TAG, traceLogging);
                }
            } catch (Exception e)  {
                if (debugEnabled) DebugLog.logDebug(TAG, "::onLayout Exception caught "+e.getCause());
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        if (DebugLog.debugLogging) DebugLog.logDebug(TAG, "onAttachedToWindow start ");
        super.onAttachedToWindow();
        attached = true;
        // Resumes auto paging if it was turned on while the view was detached.
        if (autoPageChange) startAutoPaging();
        if (DebugLog.debugLogging) DebugLog.logDebug(TAG, "onAttachedToWindow end ");
    }

    @Override
    protected void onDetachedFromWindow() {
        if (DebugLog.debugLogging) DebugLog.logDebug(TAG, "onDetachedFromWindow start ");
        attached = false;
        stopAutoPaging();
        super.onDetachedFromWindow();
        if (DebugLog.debugLogging) DebugLog.logDebug(TAG, "onDetachedFromWindow end ");
    }

    public void setAutomaticPageChange(boolean newValue) {
        // Acts only on a change. Turning it on while detached waits for onAttachedToWindow.
        if (autoPageChange != newValue) {
            autoPageChange = newValue;
            if (autoPageChange) {
                if (attached) startAutoPaging();
            } else {
                stopAutoPaging();
            }
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
    }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            // With paging disabled, every touch reports unhandled, so swiping does nothing. An
            // exception from ViewPager's own handling is printed and also reported as unhandled.
            if (pagingEnabled)
                try {
                    return super.onTouchEvent(ev);
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                }
            return false;
        }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            if (pagingEnabled)
                return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        return false;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    private void createTimer() {
        autoPageTimer = new Timer();
    }

    // Moves to the next page, wrapping around after the last one
    private void advancePage() {
        int currentItem = getCurrentItem();

        // Wraps to the first page after the last one. For example, count 4 and current item 3 go
        // to page 0.
        if (currentItem == getAdapter().getCount() - 1) {
            setCurrentItem(0, true);
        } else {
            setCurrentItem(++currentItem, true);

        }
    }

    private void startAutoPaging() {
        if (!timerScheduled) {
            timerScheduled = true;
            if (autoPageTimer == null) createTimer();
            // The first advance comes 10 s after start, then every 10 s after that. TimerTask runs
            // on the Timer's own thread, so the page change is posted to the main looper.
            autoPageTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            advancePage();
                        }
                    });
                }
            }, 10 * 1000, 10 * 1000);
        }
    }

    private void stopAutoPaging() {
        if (autoPageTimer != null) autoPageTimer.cancel();
        // A cancelled Timer cannot be scheduled again, so the next start creates a new one
        autoPageTimer = null;
        timerScheduled = false;
    }

}
