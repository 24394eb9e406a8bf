/*
 * Wraps a RecyclerView row and turns clicks and touches on its views into CellListener calls. On
 * creation it collects the ids of the views under the row. bindPosition creates the row's tag
 * object for the position, or rebinds the existing one, and gives it a throttled click listener
 * and this holder as touch listener along with the click and touch id sets. It then stores the tag
 * on the row view and tells the listener the item changed. A click within 100 ms of the last
 * accepted click is dropped.
 */
package com.solvodor.duview.ui.common.adapter;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.uirevamp.ThrottledClickListener;
import com.solvodor.duview.utils.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class MvpViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnTouchListener {
    /**
     * Row tag object. It is null until the first bind and reused on every later bind.
     */
    com.solvodor.duview.ui.common.MvpViewHolder itemTag;

    private CellListener listener;
    private CellAdapter adapter;
    private View itemView;

    protected Collection<Integer> clickIds = Collections.synchronizedCollection(new HashSet<Integer>());
    protected Collection<Integer> touchIds = Collections.synchronizedCollection(new HashSet<Integer>());

    private int viewType;
    /**
     * uptimeMillis of the last accepted click. It starts at 0, so the first click passes the 100
     * ms check.
     */
    private long lastClickTime;
    /**
     * Ids of the views under the row, gathered by ViewHelper.collectViewIds.
     */
    private List<Integer> tagList;

    public MvpViewHolder(View itemView, CellListener clickable, CellAdapter cellAdapter, int viewType) {
        super(itemView);

        this.listener = clickable;
        this.adapter = cellAdapter;
        this.viewType = viewType;
        this.itemView = itemView;
        prepareTagList();
    }

    public void addClickIds(Collection<Integer> clickIds) {
        // Adds to the current ids rather than replacing them.
        this.clickIds.addAll(clickIds);
    }

    public void addTouchIds(Collection<Integer> touchIds) {
        this.touchIds.addAll(touchIds);
    }

    public void bind( int position) {
        // Scans again when construction found no ids, in case the row has gained views since.
        if(tagList == null || tagList.size() == 0)
            prepareTagList();

        if(itemTag == null ) {
            itemTag = new com.solvodor.duview.ui.common.MvpViewHolder(this.itemView, position, tagList, viewType);
            // The click listener and touch listener are set on each bind, with the id sets as they
            // are at that moment.
            itemTag.setClickListener( new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    MvpViewHolder.this.onClick(v);
                }
            }, clickIds);
            itemTag.setTouchListener( MvpViewHolder.this, touchIds);
            this.itemView.setTag(itemTag);
        } else {
            // Rebinding moves the existing tag to the new position instead of building another
            // one.
            itemTag.bind(this.itemView, position);
            itemTag.setClickListener( new ThrottledClickListener() {
                @Override
                public void onThrottledClick(View v) {
                    MvpViewHolder.this.onClick(v);
                }
            }, clickIds);
            itemTag.setTouchListener( MvpViewHolder.this, touchIds);
            this.itemView.setTag(itemTag);
        }
    }

    private void prepareTagList(){
        this.tagList = new ArrayList<>();
        ViewHelper.collectViewIds(this.itemView, tagList);
    }

    @Override
    public void onClick(View v) {
        // Example: with an accepted click at 1000 ms, a click at 1080 ms (80 ms later) is dropped,
        // and one at 1150 ms (150 ms later) goes through.
        long clickTime = SystemClock.uptimeMillis();
        long interval = clickTime - lastClickTime;
        DebugLog.logDebug("MvpRecyclerViewHolder", "onClick");

        // ignore clicks that follow the previous one within 100 ms
        if (interval <= 100L) {
            DebugLog.logDebug("MvpRecyclerViewHolder", "onClick - Interval problem");
            return;
        } else {
            lastClickTime = clickTime;
            // Casts the clicked view's tag to the row tag type. A tag of any other type throws
            // here.
            com.solvodor.duview.ui.common.MvpViewHolder tag = (com.solvodor.duview.ui.common.MvpViewHolder) v.getTag();

            if( this.listener != null)
                this.listener.onItemClick(adapter, v, tag);

        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        DebugLog.logDebug("MvpRecyclerViewHolder", "onTouch");
        com.solvodor.duview.ui.common.MvpViewHolder tag = (com.solvodor.duview.ui.common.MvpViewHolder) v.getTag();
        // Without a listener the touch is reported as not consumed.
        return this.listener != null ? this.listener.onItemTouch(adapter, v, tag, event) : false;
    }

    public void bindPosition( int position){
        bind(position);

        if( listener != null) {
            // Runs after bind, so the listener receives the tag already set up for this position.
            listener.onItemChanged(this.adapter, itemTag, position);
        }
    }
}
