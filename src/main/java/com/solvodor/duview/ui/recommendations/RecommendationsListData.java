/*
 * Exposes the recommendations held in the cached MvpObject2 "RECOMMENDATIONS_OBJ_ID" as a
 * PagedDataCache of videos. It reads the RecommendationsState once at construction and again on
 * each Observable update. Paging requests, cancelling and page deletion do nothing, so every item
 * comes from that state.
 */
package com.solvodor.duview.ui.recommendations;

import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.recommendations.state.RecommendationsState;

import java.util.Observable;

public class RecommendationsListData extends PagedDataCache<Video> {

    private RecommendationsState dataSource2;

    /**
     * -1 until a state is found. It keeps its last value if the cache later holds nothing.
     */
    private int count = -1;

    public RecommendationsListData() {
        super();
        this.refreshFromCache();
    }

    @Override
    public void requestPage(int page) {
    }

    @Override
    public void cancelAllRequests() {
    }

    @Override
    public void deletePage(int page) {
    }

    @Override
    public Object getItem(int position) {
        // null until a state has been loaded.
        return this.dataSource2 != null ? this.dataSource2.getRecommendation(position) : null;
    }

    @Override
    public int getTotalResults() {
        return this.count;
    }

    @Override
    public void bindAdapter(CellAdapter adapter) {
        bindAdapterSilently(adapter);
        // Passes the total, -1 when no state is loaded, to the adapter's setPosition right after
        // binding.
        adapter.setPosition(Integer.valueOf(getTotalResults()));
    }

    @Override
    public void update(Observable observable, Object data) {
        // Each notification re-reads the cached state, so the item source and count follow the
        // latest value.
        this.refreshFromCache();
    }

    private void refreshFromCache() {
        MvpObject2 mvpObject = MvpObject2.getCached("RECOMMENDATIONS_OBJ_ID");
        if (mvpObject != null) {
            this.dataSource2 = (RecommendationsState) mvpObject.getValue();
            if (this.dataSource2 != null) {
                this.count = this.dataSource2.getCount();
            }
        }
    }
}
