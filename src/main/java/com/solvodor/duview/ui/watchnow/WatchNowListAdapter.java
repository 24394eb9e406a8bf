/*
 * Presents one MvpPage of videos through the PagedDataCache interface. getItem and getTotalResults
 * read the page, requesting, deleting and cancelling pages do nothing, and update only logs in
 * debug mode.
 */
package com.solvodor.duview.ui.watchnow;

import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.utils.DebugLog;

import java.util.Observable;

/**
 * Data cache that is never paged; it wraps a single page of programs
 */
public class WatchNowListAdapter extends PagedDataCache {
    public static final String TAG = WatchNowListAdapter.class.getSimpleName();

    private MvpPage<Video> items;

    public WatchNowListAdapter(MvpPage<Video> list) {
        super();
        items = list;
    }

    @Override
    public Object getItem(int position) {
        return items.getItem(position);
    }

    @Override
    public void requestPage(int offset) {
    }

    @Override
    public int getTotalResults() {
        // The total equals the page size, so nothing outside this page is ever counted.
        return items.getSize();
    }

    @Override
    public void cancelAllRequests() {
    }

    @Override
    public void bindAdapter(CellAdapter adapter) {
        // Binds silently, then hands the page size to setPosition, since no later page can arrive.
        bindAdapterSilently(adapter);
        adapter.setPosition(getTotalResults());
    }

    @Override
    public void deletePage(int offset) {


    }

    @Override
    public void update(Observable observable, Object data) {
        if(debug)
            DebugLog.logDebugValue(TAG, this, "update");
    }
}
