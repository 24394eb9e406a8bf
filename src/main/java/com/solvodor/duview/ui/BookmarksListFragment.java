/*
 * Shows the user's bookmarked videos in a swipe-to-delete list and keeps that list in step with
 * the bookmark service. A cached list of media ids drives everything: BookmarkManager fetches it,
 * onResult reacts to the finished task, and performBookmarkListReq turns the ids into one paged
 * feed request that feeds a new adapter. Deleting by swipe or through a dialog clears the cached
 * ids and the paged item source, and the service's DELETE result starts the fetch-then-build cycle
 * again. Shared state such as the scroll position and the pending-removal position lives in
 * getState(), so it survives rebuilds and restores. A one-second retry covers the case where the
 * user list id is still empty.
 */
package com.solvodor.duview.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.player.bookmark.BookmarkManager;
import com.solvodor.duview.player.bookmark.BookmarkTask;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.MediaBookmarkProgressBar;
import com.solvodor.duview.ui.common.MvpPlayImageButton;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment;
import com.solvodor.duview.uirevamp.uicomponents.swipetodismiss.SwipeCallbacks.DismissCallback;
import com.solvodor.duview.uirevamp.uicomponents.swipetodismiss.SwipeToDeleteRecycleView;
import com.solvodor.duview.uirevamp.uicomponents.swipetodismiss.SwipeViewHolder;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;

import java.util.ArrayList;

public class BookmarksListFragment extends VodListFragment2 {

    /**
     * Resolved once, when the class is first loaded, from the app resources rather than from this
     * fragment's context.
     */
    public final static String BOOKMARKS_TITLE = MainApp.getAppResources().getString(R.string.bookmarks);
    static final private String TAG = "BookmarksListFragment";
    RetryRunnable retryRunnable; // used in case the userListId is empty when this component intializes
    /**
     * Adapter position of the bookmark being removed. It is saved in onStart and restored in
     * onRestoreState, and the delete confirmation in onResult(String, Bundle) reads it.
     */
    private int selectedPosition;
    private SwipeToDeleteRecycleView mRecyclerView;
    /**
     * Holds the task returned by the parental PIN check.
     */
    private Task pendingTask;
    /**
     * Set by onPlayerStop and saved across recreation; onDetailsClosed uses it to decide whether
     * the list must be reloaded.
     */
    private boolean stoppedInDetails = false;
    /**
     * True from the start of a swipe until its end, or until the list is rebuilt, so that only one
     * card can be swiped at a time.
     */
    private boolean dismissing = false;
    /**
     * Flips on each successful DELETE_ALL result, so the user tab is opened and the details are
     * hidden only on every other such result.
     */
    private boolean deleteAllPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        DebugLog.logDebug(TAG, "::onCreateView");
        // These two fields must be set before super.onCreateView, which builds the view from
        // layoutId.
        fromTabs = true;
        layoutId = R.layout.fragment_circular_swipe_list_view;

        final View view = super.onCreateView(inflater, container, savedInstanceState);

        // Marks the state as not new, so a later initList builds from the cached media ids instead
        // of fetching them again.
        getState().putBoolean("DATA_PARAM_NEW", false);

        if (savedInstanceState != null) {
            stoppedInDetails = savedInstanceState.getBoolean("PLAYER_STOPPED_IN_DETAILS");
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("PLAYER_STOPPED_IN_DETAILS", stoppedInDetails);
    }

    /**
     * Wires the swipe callbacks and then either fetches the media id list or builds the list
     * straight from the cache, depending on the DATA_PARAM_NEW flag in the state.
     */
    protected void initList() {
        DebugLog.logDebug(TAG, "::initList");
        mRecyclerView = (SwipeToDeleteRecycleView) contentHolder
                .findView(R.id.items_pagedlist);
        layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setClickListener(this);
        mRecyclerView.setDismissCallback(new DismissCallback() {
            @Override
            public boolean canDismiss(int adapterPosition) {
                // Only allow one card to dismiss at a time.
                return !dismissing;
            }

            @Override
            public void onSwipeStart(SwipeViewHolder itemView, int position) {
                dismissing = true;
            }

            @Override
            public void onDismiss(SwipeViewHolder itemView, int position) {
                removeBookmarkAt(position);
                // Keeps the scroll target one row above the removed card, so the rebuilt list
                // reopens near it. For example, swiping position 3 stores 2, while swiping
                // position 0 stores 0.
                getState().putInt("DATA_POSITION", position == 0 ? position : position - 1);
            }

            @Override
            public void onSwipeEnd(SwipeViewHolder itemView, int position) {
                dismissing = false;
            }
        });

        // The default is true, so a state that never had the flag written starts with a fresh
        // fetch.
        if (getState().getBoolean("DATA_PARAM_NEW", true)) {
            BookmarkManager.INSTANCE.fetchMediaIdList(this);
        } else {
            startListRequest();
        }

    }

