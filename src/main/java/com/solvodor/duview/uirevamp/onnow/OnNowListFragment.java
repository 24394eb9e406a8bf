/*
 * Shows the live TV channel list in a RecyclerView, either as one flat page of channels or, when a
 * country, language, package or genre filter is on, as a grouped list of headers and channels plus
 * a map from group name to that group's channels. The four filter flags decide, in nearly every
 * method, which feed is read. Data arrives through cached observable feeds: onResume adds this
 * fragment as observer, onPause removes it, and onDataChanged refreshes the item count. A click
 * copies the current list into a temporary paging context and opens details, asking for a parental
 * PIN first when a rating or channel check returns 0. A line-up id typed into the go-to dialog is
 * searched in the flat list, scrolled to with an animation and highlight, and opened on an exact
 * match.
 */
package com.solvodor.duview.uirevamp.onnow;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ChannelList;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.ProgramCategory;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;
import com.solvodor.duview.ui.searchpager.SearchFragment;
import com.solvodor.duview.ui.vodcategories.CategorySelectionListener;
import com.solvodor.duview.ui.watchnow.ChannelRecordClickListener;
import com.solvodor.duview.ui.watchnow.EpgProgramsTask;
import com.solvodor.duview.ui.watchnow.ProgramEntryList;
import com.solvodor.duview.ui.watchnow.TaskGetTvChannels;
import com.solvodor.duview.ui.watchnow.TvFilterFragment;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.tv.TvTabFragment;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.EditTextDialogFragment;
import com.solvodor.duview.utils.ParentalPinDialog;
import com.solvodor.duview.utils.SearchConstants;

import java.util.Date;
import java.util.Map;
import java.util.Observable;

/**
 * Serves as its own adapter listener and task callback: the adapter asks it for view types and
 * binds rows through onItemChanged, filter changes arrive through onFilterStateChanged, and
 * channel loads and PIN checks report back through onResult(Task, boolean).
 */
public class OnNowListFragment extends WatchNowFragment implements CellListener, CategorySelectionListener, ChannelRecordClickListener.Listener {
    private static final String TAG = "OnNowListFragment";
    /**
     * Target index from the last line-up search; onResult resets it to -1 after each go-to result,
     * and -1 there means there is nothing to open.
     */
    private int pendingPosition;
    /**
     * True only when the search hit an exact line-up id; a nearest-neighbour result scrolls the
     * list but is neither highlighted nor opened.
     */
    private boolean pendingPositionFound;
    /**
     * Setting any of the four category flags switches the fragment to the grouped display and map
     * feeds; when several are set, rebindObservers and getItemCount both pick the country, then
     * language, then package, then genre feed.
     */
    private boolean pkgFilter = false;
    private boolean genreFilter = false;
    private boolean countryFilter = false;
    private boolean languageFilter = false;
    /**
     * Mirrors the stored favorites setting; loadChannels and setFavoriteState write it, and
     * onFilterStateChanged compares the incoming value with it to tell a favorites toggle from a
     * category change.
     */
    private boolean favoritesOnly = false;

    /**
     * Arguments for the last clicked program, kept so that a successful PIN check in
     * onResult(Task, boolean) can open the same details.
     */
    private Bundle pendingArgs;

    /**
     * Held so onResult(Task, boolean) can tell the channel load from the PIN check by identity; it
     * is cleared once its result arrives.
     */
    private TaskGetTvChannels loadTask = null;
    private Task pendingTask;

    /**
     * False only between a line-up-id result and the end of its handling, so that result scrolls
     * to the channel without opening it.
     */
    private boolean autoOpen = true;

    /**
     * Flat page of channels under the configured filtered-channels cache key; it is the list
     * source whenever no category flag is set.
     */
    private MvpObject2 channelFeed;
    /**
     * Grouped list for the active category: entries without a program are group headers, and each
     * entry's name is the group's key in mapFeed.
     */
    private MvpObject2 displayFeed;
    /**
     * Its value is a Map from group name to an MvpPage of that group's channels; it supplies the
     * paging context and the in-group index for details.
     */
    private MvpObject2 mapFeed;
    /**
     * Created on first use and reused for later taps on the filter item.
     */
    private TvFilterFragment categoryDialog;

    private RecyclerView recyclerView;
    private MvpRecyclerAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * The fragment's state bundle, taken in onCreateView; setRemoteFlag writes REMOTE_FLAG_STATE
     * into it so the next onCreateView can restore the remote icon.
     */
    private Bundle stateBundle;

    /**
     * Kept in fields so cancelPendingAnimations can stop an earlier go-to animation before a new
     * one starts and when the view is destroyed.
     */
    private Animation scrollAnimation;
    private ValueAnimator highlightAnimator;
    private Runnable scrollRunnable;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            // Each scroll step refreshes the floating group-name label, so it follows the first
            // visible row.
            updateFilterText();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {

        DebugLog.logDebugValue(TAG, this, "onCreateView");

        View view = inflateContent(com.solvodor.duview.R.layout.fragment_circular_parallax_vertical_list_view, container, inflater);

        // Returns true for every touch, so touches on the group-name label are consumed there and
        // never reach the list beneath it.
        getContentHolder().findView(com.solvodor.duview.R.id.filter_text).setOnTouchListener((view1, motionEvent) -> {
            return true;
        });

        // Flags must be read before initList, because the item count, view types and span sizes it
        // sets up all depend on them.
        loadFilterFlags();

        stateBundle = getState();

        initList();

        onShow();

        // Only the flat list supports go-to, so the remote icon is restored only when no category
        // filter is on.
        final boolean categoryFilter = genreFilter || pkgFilter || languageFilter || countryFilter;

        if (!categoryFilter) {
            final boolean flag = stateBundle.getBoolean("REMOTE_FLAG_STATE", false);

            // Posted rather than called: onShow may already have cleared the flag through
            // configureToolbar, and the posted call runs later on the handler's queue, so the
            // saved value is what remains.
            mainHandler.post(() -> setRemoteFlag(flag));
        }

        return view;
    }

