/*
 * Feeds program rows from a paginator. getItem reads the current paginator, and the adapter
 * observes the paginator's cell model so that every change invalidates the rows. The row count is
 * not taken from the paginator; it is set explicitly through setCount. setPaginator and
 * disconnectPaginator must be paired, as ProgramListView does when rebinding, so that only one
 * observer registration is live.
 */
package com.solvodor.duview.ui.watchnow.programHorizontalList;

import com.solvodor.duview.R;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.ui.common.HorizontalTableAdapter;
import com.solvodor.duview.ui.common.PagedPagerAdapter;
import com.solvodor.duview.utils.DebugLog;

import java.util.Observable;
import java.util.Observer;

/**
 * Adapter for the program list that reads its items from a paginator
 * and refreshes whenever the paginator's storage changes.
 */

public class ProgramListAdapter extends HorizontalTableAdapter<ProgramInfo> implements Observer {
    private static String TAG = ProgramListAdapter.class.getSimpleName();
    private PagedPagerAdapter paginator;
    private int count = 0;

    public ProgramListAdapter() {
        super(ProgramInfo.class, 1);

        int mViewIds[] = {
                R.id.body_view
        };
        setSizes(mViewIds);
    }

    public void setCount(int count){
        DebugLog.logDebug(TAG, "::setCount setting count:" + count);
        this.count = count;

        super.setPosition(count);

        invalidateData();
    }

    @Override
    public int getCount() {
        return count;
    }

    public void setPaginator(PagedPagerAdapter paginationAdapter){
        DebugLog.logDebug(TAG, "::setPaginatorAdapter");
        try{

            paginator = paginationAdapter;
            // Passing null throws inside the try: the error is only printed, and paginator stays
            // null.
            paginator.getCellModel().addObserver(this);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void disconnectPaginator(){
        DebugLog.logDebug(TAG, "::disconnectPaginationAdapter");
        try{

            // With no paginator bound, the exception is caught and printed, so a second call
            // changes nothing.
            paginator.getCellModel().deleteObserver(this);
            paginator = null;

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public Object getItem(int index) {
        Object obj = null;
        try{

            // Before setPaginator, or after disconnectPaginator, paginator is null and this
            // returns null instead of throwing.
            obj = paginator.getItem(index);

        }catch(Exception e){
            e.printStackTrace();
        }
        return obj;
    }

    @Override
    public void update(Observable observable, Object data) {
        invalidateData();
    }
}
