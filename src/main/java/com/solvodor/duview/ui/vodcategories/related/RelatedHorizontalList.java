/*
 * Shows a horizontal strip of related videos drawn at random from the pages of a
 * PagedPagerAdapter, leaving out the page now on screen. setPagePosition records the current page.
 * setPaginatorAdapter then sizes the strip and builds usedIndexes, which maps each strip position
 * to a pager position. onItemChanged reads that map to bind a cell, and onItemClick reads it to
 * tell the RelatedClickListener which page to open. The adapter fetches items straight from the
 * paginator and invalidates itself when the paginator's cell model changes.
 */
package com.solvodor.duview.ui.vodcategories.related;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MediaBookmarkProgressBar;
import com.solvodor.duview.ui.common.MvpHorizontalListView;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedPagerAdapter;
import com.solvodor.duview.utils.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RelatedHorizontalList extends MvpHorizontalListView implements CellListener {

    /**
     * Upper bound on strip length, read from a resource; while it is -1, setPaginatorAdapter
     * leaves the adapter count as it was.
     */
    private int recommendedCount = -1;
    /**
     * Pager position to leave out of the strip; while it is -1, no position is left out.
     */
    private int pagerPosition = -1;
    private int itemCount = 0;
    /**
     * Pool of pager positions not yet drawn while usedIndexes is built; each draw removes one, so
     * no position repeats.
     */
    private ArrayList<Integer> availableIndexes = new ArrayList<>();
    /**
     * usedIndexes.get(stripPosition) gives the pager position shown at that strip position.
     */
    private ArrayList<Integer> usedIndexes = new ArrayList<>();
    /**
     * Held weakly so the list does not keep the listener alive; clicks are ignored once it has
     * been collected.
     */
    private WeakReference<RelatedClickListener> clickListener = new WeakReference<>(null);

    public RelatedHorizontalList(Context context, AttributeSet attrs) {
        super(context, attrs);

        Resources res = getResources();
        setCellWidth((int) res.getDimension(R.dimen.related_horizontal_poster_item_width));
        setCellSpace((int) res.getDimension(R.dimen.horizontal_poster_item_space));
        recommendedCount = getResources().getInteger(R.integer.recomended_count);
    }

    public void setPagePosition(int position) {
        DebugLog.logDebug("RelatedHorizontalList","::setPagePosition set pager position:"+position);
        pagerPosition = position;
    }

    /**
     * Returns the live list, which populateAvailableIndexes clears and refills in place.
     */
    public List<Integer> getUsedIndexes() {
        return usedIndexes;
    }

    /**
     * Keeps the caller's list itself, so later rebuilds overwrite that list's contents.
     */
    public void setUsedIndexed(ArrayList<Integer> usedIndexed) {
        this.usedIndexes = usedIndexed;
    }

    public void setRelatedClickListener(RelatedClickListener listener) {
        this.clickListener = new WeakReference<>(listener);
    }

    /**
     * Call setPagePosition first so the current page is left out. Example: with a recommended
     * count of 5, 8 pages give 5 cells, and 4 pages give 3, every page except the current one.
     */
    public void setPaginatorAdapter(PagedPagerAdapter paginatorAdapter) {
        if (adapter == null) {
            createAdapter();
        }

        ((RelatedHorizontalListAdapter) adapter).setPaginatorAdapter(paginatorAdapter);
        itemCount = paginatorAdapter.getCount();
        if(recommendedCount != -1){
            if(itemCount <= recommendedCount){
                ((RelatedHorizontalListAdapter) adapter).setCount(itemCount-1);
            }else{
                ((RelatedHorizontalListAdapter) adapter).setCount(recommendedCount);

            }
        }
        // Needs the adapter count just set, because it draws that many distinct positions from the
        // pool.
        populateAvailableIndexes();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters the adapter from the paginator's cell model and drops it, so a later
        // setPaginatorAdapter builds a new one.
        if (adapter != null) {
            ((RelatedHorizontalListAdapter) adapter).release2();
            adapter = null;
        }
    }

    @Override
    public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {
        RelatedClickListener listener = clickListener.get();
        if (listener != null) {
            int position = holder.getPosition();
            int pagerPosition = usedIndexes.get(position);
            // The target was read first because this call clears and refills usedIndexes with a
            // new random draw.
            populateAvailableIndexes();
            DebugLog.logDebug("RelatedHorizontalList","::onListItemViewClick clicked item at position:"+position + " going to pager position:"+pagerPosition);
            listener.selectPage(pagerPosition);
        }
    }

    @Override
    public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder holder, int id) {
        CellEventDispatcher.dispatchClickId(this, adapter, view, holder, id);
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event, int id) {
        return CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, event, id);
    }

    /**
     * Every cell uses the same row layout, and that layout id also serves as the view type.
     */
    @Override
    public int itemViewType(CellAdapter adapter, int position) {
        DebugLog.logDebug("RelatedHorizontalList","::onListItemGetLayoutId");
        return R.layout.related_horizontal_list_row_item;
    }

    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
        // The adapter's getItem takes a pager position, so the strip position is mapped through
        // usedIndexes first.
        int pagerPosition = usedIndexes.get(position);
        DebugLog.logDebug("RelatedHorizontalList","::onListItemUpdateView get position:"+pagerPosition);
        Video video = (Video) this.adapter.getItem(pagerPosition);
        MvpImageView image = (MvpImageView) holder.findView(R.id.item_image);
        // A null item shows the loading view in place of the body; the adapter invalidates itself
        // whenever the paginator's cell model changes.
        if (video == null) {
            holder.setVisibility(R.id.item_loading, View.VISIBLE);
            holder.setVisibility(R.id.body_view, View.INVISIBLE);
            DebugLog.logDebug("RelatedHorizontalList","::onListItemUpdateView no mvpmedia ... returning");
        } else {
            holder.setVisibility(R.id.item_loading, View.INVISIBLE);
            holder.setVisibility(R.id.body_view, View.VISIBLE);
            // Stays empty when the video has no poster thumbnail.
            String imageUrl = "";
            MediaFile poster = video.getPosterThumb();
            if (poster != null) {
               imageUrl = poster.getUrl();
            }

            DebugLog.logDebug("RelatedHorizontalList","::onListItemUpdateView setting image:"+imageUrl);
            image.setData(imageUrl);

            AuthData authData = AuthData.loadCurrent();
            MediaBookmarkProgressBar bookmarkProgressBar = (MediaBookmarkProgressBar) holder.findView(R.id.media_progress_bar);
            // Hidden first; the video is handed to the bar only for non-anonymous users.
            bookmarkProgressBar.setVisibility(View.INVISIBLE);

            if (!authData.getAnonymous()) {
                   bookmarkProgressBar.setMvpMedia(video);
            }
        }
    }

    @Override
    public void onItemSelected(CellAdapter adapter, int position) {

    }


    private void createAdapter() {
        RelatedHorizontalListAdapter adapter = new RelatedHorizontalListAdapter();
        adapter.setListener(this);
        setAdapter(adapter);
    }

    // takes a random entry out of the available indexes
    private int updateScrollRange()  {
        // Picks uniformly from the pool; Random.nextInt throws if the pool is empty, so the strip
        // must not ask for more positions than the pool holds.
        Random random=new Random();
        int randomIndex = random.nextInt(availableIndexes.size());
        int index = availableIndexes.get(randomIndex);
        try {
            availableIndexes.remove(randomIndex);
        }catch (Exception e){
            e.printStackTrace();
        }
        return index;
    }


    private void populateAvailableIndexes(){
        // The pool is every pager position below itemCount except pagerPosition. Example:
        // itemCount 5 and pagerPosition 2 give {0,1,3,4}.
        availableIndexes.clear();
        for(int i=0;i<itemCount;i++){
                if (i != pagerPosition && !availableIndexes.contains(pagerPosition)) {
                    availableIndexes.add(i);
                }else{
                    DebugLog.logDebug("RelatedHorizontalList","::populateTheAvailableIndexes will not add the pager position:"+i);
                }
        }
        usedIndexes.clear();
        // Draws adapter.getCount() positions without replacement; from {0,1,3,4} with a count of
        // 3, the map might become [4,0,3].
        for(int i=0;i<adapter.getCount();i++){
            int calculatedIndex = updateScrollRange() ;
            DebugLog.logDebug("RelatedHorizontalList","::populateTheAvailableIndexes calculated pager position :"+calculatedIndex + " for list position:"+i);
            usedIndexes.add(calculatedIndex);
            if(calculatedIndex == pagerPosition) {
                DebugLog.logDebug("RelatedHorizontalList","::populateTheAvailableIndexes got the pager position:"+calculatedIndex);
            }
        }

    }
}
