/*
 * Serves a single media item, loaded by a SingleMediaTask into a cached MvpObject2 whose key is
 * SINGLE_MEDIA_CONTEXT with a window index appended. The context observes that object. When it
 * changes, the change is handled on the main thread, the load state becomes 1, and each live bound
 * adapter is moved to position 1 and refreshed. getItem reads the item straight from the cache, so
 * the task and the adapters share the data through that key.
 */
package com.solvodor.duview.ui.common;

import android.os.Handler;
import android.os.Looper;

import com.solvodor.duview.task.SingleMediaTask;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Observable;

/**
 * PagedDataCache holding a single media item
 */
public class SingleMediaContext extends PagedDataCache<Object> {
    public static final String TAG = SingleMediaContext.class.getSimpleName();

    /**
     * -1 until the first change notification, 1 afterwards; getTotalResults returns it directly.
     */
    private int loadState = -1;
    private String mediaId = "";
    private Handler mainHandler2 = new Handler(Looper.getMainLooper());
    private String contextKey = "SINGLE_MEDIA_CONTEXT";
    private SingleMediaTask mediaRepository;

    public SingleMediaContext(final String mediaId) {

        // The key must be final before the observer is added and the task is built, because both
        // use it; if the window index cannot be read, the key keeps its base value.
        appendWindowId();

        // Add observer to first time
        MvpObject2.getOrCreateCached(contextKey).addObserver(this);

        this.mediaId = mediaId;
        loadState = -1;
        mediaRepository = new SingleMediaTask(this.mediaId, contextKey);
    }

    private void appendWindowId() {
        try {
            int win = MainActivity.getInstance().getLifecycleHelper().getOtherMinimizedIndex();
            contextKey += win;
        } catch (final Exception e) {
            if (DebugLog.debugLogging) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public Object getItem(final int position) {
        Object item = null;
        try {
            // Position is ignored; a missing cached object or any other error yields null, printed
            // only when debug logging is on.
            item = MvpObject2.getCached(contextKey).getValue();
        } catch (final Exception e) {
            if (DebugLog.debugLogging) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return item;
    }

    @Override
    public int getTotalResults() {
        return loadState;
    }

    @Override
    public void requestPage(final int position) {
        // The task is started only while nothing has loaded yet.
        if (loadState == -1) {
            mediaRepository.execute();
        }
    }

    @Override
    public void cancelAllRequests() {
        mediaRepository.cancel(true);
    }

    @Override
    public void deletePage(final int position) {
    }

    @Override
    public void bindAdapter(final CellAdapter adapter) {
        bindAdapterSilently(adapter);
        // The adapter starts at position -1 before loading and at 1 after.
        adapter.setPosition(getTotalResults());
    }

    @Override
    public CellAdapter unbindAdapter(final CellAdapter adapter) {

        CellAdapter res = super.unbindAdapter(adapter);

        // The observer is removed only when the base class actually unbound the adapter and
        // returned it.
        if (res != null) {
            MvpObject2 object = MvpObject2.getCached(contextKey);
            // Remove observer only if the unbind is performed
            if (object != null) {
                object.deleteObserver(this);
            }
        }

        return res;
    }

    @Override
    public void update(final Observable observable, final Object o) {

        if (debug) {
            DebugLog.logDebugValue(TAG, this, "update");
        }

        // Handle the change on the main thread
        if( Looper.getMainLooper().getThread() == Thread.currentThread() ) {

            onSourceChanged(observable);

        } else{

            // Calls from other threads are posted to the main looper, so adapters are only touched
            // there.
            mainHandler2.post( ()-> onSourceChanged(observable) );
        }

    }

    private void onSourceChanged(final Observable observable) {
        // Any notification marks the item as loaded, even when no adapter is bound.
        loadState = 1;
        if ((observable instanceof MvpObject2) && (adapters != null)) {
            CellAdapter adapter;
            for (int i = 0; i < adapters.size(); i++) {
                adapter = (CellAdapter) ((java.lang.ref.WeakReference) adapters.get(i)).get();
                if (adapter != null) {
                    adapter.setPosition(1);
                    adapter.invalidateData();
                } else {
                    // Adapters that were garbage collected are dropped; decrementing i keeps the
                    // next entry from being skipped after the removal.
                    adapters.remove(i--);
                }
            }
        }
    }
}
