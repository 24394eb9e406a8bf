/*
 * Adapter for the related strip. It reports a count set from outside and fetches each item from a
 * PagedPagerAdapter by pager position. It observes the paginator's cell model and invalidates its
 * data on every change, so cells rebind as pages arrive. setPaginatorAdapter registers the
 * observer and release2 removes it; release2 needs a paginator to have been set first.
 */
package com.solvodor.duview.ui.vodcategories.related;

import com.solvodor.duview.R;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.HorizontalTableAdapter;
import com.solvodor.duview.ui.common.PagedPagerAdapter;
import com.solvodor.duview.utils.DebugLog;

import java.util.Observable;
import java.util.Observer;

public class RelatedHorizontalListAdapter extends HorizontalTableAdapter<Video> implements Observer {
    private static String TAG = "RelatedHorizontalListAdapter";

    private PagedPagerAdapter paginator;
    private int count = 0;

    public RelatedHorizontalListAdapter() {
        super(Video.class, 1);
        setSizes(new int[]{R.id.item_image});
    }


    /**
     * Besides storing the count, it passes the count to setPosition and invalidates the data so
     * the cells are rebuilt.
     */
    public void setCount(int count) {
        DebugLog.logDebug(TAG,"::setCount setting count:"+count);
        this.count = count;
        super.setPosition(count);
        invalidateData();
    }

    @Override
    public int getCount() {
        return count;
    }

    public void setPaginatorAdapter(PagedPagerAdapter paginator) {
        DebugLog.logDebug(TAG,"::setPaginatorAdapter");
        this.paginator = paginator;
        this.paginator.getCellModel().addObserver(this);
    }

    public void release2() {
        paginator.getCellModel().deleteObserver(this);
        paginator = null;
    }

    @Override
    public Object getItem(int position) {
        return this.paginator.getItem(position);
    }

    @Override
    public void update(Observable observable, Object data) {
        invalidateData();
    }

}