    /**
     * Handles the results of bookmark tasks and defers all other tasks to the parent class.
     * Nothing is done once the fragment is detached from its activity.
     */
    @Override
    public void onResult(Task task, boolean cached) {
        DebugLog.logDebug(TAG, "::onReturnFromTask");
        if (getActivity() != null) {
            // Any failed task while offline restarts navigation and shows a toast, before the task
            // type is even looked at.
            if (task.hasError() && !MainApp.isNetworkConnected()) {
                getNavigator().restart();
                this.showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
            } else if (task instanceof BookmarkTask) {
                if (!task.hasError()) {
                    // Only the first of each pair of successful DELETE_ALL results navigates away;
                    // the second just clears the flag.
                    if (((BookmarkTask) task).getRequestType() == BookmarkTask.RequestType.DELETE_ALL) {
                        if (!deleteAllPending) {
                            ((MainActivity) getActivity()).openUserTab(TAG);
                            if (((MainActivity) getActivity()).getLifecycleHelper() != null && ((MainActivity) getActivity()).getLifecycleHelper().hasMaximizedDetails()) {
                                ((MainActivity) getActivity()).getLifecycleHelper().hideDetails(true);
                            }
                            deleteAllPending = true;
                        } else {
                            deleteAllPending = false;
                        }
                    } else if (((BookmarkTask) task).getRequestType() == BookmarkTask.RequestType.GET_LIST) {
                        // The id list is now cached, so the paged list can be built from it.
                        startListRequest();
                    } else if (((BookmarkTask) task).getRequestType() == BookmarkTask.RequestType.DELETE) {
                        BookmarkManager.INSTANCE.fetchMediaIdList(this);//fetch the media list again with the media removed
                    }
                } else {
                    // A failed bookmark task still tries to build the list from whatever id list
                    // is already cached.
                    startListRequest();
                }
            } else {
                super.onResult(task, cached);
            }
        }
    }

    @Override
    public void onItemChanged(final CellAdapter adapter, MvpViewHolder holder, final int position) {

        super.onItemChanged(adapter, holder, position);

        Video item = (Video) adapter.getItem(position);

        if (item != null) {
            // The progress bar is bound to the video but left invisible here.
            MediaBookmarkProgressBar progressBar = (MediaBookmarkProgressBar) holder.getView(R.id.media_progress_bar);
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.setMvpMedia(item);

            final MvpPlayImageButton playBtn = (MvpPlayImageButton) holder.getView(R.id.play_media_btn);
            playBtn.setMvpMedia(item);
        }
    }

    /**
     * Despite its name, this receives the adapter's item count. A count of 0 swaps the list for
     * the empty-bookmarks message, and any other count shows the list.
     */
    @Override
    public void onItemSelected(CellAdapter adapter, int size) {
        DebugLog.logDebug(TAG, "::onListItemsCountChanged count changed to:" + size);
        if (size == 0) {
            contentHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
            contentHolder.setVisibility(R.id.items_pagedlist, View.GONE);
            contentHolder.setVisibility(R.id.no_elements, View.VISIBLE);
            contentHolder.setText(R.id.no_elements
                    , MainApp.getAppResources().getString(R.string.no_elements_in_bookmark_list));
        } else {
            contentHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
            contentHolder.setVisibility(R.id.items_pagedlist, View.VISIBLE);
            contentHolder.setVisibility(R.id.no_elements, View.INVISIBLE);
        }
    }

    private void startListRequest() {
        performBookmarkListReq(0);
    }