    /**
     * Reads only the four category flags; favoritesOnly is set separately in loadChannels and
     * setFavoriteState.
     */
    private void loadFilterFlags() {

        AuthData authData = AuthData.loadCurrent();

        genreFilter = authData.getGenreFilter();
        pkgFilter = authData.getPkgFilter();
        countryFilter = authData.getCountryFilter();
        languageFilter = authData.getLanguageFilter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-adds the observers that onPause removed, so feed and login changes reach
        // onDataChanged only while the fragment is resumed.
        final AuthData loadCurrent = AuthData.loadCurrent();
        loadCurrent.addObserver(this);

        if (channelFeed != null) {
            channelFeed.addObserver(this);
        }

        // The grouped feeds are observed only as a pair, matching the check rebindObservers makes.
        if (displayFeed != null && mapFeed != null) {
            displayFeed.addObserver(this);
            mapFeed.addObserver(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching the listener and the adapter here lets onDataChanged see a null adapter and
        // skip list work once the view is gone.
        if (recyclerView != null) {
            recyclerView.removeOnScrollListener(scrollListener);
        }

        if (adapter != null) {
            adapter.setListener(null);
            adapter = null;
        }

        // Also drops a queued scroll runnable, which would otherwise run against the destroyed
        // list.
        cancelPendingAnimations();
    }

    private void cancelPendingAnimations() {

        // The animators are cancelled before their listeners are removed, so the highlight's
        // cancel callback still restores the row's original background color.
        if (scrollAnimation != null) {
            scrollAnimation.cancel();
            scrollAnimation.setAnimationListener(null);
        }

        if (highlightAnimator != null) {
            highlightAnimator.cancel();
            highlightAnimator.removeAllUpdateListeners();
            highlightAnimator.removeAllListeners();
        }

        if (recyclerView != null) {
            recyclerView.removeCallbacks(scrollRunnable);
        }
    }

    @Override
    public void onPause() {

        if (loggingEnabled) {
            DebugLog.logDebugValue(TAG, this, "onPause");
        }

        // Removes every observer that onResume or loadChannels added, so no data callbacks run
        // while paused.
        if (displayFeed != null) {
            displayFeed.deleteObserver(this);
        }

        if (mapFeed != null) {
            mapFeed.deleteObserver(this);
        }

        if (channelFeed != null) {
            channelFeed.deleteObserver(this);
        }
        final AuthData loadCurrent = AuthData.loadCurrent();
        loadCurrent.deleteObserver(this);

        super.onPause();
    }

    private void initList() {

        // Order matters: the RecyclerView and layout manager must exist before createAdapter,
        // whose configureAdapter attaches the adapter to that RecyclerView, and loading starts
        // last.
        showLoading();

        setupRecyclerView();

        createAdapter();

        attachAdapter();

        loadChannels();
    }

    private void loadChannels() {

        AuthData authData = AuthData.loadCurrent();

        // favoritesOnly is refreshed from the stored setting before every load.
        favoritesOnly = authData.getFavoritesEnabled();

        String fullyQualifiedCacheKey = AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels");

        channelFeed = MvpObject2.getOrCreateCached(fullyQualifiedCacheKey);
        channelFeed.addObserver(this);

        MvpPage feed = (MvpPage) channelFeed.getValue();

        // A missing or empty cached page starts a network load whose result arrives in
        // onResult(Task, boolean), which calls clearList; a filled page is shown at once through
        // clearList.
        if (feed == null || feed.getItems().size() == 0) {

            loadTask = TaskGetTvChannels.getInstance(this);
            loadTask.execute();

        } else {

            clearList();
        }
    }

    private void createAdapter() {

        adapter = new MvpRecyclerAdapter(ChannelSchedule.class, this);

        configureAdapter();
    }

    private void configureAdapter() {

        // setPosition is given the item count everywhere in this class, so 0 starts the list empty
        // until clearList, onDataChanged or onStarted supplies a count; onResult runs this again
        // after a login.
        adapter.setPosition(0);
        adapter.setSizes(new int[]{com.solvodor.duview.R.id.body_view, com.solvodor.duview.R.id.lock_check});
        adapter.setUserData(getContentHolder());
        adapter.attachRecyclerView(recyclerView);
    }

    private void setupRecyclerView() {

        // The layout manager comes from the inflated layout, not from code; setupLayoutManager
        // only reads and tunes it.
        recyclerView = (RecyclerView) contentHolder.findView(com.solvodor.duview.R.id.items_pagedlist);

        setupLayoutManager();

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
    }

    private void attachAdapter() {

        recyclerView.setAdapter(adapter);
    }

    private void showLoading() {

        // onItemChanged reverses these three visibilities when the first row binds.
        contentHolder.setVisibility(com.solvodor.duview.R.id.item_loading, View.VISIBLE);
        contentHolder.setVisibility(com.solvodor.duview.R.id.nested_scroll_view, View.VISIBLE);
        contentHolder.setVisibility(com.solvodor.duview.R.id.items_pagedlist, View.INVISIBLE);
    }

    public void onShow() {

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {

            // Toolbar setup and the offline flag are skipped while a details page is maximized.
            final boolean hasMaximized = activity.getLifecycleHelper().hasMaximizedDetails();

            if (!hasMaximized) {

                configureToolbar();

                // Offline is set whenever getParentFragment() is not a TvTabFragment.
                final boolean offline = !(getParentFragment() instanceof TvTabFragment);

                activity.setOffline(offline);
            }
        }
    }

    public void configureToolbar() {

        // Resets the navigator and its back stack and registers this fragment as ParentalControl's
        // PIN callback before the title and icons are set.
        getNavigator().restart();
        ParentalControl.getInstance().setPinCallback(this);

        applyTitle(MainApp.getAppResources().getString(com.solvodor.duview.R.string.watch_on_now_next));

        getNavigator().clearBackStack();

        getNavigator().setLandscape(true);

        EditTextDialogFragment dlg = (EditTextDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("EditTextDialogView");

        // The remote flag is cleared unless the go-to dialog is currently shown, so an open dialog
        // keeps the remote icon active.
        if (dlg == null) {
            setRemoteFlag(false);
        }

        getNavigator().setLocked(true);
        getNavigator().setTvFilterVisible(true);

        getNavigator().showMessage(MainApp.getAppResources().getString(com.solvodor.duview.R.string.watch_on_now_next));
        updateToolbarState();

        updateFilterState();
    }

    private void applyTitle(String title) {

        getNavigator().showMessage(title);
    }

    @Override
    public void onItemClick(CellAdapter recyclerView, View view, MvpViewHolder holder) {
        // The holder's position indexes the same list that getProgramAt reads: the flat page, or
        // the grouped list with header rows included.
        openProgramDetails(holder.getPosition());
    }

    private void openProgramDetails(int position) {

        // Returns null for group headers, which therefore open nothing.
        Video selectedChannel = getProgramAt(position);

        if (selectedChannel != null) {

            Date currentDate = new Date();

            currentDate.setTime(System.currentTimeMillis());

            pendingArgs = new Bundle();

            // Builds and stores the paging context first; a null name, which happens only under a
            // category filter when the group has no page, stops here.
            String pageName = buildPagContext(position);

            if (pageName != null) {

                // Converts the clicked row into an index inside the stored context; -1 means the
                // channel was not found in its group and loadChannels has already run.
                int currentPosition = findProgramPosition(position);

                // Only reads a schedule already cached for this channel and today's date in
                // temporary storage; when none is cached, nothing opens and nothing is loaded
                // here.
                String key = EpgProgramsTask.buildCacheKey(selectedChannel.getContentId(), currentDate);

                final String fullyQualifiedCacheKey = AppUtils.getConfigValue(key);
                MvpObject2 schedule = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(fullyQualifiedCacheKey);
                ChannelSchedule channelSchedule = (ChannelSchedule) schedule.getValue();

                if (channelSchedule != null && currentPosition >= 0) {

                    channelSchedule.getCurrentProgram();

                    final String contextKey = "DATA_CONTEXT";
                    pendingArgs.putString(contextKey, pageName);
                    final String positionKey = "DATA_POSITION";
                    pendingArgs.putInt(positionKey, currentPosition);
                    pendingArgs.putBoolean("PROGRAM_FROM_SEARCH", false);
                    pendingArgs.putBoolean("PROGRAM_FROM_ON_NOW", true);
                    final String detailsPositionKey = "DATA_WITH_PLAYER_POSITION";
                    // The same index goes under both position keys.
                    pendingArgs.putInt(detailsPositionKey, currentPosition);
                    final String useChannelListKey = "DATA_USE_CHANNEL_LIST";
                    pendingArgs.putBoolean(useChannelListKey, true);

                    final String dataChannelIdKey = "DATA_CHANNEL_ID";
                    pendingArgs.putString(dataChannelIdKey, selectedChannel.getContentId());
                    long programStartTime;

                    // The click time is stored as the program start time.
                    programStartTime = System.currentTimeMillis();

                    pendingArgs.putLong("DATA_PROGRAM_START_TIME", programStartTime);
                    pendingArgs.putBoolean("MORE_PROGRAMS_LIST", false);
                    pendingArgs.putBoolean("DATA_PLAY", true);

                    // A 0 from the age-rating check, or else from the channel check, routes to the
                    // PIN dialog with these arguments; details open directly only when both checks
                    // return non-zero.
                    int level = ParentalControl.getInstance().checkLevel(selectedChannel.getAgeRating());

                    if (level == 0) {
                        showParentalDialog(pendingArgs);
                    } else {
                        level = ParentalControl.getInstance().checkChannels(selectedChannel.getContentId());
                        if (level == 0) {
                            showParentalDialog(pendingArgs);
                        } else {
                            ((MainActivity) getActivity()).getLifecycleHelper().openDetailsOfType(pendingArgs, 0);
                        }
                    }
                }
            }

        } else {

            DebugLog.logDebug(TAG, "::onListItemViewClick selected item with null channel");
        }
    }

    /**
     * When a dialog under "ParentalPinDialogView" already exists, a transaction is committed on it
     * and no new dialog is shown. The tag passed to the dialog is getTag(), or "TVTabFragment" when getTag()
     * returns null.
     */
    private void showParentalDialog(Bundle stateBundle) {

        DebugLog.logDebug(TAG, "::callParentalDialog calling parental dialog");

        Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");

        if (dialog != null) {
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

            // Removing the existing dialog means a second request while the dialog is up closes it
            // instead of stacking another.
            transaction.remove(dialog);

            transaction.commit();

        } else {

            ParentalPinDialog pinDialog = ParentalPinDialog.getInstance();

            pinDialog.setFragmentData(getTag() != null ? getTag() : "TVTabFragment", stateBundle);

            pinDialog.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
        }
    }

    /**
     * Under a category filter, maps a row of the grouped list to the channel's index inside its
     * group's page, which is the list buildPagContext stored. Example: rows [header A, ch1, ch2,
     * header B, ch3] with ch3's entry named B and map B = [ch3]: position 4 returns 0. Without a
     * filter the row is already an index into the flat page and is returned unchanged.
     */
    private int findProgramPosition(int position) {

        final boolean categoryFilter = pkgFilter || genreFilter || languageFilter || countryFilter;

        if (categoryFilter) {

            ProgramEntryList mvpPage = (ProgramEntryList) displayFeed.getValue();

            if (mvpPage != null) {

                ProgramEntryList.ProgramEntry selectedEntry = mvpPage.getEntry(position);

                Video channel = selectedEntry.getProgram();

                String channelName = selectedEntry.getName();

                Map map = (Map) mapFeed.getValue();

                if (map != null) {

                    MvpPage feed = (MvpPage) map.get(channelName);

                    if (feed != null) {

                        for (int index = 0; index < feed.getSize(); index++) {

                            Video entry = (Video) feed.getItem(index);

                            // Matches by content id, so the first index with that id in the group
                            // is returned.
                            if (entry.getContentId().equals(channel.getContentId())) {

                                return index;
                            }
                        }
                    }

                    // channel not found in its group: reload the channels and open nothing
                    loadChannels();

                    return -1;
                }
            }

            // Reached when the display data or the map is missing;
            // details then open at index 0.
            position = 0;
        }

        return position;
    }

    /**
     * Under a filter the entry's program is returned, which is null for header rows; an empty or
     * missing grouped list also yields null. Without a filter the flat page is read directly.
     */
    private Video getProgramAt(int position) {

        Video channel;

        final boolean categoryFilter = pkgFilter || genreFilter || languageFilter || countryFilter;

        if (categoryFilter) {

            ProgramEntryList feed = (ProgramEntryList) displayFeed.getValue();

            if (feed != null && feed.getCount() > 0) {

                channel = feed.getEntry(position).getProgram();

            } else {

                channel = null;
            }

        } else {

            MvpPage feed = (MvpPage) channelFeed.getValue();

            channel = (Video) feed.getItem(position);
        }

        return channel;
    }

    /**
     * Handles results from the login screen, the PIN dialog and the go-to dialog, each delivered
     * here with the tag of the fragment that closed.
     */
    @Override
    public void onResult(String fragmentTag, Bundle data) {

        DebugLog.logDebug(TAG, "::onMvpDlgClose start");

        super.onResult(fragmentTag, data);

        // After a successful login the adapter is reset to zero items, filters are reread, go-to
        // is enabled only when no category filter is on, and channels reload.
        if (fragmentTag.equals("AuthFragment")) {

            if (data.getBoolean("PARAM_LOGGED_IN", false) == true) {

                configureAdapter();

                loadFilterFlags();

                setNavigationEnabled(!(pkgFilter || genreFilter || countryFilter || languageFilter));

                updateToolbarState();

                loadChannels();
            }
        }

        DebugLog.logDebug(TAG, "::onMvpDlgClose");

        // Every result sets the remote flag, to false unless the bundle carries CLOSE_REMOTE_DLG
        // set to true.
        boolean stateBundleRemoteFlag = data.getBoolean("CLOSE_REMOTE_DLG", false);
        setRemoteFlag(stateBundleRemoteFlag);

        int keyCode;

        // The action is taken from the first non-zero of three keys: the go-to dialog's response,
        // then the PIN dialog's, then RETURN_STATE.
        keyCode = data.getInt(EditTextDialogFragment.RESPONSE_KEY);

        if (keyCode == 0) {
            keyCode = data.getInt(ParentalPinDialog.responseKey);
        }

        if (keyCode == 0) {
            keyCode = data.getInt("RETURN_STATE");
        }

        switch (keyCode) {

            case com.solvodor.duview.R.id.button_pozitive:

                // A non-empty PIN is sent for checking; the task is kept in pendingTask and its
                // answer is handled in onResult(Task, boolean).
                final String pinKey = data.getString(ParentalPinDialog.pinKey);

                if (!AppUtils.isEmpty(pinKey)) {

                    getNavigator().dismiss();

                    pendingTask = ParentalControl.getInstance().checkPin(pinKey, this);

                } else {

                    final String message = "Field is empty";

                    showError(message);
                }

                break;

            case com.solvodor.duview.R.id.item_button_pozitive:

                final String type = data.getString("DIALOG_TYPE");

                // An empty dialog type opens the login screen with the current state.
                if (type.isEmpty()) {

                    final Class targetClass = AuthFragment.class;

                    final String authFragmentTag = "AuthFragment";

                    getNavigator().startActivityAnimated(targetClass, authFragmentTag, getState(), true);
                }

                break;

            case com.solvodor.duview.R.id.lineup_id:

                autoOpen = false;

                // falls through: scroll to the line-up id without opening it

            case com.solvodor.duview.R.id.item_go:

                String lineUpId = data.getString(EditTextDialogFragment.LINE_UP_ID_KEY);

                // An empty value, or one that is not a number, skips the search and leaves
                // pendingPosition as it was.
                if (!lineUpId.isEmpty()) {

                    try {
                        int lineUpIdFilter = Integer.parseInt(lineUpId);

                        filterByLineupId(lineUpIdFilter);
                    } catch (NumberFormatException e) {
                        DebugLog.logDebug(TAG, "::onMvpDlgClose the line-up id is not a number");
                    }
                }

                // -1 means no search has set a target since the last reset, for example because a
                // category filter blocked it, so nothing opens.
                if (pendingPosition == -1) {
                    autoOpen = true;
                    return;
                }

                // Only an exact match opens details, and only for the item_go button; the keyboard
                // is hidden and the scroll animation stopped first. Either way the position is
                // then reset to -1 and autoOpen back to true.
                if (autoOpen) {
                    if (pendingPositionFound)
                    {
                        getNavigator().hideKeyboard();

                        cancelPendingAnimations();

                        openProgramDetails(pendingPosition);
                    }
                }

                pendingPosition = -1;
                autoOpen = true;

                break;
        }

        DebugLog.logDebug(TAG, "::onMvpDlgClose end");
    }

    /**
     * Treats the flat page as sorted by ascending line-up id and stops at the first channel whose
     * id is equal to or greater than the target. Example: ids [100, 103, 110] and target 105 give
     * index 1, the channel just below, not found; target 50 gives 0; target 120 reaches no channel
     * and keeps the last index, 2; target 103 gives 1, found.
     */
    private void filterByLineupId(int filter) {

        if (countryFilter || languageFilter || genreFilter || pkgFilter) {

            DebugLog.logDebug(TAG, "::performLineUpIdFilter will not go to lineup id while in filter");

        } else {

            MvpPage mvpPage = (MvpPage) channelFeed.getValue();

            if (mvpPage != null) {

                boolean positionFound = false;

                // Default when no channel reaches the target: the last row.
                pendingPosition = mvpPage.getSize() - 1;

                pendingPositionFound = false;

                for (int index = 0; index < mvpPage.getSize(); index++) {

                    if (!positionFound) {

                        Video channel = (Video) mvpPage.getItem(index);

                        if (channel.getLineUpId() == filter) {

                            positionFound = true;

                            pendingPosition = index;

                            pendingPositionFound = true;

                        } else if (channel.getLineUpId() > filter) {

                            positionFound = true;

                            Video firstChannel = (Video) mvpPage.getItem(0);

                            if (firstChannel.getLineUpId() > filter) {

                                pendingPosition = 0;

                            } else {

                                pendingPosition = index - 1;
                            }
                        }

                    } else {

                        break;
                    }
                }

                // Scrolls in every case, but highlights only an exact match.
                scrollAndHighlight(pendingPosition, pendingPositionFound);
            }
        }
    }

    /**
     * Stores a copy of the current list in temporary storage under a name ending in the
     * minimized-details index plus one, for example _PagContext_3 when the index is 2, and returns
     * that name. Under a filter the copy is the clicked row's group page; null is returned only
     * when the map has no page for that group. If the grouped list or map is missing, the name is
     * returned without storing anything new.
     */
    private String buildPagContext(int position) {

        String name = "EPG:WhatsOnNow-Next_PagContext_";

        int index = ((MainActivity) getActivity()).getLifecycleHelper().getMinimizedIndex();

        name = name + (index + 1);

        MvpObjectStorage storage = MvpObjectStorage.MVP_OBJECT_STORAGE;
        MvpObject2 feed = storage.getOrCreateTemporary(name);

        final boolean categoryFilter = pkgFilter || genreFilter || languageFilter || countryFilter;

        if (categoryFilter) {

            ProgramEntryList mvpPageProgramEntryList = (ProgramEntryList) displayFeed.getValue();

            if (mvpPageProgramEntryList != null) {

                ProgramEntryList.ProgramEntry selectedEntry = mvpPageProgramEntryList.getEntry(position);

                String channelName = selectedEntry.getName();

                Map platformsMap = (Map) mapFeed.getValue();

                if (platformsMap != null) {

                    MvpPage page = (MvpPage) platformsMap.get(channelName);

                    if (page != null) {

                        MvpPage mvpPageCopy = page.copy();

                        if (mvpPageCopy != null) {
                            feed.setValue(mvpPageCopy);
                        }
                    } else {
                        name = null;
                    }
                }
            }

        } else {

            MvpPage mvpPageHierarchy = (MvpPage) channelFeed.getValue();

            MvpPage channelListCopy = mvpPageHierarchy.copy();

            feed.setValue(channelListCopy);
        }

        return name;
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View itemView, MvpViewHolder holder, MotionEvent motionEvent) {
        // Touches are not consumed here.
        return false;
    }

    @Override
    public int itemViewType(CellAdapter adapter, int position) {

        // Returns a layout id as the view type; the group-header layout is used only under a
        // category filter for entries without a program. The adapter argument is never read, which
        // lets the span lookup call this with null.
        final boolean categoryFilter = pkgFilter || genreFilter || languageFilter || countryFilter;

        if (categoryFilter && displayFeed != null) {

            ProgramEntryList feed = (ProgramEntryList) displayFeed.getValue();

            if (feed != null) {

                ProgramEntryList.ProgramEntry selectedEntry = feed.getEntry(position);

                if (selectedEntry != null) {

                    Video selectedChannel = selectedEntry.getProgram();

                    if (selectedChannel == null) {
                        return com.solvodor.duview.R.layout.onnow_group_name;
                    }
                }
            }
        }

        return com.solvodor.duview.R.layout.on_now_program_list_item;
    }

    @Override
    public void onItemSelected(CellAdapter adapter, int position) {

    }

    @Override
    public void onItemChanged(CellAdapter recyclerView, MvpViewHolder holder, int position) {

        // Binding any row swaps the loading views for the list.
        contentHolder.setVisibility(com.solvodor.duview.R.id.item_loading, View.INVISIBLE);
        contentHolder.setVisibility(com.solvodor.duview.R.id.nested_scroll_view, View.INVISIBLE);
        contentHolder.setVisibility(com.solvodor.duview.R.id.items_pagedlist, View.VISIBLE);

        Video dataProgram = null;

        final boolean categoryFilter = pkgFilter || genreFilter || languageFilter || countryFilter;

        if (categoryFilter) {

            dataProgram = resolveProgram(position, holder);

        } else {

            MvpPage mvpPageHierarchy = (MvpPage) channelFeed.getValue();

            // Any exception from reading the page is caught and leaves the row unbound.
            try {

                dataProgram = (Video) mvpPageHierarchy.getItem(position);
            }
            catch (Exception e) {

                if (DebugLog.debugLogging) {
                    e.printStackTrace();
                }
            }
        }

        if (dataProgram != null) {

            int viewId = com.solvodor.duview.R.id.program_item;

            OnNowProgramItemView channelItemView = (OnNowProgramItemView) holder.findView(viewId);

            // Only program rows reach here; header rows were filled by resolveProgram.
            channelItemView.setFavIconActionListener(this);

            channelItemView.setChannel(dataProgram);
        }
    }

    /**
     * For a header entry, writes the group name into the row's title and returns null so
     * onItemChanged binds no program.
     */
    private Video resolveProgram(int position, MvpViewHolder holder) {

        Video program = null;

        ProgramEntryList feed = (ProgramEntryList) displayFeed.getValue();

        if (feed != null) {

            ProgramEntryList.ProgramEntry selectedEntry = feed.getEntry(position);

            if (selectedEntry != null) {

                program = selectedEntry.getProgram();

                if (program == null) {

                    holder.setText2(com.solvodor.duview.R.id.item_title, selectedEntry.getName());
                }
            }
        }

        return program;
    }

    @Override
    protected void onDataChanged(Observable changedHierarchy, Object object) {

        // Two independent checks follow: a change in one of the three list feeds refreshes the
        // count, and a change carrying the current AuthData rebuilds the channel feed and the
        // grouped feeds.
        DebugLog.logDebug(TAG, "::onDataUpdate start");

        if (changedHierarchy == displayFeed || changedHierarchy == mapFeed || changedHierarchy == channelFeed) {
            if (adapter != null) {

                // A count of 0, or favorites-only mode with an empty favorites list, goes to
                // reloadFavorites instead of refreshing the list.
                int adapterUpdate = getItemCount();

                String fullyQualifiedCacheKey = AppUtils.getConfigValue("TpMpxFeedUrl.favorites");
                final ChannelList favorites = (ChannelList) MvpObject2.getOrCreateCached(fullyQualifiedCacheKey).getValue();

                if (favoritesOnly && favorites != null && favorites.isEmpty()) {
                    adapterUpdate = 0;
                }

                if (adapterUpdate != 0) {

                    // Feeds are rebound first so the count and later reads use the feeds for the
                    // current flags.
                    rebindObservers();

                    // The first visible row is saved before the count changes and scrolled back to
                    // the top 500 ms later.
                    int firstItem = layoutManager.findFirstVisibleItemPosition();

                    adapter.setPosition(Integer.valueOf(getItemCount()));

                    AuthData authData = AuthData.loadCurrent();

                    setFavoriteState(authData.getFavoritesEnabled());

                    mainHandler.postDelayed(() -> {
                        layoutManager.scrollToPositionWithOffset(firstItem, 0);}, 500L);

                } else {

                    reloadFavorites();
                }
            }
        }

        // The channel feed is fetched again from the cache by its configured key and the observer
        // moved to it, then flags are reread and the grouped feeds rebound; the count itself is
        // not refreshed here.
        if (changedHierarchy instanceof MvpObject2 && ((MvpObject2) changedHierarchy).getValue() == AuthData.loadCurrent()) {

            if (channelFeed != null) {

                channelFeed.deleteObserver(this);
            }

            String fullyQualifiedCacheKey = AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels");
            channelFeed = MvpObject2.getOrCreateCached(fullyQualifiedCacheKey);
            channelFeed.addObserver(this);

            loadFilterFlags();

            rebindObservers();
        }

        DebugLog.logDebug(TAG, "::onDataUpdate end");
    }

    private void setupLayoutManager() {

        // Expects the layout to have set a LinearLayoutManager or a subclass; a grid gets two
        // columns.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(2);

            // group headers span the full width, channels take one column
            ((GridLayoutManager) layoutManager).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

                @Override
                public int getSpanSize(int index) {

                    int type = itemViewType(null, index);

                    int value = type == com.solvodor.duview.R.layout.on_now_program_list_item ? 1 : 2;

                    return value;
                }
            });
        }
    }

