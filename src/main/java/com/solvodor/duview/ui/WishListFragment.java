/*
 * Shows the user's watchlist as a swipe-to-delete list of videos, loaded as a paged feed of the
 * ids that WatchlistManager reports. setupList registers the fragment as an observer and asks the
 * manager to refresh its ids. The answer arrives in onComplete, which either builds the list in
 * showWishList or drops the cached feed and starts over. Swipes, dialog confirmations and the
 * clear action remove entries through the manager. Each reload first releases the model cached
 * under "WISH_LIST_CONTEXT_ID" so the next load requests fresh pages, and the scroll position is
 * carried across reloads in getState under "DATA_POSITION".
 */
package com.solvodor.duview.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.OperationCallback;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.model.WatchlistManager;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpPlayImageButton;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.uirevamp.uicomponents.swipetodismiss.SwipeCallbacks;
import com.solvodor.duview.uirevamp.uicomponents.swipetodismiss.SwipeToDeleteRecycleView;
import com.solvodor.duview.uirevamp.uicomponents.swipetodismiss.SwipeViewHolder;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.util.List;
import java.util.Observable;

public class WishListFragment extends VodListFragment2 implements OperationCallback {
    private SwipeToDeleteRecycleView swipeList = null;
    public MvpObject2 wishListObject = null;
    /**
     * True only when the fragment was created without saved state. It forces a fresh fetch in
     * showWishList and allows the cache clear in refreshData.
     */
    private boolean isFirstLoad;
    /**
     * Set when a swipe starts and cleared when it ends or the list is rebuilt, so only one row can
     * be swiped at a time.
     */
    private boolean dismissing = false;
    /**
     * Adapter position of the last swiped row, with -1 for none. onStart saves it to state and
     * onRestoreState reads it back, so a dialog confirmation in onResult can still find the row
     * after the fragment is recreated.
     */
    private int removePosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.isFirstLoad = savedInstanceState == null;
        this.layoutId = R.layout.fragment_circular_swipe_list_view;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Shows the header, wires the swipe callbacks, then starts the load: refreshIdList reports
     * back through onComplete with this fragment as callback.
     */
    protected void setupList() {
        this.contentHolder.setVisibility(R.id.view_layout, 0);
        this.contentHolder.setText(R.id.view_title, MainApp.getAppContext().getString(R.string.your_whish_items));
        this.contentHolder.setOnClickListeners(this, new int[]{R.id.view_action});
        this.swipeList = (SwipeToDeleteRecycleView) this.contentHolder.findView(R.id.items_pagedlist);
        this.layoutManager = new LinearLayoutManager(getContext());
        this.swipeList.setLayoutManager(this.layoutManager);
        this.swipeList.setClickListener(this);
        // canDismiss refuses a new swipe while dismissing is set, which runs from onSwipeStart to
        // onSwipeEnd.
        this.swipeList.setDismissCallback(new SwipeCallbacks.DismissCallback() {
            @Override
            public boolean canDismiss(int position) {
                return !WishListFragment.this.dismissing;
            }

            @Override
            public void onSwipeStart(SwipeViewHolder viewHolder, int position) {
                WishListFragment.this.dismissing = true;
            }

            @Override
            public void onDismiss(SwipeViewHolder viewHolder, int position) {
                MainActivity ma = (MainActivity) WishListFragment.this.getActivity();
                // When offline the row is not removed; only a screen-tracking event with the
                // no-connection text is sent.
                if (MainApp.isNetworkConnected()) {
                    // Starts the removal. The stored position below is one less than the removed
                    // index, so removing index 3 stores 2, while index 0 stays 0.
                    WishListFragment.this.deleteItem(position);
                    // Keep the list near the removed item when it is reloaded
                    WishListFragment.this.getState().putInt("DATA_POSITION", position != 0 ? position - 1 : position);
                    return;
                }
                ma.trackScreen(ma.getString(R.string.internet_no_connection));
            }

            @Override
            public void onSwipeEnd(SwipeViewHolder viewHolder, int position) {
                WishListFragment.this.dismissing = false;
            }
        });
        // Registered before the refresh so that change notifications from the manager reach
        // onDataChanged.
        WatchlistManager.INSTANCE.addObserver(this);
        WatchlistManager.INSTANCE.refreshIdList(this);
    }

    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
        if (this.loggingEnabled) {
            DebugLog.logDebugValue("VodListFragment", this, "onListItemUpdateView");
        }
        DebugLog.logError("VodListFragment", "onListItemUpdateView");
        // Any bound row means data has arrived, so the fragment-wide spinner is removed with GONE
        // (8).
        getContentHolder().setVisibility(R.id.item_loading, 8);
        Video mediaItem = (Video) adapter.getItem(position);
        if (mediaItem == null) {
            holder.setVisibility(R.id.item_loading, 0);
            holder.setVisibility(R.id.body_view, 4);
            return;
        }
        holder.setVisibility(R.id.item_loading, 4);
        holder.setVisibility(R.id.body_view, 0);
        holder.setText(R.id.item_title, mediaItem.getTitle());
        holder.setText(R.id.item_description, mediaItem.getDescription());
        holder.setText(R.id.item_parental_info, mediaItem.getRating().getRating().toUpperCase());
        ((MvpPlayImageButton) holder.findView(R.id.play_media_btn)).setMvpMedia(mediaItem);
        MvpImageView mvpImage = (MvpImageView) holder.findView(R.id.item_image);
        MediaFile mediaFile = mediaItem.getPosterThumb();
        // Rows without a poster thumbnail pass a null URL to the image view.
        mvpImage.setData(mediaFile != null ? mediaFile.getUrl() : null);
    }

    @Override
    public void onItemSelected(CellAdapter adapter, int count) {
        DebugLog.logDebug("VodListFragment", "::onListItemsCountChanged count changed to:" + count);
        MainActivity ma = getNavigator();
        if (ma != null && !ma.isFinishing()) {
            if (count == 0 || count == -1) {
                if (getActivity() != null) {
                    getNavigator().setLoading(false);
                }
                this.contentHolder.setVisibility(R.id.item_loading, 4);
                this.contentHolder.setVisibility(R.id.items_pagedlist, 8);
                this.contentHolder.setVisibility(R.id.no_elements, 0);
                this.contentHolder.setText(R.id.no_elements, MainApp.getAppContext().getString(R.string.no_elements_in_wish_list));
                return;
            }
            if (getActivity() != null) {
                getNavigator().setLoading(true);
            }
            this.contentHolder.setVisibility(R.id.item_loading, 4);
            this.contentHolder.setVisibility(R.id.items_pagedlist, 0);
            this.contentHolder.setVisibility(R.id.no_elements, 4);
        }
    }

    /**
     * Returns the model for contextId, or null when the manager has no subscribed ids, which
     * callers treat as an empty list. The stored object for the id is removed first. A cached
     * object is reused only when it still holds a value; otherwise a new PagedDataCache is
     * obtained for the request built here.
     */
    private MvpObject2 fetchWishList(String contextId) {
        MvpObjectStorage.MVP_OBJECT_STORAGE.removeAny(contextId);
        MvpObject2 mvpObject = MvpObjectStorage.MVP_OBJECT_STORAGE.getCached(contextId);
        List<String> ids = WatchlistManager.INSTANCE.getSubscribedIds();
        if (ids.isEmpty()) {
            return null;
        }
        // Cap the number of ids sent in one request
        if (ids.size() > 300) {
            // With 450 ids, only the first 300 are joined into byId and the remaining 150 are not
            // requested.
            ids = ids.subList(0, 300);
        }
        RequestParams requestParams = new RequestParams("1.2", "cjson");
        // In kids mode the request also filters on ageRating using the parental-control server
        // level.
        if (AuthData.loadCurrent().getKidsMode()) {
            requestParams.put("byCustomValue", "{ageRating}{~" + ParentalControl.getInstance().getServerLevel() + "}");
        }
        // Ids are joined with "|", so ids a, b and c are sent as "a|b|c".
        requestParams.put("byId", AppUtils.join("|", ids));
        requestParams.put("byCategories", "content:VoD");
        requestParams.put("count", String.valueOf(true));
        requestParams.setRange(1, 10);
        return (mvpObject == null || mvpObject.getValue() == null) ? PagedDataCache.obtain(PagedFeed.class, PagedDataCache.trackRequests, AppConfig.getInstance().getBaseUrl(), requestParams, contextId, -1L) : mvpObject;
    }

    /**
     * Builds "WISH_LIST_CONTEXT_ID_" plus the minimized index, so index 2 gives
     * "WISH_LIST_CONTEXT_ID_2". It differs from the plain key used by showWishList, so the feed
     * passed to the detail screen as DATA_CONTEXT is kept apart from the list's own.
     */
    private String createContextId() {
        return String.format("%s_%s", new Object[]{"WISH_LIST_CONTEXT_ID", Integer.valueOf(((MainActivity) getActivity()).getLifecycleHelper().getOtherMinimizedIndex())});
    }

    /**
     * The fetched object is not kept here; only its id is returned for the detail arguments.
     */
    private String prepareContext() {
        String contextId = createContextId();
        fetchWishList(contextId);
        return contextId;
    }

    /**
     * Runs after a refresh from onComplete, and only while attached to an activity. It shows the
     * spinner and reuses the cached model unless this is a first load or the model has no value.
     */
    private void showWishList() {
        if (getActivity() != null) {
            this.contentHolder.setVisibility(R.id.item_loading, 0);
            this.contentHolder.setVisibility(R.id.items_pagedlist, 8);
            this.contentHolder.setVisibility(R.id.no_elements, 8);
            getNavigator().setLoading(false);
            this.wishListObject = MvpObject2.getCached("WISH_LIST_CONTEXT_ID");
            if (this.isFirstLoad || this.wishListObject == null || this.wishListObject.getValue() == null) {
                this.wishListObject = fetchWishList("WISH_LIST_CONTEXT_ID");
            }
            // No ids means no feed: the empty message is shown and any existing adapter is reset
            // to position 0.
            if (this.wishListObject == null) {
                this.contentHolder.setVisibility(R.id.item_loading, 8);
                this.contentHolder.setVisibility(R.id.items_pagedlist, 8);
                this.contentHolder.setVisibility(R.id.no_elements, 0);
                this.contentHolder.setText(R.id.no_elements, MainApp.getAppContext().getString(R.string.no_elements_in_wish_list));
                if (this.adapter != null) {
                    this.adapter.setPosition(0);
                    return;
                }
                return;
            }
            // A new adapter is created on each rebuild and attached to the list before the content
            // is attached to it.
            this.adapter = new MvpPagerAdapter<>(Video.class, this);
            this.adapter.setListener(this);
            this.adapter.setContentHolder(getContentHolder());
            this.swipeList.setAdapter(this.adapter);
            this.adapter.attachContent(this.wishListObject);
            int position = getState().getInt("DATA_POSITION", 0);
            if (position != 0) {
                // Posted so the scroll runs after the current message, once the new adapter is in
                // place.
                this.mainHandler.post(() -> layoutManager.scrollToPositionWithOffset(position, 0));
            }
            // A rebuilt list ends any swipe that was in progress, so new swipes are allowed again.
            this.dismissing = false;
        }
    }

    /**
     * Records the position even when the row's page is not loaded (null item), but removes nothing
     * in that case. Otherwise the removal goes through the manager, and the adapter and cached
     * feed are dropped so the next load starts clean.
     */
    private void deleteItem(int position) {
        MainActivity ma = (MainActivity) getActivity();
        this.removePosition = position;
        Video item = (Video) this.adapter.getItem(position);
        if (item != null) {
            WatchlistManager.INSTANCE.removeItem(item.getContentId(), this);
            this.adapter.detach();
            releaseWishList();
        }
    }

    /**
     * Frees the pages, clears the value and removes the model's cache entries both under its own
     * name and under the shared key. The field itself keeps the emptied object, and showWishList
     * treats its null value as a reason to refetch. When the field is null, only the shared-key
     * entries are removed.
     */
    private void releaseWishList() {
        if (this.wishListObject != null) {
            PagedDataCache pages = (PagedDataCache) this.wishListObject.getValue();
            if (pages != null) {
                pages.releasePages();
            }
            this.wishListObject.setValue(null);
            MvpObject2.removeCached(this.wishListObject.getName());
            MvpObjectStorage.MVP_OBJECT_STORAGE.removeCached(this.wishListObject.getName());
        }
        MvpObject2.removeCached("WISH_LIST_CONTEXT_ID");
        MvpObjectStorage.MVP_OBJECT_STORAGE.removeCached("WISH_LIST_CONTEXT_ID");
    }

    @Override
    protected void prepareDetailArgs(View view, int position, int resourceID) {
        getState().putInt("DATA_POSITION", position);
        MvpObject2 mObject = this.adapter.getCellModel();
        if (mObject != null && mObject.getValue() != null) {
            this.detailArgs = new Bundle();
            Video item = (Video) this.adapter.getItem(position);
            this.detailArgs.putInt("DATA_POSITION", position);
            this.detailArgs.putString("DATA_CONTEXT", prepareContext());
            MainActivity activity = (MainActivity) getActivity();
            boolean buttonPressed = resourceID == R.id.play_trailer_btn || resourceID == R.id.play_bookmark_btn || resourceID == R.id.play_media_btn || resourceID == R.id.mvp_custom_image_btn_main_image || resourceID == R.id.mvp_custom_image_btn_main_text || resourceID == R.id.mvp_custom_image_btn_touch_image;
            boolean goToDetails = (!activity.getLifecycleHelper().isPlayerShown() && !buttonPressed) || !item.getSeriesName().isEmpty();
            boolean playTrailer = item.isTrailerOnly() || resourceID == R.id.play_trailer_btn;
            if (!goToDetails) {
                this.detailArgs.putBoolean("DATA_PLAY", true);
                this.detailArgs.putBoolean("DATA_PLAY_TRAILER", playTrailer);
                this.detailArgs.putInt("DATA_WITH_PLAYER_POSITION", position);
                this.detailArgs.putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
            }
            this.fromTabs = true;
            this.fromUserTab = true;
            gotoDetailsChecked(position);
        }
    }

    @Override
    public void refreshData() {
        if (AppUtils.isCacheClearRequired() && this.isFirstLoad) {
            releaseWishList();
        }
        onUiPrepared();
        getState().putInt("DATA_WITH_PLAYER_POSITION", -1);
        ParentalControl.getInstance().addObserver(this);
        this.contentHolder.setVisibility(R.id.item_loading, 0);
        this.contentHolder.setVisibility(R.id.items_pagedlist, 8);
        this.contentHolder.setVisibility(R.id.no_elements, 8);
        setupList();
    }

    @Override
    public void onDetailsClosed(MvpFragment fragment) {
        if (fragment != null) {
            getState().putInt("DATA_POSITION", this.layoutManager.findFirstVisibleItemPosition());
        }
        onUiPrepared();
        reloadList();
    }

    @Override
    public void onDestroy() {
        // Stops watchlist notifications; the parental-control observer added in refreshData is not
        // removed here.
        super.onDestroy();
        WatchlistManager.INSTANCE.removeObserver(this);
        this.fromTabs = false;
        this.fromUserTab = false;
    }

    @Override
    public void onComplete(Task task, String operation, boolean completed) {
        if (task.hasError()) {
            showToast(task.getError().toString());
        } else if (WatchlistManager.INSTANCE.getPendingAction() == 1 || WatchlistManager.INSTANCE.getPendingAction() == 2) {
            showWishList();
        } else {
            if (this.adapter != null) {
                this.adapter.setPosition(0);
                this.adapter.detach();
            }
            releaseWishList();
            getContentHolder().setVisibility(R.id.item_loading, 0);
            getContentHolder().setVisibility(R.id.items_pagedlist, 8);
            setupList();
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        // This action clears the whole watchlist at once; the menu route asks for confirmation
        // first.
        if (view.getId() == R.id.view_action) {
            WatchlistManager.INSTANCE.clearAll(this);
        }
    }

    @Override
    protected void onDataChanged(Observable observable, Object data) {
        super.onDataChanged(observable, data);
        if (WatchlistManager.INSTANCE.isObservable(observable) && WatchlistManager.INSTANCE.getPendingAction() != 1) {
            if (this.adapter == null) {
                setupList();
                return;
            }
            this.adapter.detach();
            releaseWishList();
            getContentHolder().setVisibility(R.id.item_loading, 0);
            getContentHolder().setVisibility(R.id.items_pagedlist, 8);
            this.adapter.invalidateData();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getState().putInt("WISH_LIST_REMOVE_POSITION", this.removePosition);
    }

    @Override
    public void onRestoreState() {
        super.onRestoreState();
        this.removePosition = getState().getInt("WISH_LIST_REMOVE_POSITION", -1);
    }

    @Override
    public void onResult(String requestKey, Bundle result) {
        int resultCode = result.getInt("RETURN_STATE");
        if (resultCode == 0) {
            super.onResult(requestKey, result);
            return;
        }
        if (result.getString("DIALOG_TYPE") == null) {
            super.onResult(requestKey, result);
            return;
        }
        switch (resultCode) {
            case R.id.item_button_pozitive:
                if (result.getString("DIALOG_TYPE").equals("VodListFragment")) {
                    String assetId = ((Video) this.adapter.getItem(this.removePosition)).getContentId();
                    WatchlistManager.INSTANCE.removeItem(assetId, this);
                    return;
                } else if (result.getString("DIALOG_TYPE").equals("DIALOG_TYPE_DELETE")) {
                    WatchlistManager.INSTANCE.clearAll(this);
                    return;
                } else {
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Only asks for confirmation here; the answer comes back through onResult as
            // DIALOG_TYPE_DELETE.
            case R.id.grid_delete:
                showDialog(MainApp.getAppContext().getString(R.string.delete_wishlist_title), MainApp.getAppContext().getString(R.string.delete_wishlist_message), "DIALOG_TYPE_DELETE", "UserTabFragment");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUiPrepared() {
        MainActivity ma = getNavigator();
        if (ma != null && !ma.isFinishing()) {
            ma.clearBackStack();
            ma.setTimerEnabled(true);
            ma.setNightModeValue(0);
            ma.showMessage(MyStuffFragment2.WISHLIST_TITLE);
            ma.setOffline(false);
            if (this.adapter == null || this.adapter.getCount() <= 0) {
                ma.setLoading(false);
            } else {
                ma.setLoading(true);
            }
        }
    }

    /**
     * The spinner is shown at once, while the rebuild is posted to run later. If no adapter exists
     * by then, nothing is rebuilt and the spinner stays. The catch covers only the synchronous
     * part, not exceptions thrown inside the posted block.
     */
    public void reloadList() {
        try {
            getContentHolder().setVisibility(R.id.item_loading, 0);
            getContentHolder().setVisibility(R.id.items_pagedlist, 8);
            this.mainHandler.post(() -> {
                if (adapter != null) {
                    adapter.detach();
                    releaseWishList();
                    refreshData();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMinimizedChanged(boolean isMinimized) {
        super.onMinimizedChanged(isMinimized);
        reloadList();
    }
}