    /**
     * Builds the list from the cached media ids. The attempt argument counts how many times this
     * has been retried while the user list id was empty. Any pending retry is cancelled first, so
     * at most one is ever queued.
     */
    private void performBookmarkListReq(int attempt) {
        mainHandler.removeCallbacks(retryRunnable);
        DebugLog.logDebug(TAG, "::performBookmarkListReq");
        String listId = BookmarkManager.INSTANCE.getUserListId();
        DebugLog.logDebug(TAG, "::performBookmarkListReq the user listID:" + listId);
        if (!listId.equals("")) {//catch when the user id is not initialized yet
            MvpObject2 mediaListObject = MvpObject2.getCached("BOOKMARK_MEADIA_ID_LIST");
            ArrayList<String> mediaList = null;
            if (mediaListObject != null && mediaListObject.getValue() != null) {
                mediaList =
                        (ArrayList<String>) MvpObject2.getCached("BOOKMARK_MEADIA_ID_LIST").getValue();
                DebugLog.logDebug(TAG, "::performBookmarkListReq retrieved the media list");
                // A cached but empty id list falls through to the empty screen below, rather than
                // to a new fetch.
                if (mediaList != null && mediaList.size() != 0) {
                    contentHolder.setVisibility(R.id.item_loading, View.VISIBLE);
                    contentHolder.setVisibility(R.id.items_pagedlist, View.GONE);
                    contentHolder.setVisibility(R.id.no_elements, View.GONE);

                    itemSource = getFetchItemSource("BOOKMARK_CONTEXT_ID");
                    if (itemSource != null && itemSource.getValue() != null) {
                        // A new adapter is created on every rebuild and attached to the freshly
                        // obtained paged item source.
                        adapter = new MvpPagerAdapter<>(Video.class, this);
                        adapter.setContentHolder(getContentHolder());
                        mRecyclerView.setAdapter(adapter);
                        adapter.attachContent(itemSource);
                        MainActivity mainActivity = this.getNavigator();

                        if (mainActivity != null && !mainActivity.getLifecycleHelper().isFullscreen()) {
                            getNavigator().setLoading(true);
                        }
                        int scrollPosition = getState().getInt("DATA_POSITION", 0);
                        // Position 0 needs no scroll. Any other value is applied in a posted
                        // runnable, so it runs on a later pass of the main loop, after the new
                        // adapter has been set.
                        if (scrollPosition != 0) {

                            mainHandler.post(() -> {
                                layoutManager.scrollToPositionWithOffset(scrollPosition, 0);
                            });
                        }
                        // The swipe that led to this rebuild is over, so a new one is allowed.
                        dismissing = false;
                    }
                } else {
                    //no media id list so we should show no elements screen
                    DebugLog.logDebug(TAG, "::performBookmarkListReq no media list");
                    contentHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
                    contentHolder.setVisibility(R.id.items_pagedlist, View.GONE);
                    contentHolder.setVisibility(R.id.no_elements, View.VISIBLE);
                    contentHolder.setText(R.id.no_elements
                            , MainApp.getAppResources().getString(R.string.no_elements_in_bookmark_list));
                    getNavigator().setLoading(false);
                    ((MainActivity) getActivity()).openUserTab(TAG);
                    if (((MainActivity) getActivity()).getLifecycleHelper() != null && ((MainActivity) getActivity()).getLifecycleHelper().hasMaximizedDetails()) {
                        ((MainActivity) getActivity()).getLifecycleHelper().hideDetails(true);
                    }
                }
            } else {//no bookmarks list object so we will do the request
                DebugLog.logDebug(TAG, "::performBookmarkListReq no media list object");
                // No id list object is cached at all, so the ids are fetched first; the GET_LIST
                // result calls back into this method.
                BookmarkManager.INSTANCE.fetchMediaIdList(this);

            }

        } else {
            DebugLog.logDebug(TAG, "::performBookmarkListReq no user list id so will post the execution for later");
            // Retries continue while the id stays empty. Starting from attempt 0, the runnable
            // calls this method with 1, 2 and 3, one second apart. A runnable created with 3
            // stops, so there are at most three retries after the first call.
            retryRunnable = new RetryRunnable(attempt);
            //post to retry later
            mainHandler.postDelayed(retryRunnable, 1000);
            getNavigator().setLoading(false);

        }

    }