    /**
     * Rebinds feeds for the current flags, drops the current child views and sets the adapter's
     * count; called after a channel load, on a cache hit and after a filter change.
     */
    private void clearList() {

        rebindObservers();

        recyclerView.removeAllViews();

        if (adapter != null) {

            adapter.setPosition(Integer.valueOf(getItemCount()));
        }
    }

    /**
     * Starts from the unfiltered channel count (0 when absent). An active filter replaces it with
     * the size of that filter's display list, checked in the order country, language, package,
     * genre.
     */
    private int getItemCount() {

        MvpPage mvpPageHierarchy = (MvpPage) channelFeed.getValue();
        int count = mvpPageHierarchy != null ? mvpPageHierarchy.getSize() : 0;

        if (countryFilter) {

            count = getFeedCount("OBJPREFIX_CHANNEL_DISPLAY_COUNTRY");

        } else if (languageFilter) {

            count = getFeedCount("OBJPREFIX_CHANNEL_DISPLAY_LANGUAGE");

        } else if (pkgFilter) {

            count = getFeedCount("OBJPREFIX_CHANNEL_DISPLAY_PACKAGE");

        } else if (genreFilter) {

            count = getFeedCount("OBJPREFIX_CHANNEL_DISPLAY_GENRE");
        }

        return count;
    }

