/*
 * Shows one tab of search results as a paged RecyclerView inside a FrameLayout; subclasses supply
 * the search call and the adapter. The owning SearchFragment pushes query text in through
 * onQueryChanged, which stores it in this view's Bundle, calls search and rebuilds the list
 * through setupList and createAdapter. That Bundle is shared with the fragment: it carries the
 * query, the last idle scroll position and the parental-PIN owner flag, and the fragment reads it
 * back when saving state. Task results arrive in onResult, which turns errors into toasts, PIN
 * handling or navigator restarts, and release tears down the cache and adapter.
 */
package com.solvodor.duview.ui.searchpager;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;

public abstract class BaseSearchListView extends FrameLayout implements ResultListener, ResultCallback2, CellListener, DetailsController.DetailsListener {

    public static final String TAG = BaseSearchListView.class.getSimpleName();
    public static boolean DEBUG = DebugLog.debugLogging;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Holder whose value is cast to PagedDataCache; release, releaseAdapter and the scroll
     * listener only touch the cache when this is non-null.
     */
    protected MvpObject2 storage;
    /**
     * Assigned by the subclass in createAdapter and set back to null by release and
     * releaseAdapter.
     */
    protected MvpPagerAdapter<?> adapter;
    /**
     * Holds DATA_QUERY, DATA_POSITION and PARENTAL_OWNER; onQueryChanged, onDialogShown and the
     * scroll listener call getData() without a null check, so setData must run before them.
     */
    protected Bundle data;
    protected ViewHelper holder;
    protected SearchFragment searchFragment;

    public Task task;

    public BaseSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setSearchFragment(SearchFragment fr) {
        searchFragment = fr;
    }

    public ViewHelper getHolder() {
        return holder;
    }

    public void setData(Bundle data) {
        // Copies the caller's Bundle, so later puts here do not land in the Bundle the fragment
        // built.
        this.data = new Bundle(data);
    }

    public Bundle getData() {
        return data;
    }


    protected void setParentalOwner() {
        if (data != null)
            data.putBoolean("PARENTAL_OWNER", true);
    }


    public boolean onQuerySubmit(String query) {
        DebugLog.logDebug(TAG, "::onQueryTextSubmit with: " + query);

        searchFragment.hideMainSearch();
        return false;
    }


    /**
     * Empty text resets the spinner and empty-state view, forgets the query and hides the list.
     * Non-empty text with a connection shows the spinner, stores the query, starts the subclass
     * search and rebuilds the list. Offline, non-empty text only tracks a no-connection screen.
     * Always returns false.
     */
    public boolean onQueryChanged(String newText) {
        if (newText.equals("")) {
            getHolder().setVisibility(R.id.item_loading, View.INVISIBLE);
            getHolder().setVisibility(R.id.no_elements, View.GONE);
            getData().remove("DATA_QUERY");
            hideList();
        }
        if (!newText.equals("") && (getHolder() != null)) {
            if (MainApp.isNetworkConnected()) {
                getHolder().setVisibility(R.id.item_loading, View.VISIBLE);
                getData().remove("DATA_QUERY");
                getData().putString("DATA_QUERY", newText);
                search(newText);
                setupList();
            } else {
                searchFragment.getNavigator().trackScreen(MainApp.getAppResources().getString(R.string.internet_no_connection));
            }
        }
        return false;
    }

    /**
     * Acts only when storage is set: the temporary storage entry is released and the adapter
     * unbound from the cache before releaseAdapter cancels requests and removes the cached object
     * by name.
     */
    public void release() {

        if (storage != null) {
            MvpObjectStorage.MVP_OBJECT_STORAGE.releaseTemporary(storage.getName(), storage.getName());
            ((PagedDataCache) storage.getValue()).unbindAdapter(adapter);
            if (adapter != null) {
                adapter.setListener((CellListener) null);
                adapter = null;
            }
            releaseAdapter();
        }
    }

    protected void releaseAdapter() {
        if (storage != null) {
            ((PagedDataCache) storage.getValue()).cancelAllRequests();
            MvpObject2.removeCached(storage.getName());
        }
        if (adapter != null) {
            adapter.setListener((CellListener) null);
            adapter = null;
        }
    }

    protected abstract void search(String query);

    /** The PIN dialog this list asked for is shown: the list owns its answer (the search page saves which one does). */
    protected void onDialogShown() {
        getData().putBoolean("PARENTAL_OWNER", true);
    }

    /**
     * When scrolling settles, records the cache's start offset (0 without a cache) as
     * DATA_POSITION, which saveListPositions later copies into fragment state, then drops search
     * focus and the keyboard.
     */
    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                int position = 0;

                if (storage != null) {
                    PagedDataCache data =(PagedDataCache) storage.getValue();
                    if (data != null)
                        position = data.getStartOffset();
                }