    /**
     * The content id is read before the adapter is detached, because it is looked up through the
     * adapter. The DELETE result later triggers a new id fetch. Clearing the cached ids and the
     * item source first means the next build cannot reuse the old entries.
     */
    private void removeBookmarkAt(int position) {
        MainActivity mainActivity = ((MainActivity) getActivity());
        selectedPosition = position;

        String bookmarkId = ((Video) adapter.getItem(position)).getContentId();
        BookmarkManager.INSTANCE.deleteBookmark(bookmarkId, this);

        clearMediaIdList();
        adapter.detach();
        clearBookmarkContext();
        getContentHolder().setVisibility(R.id.item_loading, View.VISIBLE);
        getContentHolder().setVisibility(R.id.items_pagedlist, View.GONE);
    }

    private void clearMediaIdList() {
        MvpObject2 mediaListObject = MvpObject2.getCached("BOOKMARK_MEADIA_ID_LIST");
        if (mediaListObject != null) {
            // The value is set to null before the cache entry is removed, so any code still
            // holding the same object sees no list.
            mediaListObject.setValue(null);
        }
        MvpObject2.removeCached("BOOKMARK_MEADIA_ID_LIST");
    }

    private void clearBookmarkContext() {
        if (itemSource != null) {
            // The cached pages are released before the source is dropped from storage under its
            // own name. The holder key BOOKMARK_CONTEXT_ID is removed as well, even when there is
            // no item source.
            PagedDataCache pagedDataCache = (PagedDataCache) itemSource.getValue();
            if (pagedDataCache != null) {
                pagedDataCache.releasePages();
            }
            itemSource.setValue(null);
            MvpObjectStorage.MVP_OBJECT_STORAGE.removeAny(itemSource.getName());//clear the item source
        }
        MvpObjectStorage.MVP_OBJECT_STORAGE.removeAny("BOOKMARK_CONTEXT_ID");// clear the object that holds the itemsource
    }

    /**
     * Does nothing unless the adapter's cell model has a value. The tapped position is stored both
     * in the state and in the detail arguments.
     */
    @Override
    protected void prepareDetailArgs(View view, int position, int id) {
        MvpObject2 mediaList = this.adapter.getCellModel();
        if (mediaList != null && mediaList.getValue() != null) {
            detailArgs = new Bundle();
            getState().putInt("DATA_POSITION", position);
            Video video = (Video) adapter.getItem(position);
            detailArgs.putInt("DATA_POSITION", position);
            detailArgs.putString("DATA_CONTEXT", getContextId());
            // The player flags are added when the details are not minimized, or when the tap came
            // from one of the play or image controls.
            if (!((MainActivity) getActivity()).getLifecycleHelper().hasMinimizedDetails()
                    || id == R.id.play_bookmark_btn
                    || id == R.id.mvp_custom_image_btn_main_image
                    || id == R.id.mvp_custom_image_btn_main_text
                    || id == R.id.mvp_custom_image_btn_touch_image) {
                detailArgs.putInt("DATA_WITH_PLAYER_POSITION", position);
                detailArgs.putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
            }



            gotoDetailsChecked(position);
        }
    }

    /**
     * On tablets whose state is still marked new, the cached ids and the item source are cleared
     * first, so initList begins with a fresh fetch.
     */
    @Override
    public void refreshData() {
        DebugLog.logDebug(TAG, "::initFragment");
        if (MainApp.isTablet() && getState().getBoolean("DATA_PARAM_NEW", true)) {
            clearMediaIdList();
            clearBookmarkContext();
        }
        onUiPrepared();
        // -1 stands for no video opened with the player.
        getState().putInt("DATA_WITH_PLAYER_POSITION", -1);
        ParentalControl.getInstance().setPinCallback(this);
        initList();
    }

    @Override
    public void onPlayerStop() {
        stoppedInDetails = true;
    }

