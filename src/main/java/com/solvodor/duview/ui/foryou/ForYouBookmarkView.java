/*
 * Shows a home-screen row of the user's bookmarked videos, or a recently-added feed when there are
 * no bookmarks or no bookmark list can be obtained. checkBookmarks reads the cached bookmark id
 * list, asks BookmarkManager for it when it is missing, and retries a second later when no user
 * list id exists yet. update() reacts to changes in that cached list by rebuilding the adapters
 * and choosing a feed. The chosen feed lives in mediaListObject and is bound to a horizontal
 * RecyclerView on tablets or a view pager otherwise. Scroll position and dialog flags are kept in
 * the inherited arguments bundle so restoreState can bring them back.
 */
package com.solvodor.duview.ui.foryou;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.analytics.ContentListManager;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.player.bookmark.BookmarkManager;
import com.solvodor.duview.player.bookmark.BookmarkTask;
import com.solvodor.duview.ui.BookmarksListFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MediaBookmarkProgressBar;
import com.solvodor.duview.ui.common.MediaSeeAllFragment;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.MvpViewPager;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.PagedPagerAdapter;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.adapter.ItemSpacingDecoration;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;

import java.util.ArrayList;
import java.util.Observable;

public class ForYouBookmarkView extends BaseRowView {
    private static final String BOOKMARK_CONTEXT_ID = "BOOKMARK_CONTEXT_ID";
    /**
     * Base key for the copy of the bookmark feed that the details screen pages through;
     * pagerContextId may add a "_0" or "_1" suffix.
     */
    private static final String BOOKMARK_DETAILS_CONTEXT_ID = BOOKMARK_CONTEXT_ID +"_PAGER";
    private static final String BOOKMARK_MEDIA_ID_LIST = "BOOKMARK_MEADIA_ID_LIST";

    /**
     * Values of state. getTitle maps them to the bookmarks, recently added and loading titles.
     */
    private static final int FROM_BOOKMARK = 1;
    private static final int FROM_RECENTLY_ADDED = 2;
    private static final int FROM_NONE =0;

    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private MvpViewPager pagerView;
    private PagedPagerAdapter pagerAdapter;
    private MvpPagerAdapter<Object> listAdapter;
    private ScrollListener scrollListener;
    private PageListener pageListener;

    /**
     * Which feed mediaListObject currently holds. It starts at FROM_NONE, so the title reads as
     * loading until a feed is chosen.
     */
    private int state=FROM_NONE;
    /**
     * Cache key of the recently-added feed. It is also passed as the context id to see-all and
     * details while state is FROM_RECENTLY_ADDED.
     */
    private String feedUrl;

    /**
     * Feed currently bound to the adapter. It is either the bookmark feed under
     * BOOKMARK_CONTEXT_ID or the recently-added feed under feedUrl.
     */
    private MvpObject2 mediaListObject;
    /**
     * Pending delayed retry. It is removed before every new check and on release, so at most one
     * stays queued.
     */
    private RetryRunnable retryRunnable;

    // used for parental pin dialog request
    private Bundle detailsBundle;

    public ForYouBookmarkView(Context $context) {
        super($context);
    }

    public ForYouBookmarkView(Context $context, AttributeSet $attrs) {
        super($context, $attrs);
    }

    public ForYouBookmarkView(Context $context, AttributeSet $attrs, int $defStyleAttr) {
        super($context, $attrs, $defStyleAttr);
    }

    public ForYouBookmarkView(Context $context, AttributeSet $attrs, int $defStyleAttr,
                              int $defStyleRes) {
        super($context, $attrs, $defStyleAttr, $defStyleRes);
    }

    /**
     * FIRST_TIME is still unset (default true) during the first loadBookmarks, so the bookmark
     * feed cache is cleared once. Setting it false afterwards makes later restores reuse the
     * cached feed. IS_NEW forces a full refetch of the id list.
     */
    @Override public void restoreState (Bundle $b) {
        super.restoreState($b);
        loadBookmarks($b.getBoolean("IS_NEW", false));
        registerParentalListener();
        restoreScrollPosition();

        arguments.putBoolean("FIRST_TIME", false);
    }