                getData().putInt("DATA_POSITION", position);
                searchFragment.searchView.clearFocus();
                searchFragment.hideMainSearch();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
        }
    };

    /**
     * Each call builds a fresh layout manager and adapter; the scroll listener is removed before
     * it is added, so repeated calls leave one registration. createAdapter must assign adapter,
     * since setListener is called on it right after.
     */
    protected void setupList() {
        int position = 0;
        if (data != null) {
            position = data.getInt("DATA_POSITION", 0);

        }
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView = (RecyclerView) getHolder().findView(R.id.items_pagedlist);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener);

        createAdapter();

        adapter.setListener(this);
        if (storage != null) {
            adapter.attachContent(storage);
        }
        adapter.setSizes(new int[]{R.id.description_layout});
        recyclerView.setAdapter(adapter);

        final int scrollPosition = position;

        // restore the saved scroll position once the adapter has items
        post(new Runnable() {
            @Override
            public void run() {
                // Example: saved position 12 with an empty adapter reposts itself every 100 ms
                // until items arrive, then puts item 12 at the top; position 0 scrolls at once. If
                // release has nulled adapter, or the view is detached and getHandler returns null,
                // the NullPointerException is only logged and the retries stop.
                try {
                    if (adapter.getCount() > 0 || (scrollPosition == 0)) {
                        layoutManager.scrollToPositionWithOffset(scrollPosition, 0);
                    } else {
                        getHandler().postDelayed(this, 100);
                    }
                } catch (NullPointerException e) {
                    DebugLog.logDebug(TAG, "ListView has encountered a nullpointerexception:" + e);
                }
            }
        });
    }

    protected abstract void createAdapter();


    /**
     * Inflates the list layout straight into this FrameLayout and wraps it in a ViewHelper; the
     * empty-state view starts hidden.
     */
    protected void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.fragment_circular_parallax_vertical_list_view, this);
        holder = new ViewHelper(this);
        holder.setVisibility(R.id.no_elements, View.GONE);
    }

    /**
     * INVISIBLE rather than GONE keeps the list's space in the layout.
     */
    private void hideList() {
        getHolder().setVisibility(R.id.items_pagedlist, View.INVISIBLE);
    }

    /**
     * Ignored when the fragment has no activity or the task has no error. An error while offline
     * restarts the navigator and shows the no-connection toast. For a parental PIN request the
     * HTTP status is read from the error: 200 disables parental control, closes the PIN dialog and
     * opens the item saved with it; 400 or 403 shows the wrong-PIN toast, clears the entered PIN
     * and returns before handleError; other codes clear task. Any other error toasts no
     * connection; both error branches end in restart and handleError.
     */
    @Override
    public void onResult(final Task t, boolean cancel) {
        if (searchFragment.getActivity() != null) {
          if (t.hasError() && !MainApp.isNetworkConnected() ) {
              searchFragment.getNavigator().restart();
              searchFragment.showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
            } else if (t.hasError()) {
                if (ParentalControl.getInstance().isPinRequest(t)) {
                    try {
                        int newStatus = ((HttpResponse) t.getError()).getStatusCode();
                        searchFragment.getNavigator().restart();
                        if (newStatus == 200) {
                            ParentalControl.getInstance().setEnabled(false);
                            ParentalPinDialog.getInstance().dismissDialog();
                            openItem(ParentalPinDialog.getInstance().getFragmentData());
                        }
                        if (newStatus == 400 || newStatus == 403) {
                            searchFragment.showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
                            ParentalPinDialog.getInstance().clearPin();
                            return;
                        } else {
                            task = null;
                        }
                    } catch (Exception e) {
                        if (DebugLog.debugLogging)
                            e.printStackTrace();
                    }
                } else {
                    searchFragment.showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
                }
                searchFragment.getNavigator().restart();
                searchFragment.handleError(t.getError());
            }
        }
    }

    @Override
    public void onMinimizedChanged(boolean val) {

    }

    @Override
    public void onDetailsClosed(MvpFragment f) {

    }

    @Override
    public void onPlayerStop() {

    }

    /**
     * A null Bundle falls back to this list's own data. List positions are saved into fragment
     * state before the details open, and IS_PROGRAM selects type 1 instead of 4 for
     * openSearchResult.
     */
    public void openItem(Bundle data) {
        searchFragment.hideMainSearch();
        if (data == null)
            data = this.data;
        searchFragment.saveListPositions();
        if (data.getBoolean("IS_PROGRAM"))
            searchFragment.openSearchResult(1, data);
        else
            searchFragment.openSearchResult(4, data);
    }

    /**
     * Each of the four cell callbacks hands the event to CellEventDispatcher with this view as the
     * listener.
     */
    @Override
    public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {
        CellEventDispatcher.dispatchClick(this, adapter, view, holder);
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent e) {
        return CellEventDispatcher.dispatchTouch(this, adapter, view, holder, e);
    }

    @Override
    public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder holder, int id) {
        CellEventDispatcher.dispatchClickId(this, adapter, view, holder, id);
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent e, int id) {
        return CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, e, id);
    }
}