    /**
     * If playback stopped while the details were open, the first visible row is saved as the
     * scroll target and the id list is fetched again. Any exception raised during this is only
     * printed.
     */
    @Override
    public void onDetailsClosed(MvpFragment fragment) {
        onUiPrepared();

        try {
            if (stoppedInDetails) {
                getState().putInt("DATA_POSITION", layoutManager.findFirstVisibleItemPosition());
                contentHolder.setVisibility(R.id.item_loading, View.VISIBLE);
                contentHolder.setVisibility(R.id.items_pagedlist, View.GONE);
                contentHolder.setVisibility(R.id.no_elements, View.GONE);
                BookmarkManager.INSTANCE.fetchMediaIdList(this);
                stoppedInDetails = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        fromTabs = false;
        BookmarkManager.INSTANCE.removeListeners(this);
        // Drops a pending retry, so performBookmarkListReq is not called after destroy.
        mainHandler.removeCallbacks(retryRunnable);//remove the runnable if pending

    }

    /**
     * The result code is read from the PIN dialog key and falls back to RETURN_STATE when that is
     * 0. Code 0 goes to the parent class, and code 1 is ignored. Other codes are handled here
     * unless DIALOG_TYPE is missing or is TOKEN_ERROR, in which case they also go to the parent
     * class.
     */
    @Override
    public void onResult(String dialogType, Bundle args) {
        int resultCode = args.getInt(ParentalPinDialog.responseKey);
        if (resultCode == 0)
            resultCode = args.getInt("RETURN_STATE");
        if (resultCode == 0)
            super.onResult(dialogType, args);
        else if (resultCode == 1)
            return;
        else {
            String shownDialogType = args.getString("DIALOG_TYPE");
            if (shownDialogType != null && !shownDialogType.equals("TOKEN_ERROR")) {
                switch (resultCode) {
                    case R.id.button_pozitive:
                        String pin = args.getString(ParentalPinDialog.pinKey);
                        // An empty PIN leaves the dialog open and only shows a toast; otherwise
                        // the dialog is dismissed before the check starts.
                        if (AppUtils.isEmpty(pin)) {
                            this.showToast("Field is empty");
                        } else {
                            getNavigator().dismiss();
                            pendingTask = ParentalControl.getInstance().checkPin(pin, this);
                        }

                        break;
                    case R.id.item_button_pozitive:
                        // The answer to the delete-all confirmation opened from the options menu.
                        if (shownDialogType.equals("DIALOG_TYPE_DELETE_ALL_BOOKMARKS")) {
                            //update UI values
                            getContentHolder().setVisibility(R.id.items_pagedlist, View.GONE);
                            getContentHolder().setVisibility(R.id.item_loading, View.VISIBLE);
                            BookmarkManager.INSTANCE.deleteAll(this);

                        } else {
                            MainActivity mainActivity = ((MainActivity) getActivity());
                            // The player is destroyed before the single bookmark at
                            // selectedPosition is deleted. The cleanup that follows matches
                            // removeBookmarkAt.
                            mainActivity.getLifecycleHelper().destroyPlayer();
                            String bookmarkId = ((Video) adapter.getItem(selectedPosition)).getContentId();
                            BookmarkManager.INSTANCE.deleteBookmark(bookmarkId, this);

                            clearMediaIdList();
                            adapter.detach();
                            clearBookmarkContext();
                            getContentHolder().setVisibility(R.id.item_loading, View.VISIBLE);
                            getContentHolder().setVisibility(R.id.items_pagedlist, View.GONE);

                        }
                        break;
                    default:
                        break;
                }
            } else {
                super.onResult(dialogType, args);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Copies the pending-removal position into the state, where onRestoreState reads it back.
        // The default there is -1.
        getState().putInt("BOOKMARK_LIST_REMOVE_POSITION", selectedPosition);
    }

    @Override
    protected void onRestoreState() {
        super.onRestoreState();
        selectedPosition = getState().getInt("BOOKMARK_LIST_REMOVE_POSITION", -1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Only opens the confirmation dialog; the actual deletion happens when its positive
            // answer arrives in onResult(String, Bundle). The item is passed on to the parent
            // class in every case.
            case R.id.grid_delete:
                showDialog(MainApp.getAppResources().getString(R.string.delete_bookmark_title),
                        MainApp.getAppResources().getString(R.string.delete_bookmarks_info),
                        "DIALOG_TYPE_DELETE_ALL_BOOKMARKS", TAG);
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the toolbar for the bookmarks tab. Nothing here runs while the player is fullscreen.
     */
    @Override
    public void onUiPrepared() {
        MainActivity mainActivity = this.getNavigator();
        if (mainActivity != null && !mainActivity.getLifecycleHelper().isFullscreen()) {
            mainActivity.resetToolbar();
            mainActivity.setToolbarTitle(BOOKMARKS_TITLE);
            mainActivity.showBackButton(false);
            MvpObject2 contextObject = MvpObjectStorage.MVP_OBJECT_STORAGE.getCached("BOOKMARK_CONTEXT_ID");

            // The loading flag is first set from the adapter's count. When a bookmark context is
            // cached, it is then replaced by whether the cached id list is non-empty.
            mainActivity.setLoading(adapter != null && adapter.getCount() > 0);
            if (contextObject != null) {
                ArrayList<String> mediaList =
                        (ArrayList<String>) MvpObject2.getCached("BOOKMARK_MEADIA_ID_LIST").getValue();
                mainActivity.setLoading(mediaList != null && mediaList.size() != 0);
            }
            mainActivity.showTabs(true);
            mainActivity.setToolbarMode(0);
            mainActivity.showToolbar(true);
        }
    }

    /**
     * Picks the pager context key from the other minimized index. For example, index 0 gives
     * BOOKMARK_CONTEXT_ID_PAGER_1 and index 1 gives BOOKMARK_CONTEXT_ID_PAGER_0. Any other index
     * keeps the bare key.
     */
    private String buildContextIdForPager() {
        int position = ((MainActivity) getActivity()).getLifecycleHelper().getOtherMinimizedIndex();
        String key = "BOOKMARK_CONTEXT_ID_PAGER";
        if (position == 0) {
            key += "_1";
        } else if (position == 1) {
            key += "_0";
        }

        return key;
    }

    /**
     * The item source is fetched only so that it is set up in storage under the new key. Its
     * return value is not used.
     */
    private String getContextId() {
        String contextId = buildContextIdForPager();
        getFetchItemSource(contextId);
        return contextId;
    }

    /**
     * Builds one feed request covering every cached media id and returns the paged item source
     * stored under contextId. It returns null when no id list is cached.
     */
    private MvpObject2 getFetchItemSource(String contextId) {
        MvpObject2 itemSource = null;
        ArrayList<String> fetchItems =
                (ArrayList<String>) MvpObject2.getCached("BOOKMARK_MEADIA_ID_LIST").getValue();
        // prepare the request
        MvpObjectStorage.MVP_OBJECT_STORAGE.removeAny(contextId);//force clear of this object storage in this case
        // so that the item source will not have old values
        itemSource = MvpObjectStorage.MVP_OBJECT_STORAGE.getCached(contextId);// initially
        RequestParams params = new RequestParams("1.2", "cjson");
        if (fetchItems == null) {
            itemSource = null;// no media id list, so there is no item source
        } else {
            // The ids are joined with a pipe. For example, the list [a, b, c] becomes a|b|c for
            // the byId parameter.
            String mediaId = fetchItems.get(0);
            for (int i = 1; i < fetchItems.size(); i++) {
                mediaId += "|" + fetchItems.get(i);
            }

            AuthData authData = AuthData.loadCurrent();
            // Only signed-in users in kids mode get the age-rating filter, which uses the parental
            // control server level.
            if (!authData.getAnonymous() && authData.getKidsMode()) {
                params.put("byCustomValue", "{ageRating}{~" + ParentalControl.getInstance().getServerLevel() + "}");
            }

            params.put("byId", mediaId);
            params.put("count", "true");

            if (itemSource == null) {
                itemSource = PagedDataCache.obtain(PagedFeed.class,
                        PagedDataCache.trackRequests, AppConfig.getInstance().getFeedRequest(), params, contextId, -1);
            }
            // A source that exists but holds no value is also replaced with a newly obtained one.
            if (itemSource.getValue() == null) {
                itemSource = PagedDataCache.obtain(PagedFeed.class,
                        PagedDataCache.trackRequests, AppConfig.getInstance().getFeedRequest(), params, contextId, -1);
            }
        }
        return itemSource;
    }

    // Retries the bookmark list request while the user list id is not available yet
    private class RetryRunnable implements Runnable {
        /**
         * Holds the attempt number it was created with. run() increments it before passing it on,
         * so the count grows by one on each retry.
         */
        int retryCount = 0;

        RetryRunnable(int retryCount) {
            this.retryCount = retryCount;
        }

        @Override
        public void run() {
            DebugLog.logDebug(TAG, "::RetryRunnable::run");
            if (retryCount < 3) {
                performBookmarkListReq(++retryCount);
            } else {
                DebugLog.logDebug(TAG, "RetryRunnable::run got to the maximum retryes so will stop");
            }
        }
    }

}
