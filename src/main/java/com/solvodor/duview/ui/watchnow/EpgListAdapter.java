/*
 * Serves a fully loaded ChannelSchedule through the PagedDataCache interface. Items and the total
 * come straight from the schedule, the paging and cancel hooks do nothing, and observer updates
 * are only logged when debug is on.
 */
package com.solvodor.duview.ui.watchnow;

import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.utils.DebugLog;

import java.util.Observable;

public class EpgListAdapter extends PagedDataCache {
    public static final String TAG = EpgListAdapter.class.getSimpleName();

    private ChannelSchedule items;

    public EpgListAdapter(ChannelSchedule list) {
        super();
        items = list;
    }

    @Override
    public Object getItem(int position) {
        return items.getProgram(position);
    }

    @Override
    public void requestPage(int offset) {

    }

    @Override
    public int getTotalResults() {
        return items.getProgramCount();
    }

    @Override
    public void cancelAllRequests() {
    }

    @Override
    public void bindAdapter(CellAdapter adapter) {
        // Binds without the usual notification, then hands the program count to setPosition, as
        // there are no further pages to request.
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
