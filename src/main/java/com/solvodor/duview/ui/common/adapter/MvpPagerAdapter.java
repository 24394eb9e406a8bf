/*
 * Feeds RecyclerView cells from a paged data cache that sits inside a model object. attachContent
 * takes the cache from the model's value, binds this adapter to it and sets the item count from
 * the cache's total results. When the total is still unknown (-1), it also asks the cache for the
 * first page. Items are then read from the cache by index until detach unbinds it. The list helper
 * passed to setContentHolder is only stored.
 */
package com.solvodor.duview.ui.common.adapter;

import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.utils.DebugLog;

public class MvpPagerAdapter<TemplateType> extends MvpRecyclerAdapter {


    // data source model
    private PagedDataCache<TemplateType> dataSource;
    private MvpObject2 contentHolder;
    private ViewHelper listHolder;

    public MvpPagerAdapter(Class modelClass, CellListener listener){
        super(modelClass, listener);
    }

    /** The hosting list's views (its loading and empty-list views), as the list hands them in. */
    public void setContentHolder(ViewHelper listHolder) {
        this.listHolder = listHolder;
    }

    public void attachContent( MvpObject2 newContent){
        this.contentHolder = newContent;
        // The model's value must be a PagedDataCache or this cast throws. A null value leaves the
        // adapter with no source, so getItem returns null and nothing is bound.
        this.dataSource = (PagedDataCache<TemplateType>) newContent.getValue();
        if( dataSource != null) {
            dataSource.bindAdapter(this);
            int pos = dataSource.getTotalResults();
            setPosition(pos);

            // -1 means no page has loaded yet. setPosition keeps it as -1, which getItemCount
            // shows as 0 rows, and page 0 is requested so a real total can arrive.
            if( pos == -1)
                dataSource.requestPage(0);
        }
    }

    // detach current data source - reuse the adapter
    public void detach(){
        // After this the cache no longer holds the adapter, and the adapter can be attached to
        // other content.
        if( this.dataSource != null){
            // un-bind views
            this.dataSource.unbindAdapter(this);
            this.dataSource = null;
        }
    }

    // unbind - remove ref
    @Override
    protected void finalize() throws Throwable {
        DebugLog.logDebug("MvpRecyclerViewPagAdapter", "finalize");
        // Unbinds from the cache when the adapter is collected, in case detach was never called.
        detach();
        super.finalize();
    }

    // page data binding
    @Override
    public <T> T getItem(int index) {
        // Returns null while no cache is attached, for example after detach.
        return this.dataSource == null ? null : (T) this.dataSource.getItem(index);
    }

    @Override
    public MvpObject2 getCellModel() {
        // The model given to attachContent, or null before the first attach.
        return this.contentHolder;
    }
}
