/*
 * Base list adapter logic that turns a position into a row view, caches a view holder on each
 * inflated row, and routes clicks and touches on registered child view ids to a CellListener. The
 * listener chooses each row's layout through itemViewType and is told about clicks, touches and
 * selection changes. Every callback receives dataSource as the adapter, so the object the listener
 * sees can differ from this one. Item lookup, ids and the cell model return null or 0 here.
 * getCount reports the value last set through setPosition.
 */
package com.solvodor.duview.ui.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.utils.DebugLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class MvpAdapterCore implements View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        CellAdapter {

    public static boolean debug = DebugLog.debugLogging;
    public static final String TAG = MvpAdapterCore.class.getSimpleName();
    /**
     * Uptime of the last click passed on, which onClick uses to drop clicks that follow within 100
     * ms.
     */
    private long lastClickTime;
    private LayoutInflater inflater;
    private Object userTag;

    /**
     * Child view ids wired to this adapter on every row holder: clicks for ids added by setSizes,
     * and touches for ids added by setOffsets in the next field.
     */
    protected Collection<Integer> clickIds = Collections.synchronizedCollection(new HashSet<Integer>());
    protected Collection<Integer> touchIds = Collections.synchronizedCollection(new HashSet<Integer>());

    /**
     * Value returned by getCount, replaced by setPosition.
     */
    protected Integer itemCount = 0;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Ids collected from the most recently inflated row. It is replaced on each inflation and
     * handed to that row's holder.
     */
    protected List<Integer> viewIds;

    protected CellListener listener;
    protected CellAdapter dataSource;
    private Class itemClass;

    public void initInflater(Context context) {
        this.inflater = LayoutInflater.from(context);
    }
    MvpAdapterCore(){
        super();
    }

    MvpAdapterCore(CellAdapter dataSource, Class itemClass) {
        this.dataSource = dataSource;
        this.itemClass = itemClass;
    }

    public MvpAdapterCore(CellAdapter dataSource, Class itemClass, Object listener) {
        if (debug) {
            DebugLog.logDebugValue(TAG, this, "MvpAdapterCore");
        }
        this.dataSource = dataSource;
        this.itemClass = itemClass;
        this.listener = (CellListener)listener;
    }

    @Override
    protected void finalize() throws Throwable {
        if (debug) {
            DebugLog.logDebugValue(TAG, this, "finalize");
        }
        super.finalize();
    }

    @Override
    public void setPosition(Integer position) {
        synchronized (this) {
            int oldVal = itemCount;
            this.itemCount = position;
            this.dataSource.invalidateData();
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                mainHandler.postAtFrontOfQueue(() -> {

                    if (listener != null && oldVal != position) {
                        listener.onItemSelected(dataSource, position);
                    }
                });

            } else {
                if (listener != null && oldVal != position) {
                    listener.onItemSelected(dataSource, position);
                }
                itemCount = position;
            }
        }
    }

    @Override
    public int getCount() {
        return itemCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * Negative positions get an empty View. A recycled view is reused, and rebound to the new
     * position, only when its tag holds a holder of the same view type. Otherwise a new row is
     * inflated from the layout id the listener returns. A layout id of 0, which is also used when
     * there is no listener, gives an empty, untagged View.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (position < 0) {
            vi = new View(parent.getContext());
        } else {
            int viewType;
            if (listener != null) {
                viewType = listener.itemViewType(dataSource, position);
            } else {
                viewType = 0;
            }
            if (convertView != null) {
                Object tag = convertView.getTag();
                if (tag != null) {
                    MvpViewHolder viewHolder = (MvpViewHolder)tag;
                    if (viewType == viewHolder.getViewType()) {
                        DebugLog.logDebug(TAG, "::getView the same view will just return convertView position: " + position);
                        viewHolder.bind(convertView, position);
                        return convertView;
                    }
                }
            }
            // The inflater is created from the parent's context when initInflater was never
            // called.
            if (inflater == null) {
                this.initInflater(parent.getContext());
            }

            if (viewType == 0) {
                vi = new View(parent.getContext());
            } else {
                vi = this.inflater.inflate(viewType, null);
                this.viewIds = new ArrayList<>();
                ViewHelper.collectViewIds(vi, this.viewIds);
                MvpViewHolder viewHolder = new MvpViewHolder(vi, position, this.viewIds, viewType);
                viewHolder.setOnClickListeners(this, this.clickIds);
                viewHolder.setOnTouchListeners(this, this.touchIds);
                vi.setTag(viewHolder);
            }
        }
        return vi;
    }

    /**
     * Asks the listener to rebind the row behind the given view. Views without a holder and
     * holders at negative positions are skipped.
     */
    public void dispatchItemClick(View view) {
        if (this.listener != null && view.getTag() != null) {
            MvpViewHolder viewHolder = (MvpViewHolder)view.getTag();
            if (viewHolder.getPosition() >= 0) {
                this.listener.onItemChanged(this.dataSource, viewHolder, viewHolder.getPosition());
            }
        }
    }

    @Override
    public void setSizes(int... viewIds) {
        int[] idArray = viewIds;
        int count = viewIds.length;

        for (int index = 0; index < count; ++index) {
            int id = idArray[index];
            this.clickIds.add(Integer.valueOf(id));
        }
    }

    @Override
    public void setOffsets(int... ids) {
        int[] idArray = ids;
        int count = ids.length;
        for (int index = 0; index < count; ++index) {
            int id = idArray[index];
            this.touchIds.add(id);
        }
    }

    /**
     * Drops a click that arrives within 100 ms of the last one passed on. Example: after a click
     * at 1000 ms, one at 1080 ms gives 80 and is dropped without updating lastClickTime. A later
     * click at 1120 ms then gives 120 and is passed on.
     */
    @Override
    public void onClick(View v) {
        long currentTime = SystemClock.uptimeMillis();
        long clickDelay = currentTime - this.lastClickTime;
        if (debug) DebugLog.logDebug(TAG, "onClick");
        if (clickDelay <= 100) {
            if (debug) DebugLog.logDebug(TAG, "onClick - Interval problem");
        } else {
            this.lastClickTime = currentTime;
            MvpViewHolder viewHolder = (MvpViewHolder)v.getTag();
            if (this.listener != null) {
                this.listener.onItemClick(this.dataSource, v, viewHolder);
            }
        }
    }

    /**
     * Touches are passed on without any interval check. With no listener, the touch is not
     * consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "onTouch");
        }

        MvpViewHolder viewHolder = (MvpViewHolder)v.getTag();
        return this.listener != null ? this.listener.onItemTouch(this.dataSource, v, viewHolder, event) : false;
    }

    /**
     * Whole-row clicks from an AdapterView skip the 100 ms check that onClick applies.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MvpViewHolder viewHolder = (MvpViewHolder)view.getTag();
        if (this.listener != null) {
            this.listener.onItemClick(this.dataSource, view, viewHolder);
        }
    }


    @Override
    public Class getItemClass() {
        return this.itemClass;
    }

    @Override
    public void invalidateData() {
    }

    @Override
    public void setListener(CellListener listener) {
        this.listener = listener;
    }

    @Override
    public MvpObject2 getCellModel() {
        return null;
    }

    /**
     * Returns the object last set through setTag.
     */
    @Override
    public Object getRawData() {
        return this.userTag;
    }

    public void setTag(Object tag) {
        this.userTag = tag;
    }

    public LayoutInflater getInflater() {
        return this.inflater;
    }

    /**
     * Reapplies fonts to a reused row and rewires its registered click and touch ids to this
     * adapter.
     */
    public void bindViewHolder(MvpViewHolder viewHolder, View convertView) {
        viewHolder.applyFontsRecursively(convertView);

        viewHolder.setOnClickListeners(this, this.clickIds);
        viewHolder.setOnTouchListeners(this, this.touchIds);
    }
}