    /**
     * Uses getCached rather than getOrCreateCached, so a feed that was never created counts as 0
     * and is not created here.
     */
    private int getFeedCount(String key) {

        int count = 0;
        MvpObject2 cachedWatcher = MvpObject2.getCached(key);

        if (cachedWatcher != null) {
            ProgramEntryList mvpPageProgramEntryList = (ProgramEntryList) cachedWatcher.getValue();

            if (mvpPageProgramEntryList != null) {
                count = mvpPageProgramEntryList.getCount();
            }
        }

        return count;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case com.solvodor.duview.R.id.grid_default_go_to:

                // Go-to is offered only for the flat list; opening it turns the remote icon on.
                final boolean categoryFilter = genreFilter || pkgFilter || countryFilter || languageFilter;

                if (!categoryFilter) {

                    setRemoteFlag(true);

                    final Bundle args = new Bundle();

                    showEditTextDialog(args);
                }

                break;
            case com.solvodor.duview.R.id.grid_default_tv_filter:

                try {
                    final MainActivity mainActivity = getNavigator();

                    // A tap while the dialog is shown removes it; otherwise the reused dialog is
                    // shown under the same tag. Any exception is printed and ignored.
                    final Fragment dlg = mainActivity.getSupportFragmentManager().findFragmentByTag("tv_or_vod_caterory_dialog");

                    final FragmentTransaction transaction = mainActivity.getSupportFragmentManager().beginTransaction();

                    if (categoryDialog == null) {
                        categoryDialog = TvFilterFragment.newInstance();
                    }

                    if (dlg == null) {
                        categoryDialog.show(transaction, "tv_or_vod_caterory_dialog");
                        break;
                    } else {
                        transaction.remove(dlg);
                        transaction.commit();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case com.solvodor.duview.R.id.grid_search:

                // The favorites setting is saved in the state under FAV_STATE_BEFORE_SEARCH before
                // search opens on the program tab with empty text.
                final boolean favoritesEnabled = AuthData.loadCurrent().getFavoritesEnabled();

                getState().putBoolean("FAV_STATE_BEFORE_SEARCH", favoritesEnabled);

                Bundle args = new Bundle();

                final String searchKey = SearchConstants.SearchKeys.ACTIVE_SEARCH_KEY;
                args.putInt(searchKey, SearchFragment.SearchTab.PROG.ordinal());

                args.putString(SearchConstants.SearchKeys.SEARCH_TEXT_KEY, "");

                ((MainActivity)getActivity()).startActivityAnimated(SearchFragment.class, "MvpFragment", args, true);
                break;
        }

        // Every item, handled here or not, also goes to the superclass.
        return super.onOptionsItemSelected(item);
    }

    private void setRemoteFlag(boolean flag) {

        // The flag is saved in the state bundle before the icon update, so it is kept even when no
        // activity is attached.
        stateBundle.putBoolean("REMOTE_FLAG_STATE", flag);

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.setRemoteIconActive(flag);
        }
    }