    /**
     * The views registered in setupViews are row_title and see_all, and their branch needs neither
     * adapter nor view holder, so nulls are passed.
     */
    @Override public void onClick(View $v) {
        onItemClick(null, $v, null);
    }

    @Override public void onItemClick (CellAdapter $adapter, View $v, MvpViewHolder $vh) {
        switch($v.getId()){
            case R.id.row_title:
            case R.id.see_all:
                openListFragment();
                break;

            case R.id.item_image:
                openMediaDetails($adapter, $vh);
                break;
        }
    }

    @Override public void bindItemView (CellAdapter $adapter, MvpViewHolder $viewHolder, int $i) {
        bindMediaItem((Video) $adapter.getItem($i), $viewHolder);
    }

    @Override public int getItemLayoutId (CellAdapter $adapter, int $pos) {
        return (R.layout.media_category_pager_row_item);
    }

    @Override public void onItemsCountChanged (CellAdapter $listAdapter, int $itemsCount) {
        DebugLog.logDebug("ForYouBookmarkView", "::onListItemsCountChanged new count:"+$itemsCount);
        // When the bookmark adapter reports zero items, the row switches to recently added. A
        // count of -1 leaves see_all as it is; any other count shows it only when positive, so a
        // count of 0 hides it.
        if ($itemsCount == 0 && (($listAdapter.getCellModel()).getName()).equals(BOOKMARK_CONTEXT_ID)) {
            showRecentlyAdded();
            onContentAttached();
        }
        if ($itemsCount != -1) {


            viewHelper.setVisibility(R.id.see_all, $itemsCount > 0 ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public void onLoadResult (Task $task, boolean $success) {
        // A result that arrives after release, or without a context, is dropped.
        if (released || this.getContext() == null) return;
        // An error while offline only reports the missing connection. Bookmark and PIN handling
        // then wait for a later result.
        if ($task.hasError() && !MainApp.isNetworkConnected()) {
            getActivity().hideProgress();
            getActivity().showMessage(MainApp.getAppResources().getString(R.string.internet_no_connection));
        } else {
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override public void run() {
                    // A bookmark id list request falls back to recently added on error. On success
                    // it re-runs the normal check without forcing, so the cached list is used.
                    if ($task instanceof BookmarkTask) {
                        if ($task.hasError()) {
                            showRecentlyAdded();
                        } else loadBookmarks(false);
                    } else if ($task.hasError() && ParentalControl.getInstance()
                            .isPinRequest($task)) {
                        // For a PIN check task recognised by isPinRequest, the HTTP status decides
                        // the outcome: 200 opens details, and 400 or 403 reports a wrong PIN.
                        int c = ((HttpResponse) $task.getResult()).getStatusCode();

                        if (c == 200) {
                            MainActivity activity = getActivity();
                            if (activity == null) return;
                            // detailsBundle can be null when the view was recreated after the
                            // dialog opened. The dialog keeps the same bundle as its fragment data
                            // (see openMediaDetails).
                            if (detailsBundle == null)
                                detailsBundle = ParentalPinDialog.getInstance().getFragmentData();
                            android.support.v4.app.DialogFragment fr =
                                    (android.support.v4.app.DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");

                            // The PIN dialog is dismissed and removed by its tag before details
                            // open. commitAllowingStateLoss lets the removal happen even after the
                            // activity has saved its state.
                            if (fr != null) {
                                fr.dismiss();
                                getActivity().getSupportFragmentManager().beginTransaction().remove(fr).commitAllowingStateLoss();
                            }
                            activity.getLifecycleHelper().openDetailsOfType(detailsBundle, 3);
                        }

                        if (c == 400 || c == 403) {
                            getActivity().showMessage(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
                            // clear for the next use
                            ParentalPinDialog.getInstance().clearPin();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onDialogResult (String $tag, Bundle $args) {
        // The dialog's response key is read first. RETURN_STATE is the fallback when that key
        // gives 0.
        int res = $args.getInt(ParentalPinDialog.responseKey);
        if (res == 0) res = $args.getInt("RETURN_STATE");
        //Done with the callback
        arguments.putBoolean("BOOKMARK_PARENTAL_LISTENER", false);
        switch (res) {
            case R.id.button_pozitive:
                String pass = $args.getString(ParentalPinDialog.pinKey);

                if (AppUtils.isEmpty(pass)) {
                    getActivity().showMessage("Field is empty");
                } else ParentalControl.getInstance().checkPin(pass, this);

                break;
            default:
                break;
        }
    }

    /**
     * Every observer registration is undone here, including the one on the id list entry added in
     * checkBookmarks. Without it, the cached objects would keep calling update on a released view.
     */
    @Override public void release() {
        super.release();
        mainHandler.removeCallbacks(retryRunnable);
        if (listAdapter != null) {
            if (listAdapter.getCellModel() != null) listAdapter.getCellModel()
                    .deleteObserver(this);
            listAdapter.detach();
            listAdapter = null;
        }
        if (pagerAdapter != null) {
            if (pagerAdapter.getCellModel() != null) pagerAdapter.getCellModel()
                    .deleteObserver(this);
            pagerAdapter.release();
            pagerAdapter = null;
        }

        if (mediaListObject != null) mediaListObject.deleteObserver(this);

        MvpObject2 tmpMediaListObject = MvpObject2.getCached(BOOKMARK_MEDIA_ID_LIST);

        if (tmpMediaListObject != null) tmpMediaListObject.deleteObserver(this);
    }


    @Override protected void setupViews () {
        super.setupViews();
        // layoutId decides between list and pager everywhere else through isListLayout and
        // isPagerLayout.
        if (MainApp.isTablet()) layoutId = R.layout.media_category_horizontal_list_row;
        else layoutId = R.layout.media_category_pager_row;

        View view = LayoutInflater.from(getContext())
                .inflate(layoutId, this, false);
        addView(view);
        viewHelper = new ViewHelper(view);
        viewHelper.setOnClickListeners(this, new int[] {R.id.see_all, R.id.row_title});

        // Both listeners must exist before initViews, because initListView and initPagerView
        // attach them.
        scrollListener = new ScrollListener();
        pageListener = new PageListener();

        initViews();
    }

    /**
     * The flag is set only when this row opened the PIN dialog, so only then is the row
     * re-attached as its dismiss listener after a restore.
     */
    private void registerParentalListener () {
        if (arguments.getBoolean("BOOKMARK_PARENTAL_LISTENER", false))
            ParentalPinDialog.getInstance().setOnDismissListener(this);
    }

    private void loadBookmarks (boolean $forceStartup) {
        checkBookmarks(0, $forceStartup);
    }

    /**
     * Decides between the bookmark feed, fetching the id list, and a delayed retry. An empty or
     * null user list id means BookmarkManager is not ready, so it is initialised and the check
     * runs again after 1000 ms through RetryRunnable.
     */
    private void checkBookmarks (int $retries, boolean $forceStartup) {
        // Drops any queued retry so a direct call and a delayed one never both run.
        mainHandler.removeCallbacks(this.retryRunnable);

        String userListID = BookmarkManager.INSTANCE.getUserListId();
        DebugLog.logDebug("ForYouBookmarkView", "::checkBookmarks the user listID:"+userListID);
        if (userListID != null && !userListID.equals("")) {
            MvpObject2 tmpMediaListObject = MvpObject2.getOrCreateCached(BOOKMARK_MEDIA_ID_LIST);
            // A forced start clears the bookmark feed and, through the else branch below, always
            // refetches the id list even when one is cached.
            if ($forceStartup) {
                clearMediaCache(BOOKMARK_CONTEXT_ID);
            }
            if ((tmpMediaListObject.getValue() != null) && !$forceStartup) {

                // Observing the id list entry makes update run when the list changes.
                // java.util.Observable ignores a second add of the same observer.
                tmpMediaListObject.addObserver(this);
                ArrayList< String > list = ( ArrayList< String > ) MvpObject2.getCached(BOOKMARK_MEDIA_ID_LIST).getValue();
                DebugLog.logDebug("ForYouBookmarkView", "::performBookmarkListReq retrieved the media list");
                if (list == null || list.size() == 0) {
                    DebugLog.logDebug("ForYouBookmarkView", "::checkBookmarks no media list");
                    showRecentlyAdded();
                } else {
                    // FIRST_TIME defaults to true, so until restoreState sets it false the
                    // bookmark feed is rebuilt from a cleared cache.
                    showBookmarks(Boolean.valueOf(arguments.getBoolean("FIRST_TIME", true)));
                }
            } else {
                DebugLog.logDebug("ForYouBookmarkView", "::checkBookmarks no media list object");
                requestUserList();
            }
        } else {
            DebugLog.logDebug("ForYouBookmarkView", "::checkBookmarks no user list id so will post the execution for later");
            BookmarkManager.INSTANCE.init();
            this.retryRunnable = new RetryRunnable($retries);
            mainHandler.postDelayed(this.retryRunnable, 1000L);
        }
    }

    /**
     * Builds a fresh feed only when the bookmark request differs from the one the current feed was
     * built from; otherwise the cached feed is rebound. Content readiness is signalled either way.
     */
    private void refreshBookmarks () {
        if (isListChanged()) {
            showBookmarks(true);
        } else {
            showBookmarks(false);
        }
        onContentAttached();
    }

    private void showBookmarks (Boolean $isFirstRun) {
        // state is set before loading, so updateTitle and later isListChanged calls see
        // FROM_BOOKMARK.
        state = FROM_BOOKMARK;

        loadContextList($isFirstRun);

        bindAdapter();
        updateTitle();
    }

    /**
     * Compares the request built from the current ids with the data source of the bound feed,
     * relying on RequestParams equality. It is true whenever no bookmark feed is bound. For
     * example, ids [a,b] give byId "a|b", and if the list becomes [a,b,c] the requests differ and
     * the feed is rebuilt.
     */
    private boolean isListChanged () {
        return ((state == FROM_BOOKMARK) && (mediaListObject != null) && (mediaListObject.getValue() != null)) ?
                !buildMediaRequest((ArrayList< String >) MvpObject2.getCached(BOOKMARK_MEDIA_ID_LIST).getValue())
                        .equals(((PagedDataCache) mediaListObject.getValue()).getDataSource()) : true;
    }

    private void restoreScrollPosition () {
        // Position saved into arguments by ScrollListener or PageListener.
        int tmpPosition = arguments.getInt("BOOKMARK_POSITION", 0);
        // The row scrolls only when the saved position differs from the current one. The default
        // is 0 when nothing was saved.
        if (isListLayout() && layoutManager.findFirstVisibleItemPosition() != tmpPosition) {
            layoutManager.scrollToPosition(tmpPosition);
        } else if (isPagerLayout() && (pagerView.getCurrentItem() != tmpPosition)) {
            pagerView.setCurrentItem(tmpPosition);
        }
    }

    private void loadContextList (Boolean isFirstRun) {
        mediaListObject = getOrCreateMediaObject(BOOKMARK_CONTEXT_ID, isFirstRun.booleanValue());
    }

    private void showRecentlyAdded () {
        state = FROM_RECENTLY_ADDED;

        loadRecentlyAdded();

        bindAdapter();
        updateTitle();
    }

    private void loadRecentlyAdded () {
        // Newest first within the configured recently-added category. In kids mode, items are
        // limited by age rating to the server parental level.
        RequestParams params = new RequestParams("1.2", "cjson");
        params.setSort("added|desc");

        AuthData authData = AuthData.loadCurrent();
        params.put("byCategories", AppConfig.getInstance().getRecentlyAddedCategoryId());
        if (authData.getKidsMode()) {
            params.put("byCustomValue", "{ageRating}{~" + ParentalControl.getInstance().getServerLevel() + "}");
        }
        // The cache key includes the kids mode flag, so kids and regular recently-added feeds are
        // cached separately. The cached feed is reused when present, and a new paged cache is
        // obtained otherwise.
        feedUrl = AppUtils.getConfigValue("TpMpxFeedUrl.." + AppConfig.getInstance().getRecentlyAddedCategoryId()) + "." + authData.getKidsMode();
        mediaListObject = MvpObject2.getCached(feedUrl);

        if (mediaListObject == null)
            mediaListObject = PagedDataCache.obtain(PagedFeed.class, PagedDataCache.trackRequests, AppConfig.getInstance().getMediaFeedUrl(), params, feedUrl, -1L);
    }

    /**
     * The old adapter is detached or released and unset so initViews builds a fresh one.
     * initPagerView creates a new adapter only when the pager has none.
     */
    private void clearAdapters () {
        if (isListLayout()) {
            recyclerView.setAdapter(null);
            if (listAdapter != null) {
                listAdapter.detach();
                listAdapter = null;
            }
        } else if (isPagerLayout()) {
            pagerView.setAdapter(null);
            if (pagerAdapter != null) {
                pagerAdapter.release();
                pagerAdapter = null;
            }
        }
    }

    private void initViews () {
        if (isListLayout()) initListView();
        if (isPagerLayout()) initPagerView();
        prepareRow();
    }

    private void initListView () {
        DebugLog.logDebug("ForYouBookmarkView", "::initListView");
        itemSpace = ((int) MainApp.getAppResources().getDimension(R.dimen.horizontal_poster_item_space));
        itemDecoration = new ItemSpacingDecoration(itemSpace);

        recyclerView = (RecyclerView) viewHelper.findView(R.id.items_pagedlist);
        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);

        // The horizontal row takes no part in nested scrolling.
        recyclerView.setNestedScrollingEnabled(false);
        listAdapter = new MvpPagerAdapter<>(Video.class, this);
        // Both list and pager adapters are given the view ids that their setSizes calls name.
        listAdapter.setSizes(new int[] {R.id.play_bookmark_btn, R.id.item_image});
        listAdapter.setUserData(viewHelper);
        recyclerView.setAdapter(listAdapter);
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);
    }

    private void initPagerView () {
        DebugLog.logDebug("ForYouBookmarkView", "::initPagerView");
        pagerView = (MvpViewPager) viewHelper.findView(R.id.items_pagedlist);
        pagerView.addOnPageChangeListener(pageListener);

        // An adapter already set on the pager is reused, keeping its listener. A new adapter is
        // created only after clearAdapters or on first setup.
        pagerAdapter = (PagedPagerAdapter) pagerView.getAdapter();

        if (pagerAdapter == null) {
            pagerAdapter = new PagedPagerAdapter<>(Video.class);
            pagerAdapter.setSizes(R.id.item_image, R.id.body_view, R.id.lock_check,
                    R.id.row_title, R.id.channel_favorite);

            pagerAdapter.setListener((CellListener) this);
        }
        pagerAdapter.setTag(viewHelper);
        pagerView.setAdapter(pagerAdapter);
    }

    private boolean isListLayout () {
        return layoutId == R.layout.media_category_horizontal_list_row;
    }

    private boolean isPagerLayout () {
        return layoutId == R.layout.media_category_pager_row;
    }

    private void requestUserList () {
        BookmarkManager.INSTANCE.fetchMediaIdList(this);
    }

    private MvpObject2 getMediaObject (String $id) {
        return getOrCreateMediaObject($id, true);
    }

    /**
     * Requires the BOOKMARK_MEDIA_ID_LIST entry to exist, since its value is read without a null
     * check. It returns null when that value is null. Clearing first removes any cached feed under
     * $id, so a new paged cache is obtained with the current ids. A cached feed is also replaced
     * when it holds no value.
     */
    private MvpObject2 getOrCreateMediaObject (String $id, boolean $shouldClearCache) {
        ArrayList<String> ids = (ArrayList<String>) MvpObject2.getCached(BOOKMARK_MEDIA_ID_LIST).getValue();
        if ($shouldClearCache) clearMediaCache($id);

        MvpObject2 feed = MvpObjectStorage.MVP_OBJECT_STORAGE.getCached($id);
        if (ids == null) feed = null;
        else {
            RequestParams params = buildMediaRequest(ids);

            if (feed == null) feed = PagedDataCache.obtain(PagedFeed.class, PagedDataCache.trackRequests, AppConfig.getInstance().getMediaFeedUrl(), params, $id, -1l);
            if (feed.getValue() == null) feed = PagedDataCache.obtain(PagedFeed.class, PagedDataCache.trackRequests, AppConfig.getInstance().getMediaFeedUrl(), params, $id, -1l);
        }
        return feed;
    }

    /**
     * Builds a request for the given media ids joined by "|". For example, [a,b,c] gives byId
     * "a|b|c". The list must be non-empty, because get(0) fails on an empty list.
     */
    private RequestParams buildMediaRequest (ArrayList< String > $ids) {
        RequestParams params = new RequestParams("1.2", "cjson");

        String mediaListString = $ids.get(0);
        for (int i = 1; i < $ids.size(); i++) {
            mediaListString = mediaListString + "|" + $ids.get(i);
        }

        AuthData authData = AuthData.loadCurrent();
        // Unlike loadRecentlyAdded, the age-rating filter here applies only to signed-in users in
        // kids mode.
        if (!authData.getAnonymous() && authData.getKidsMode()) {
            params.put("byCustomValue", "{ageRating}{~" + ParentalControl.getInstance().getServerLevel() + "}");
        }

        params.put("byId", mediaListString);
        params.put("count", "true");
        return (params);
    }

    /**
     * In-flight requests are cancelled on both the cached and the temporary entries before
     * removal, so their pages are not loaded into a feed that is gone.
     */
    private void clearMediaCache (String $id) {
        MvpObject2 list = MvpObjectStorage.MVP_OBJECT_STORAGE.getCached($id);
        if ((list != null) && ((list.getValue() instanceof PagedDataCache)))
            ((PagedDataCache) list.getValue()).cancelAllRequests();

        list = MvpObjectStorage.MVP_OBJECT_STORAGE.getTemporary($id);
        if ((list != null) && ((list.getValue() instanceof PagedDataCache))) ((PagedDataCache) list.getValue()).cancelAllRequests();
        MvpObjectStorage.MVP_OBJECT_STORAGE.removeAny($id);
    }

    private void bindAdapter () {
        // The list adapter is always given the current feed. The pager adapter keeps its storage
        // when the bound PagedDataCache equals the new one, so its loaded pages are not reset.
        if (isListLayout() && listAdapter != null) {
            listAdapter.attachContent(mediaListObject);
        } else if (isPagerLayout() && (pagerAdapter != null)) {
            if (pagerAdapter.getCellModel() == null) {
                pagerAdapter.setStorage(mediaListObject);
                onContentAttached();
            } else {
                // Both values are cast to PagedDataCache, so the pager's model and mediaListObject
                // must hold one.
                boolean isInequal = !(((PagedDataCache) pagerAdapter.getCellModel()
                        .getValue()).equals((PagedDataCache) mediaListObject.getValue()));
                if (isInequal) pagerAdapter.setStorage(mediaListObject);
                onContentAttached();
            }
        }
    }

    private void bindMediaItem (Video $item, MvpViewHolder $vh) {
        // A null item is a page not yet loaded, so a loading placeholder shows instead of the
        // body.
        if ($item == null) {
            $vh.setVisibility(R.id.item_loading, VISIBLE);
            $vh.setVisibility(R.id.body_view, INVISIBLE);
        } else {
            $vh.setVisibility(R.id.item_loading, INVISIBLE);
            $vh.setVisibility(R.id.body_view, VISIBLE);
            onContentAttached();
            MvpImageView IV = (MvpImageView) ($vh.findView(R.id.item_image));
            MediaFile f = $item.getWideThumb();
            // An item without a wide thumbnail gets an empty image url.
            IV.setData(f != null ? f.getUrl() : "");
            IV.enableOverlay();

            $vh.setText2(R.id.item_title, $item.getTitle());
            $vh.setText2(R.id.item_genre, $item.getFilter());

            MediaBookmarkProgressBar bookmarkProgressBar =  (MediaBookmarkProgressBar) (($vh.findView(R.id.media_progress_bar)));
            // The progress bar starts hidden. Only signed-in users have the media attached to it.
            bookmarkProgressBar.setVisibility(View.INVISIBLE);

            if (!AuthData.loadCurrent().getAnonymous())
                bookmarkProgressBar.setMvpMedia($item);
        }
    }

    private void updateTitle () {
        ((TextView) viewHelper.findView(R.id.row_title)).setText(getTitle());
        viewHelper.setVisibility(R.id.content_number, View.GONE);
    }

    private String getTitle () {
        return ((state == FROM_BOOKMARK) ? getResources().getString(R.string.cat_bookmarks) : ((state ==
                FROM_RECENTLY_ADDED) ? getResources().getString(R.string.cat_recently_added) : getResources()
                .getString(R.string.loading)));
    }

    private void openListFragment () {
        Bundle b = new Bundle();
        // The see-all screen opens at the item first visible in this row, on the same feed
        // context. Bookmarks get their own list fragment.
        b.putInt("DATA_POSITION", getListPosition());
        b.putString("DATA_CONTEXT", getContextIDForList());
        b.putString("DATA_VIEWTITLE", getTitle());
        MainActivity context = (MainActivity) getContext();
        if (this.state == FROM_BOOKMARK) {
            context.openFragment(BookmarksListFragment.class, "BookmarksListFragment", b, true);
        } else
            context.openFragment(MediaSeeAllFragment.class, "MediaViewPagerFragment", b, true);
    }

    private String getContextIDForList () {
        return (state == FROM_BOOKMARK) ? BOOKMARK_CONTEXT_ID : feedUrl;
    }

    private int getListPosition () {
        return isListLayout() ? layoutManager.findFirstVisibleItemPosition() : pagerView.getCurrentItem();
    }

    private void openMediaDetails (CellAdapter $adapter, MvpViewHolder $vh) {
        // Items that are still loading are ignored, so the tap does nothing until the page
        // arrives.
        int pos = $vh.getPosition();
        Video item = ((Video) $adapter.getItem(pos));

        if (item == null) {
            DebugLog.logDebug("ForYouBookmarkView", "::goToDetailsView mvpMedia not loaded yet will not go to details");
            return;
        }

        MainActivity context = ((MainActivity) getContext());
        detailsBundle = new Bundle();
        AnalyticsProfiler.PROFILER.trackMediaViewed(item);
        if (!AuthData.loadCurrent().getAnonymous())
            ContentListManager.getInstance((context)).removeVod(item.getContentId());
        detailsBundle.putInt("DATA_POSITION", pos);
        detailsBundle.putString("DATA_CONTEXT", getContextForDetails());
        detailsBundle.putString("DATA_VIEWTITLE", "Details");
        // Autoplay from the bookmark is requested only when nothing is playing and the item has an
        // empty series name.
        if (!context.getLifecycleHelper().isPlayerPlaying() && item.getSeriesName().isEmpty()) {
            detailsBundle.putBoolean("DATA_PLAY", true);
            detailsBundle.putInt("DATA_WITH_PLAYER_POSITION", pos);
            detailsBundle.putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
        }

        // A checkLevel result of 0 requires the parental PIN before details open. The bundle is
        // handed to the dialog so onLoadResult can still reach it, and the flag lets restoreState
        // re-register this row.
        if (ParentalControl.getInstance().checkLevel(item.getAgeRating()) == 0) {
            ParentalPinDialog parentalDialog = ParentalPinDialog.getInstance();
            if (getActivity() != null && getActivity().getFragment() != null)
                parentalDialog.setOnDismissListener((android.content.DialogInterface.OnDismissListener) getActivity().getFragment());
            parentalDialog.setFragmentData("UserTabFragment", detailsBundle);
            parentalDialog.show(context.getSupportFragmentManager(), "ParentalPinDialogView");

            arguments.putBoolean("BOOKMARK_PARENTAL_LISTENER", true);
        } else {
            context.getLifecycleHelper().openDetailsOfType(detailsBundle, 3);
        }
    }

    private String getContextForDetails () {
        // For bookmarks the details screen gets its own freshly built copy of the feed. Recently
        // added shares its cached feed under feedUrl.
        return (state == FROM_BOOKMARK) ? createDetailsContext() : feedUrl;
    }

    private String createDetailsContext () {
        // getMediaObject clears and rebuilds the feed under this key from the current id list
        // before the key is returned.
        String n = pagerContextId();
        getMediaObject(n);
        return n;
    }

    private String pagerContextId () {
        MainActivity act = (MainActivity) getContext();

        // An index of 0 maps to the "_1" key and 1 maps to "_0". Any other index maps to the
        // unsuffixed key.
        int cur = act.getLifecycleHelper().getOtherMinimizedIndex();


        return cur == 0 ? BOOKMARK_DETAILS_CONTEXT_ID +"_1" :
                cur == 1 ? BOOKMARK_DETAILS_CONTEXT_ID +"_0" :
                        BOOKMARK_DETAILS_CONTEXT_ID;

    }

    @Override public void update (Observable $observable, Object $data) {
        // The bookmark id list is published from a worker thread; the row's views change on the UI thread only.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            post(() -> update($observable, $data));
            return;
        }
        // Only changes to the bookmark id list entry matter here. Adapters and views are rebuilt
        // from scratch before a feed is chosen.
        if ($observable == MvpObject2.getCached(BOOKMARK_MEDIA_ID_LIST)) {

            clearAdapters();
            initViews();
            MvpObject2 bEntry = MvpObject2.getCached(BOOKMARK_MEDIA_ID_LIST);
            // An empty list switches the row to recently added. A missing entry or null value
            // triggers a new fetch, whose result arrives through onLoadResult.
            if (bEntry != null && bEntry.getValue() != null) {
                ArrayList<String> list = (ArrayList<String>) MvpObject2.getCached(BOOKMARK_MEDIA_ID_LIST).getValue();
                DebugLog.logDebug("ForYouBookmarkView", "::performBookmarkListReq retrieved the media list");
                if (list == null || list.size() == 0) {
                    DebugLog.logDebug("ForYouBookmarkView", "::checkBookmarks no media list");
                    showRecentlyAdded();
                } else
                    refreshBookmarks();
            } else {
                DebugLog.logDebug("ForYouBookmarkView", "::checkBookmarks no media list object");
                requestUserList();
            }
        }
    }


    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override public void onPageScrolled (int $position, float $positionOffset, int $positionOffsetPixels) {
        }

        // stores the selected page so it can be restored later
        @Override public void onPageSelected (int $position) {
            if (arguments != null)
                arguments.putInt("BOOKMARK_POSITION", $position);
        }

        @Override public void onPageScrollStateChanged (int $state) {
        }
    }


    private class RetryRunnable implements Runnable {
        /**
         * Number of retries already made. At 3 the row stops retrying and shows recently added, so
         * there are at most three retries after the first check.
         */
        int retryCount = 0;

        RetryRunnable(int $retries) {
            this.retryCount = $retries;
        }

        public void run () {
            DebugLog.logDebug("ForYouBookmarkView", "::RetryRunnable::run");
            if (this.retryCount < 3) {
                this.retryCount += 1;
                // Each retry forces a fresh start, clearing the bookmark feed and refetching the
                // id list once a user list id exists.
                ForYouBookmarkView.this.checkBookmarks(this.retryCount, true);
            } else {
                DebugLog.logDebug("ForYouBookmarkView", "RetryRunnable::run got to the maximum retryes so will stop and display most recent");
                ForYouBookmarkView.this.showRecentlyAdded();
            }
        }
    }

    private class ScrollListener extends RecyclerView.OnScrollListener {
        @Override public void onScrollStateChanged (RecyclerView $recyclerView, int $state) {
            super.onScrollStateChanged($recyclerView, $state);
        }

        @Override public void onScrolled (RecyclerView $recyclerView, int $dx, int $dy) {
            super.onScrolled($recyclerView, $dx, $dy);

            if (arguments != null && layoutManager != null){
                int pos = layoutManager.findFirstVisibleItemPosition();
                // NO_POSITION, returned when nothing is visible, is not saved, so the last real
                // position is kept.
                if (pos != RecyclerView.NO_POSITION)
                    arguments.putInt("BOOKMARK_POSITION",pos);
            }

        }
    }

}
