/*
 * Vertical list view that, on every scroll change, passes the first and last visible positions to
 * CellAdapter.preloadVisibleItems so items near the view can be preloaded. Only adapters that are
 * CellAdapter instances take part. Each instance keeps its own visibleRange for the helper, while
 * preloadCount is shared by every instance.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.util.AttributeSet;

import com.solvodor.duview.uirevamp.tabfragments.NestedScrollListView;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

public class MvpVerticalListView extends NestedScrollListView {
    public static boolean verboseLogging = DebugLog.debugLogging;
    public static boolean traceLogging = DebugLog.featureFlags;
    public static final String TAG = MvpVerticalListView.class.getSimpleName();
    /**
     * Static, so a change applies to every instance.
     */
    public static int preloadCount = 10;

    /**
     * Per-instance state passed to CellAdapter.preloadVisibleItems on each call. It starts as {-1,
     * -1}.
     */
    private int[] visibleRange = {-1, -1};

    public MvpVerticalListView(final Context context) {
        super(context);
    }

    public MvpVerticalListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MvpVerticalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (traceLogging) DebugLog.logDebugValue(TAG, this, "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Other adapter types skip preloading.
        if (getAdapter() instanceof CellAdapter) {
            CellAdapter.preloadVisibleItems((CellAdapter) getAdapter(), preloadCount, getFirstVisiblePosition(), getLastVisiblePosition(), visibleRange, TAG, traceLogging);
        }
    }

}