    private void setNavigationEnabled(boolean enabled) {

        ((MainActivity) getActivity()).setGoToEnabled(enabled);
    }

    private void updateToolbarState() {

        if (getNavigator() != null) {

            // The filter icon is lit when any category filter or favorites-only mode is on.
            getNavigator().setTvFilterIcon(genreFilter || pkgFilter || languageFilter || countryFilter || favoritesOnly != false);
        }
    }

    private void updateFilterState() {

        if (getNavigator() != null) {

            getNavigator().setGoToEnabled(!(genreFilter || pkgFilter || languageFilter || countryFilter));
        }
    }

    private void showEditTextDialog(Bundle dlgBundleData) {

        // At most one go-to dialog exists at a time; it is given this fragment's tag, or
        // TVTabFragment when the tag is null.
        EditTextDialogFragment dlg = (EditTextDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("EditTextDialogView");

        if (dlg == null) {

            dlg = EditTextDialogFragment.getInstance();

            dlg.setFragmentTagAndData(getTag() != null ? getTag() : "TVTabFragment", dlgBundleData);
            dlg.show(getActivity().getSupportFragmentManager(), "EditTextDialogView");
        }
    }

    @Override
    public void onCategorySelected(ProgramCategory category) {

    }

    @Override
    public void onFilterStateChanged(boolean pkgFilter, boolean genreFilter, boolean countryFilter, boolean languageFilter, boolean favoritesEnabled) {

        // A changed favorites value is handled alone and the category values of the same call are
        // ignored: anonymous users are sent to login, others get a forced favorites fetch that
        // toggles the setting. Example: favorites off to on together with genre on changes only
        // favorites. Otherwise the four flags are stored in fields and in the state, feeds rebound
        // and the list cleared. Toolbar icons update in both cases.
        boolean navigationEnabled = true;

        final AuthData authData = AuthData.loadCurrent();

        if (favoritesEnabled != favoritesOnly) {

            if (authData.getAnonymous()) {

                showAuthFragment();

            } else {

                final boolean forceReload = true;

                fetchFavorites(forceReload);
            }

        } else {

            this.pkgFilter = pkgFilter;
            this.genreFilter = genreFilter;
            this.countryFilter = countryFilter;
            this.languageFilter = languageFilter;

            getState().putBoolean("IS_GENRE_FILTER", genreFilter);
            getState().putBoolean("IS_PKG_FILTER", pkgFilter);
            getState().putBoolean("IS_COUNTRY_FILTER", countryFilter);
            getState().putBoolean("IS_LANGUAGE_FILTER", languageFilter);

            rebindObservers();

            clearList();

            final boolean noFilter = pkgFilter || genreFilter || countryFilter || languageFilter;

            // Go-to is enabled only when all four flags are false.
            if (!noFilter) {

                navigationEnabled = true;

            } else {

                navigationEnabled = false;
            }

            setNavigationEnabled(navigationEnabled);
        }

        updateToolbarState();

        updateFilterState();
    }

    private void rebindObservers() {

        // Removes observers from the old grouped feeds and picks new ones by priority. When no
        // flag is set the fields keep their previous feeds, and observers are added back to them.
        if (displayFeed != null) {
            displayFeed.deleteObserver(this);
        }

        if (mapFeed != null) {
            mapFeed.deleteObserver(this);
        }

        if (countryFilter) {

            displayFeed = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_DISPLAY_COUNTRY");
            mapFeed = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_MAP_COUNTRY");

        } else if (languageFilter) {

            displayFeed = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_DISPLAY_LANGUAGE");
            mapFeed = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_MAP_LANGUAGE");

        } else if (pkgFilter) {

            displayFeed = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_DISPLAY_PACKAGE");
            mapFeed = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_MAP_PACKAGE");

        } else if (genreFilter) {

            displayFeed = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_DISPLAY_GENRE");
            mapFeed = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_MAP_GENRE");
        }

        if (displayFeed != null && mapFeed != null) {

            displayFeed.addObserver(this);
            mapFeed.addObserver(this);
        }
    }

    private void reloadFavorites() {

        // Non-forced fetch: the empty-favorites error is not shown.
        final boolean force = false;

        fetchFavorites(force);
    }

    private void fetchFavorites(boolean forceReload) {

        // Without network only an error is shown. When no favorites list is cached, favorites-only
        // is switched off and channels reload. Otherwise the stored favorites setting is toggled
        // and channels reload, unless the list is empty while favorites are off, which shows an
        // error on a forced fetch and does nothing otherwise.
        if (!AppUtils.isNetworkAvailable()) {

            final String error = MainApp.getAppResources().getString(com.solvodor.duview.R.string.internet_no_connection);

            showError(error);

        } else {

            String fullyQualifiedCacheKey = AppUtils.getConfigValue("TpMpxFeedUrl.favorites");

            final MvpObject2 object = MvpObject2.getOrCreateCached(fullyQualifiedCacheKey);

            final ChannelList favorites = (ChannelList) object.getValue();

            if (favorites != null) {

                // Example: 0 favorites with favorites on gives no error, so the toggle turns
                // favorites off; 0 favorites with favorites off is the error case; 3 favorites
                // toggles either way.
                boolean errorCondition = favorites.size() == 0;

                if (errorCondition) {

                    AuthData authData = AuthData.loadCurrent();

                    errorCondition = !authData.getFavoritesEnabled();
                }

                if (errorCondition) {

                    if (forceReload) {

                        final String error = MainApp.getAppResources().getString(com.solvodor.duview.R.string.fav_error_msg);

                        showError(error);
                    }

                } else {

                    showLoading();

                    AuthData authData = AuthData.loadCurrent();

                    boolean favsEnabled = authData.getFavoritesEnabled();

                    authData.setFavoritesEnabled(!favsEnabled);

                    setFavoriteState(AuthData.loadCurrent().getFavoritesEnabled());

                    loadTask = TaskGetTvChannels.getInstance(this);
                    loadTask.execute();
                }

            } else {

                showLoading();

                final AuthData authData = AuthData.loadCurrent();

                authData.setFavoritesEnabled(false);

                setFavoriteState(false);

                loadTask = TaskGetTvChannels.getInstance(this);
                loadTask.execute();
            }
        }
    }

    public void setFavoriteState(boolean enabled) {

        // Anonymous users always get both icons off and favoritesOnly false, whatever is passed
        // in.
        if (AuthData.loadCurrent().getAnonymous()) {

            ((MainActivity)getActivity()).setFavoritesIcon(false);

            ((MainActivity)getActivity()).setTvFilterIcon(false);

            favoritesOnly = false;

        } else {

            ((MainActivity)getActivity()).setFavoritesIcon(Boolean.valueOf(enabled));

            favoritesOnly = enabled;

            updateToolbarState();
        }
    }

    @Override
    protected void showAuthFragment() {

        Bundle bundle = new Bundle();

        // The login result comes back to onResult(String, Bundle) with the tag AuthFragment.
        bundle.putBoolean("PARAM_WAIT_FOR_CHANNELS", true);

        final Class targetActivity = AuthFragment.class;
        final String tag = "AuthFragment";

        getNavigator().startActivityWithCallback(targetActivity, tag, bundle, this);
    }

    @Override
    public void onResult(Task task, boolean fromCache) {

        // Errors are handled before either task is matched.
        handleError(task.getError());

        if (task == loadTask) {

            // A finished channel load restarts the navigator and shows the data through clearList.
            getNavigator().restart();

            loadTask = null;

            clearList();

        } else if (task == pendingTask) {

            // A successful PIN check is judged by its HTTP status: 200 closes the PIN dialog,
            // turns parental control off, clears open details pages and opens details with
            // pendingArgs, falling back to the dialog's saved state when they are null; 403 shows
            // the server message and 400 a wrong-PIN message, and both clear the entered PIN.
            if (task.isSuccessful()) {

                try {

                    HttpResponse response = (HttpResponse) task.getResult();

                    int statusCode = response.getStatusCode();

                    getNavigator().restart();

                    if (statusCode == 200) {

                        ParentalPinDialog.getInstance().dismissDialog();
                        ParentalControl.getInstance().setEnabled(false);
                        MainActivity activity = (MainActivity) getActivity();

                        DebugLog.logDebug(TAG, "::onReturnFromTask came from parental check opening details");

                        DetailsController controller = activity.getLifecycleHelper();

                        controller.clearDetailsPages();

                        if (pendingArgs == null) {

                            pendingArgs = ParentalPinDialog.getInstance().getState();
                        }

                        controller.openDetailsOfType(pendingArgs, 0);
                    }

                    if (statusCode == 403) {

                        String message = response.getErrorMessage();

                        showError(message);

                        ParentalPinDialog.getInstance().clearPin();

                    } else if (statusCode == 400) {

                        String message = MainApp.getAppResources().getString(com.solvodor.duview.R.string.change_pins_settings_wrong);

                        showError(message);

                        ParentalPinDialog.getInstance().clearPin();
                    }

                } catch (Exception e) {

                    // Any failure while reading the response shows a wrong-PIN message when
                    // connected, otherwise the no-connection message.
                    if (MainApp.isNetworkConnected()) {

                        String str = MainApp.getAppResources().getString(com.solvodor.duview.R.string.change_pins_settings_wrong);

                        showError(str);

                    } else {

                        String str = MainApp.getAppResources().getString(com.solvodor.duview.R.string.internet_no_connection);

                        showError(str);
                    }
                }
            }
        }
    }

    private void scrollAndHighlight(int position, boolean found) {

        // Cancels any earlier go-to animation, then posts a runnable to the RecyclerView that
        // chooses an overshoot direction, scrolls the target row to the top and, when the
        // animation ends, flashes that row if the match was exact.
        cancelPendingAnimations();

        scrollRunnable = () -> {

            int animationId;

            final int firstItem = layoutManager.findFirstVisibleItemPosition();

            // Example: first visible 10 and target 3 plays the upward overshoot; first visible 5
            // and target 20 the downward one; first visible 0 a static animation.
            if (firstItem > position) {

                animationId = com.solvodor.duview.R.anim.overshot_animation_up;

            } else if (firstItem != 0) {

                animationId = com.solvodor.duview.R.anim.overshot_animation_down;

            } else {

                animationId = com.solvodor.duview.R.anim.animation_static;
            }

            final Context context = getActivity();

            scrollAnimation = AnimationUtils.loadAnimation(context, animationId);

            scrollAnimation.setAnimationListener(new Animation.AnimationListener() {

                int startColor;

                View highlightItem = null;

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // After the scroll the target is expected as the first visible row or, in a
                    // two-column grid, as the right cell one after the first; otherwise nothing is
                    // highlighted.
                    if (found) {

                        DebugLog.logDebug(TAG, "::onAnimationEnd getting the first item");

                        int firstListItem = layoutManager.findFirstVisibleItemPosition();

                        boolean gridResult = layoutManager instanceof GridLayoutManager && (firstListItem + 1) == position;

                        if (!(firstListItem == position || gridResult)) {

                            DebugLog.logDebug(TAG, "::onAnimationEnd the first visible position is not the one we want.");

                        } else {

                            if (gridResult) {

                                highlightItem = recyclerView.getChildAt(1);

                            } else {

                                highlightItem = recyclerView.getChildAt(0);
                            }

                            Drawable drawable = highlightItem.getBackground();

                            // startColor stays 0 when the background is not a plain color.
                            if (drawable != null && drawable instanceof ColorDrawable) {

                                startColor = ((ColorDrawable) drawable).getColor();
                            }

                            int endColor = ContextCompat.getColor(getContext(),
                                    com.solvodor.duview.R.color.magenta);

                            highlightAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), startColor, endColor);

                            highlightAnimator.setDuration(700L);

                            // One reverse repeat plays magenta back to the start color, 700 ms
                            // each way.
                            highlightAnimator.setRepeatCount(1);

                            highlightAnimator.setRepeatMode(ValueAnimator.REVERSE);

                            highlightAnimator.addUpdateListener(animator -> highlightItem.setBackgroundColor((Integer) animator.getAnimatedValue()));

                            highlightAnimator.addListener(new Animator.AnimatorListener() {

                                @Override
                                public void onAnimationStart(Animator animator) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {

                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {

                                    // Cancelling mid-flash restores the original background.
                                    highlightItem.setBackgroundColor(startColor);
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {

                                }
                            });

                            highlightAnimator.start();
                        }
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            recyclerView.startAnimation(scrollAnimation);

            // scrollToPositionWithOffset is called only when layoutManager.findFirstVisibleItemPosition() is not already the target.
            if (layoutManager.findFirstVisibleItemPosition() != position) {

                layoutManager.scrollToPositionWithOffset(position, 0);
            }
        };

        recyclerView.post(scrollRunnable);
    }

    @Override
    public void onFinished(Object object, String result) {

        // An error result sends anonymous users to login; a success in favorites-only mode with an
        // empty favorites list calls reloadFavorites, which, while the stored setting is on, turns
        // it off and reloads.
        if (result.equals("error")) {

            if (AuthData.loadCurrent().getAnonymous()) {

                Bundle bundle = new Bundle();

                bundle.putBoolean("PARAM_WAIT_FOR_CHANNELS", true);

                final Class targetActivity = AuthFragment.class;

                final String tag = "AuthFragment";

                getNavigator().startActivityWithCallback(targetActivity, tag, bundle, this);
            }

        } else if (favoritesOnly) {

            String fullyQualifiedCacheKey = AppUtils.getConfigValue("TpMpxFeedUrl.favorites");
            MvpObject2 favoritesObject = MvpObject2.getOrCreateCached(fullyQualifiedCacheKey);

            ChannelList channelList = (ChannelList) favoritesObject.getValue();

            if (channelList != null && channelList.size() == 0) {

                reloadFavorites();
            }
        }
    }

    @Override
    public void onStarted(Object object, String result) {
        // An error result triggers the inherited authentication check. Otherwise, with favorites
        // on, the adapter count is set from the grouped list under a category filter, else from
        // the flat page.
        if (result.equals("error")) {

            checkAuthentication();

        } else {

            final AuthData authData = AuthData.loadCurrent();

            if (authData.getFavoritesEnabled()) {

                // displayFeed can stay non-null after filters are cleared, since rebindObservers
                // keeps the last feeds, so its count is used only while a category filter is on.
                if ((genreFilter || pkgFilter || languageFilter || countryFilter) && displayFeed != null) {

                    ProgramEntryList mvpPageProgramEntryList = (ProgramEntryList) displayFeed.getValue();
                    adapter.setPosition(Integer.valueOf(mvpPageProgramEntryList.getCount()));

                } else {

                    MvpPage mvpPageHierarchy = (MvpPage) channelFeed.getValue();
                    adapter.setPosition(Integer.valueOf(mvpPageHierarchy.getSize()));
                }
            }
        }
    }

    @Override
    public void onReset() {

    }

    /**
     * Shows the group name of the entry at the position from layoutManager.findFirstVisibleItemPosition(), only under a
     * category filter. Any failure to resolve it, such as no display data yet, is caught and
     * leaves the text unchanged.
     */
    private void updateFilterText() {

        try {

            final boolean categoryFilter = countryFilter || languageFilter || genreFilter || pkgFilter;

            if (!categoryFilter) {

                // Without a category filter the label is hidden and not updated.
                getContentHolder().setVisibility(com.solvodor.duview.R.id.filter_text, View.INVISIBLE);

            } else {

                getContentHolder().setVisibility(com.solvodor.duview.R.id.filter_text, View.VISIBLE);

                int firstPagePosition = layoutManager.findFirstVisibleItemPosition();

                ProgramEntryList mvpPageProgramEntryList = (ProgramEntryList) displayFeed.getValue();

                ProgramEntryList.ProgramEntry selectedEntry = mvpPageProgramEntryList.getEntry(firstPagePosition);

                String channelName = selectedEntry.getName();
                int filterTextId = com.solvodor.duview.R.id.filter_text;
                getContentHolder().setText2(filterTextId, channelName);
            }

        } catch (Exception e) {

            if (loggingEnabled) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder holder, int position) {

        // Clicks and touches on views inside a row are passed to CellEventDispatcher with this
        // fragment as target.
        CellEventDispatcher.dispatchClickId(this, adapter, view, holder, position);
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent motionEvent, int position) {

        return CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, motionEvent, position);
    }


    private void showError(String message) {
        // Errors appear as toasts.
        showToast(message);
    }
}
