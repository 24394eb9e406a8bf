/*
 * Shows the For You screen as a vertical list of three rows: bookmarks at position 0, on-now
 * channels at 1 and recommendations at 2, each drawn by a BaseRowView bound to the fragment's
 * state bundle. onItemClick routes clicks by the adapter's item class: row headers open a full
 * section screen or toggle favorites, videos open details and on-now programs open the player.
 * Task results come back through onResult(Task, boolean), which handles lost connections, parental
 * PIN answers, the bookmark feed request, recommendations and channel reloads that rebuild the
 * list adapter. navBundle is shared between the click handlers and onResult, so navigation can
 * resume once a PIN has been accepted. The fragment observes MvpObserver only between onResume and
 * onPause.
 */
package com.solvodor.duview.ui.foryou;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.analytics.ContentListManager;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ChannelList;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.JsonValueHolder;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.MvpObserver;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.player.bookmark.BookmarkManager;
import com.solvodor.duview.player.bookmark.BookmarkTask;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.BookmarksListFragment;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.VodListFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.common.MediaSeeAllFragment;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.PagedPagerAdapter;
import com.solvodor.duview.ui.common.adapter.ItemSpacingDecoration;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;
import com.solvodor.duview.ui.recommendations.RecommendationListFragment;
import com.solvodor.duview.ui.recommendations.RecommendationsListData;
import com.solvodor.duview.ui.recommendations.tasks.RecommendationsTask;
import com.solvodor.duview.ui.vodcategories.VodCategoriesFragment;
import com.solvodor.duview.ui.watchnow.ChannelRecordClickListener;
import com.solvodor.duview.ui.watchnow.EpgProgramsTask;
import com.solvodor.duview.ui.watchnow.TaskGetTvChannels;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.onnow.OnNowListFragment;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Observable;

/**
 * Acts as its own listener for tasks, cell clicks, details closing and channel records, so every
 * callback below runs on this fragment and reads the same fields.
 */
public class ForYouFragment extends WatchNowFragment implements ResultListener, CellListener, DetailsController.DetailsListener, ChannelRecordClickListener.Listener {
    /**
     * Local offset from UTC in milliseconds, zone part plus daylight-saving part, e.g. 3600000 +
     * 3600000 = 7200000 for UTC+1 in summer.
     */
    private int timeZoneOffset;
    private RecyclerView recyclerView;
    /**
     * Both decorations are built in onCreateView from the same spacing dimension; the grid one is
     * given that value twice.
     */
    private ItemSpacingDecoration linearSpacing, gridSpacing;
    /**
     * The outer list adapter; onResult and onDestroyView set it to null, so the other methods
     * check it before use.
     */
    private MvpRecyclerAdapter adapter;
    int itemSpacing;
    /**
     * Read from the state bundle in onCreateView (default 0) and set to the first visible row in
     * goToDetailsView before details open.
     */
    private int scrollPosition;
    private Bundle argsBundle;
    /**
     * Navigation arguments for the next details screen, kept in a field so onResult can use them
     * after a PIN check.
     */
    private Bundle navBundle;
    /**
     * Local copy of the favorites flag in AuthData, refreshed in setupRecyclerView and
     * toggleFavorites and read in onStarted and onDataChanged.
     */
    private boolean favoritesOn;
    private TaskGetTvChannels favoritesLoader;
    /**
     * Holds the on-now page; onDataChanged compares the changed observable with it to pick out
     * on-now updates.
     */
    MvpObject2 listStorage;

    /**
     * Starts empty; onDataChanged invalidates whatever adapter it still refers to and does nothing
     * once the reference is cleared.
     */
    private WeakReference<CellAdapter> adapterRef = new WeakReference<CellAdapter>(null);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is created first; the layout inflated next becomes the content used
        // by getContentHolder.
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflateContent(R.layout.fragment_vertical_list_view, container, inflater);
        argsBundle = getState();

