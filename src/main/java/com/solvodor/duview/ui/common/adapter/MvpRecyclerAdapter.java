/*
 * Runs a RecyclerView adapter whose row layouts come from layout resource ids that a CellListener
 * returns as view types. RecyclerView callbacks go to the overridable createHolder, bindHolder and
 * recycleHolder. Binding passes the position to MvpViewHolder, which reports clicks, touches and
 * item changes back to the listener. The item count lives in one field set through setPosition;
 * that call notifies the listener and refreshes the list on the main thread. Click and touch id
 * sets filled by setSizes and setOffsets are copied into each non-placeholder holder when it is
 * created.
 */
package com.solvodor.duview.ui.common.adapter;

import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.utils.DebugLog;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

public class MvpRecyclerAdapter extends RecyclerView.Adapter implements CellAdapter{
    public final static String TAG = MvpRecyclerAdapter.class.getSimpleName();

    private CellListener listener;
    private Class modelClass;

    /**
     * View ids that get click handling. Filled by setSizes and copied into each holder created
     * afterwards.
     */
    private Collection<Integer> clickIds = Collections.synchronizedCollection(new HashSet<Integer>());
    /**
     * View ids that get touch handling. Filled by setOffsets and copied the same way.
     */
    private Collection<Integer> touchIds = Collections.synchronizedCollection(new HashSet<Integer>());

    // region Members
    private int itemCount = -1;

    /**
     * Weak, so the adapter never keeps the attached list alive.
     */
    private WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);
    /**
     * Bound to the main looper so setPosition can move its work onto the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    // endregion

    // region Object lifecycle

    public MvpRecyclerAdapter(Class modelClass, CellListener listener){
        this.listener = listener;
        this.modelClass = modelClass;
    }

    public void attachRecyclerView(RecyclerView rView){
        this.recyclerView = new WeakReference<RecyclerView>(rView);
    }
    // endregion



    // region RecyclerView hooks
    @Override
    public int getItemViewType(final int position) {
        // The view type doubles as a layout resource id in createHolder. 0, which is also what you
        // get with no listener, produces an empty placeholder row.
        return listener != null ? listener.itemViewType(this, position) : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((MvpViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // itemCount is -1 until a count is known. Negative values are reported as 0 so
        // RecyclerView never sees a negative size.
        return itemCount < 0 ? 0 : itemCount;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleHolder((MvpViewHolder) holder);
    }
    // endregion

    // region CellAdapter

    @Override
    public MvpObject2 getCellModel() {
        return null;
    }

    @Override
    public <T> T getItem(int index) {
        return null;
    }

    // overridable stuff
    public MvpViewHolder createHolder(ViewGroup parent, int viewType){
        MvpViewHolder vh;
        View rowView;
        // Type 0 gets a bare View with no listener and no click or touch ids, so that row never
        // reports events.
        if( viewType == 0) {
            DebugLog.logDebug(TAG, "::onCreateViewHolder view type = 0" );
            rowView = new View( parent.getContext());
            vh = new MvpViewHolder(rowView, null, this, viewType);
        } else {
            // Any other type is inflated as a layout resource, so an id that is not a layout fails
            // here.
            rowView = LayoutInflater.from(parent.getContext())
                    .inflate( viewType, parent, false);

            vh = new MvpViewHolder(rowView, listener, this, viewType);
            // The ids are copied, so ids added to the adapter later do not reach holders that
            // already exist.
            vh.addClickIds(clickIds);
            vh.addTouchIds(touchIds);
        }
        return vh;
    }

    public void bindHolder(MvpViewHolder holder, int position) {
        holder.bindPosition( position);
    }

    public void recycleHolder(MvpViewHolder holder) {
        // Resets every MvpImageView among the views the row tag tracks by id, so a reused row does
        // not briefly show the previous item's image.
        SparseArray<View> viewMap = holder.itemTag.getViewsById();
        for (int i = 0; i < viewMap.size(); i++) {
            View row = viewMap.get(viewMap.keyAt(i));
            if( row instanceof MvpImageView) {
                ((MvpImageView) row ).resetImage();
            }
        }
        super.onViewRecycled(holder);

    }

    @Override
    public void setPosition(final Integer position){
        // notifyDataSetChanged has to run on the UI thread, so calls from other threads are posted
        // to the main queue in order.
        if( Looper.getMainLooper().getThread() != Thread.currentThread()){
            // A posted task reads itemCount when it runs, not when it is posted. Back-to-back
            // posts are therefore compared in order.
            mainHandler.post(() -> {
                // do next on UI thread
                if (listener != null && itemCount != position)
                    listener.onItemSelected(MvpRecyclerAdapter.this, position);
                // Example: a first setPosition(20) after -1 calls onItemSelected, while a second
                // setPosition(20) only refreshes the list.
                itemCount = position;
                invalidateData();
            });
        } else {
            if (listener != null && itemCount != position)
                listener.onItemSelected(MvpRecyclerAdapter.this, position);
            itemCount = position;
            invalidateData();
        }
    }
    public void setCount(Integer count) {
        // Unlike setPosition, this neither notifies the listener nor refreshes the list, and it
        // can run on any thread.
        itemCount = count;
    }

    @Override
    public void invalidateData(){
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Returns the raw count, including -1 before one is set. isEmpty counts that as empty, the
        // same as 0.
        return itemCount;
    }

    public boolean isEmpty() {
        return getCount() <= 0;
    }

    @Override
    public Class getItemClass() {
        return modelClass;
    }

    @Override
    public void setSizes(int... sizes) {
        // Each value is stored as a click view id. Duplicates collapse in the set.
        for( int size: sizes)
            clickIds.add(size);
    }

    @Override
    public void setOffsets(int... offsets) {

        // Each value is stored as a touch view id and reaches only holders created afterwards.
        for( int size: offsets)
            touchIds.add(size);
    }

    @Override
    public void setListener(CellListener clickable) {
        this.listener = clickable;
    }

    @Override
    public Object getRawData () {
        // Whatever setUserData stored, or null until then.
        return userData;
    }

    public void setUserData(Object userData) {
        this.userData =  userData;
    }

    // data source binding specific
    private Object userData;

    // endregion


}