        // IS_NEW is true only on a fresh creation, not when the fragment is rebuilt from saved
        // state.
        boolean inflated = savedInstanceState == null;
        argsBundle.putBoolean("IS_NEW", inflated);
        scrollPosition = argsBundle.getInt(VodCategoriesFragment.SELECTED_ITEM_KEY, 0);
        timeZoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) +
                Calendar.getInstance().get(Calendar.DST_OFFSET);

        // The dimension is truncated to whole pixels, e.g. 12.75 becomes 12.
        itemSpacing = (int) MainApp.getAppResources().getDimension(R.dimen.horizontal_poster_item_space);
        this.linearSpacing = new ItemSpacingDecoration(itemSpacing);
        this.gridSpacing = new ItemSpacingDecoration(itemSpacing, itemSpacing);
        // The list is set up before onUiPrepared, so the navigator is configured with the rows
        // already attached.
        setupRecyclerView();
        onUiPrepared();
        return view;
    }

    /**
     * Called from onCreateView, onDetailsClosed and after a channel reload; an existing layout
     * manager and adapter are kept, so a second call only refreshes the rows.
     */
    public void setupRecyclerView() {
        favoritesOn = AuthData.loadCurrent().getFavoritesEnabled();
        recyclerView = (RecyclerView) getContentHolder().findView(R.id.items_pagedlist);
        if (recyclerView.getLayoutManager() == null) {
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(llm);
        }
        // The loading indicator is shown and then hidden within this same call, around the adapter
        // setup.
        getContentHolder().setVisibility(R.id.item_loading, View.VISIBLE);
        adapter = (MvpRecyclerAdapter) recyclerView.getAdapter();
        // A null adapter means first use or a reset by onResult; the new adapter reports
        // JsonValueHolder as its item class, which onItemClick uses to recognise row-level clicks.
        if (adapter == null) {
            adapter = new MvpRecyclerAdapter(JsonValueHolder.class, this);
            adapter.setPosition(3);
            recyclerView.setAdapter(adapter);
        } else {
            // Reusing the adapter, invalidating its data makes each row bind again.
            adapter.invalidateData();
        }
        getContentHolder().setVisibility(R.id.item_loading, View.INVISIBLE);
    }

    @Override
    public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {
        // For row-level clicks this is the row index, so 0 is bookmarks, 1 on-now and 2
        // recommendations.
        int position = holder.getPosition();
        if (adapter.getItemClass() == JsonValueHolder.class) {
            switch (view.getId()) {
                case R.id.row_title:
                case R.id.see_all:
                case R.id.fav_icon:
                    // A header click on the on-now row switches favorites instead of opening a
                    // section list.
                    if (position == 1) {
                        toggleFavorites();
                    } else {
                        // The clicked row is kept in the state bundle, the same key onCreateView
                        // reads back as the scroll position.
                        getState().putInt(VodCategoriesFragment.SELECTED_ITEM_KEY, position);
                        getState().putInt(VodCategoriesFragment.SELECTED_ITEM_KEY, position);
                        this.openSectionList(adapter, holder);
                    }
                    break;
                default:
                    break;
            }
        }

        // Program clicks go to the on-now handler; a NullPointerException there is caught and only
        // logged, as the row's data may not be loaded yet.
        if (adapter.getItemClass() == ProgramInfo.class) {
            try {
                this.onNowItemClick(adapter, holder);
            } catch (NullPointerException e) {
                if (loggingEnabled) {
                    DebugLog.logDebug("MvpFragment", "::onListItemViewClick NullPointerException probably caused by data not loaded yet");
                }
            }
        }

        if (adapter.getItemClass() == Video.class) {
            switch (view.getId()) {
                // Only a click on the poster image opens details; other views in a video cell are
                // ignored.
                case R.id.item_image:
                    try {
                        this.goToDetailsView(adapter, holder);
                    } catch (NullPointerException e) {
                        if (loggingEnabled) {
                            DebugLog.logDebug("MvpFragment", "::onListItemViewClick NullPointerException probably caused by data not loaded yet");
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event) {
        // Returning false leaves the touch event unconsumed.
        return false;
    }

    @Override
    public void onItemSelected(CellAdapter adapter, int position) {
    }

    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
        // Each row rebinds from the fragment state bundle, which carries keys such as IS_NEW and
        // the selected position.
        BaseRowView baseRowView = (BaseRowView) holder.findView(R.id.for_you_main_view);
        baseRowView.bind(getState());
    }

    @Override
    public int itemViewType(CellAdapter adapter, int position) {
        // Positions 0 to 2 map to the three row layouts; any other position gets -1.
        int layoutID = -1;
        if (position == 0) {
            layoutID = R.layout.for_you_bookmarks_element;
        } else if (position == 1) {
            layoutID = R.layout.for_you_on_now_element;
        } else if (position == 2) {
            layoutID = R.layout.for_you_recommendations_element;
        }
        return layoutID;
    }

    /**
     * Without a user list id, or with an empty one or no cached id list, it asks BookmarkManager
     * to fetch the id list with this fragment as listener; with a cached non-empty list it
     * requests the feed for those ids.
     */
    private void loadBookmarks() {
        DebugLog.logDebug("MvpFragment", "::performBookmarkListReq");
        String listId = BookmarkManager.INSTANCE.getUserListId();
        if (listId == null) {
            BookmarkManager.INSTANCE.fetchMediaIdList(this);
        } else {
            DebugLog.logDebug("MvpFragment", "::performBookmarkListReq the user listID:" + listId);
            if (!listId.equals("")) {
                MvpObject2 mvpObject = MvpObject2.getCached("BOOKMARK_MEADIA_ID_LIST");
                if (mvpObject != null && mvpObject.getValue() != null) {
                    ArrayList<String> listContent = (ArrayList<String>) MvpObject2.getCached("BOOKMARK_MEADIA_ID_LIST").getValue();
                    DebugLog.logDebug("MvpFragment", "::performBookmarkListReq retrieved the media list");
                    if (listContent != null && listContent.size() != 0) {
                        // The temporary context is removed and made again, so each call starts
                        // from an empty bookmark context.
                        MvpObjectStorage.MVP_OBJECT_STORAGE.removeTemporary("BOOKMARK_CONTEXT_ID");
                        MvpObject2 contextStorage = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("BOOKMARK_CONTEXT_ID");
                        RequestParams requestParams = new RequestParams("1.2", "cjson");
                        String listForRequest = null;
                        if (listContent != null) {
                            // The ids are joined with a pipe, e.g. ["a", "b", "c"] becomes "a|b|c"
                            // for the byId parameter.
                            listForRequest = listContent.get(0);

                            for (int i = 1; i < listContent.size(); i++) {
                                listForRequest += "|" + listContent.get(i);
                            }

                            AuthData authData = AuthData.loadCurrent();
                            // Signed-in kids-mode users get an age filter built from the server
                            // level, e.g. level 12 gives "{ageRating}{~12}".
                            if (!authData.getAnonymous() && authData.getKidsMode()) {
                                requestParams.put("byCustomValue", "{ageRating}{~" + String.valueOf(ParentalControl.getInstance().getServerLevel()) + "}");
                            }
                            requestParams.put("byId", listForRequest);
                            requestParams.put("count", "true");
                            MvpObject2 mobj = contextStorage == null ?
                                    PagedDataCache.obtain(PagedFeed.class, PagedDataCache.trackRequests, AppConfig.getInstance().getFeedUrl(), requestParams, "BOOKMARK_CONTEXT_ID", -1l) :
                                    contextStorage;

                            // With no feed value yet the request goes out through PagedDataCache;
                            // with a value already present only the bookmarks row at position 0 is
                            // redrawn.
                            if (mobj.getValue() == null) {
                                PagedDataCache.obtain(PagedFeed.class, PagedDataCache.trackRequests, AppConfig.getInstance().getFeedUrl(), requestParams, "BOOKMARK_CONTEXT_ID", -1l);
                            } else {
                                adapter.notifyItemChanged(0);
                            }
                        }
                    }
                } else {
                    DebugLog.logDebug("MvpFragment", "::performBookmarkListReq no media list object");
                    BookmarkManager.INSTANCE.fetchMediaIdList(this);
                }
            } else {
                DebugLog.logDebug("MvpFragment", "::performBookmarkListReq no user list id so will post the execution for later");
                BookmarkManager.INSTANCE.fetchMediaIdList(this);
            }
        }
    }

    @Override
    public void onResult(Task task, boolean isCancelled) {
        // A result that arrives after the fragment left its activity is ignored, since most paths
        // below need the activity.
        if(getActivity() == null){
            return;
        }
        // A failed task while offline resets the navigator and shows the no-connection message
        // instead of any other handling.
        if (task.hasError() && !MainApp.isNetworkConnected()) {
            getNavigator().restart();
            showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
        } else {

            onModelUpdated(task.getResult());
            if (task.hasError()) {
                // A failed PIN check carries the HTTP response; its status code decides whether
                // details open, the PIN is rejected or the token dialog is shown.
                if (ParentalControl.getInstance().isPinRequest(task)) {
                    try {
                        int code = ((HttpResponse) task.getResult()).getStatusCode();
                        getNavigator().restart();
                        // 200 means the PIN was accepted: the PIN dialog is closed and the details
                        // saved in navBundle are opened.
                        if (code == 200) {
                            MainActivity activity = (MainActivity) getActivity();
                            if (activity == null) {
                                return;
                            }
                            // When no click has left a bundle here, the PIN dialog's own state
                            // supplies the navigation arguments.
                            if (navBundle == null) {
                                navBundle = ParentalPinDialog.getInstance().getState();
                            }
                            if(getActivity() != null) {
                                DialogFragment dialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
                                if (dialog != null) {
                                    dialog.dismiss();
                                    // The removal is committed allowing state loss so it cannot
                                    // fail when the activity has already saved its state.
                                    getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                                }
                            }

                            // The flag is set only by onNowItemClick, so program clicks open
                            // details of type 1 and video clicks type 3.
                            if (navBundle.getBoolean("IS_PARENTAL_FROM_PROGRAM", false)) {
                                activity.getLifecycleHelper().openDetailsOfType(navBundle, 1);
                            } else {
                                activity.getLifecycleHelper().openDetailsOfType(navBundle, 3);
                            }
                            // The flag is cleared so a later video click reusing navBundle does
                            // not take the program path.
                            navBundle.remove("IS_PARENTAL_FROM_PROGRAM");

                        }
                        // 400 or 403 means a wrong PIN; the entered PIN is cleared and the method
                        // returns before the loading indicator is hidden.
                        if (code == 400 || code == 403) {
                            showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
                            ParentalPinDialog.getInstance().clearPin();
                            return;
                        } else if (code == 401) {
                            showTokenErrorDialog();
                        }
                    } catch (Exception e) {
                        if (DebugLog.debugLogging == true) {
                            e.printStackTrace();
                        }
                    }
                }
                // Every non-returning error path ends by hiding the loading indicator and
                // resetting the navigator.
                getContentHolder().setVisibility(R.id.item_loading, View.GONE);
                getNavigator().restart();
            } else {
                if (task instanceof BookmarkTask) {
                    if(!task.hasError()){

                        // Only a GET_LIST bookmark result starts the bookmark feed request.
                        if(((BookmarkTask)task).getRequestType() == BookmarkTask.RequestType.GET_LIST) {
                            loadBookmarks();
                        }

                    }else{
                        loadBookmarks();
                    }
                } else if (task instanceof RecommendationsTask) {
                    if (getActivity() != null) {
                        //update the recommendations view
                        RecommendationsListData recommendationsListData = new RecommendationsListData();
                        if (recommendationsListData.getTotalResults() > 0) {
                            // Recommendations are cached per kids mode, e.g. under
                            // "RecommendationPagContexttrue" in kids mode, and only when there is
                            // at least one result.
                            MvpObject2.getOrCreateCached("RecommendationPagContext" + AuthData.loadCurrent().getKidsMode()).setValue(recommendationsListData);
                        }
                        if (adapter != null) {
                            adapter.invalidateData();
                        }
                    }
                } else if (task instanceof TaskGetTvChannels) {
                    if (getActivity() != null) {
                        getNavigator().restart();
                        // A channel reload drops the old adapter and detaches it from the list, so
                        // setupRecyclerView finds no adapter and builds a new one.
                        if (adapter != null) {
                            adapter.setListener((CellListener) null);
                            adapter = null;
                        }
                        RecyclerView recyclerView = (RecyclerView) getContentHolder().findView(R.id.items_pagedlist);
                        recyclerView.setAdapter(null);
                        recyclerView.removeAllViews();
                        setupRecyclerView();
                    }
                }
                // Each successful result is also passed to the superclass.
                super.onResult(task, isCancelled);
            }
        }
    }

    /** The result of a finished task, logged while logging is on. */
    private void onModelUpdated(Object taskResult) {
        if (loggingEnabled) {
            DebugLog.logDebugValue("ForYouFragment", this, "task result " + taskResult);
        }
    }

    /**
     * A null item means the video is not loaded yet, and only a log line is written.
     */
    public void goToDetailsView(CellAdapter adapter, MvpViewHolder holder) {
        Video mvpMedia = (Video) adapter.getItem(holder.getPosition());
        if (mvpMedia == null) {
            if (loggingEnabled) {
                DebugLog.logDebug("MvpFragment", "::goToDetailsView mvpMedia not loaded yet will not go to details");
            }
        } else {
            RecyclerView recyclerView = (RecyclerView) getContentHolder().findView(R.id.items_pagedlist);
            // The first visible row is stored so the list can return to it after details close.
            scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
            getState().putInt(VodCategoriesFragment.SELECTED_ITEM_KEY, scrollPosition);
            // The adapter's cell model names the list the details screen pages through, passed as
            // DATA_CONTEXT.
            MvpObject2 propertyValue = adapter.getCellModel();
            navBundle = new Bundle();
            AnalyticsProfiler.PROFILER.trackMediaViewed(mvpMedia);
            AuthData authData = AuthData.loadCurrent();
            // For signed-in users the video is removed from the content list and its badge hidden.
            if (!authData.getAnonymous()) {
                ContentListManager.getInstance((MainActivity) getActivity()).removeVod(mvpMedia.getContentId());
                holder.setVisibility(R.id.item_badge, View.GONE);
            }

            navBundle.putInt("DATA_POSITION", holder.getPosition());
            navBundle.putString("DATA_CONTEXT", propertyValue.getName());
            navBundle.putString("DATA_VIEWTITLE", "Details");
            // Playback starts with details only when no player is shown and the video has an empty
            // series name.
            if (!((MainActivity) getActivity()).getLifecycleHelper().isPlayerShown() && mvpMedia.getSeriesName().isEmpty()) {
                navBundle.putBoolean("DATA_PLAY", true);
                navBundle.putInt("DATA_WITH_PLAYER_POSITION", holder.getPosition());
                // A video from the trailer list plays its trailer; any other resumes from its
                // bookmark.
                if (propertyValue.getName().equals("TRAILER_CONTEXT_ID")) {
                    navBundle.putBoolean("DATA_PLAY_TRAILER", true);
                } else {
                    navBundle.putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
                }
            }
            // A level check of 0 shows the PIN dialog with navBundle; the answer reaches
            // onResult(String, Bundle), then checkPin, then onResult(Task, boolean), which opens
            // details of type 3.
            if (ParentalControl.getInstance().checkLevel(mvpMedia.getAgeRating()) == 0) {
                ParentalPinDialog pinDialog = ParentalPinDialog.getInstance();
                pinDialog.setFragmentData("UserTabFragment", navBundle);
                pinDialog.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
            } else {
                ((MainActivity) getActivity()).getLifecycleHelper().openDetailsOfType(navBundle, 4);
                // Details are opened directly here, and the state records that the fragment is
                // waiting for them to close.
                getState().putBoolean("PARAM_LISTENING_FOR_DETAILS", true);
            }
        }
    }

    public void onNowItemClick(CellAdapter adapter, MvpViewHolder holder) {
        // The row position indexes the on-now page held in listStorage.
        int streamIndex = holder.getPosition();
        MvpPage page = (MvpPage) listStorage.getValue();
        Video video = (Video) page.getItem(streamIndex);
        if (video != null) {
            Date date = new Date();
            date.setTime(System.currentTimeMillis());
            navBundle = new Bundle();
            // The channel page is stored under its own context key first, so the details screen
            // can page through the channels.
            String epgKey = createEpgContext();
            // The schedule is read from temporary storage under the EPG cache key for this channel
            // and the current time.
            String key = AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(video
                    .getContentId(), date));
            MvpObject2 programStorage = MvpObjectStorage.MVP_OBJECT_STORAGE
                    .getOrCreateTemporary(key);
            ChannelSchedule epg = (ChannelSchedule) programStorage.getValue();
            // Its start time identifies the program that plays from the on-now row.
            ProgramInfo program = epg.getCurrentProgram();
            // navBundle is kept in a field so that onResult can still navigate after the PIN has
            // been accepted.
            navBundle.putBoolean("IS_PARENTAL_FROM_PROGRAM", true);
            navBundle.putString("DATA_CONTEXT", epgKey);
            navBundle.putInt("DATA_POSITION", streamIndex);
            navBundle.putBoolean("PROGRAM_FROM_SEARCH", false);
            navBundle.putBoolean("PROGRAM_FROM_ON_NOW", true);
            navBundle.putInt("DATA_WITH_PLAYER_POSITION", streamIndex);
            navBundle.putBoolean("DATA_USE_CHANNEL_LIST", true);
            navBundle.putBoolean("DATA_PLAY", true);
            navBundle.putString("DATA_CHANNEL_ID", video.getContentId());
            navBundle.putLong("DATA_PROGRAM_START_TIME", program.getPublishedStart());
            navBundle.putBoolean("DATA_PLAY", true);
            // Either a blocked age rating or a locked channel, each reported as 0, asks for the
            // PIN; otherwise details of type 0 open at once.
            if (ParentalControl.getInstance().checkLevel(video.getAgeRating()) == 0) {
                showParentalDialog(navBundle);
            } else if (ParentalControl.getInstance().checkChannels(video.getContentId()) == 0) {
                showParentalDialog(navBundle);
            } else {
                ((MainActivity) getActivity()).getLifecycleHelper().openDetailsOfType(navBundle, 0);
            }
        } else {
            DebugLog.logDebug("MvpFragment", "::onListItemViewClick selected item with null channel");
        }
    }

    private String createEpgContext() {
        MainActivity activity = (MainActivity) getActivity();
        // The key suffix is the other minimized index plus one, e.g. index 0 gives
        // "EPG:WhatsOnNow-Next_PagContext_1".
        int offset = activity.getLifecycleHelper().getOtherMinimizedIndex() + 1;
        String key = "EPG:WhatsOnNow-Next_PagContext_" + offset;

        MvpObject2 mvpObjectStorageEpgContext = MvpObject2.getOrCreateCached(key);
        MvpPage page = (MvpPage) listStorage.getValue();
        // The page's copy is stored under that key, and the key is returned for DATA_CONTEXT.
        mvpObjectStorageEpgContext.setValue(page.copy());
        return key;
    }

    private void showParentalDialog(Bundle day) {
        DebugLog.logDebug("MvpFragment", "::callParentalDialog calling parental dialog");
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
        // A dialog already shown under the tag is removed and no new one opened, so a second
        // request closes it.
        if (fragment != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(fragment);
            ft.commit();
        } else {
            ParentalPinDialog pinDialog = ParentalPinDialog.getInstance();
            pinDialog.setFragmentData("UserTabFragment", day);
            pinDialog.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
        }
    }

    /** The content of a row's list (its adapter's cell model), or null. */
    private static MvpObject2 listContentOf(View list) {
        if (list instanceof RecyclerView && ((RecyclerView) list).getAdapter() instanceof CellAdapter) {
            return ((CellAdapter) ((RecyclerView) list).getAdapter()).getCellModel();
        }
        return null;
    }

    public void openSectionList(CellAdapter adapter, MvpViewHolder holder) {
        // The row's inner list supplies the context name and, for paged data, its start offset;
        // without one the filtered channels feed is used with position 0.
        MvpObject2 object = listContentOf(holder.findView(R.id.items_pagedlist));
        String listProperty = "";
        int position = 0;
        Bundle bundle = new Bundle();
        if (object != null) {
            Object value = object.getValue();
            position = value != null && value instanceof PagedDataCache ? ((PagedDataCache) value).getStartOffset() : 0;
            listProperty = object.getName();
        } else {
            listProperty = AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels");
        }
        bundle.putInt("DATA_POSITION", position);
        bundle.putString("DATA_CONTEXT", listProperty);
        bundle.putString("DATA_VIEWTITLE", holder.getText2(R.id.row_title));
        MainActivity activity = (MainActivity) getActivity();
        // The on-now row opens the on-now list; the bookmarks row opens the bookmarks list when
        // bookmarks exist or the see-all media screen otherwise.
        if ((holder).getPosition() == 1) {
            activity.startActivityAnimated(OnNowListFragment.class, "OnNowListFragment", bundle, true);
        } else if (holder.getPosition() == 0) {
            if(BookmarkManager.INSTANCE.hasBookmarks()) {
                activity.startActivityAnimated(BookmarksListFragment.class, "BookmarksListFragment", bundle, true);
            }else{
                activity.startActivityAnimated(MediaSeeAllFragment.class, "MediaViewPagerFragment", bundle, true);
            }
        } else {
            // Other rows open the recommendation list when recommendations exist, else the VOD
            // list.
            RecommendationsListData recommendationsListData = new RecommendationsListData();
            if(recommendationsListData.getTotalResults() > 0) {
                activity.startActivityAnimated(RecommendationListFragment.class, "RecommendationListFragment", bundle, true);
            }else{
                activity.startActivityAnimated(VodListFragment.class, "VodListFragment", bundle, true);
            }
        }
    }

    @Override
    public void onResult(String tag, Bundle bundle) {
        int cmd = bundle.getInt(ParentalPinDialog.responseKey);
        // Bundle.getInt returns 0 for a missing key, so 0 falls back to the RETURN_STATE value.
        cmd = cmd == 0 ? bundle.getInt("RETURN_STATE") : cmd;
        switch (cmd) {
            case R.id.item_button_pozitive:
                // The positive item button opens the sign-in screen with the fragment's state.
                getNavigator().startActivityAnimated(AuthFragment.class, "AuthFragment", getState(), false);
                break;
            case R.id.button_pozitive:
                String pin = bundle.getString(ParentalPinDialog.pinKey);
                // An empty PIN shows a message and leaves the dialog open.
                if (AppUtils.isEmpty(pin)) {
                    showToast("Field is empty");
                    return;
                }
                getNavigator().dismiss();
                // The PIN check result arrives in onResult with this fragment as listener.
                ParentalControl.getInstance().checkPin(pin, this);
                break;
        }
    }

    /**
     * Offline, only a toast is shown. Favorites cannot be turned on while the favorites list is
     * empty. With no cached list, favorites are forced off. Both other paths reload the channels,
     * and the result rebuilds the list in onResult.
     */
    private void toggleFavorites() {
        if (!AppUtils.isNetworkAvailable()) {
            showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
        } else {
            ChannelList favorites = (ChannelList) MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.favorites"))
                    .getValue();
            if (favorites != null) {
                // Favorites cannot be turned on with an empty list, but an enabled flag with an
                // empty list can still be turned off.
                if (favorites.size() == 0 && !AuthData.loadCurrent().getFavoritesEnabled()) {
                    showToast(MainApp.getAppResources().getString(R.string.fav_error_msg));
                } else {
                    // The flag is flipped, the navigator dismissed and the channels reloaded; the
                    // local copy is refreshed after the flip.
                    AuthData.loadCurrent().setFavoritesEnabled(!AuthData.loadCurrent().getFavoritesEnabled());
                    getNavigator().dismiss();
                    favoritesLoader = TaskGetTvChannels.getInstance(this);
                    favoritesLoader.execute();
                    favoritesOn = AuthData.loadCurrent().getFavoritesEnabled();
                }
            } else {
                AuthData.loadCurrent().setFavoritesEnabled(false);
                favoritesOn = false;
                getNavigator().dismiss();
                favoritesLoader = TaskGetTvChannels.getInstance(this);
                favoritesLoader.execute();
            }
        }
    }

    @Override
    public void onFinished(Object task, String cacheKey) {

    }

    @Override
    public void onStarted(Object task, String cacheKey) {
        // An "error" cache key triggers the authentication check instead of a redraw.
        if (cacheKey.equals("error")) {
            checkAuthentication();
        } else {
            if (favoritesOn) {
                // Row 1 is redrawn only once listStorage holds a non-empty page.
                MvpPage page = listStorage != null ? (MvpPage) listStorage.getValue() : null;
                int count = page != null ? page.getSize() : 0;
                if (adapter != null && count != 0) {
                    adapter.notifyItemChanged(1);
                }
            }
        }
    }

    @Override
    public void onReset() {

    }

    /**
     * Called when observed object has changed state
     */
    @Override
    protected void onDataChanged(Observable observable, Object data) {
        if(MvpObserver.getInstance() == observable) {
            DebugLog.logDebug("MvpFragment", "OnNow ::onDataUpdate start");
            // The weak reference may already be cleared, in which case neither branch runs.
            final CellAdapter adapter = adapterRef.get();
            if (adapter instanceof MvpPagerAdapter) {
                ((MvpRecyclerAdapter) adapter).invalidateData();
            } else if (adapter instanceof PagedPagerAdapter) {
                ((PagedPagerAdapter) adapter).invalidateData();
            }
            DebugLog.logDebug("MvpFragment", "OnNow ::onDataUpdate end");
        }
        // An on-now update redraws row 1; an empty page while favorites are on also toggles
        // favorites first, which can turn them off and reload the channels.
        if(observable == listStorage && adapter != null && adapter.getCount() > 0){
            MvpPage page = (MvpPage) listStorage.getValue();
            int count = page != null ? page.getSize() : 0;
            if(count != 0){
                adapter.notifyItemChanged(1);
            }else{
                if (favoritesOn) {
                    toggleFavorites();
                }
                adapter.notifyItemChanged(1);
            }
        }
        // The superclass sees every change, including those handled above.
        super.onDataChanged(observable, data);
    }

    @Override
    public void onResume() {
        DebugLog.logDebug("MvpFragment", "::onResume");
        // Registering here and unregistering in onPause keeps MvpObserver callbacks to the time
        // the fragment is resumed.
        MvpObserver.getInstance().addObserver(this);
        DebugLog.logDebug("MvpFragment", "::onResume setting adapter data");
        super.onResume();
    }

    @Override
    public void onPause() {
        MvpObserver.getInstance().deleteObserver(this);
        super.onPause();
    }

    @Override
    public void onUiPrepared() {
        MainActivity activity = (MainActivity) getActivity();
        // The navigator is set up for this tab only when no details screen is maximized, so open
        // details keep their own navigator state.
        if (activity != null && activity.getLifecycleHelper().hasMaximizedDetails() == false) {
            getNavigator().clearBackStack();
            getNavigator().showMessage(MyStuffFragment2.FOR_YOU_TITLE);
            getNavigator().setVisible(Boolean.valueOf(false));
            getNavigator().setTimerEnabled(true);
            getNavigator().setNightModeValue(0);
            getNavigator().setOffline(false);
        }
    }


    @Override
    public void onDetailsClosed(MvpFragment fragment) {
        super.onDetailsClosed(fragment);
        // Closing details rebuilds or refreshes the rows, which may have changed while details
        // were open.
        setupRecyclerView();
    }

    @Override
    public void onDestroyView() {
        if (loggingEnabled) {
            DebugLog.logDebugValue("MvpFragment", this, "onDestroyView");
        }
        // The adapter's listener is removed so it no longer calls back into this fragment after
        // its view is gone.
        if (adapter != null) {
            adapter.setListener((CellListener) null);
            adapter = null;
        }
        AuthData.loadCurrent().deleteObserver(this);
        // Each row view still attached to the list is released before the view is destroyed.
        if (recyclerView != null) {
            final int childCount = recyclerView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                final View child = recyclerView.getChildAt(i);
                if (child instanceof BaseRowView) {
                    ((BaseRowView) child).release();
                }
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder holder, int id) {
        // Id-based clicks and touches are forwarded to CellEventDispatcher with this fragment as
        // the target.
        CellEventDispatcher.dispatchClickId(this, adapter, view, holder, id);
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View view,
                                 MvpViewHolder holder, MotionEvent event, int id) {
        return CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, event, id);
    }
}
