/*
 * Shows a row of TV channels, read from a shared cached page keyed by a config value, as a
 * horizontal RecyclerView on tablets and as a ViewPager otherwise. setupViews picks the layout,
 * builds the matching adapter and either binds the cached page or, when it is empty, runs
 * TaskGetTvChannels, whose result comes back through onResult(Task, boolean). Changes to the
 * cached page arrive through update and rebind the adapters. Item clicks open program details,
 * with age-rated or restricted channels first going through a PIN dialog: its answer reaches
 * onResult(String, Bundle), the PIN check reply reaches onResult(Task, boolean), and the field
 * programArgs links the two. The first visible item or current page is saved in the inherited
 * arguments bundle and restored by restoreState.
 */
package com.solvodor.duview.ui.foryou;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ChannelList;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.MvpViewPager;
import com.solvodor.duview.ui.common.PagedPagerAdapter;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.adapter.ItemSpacingDecoration;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.ui.watchnow.ChannelRecordClickListener;
import com.solvodor.duview.ui.watchnow.EpgProgramsTask;
import com.solvodor.duview.ui.watchnow.TaskGetTvChannels;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.onnow.OnNowListFragment;
import com.solvodor.duview.uirevamp.onnow.OnNowProgramItemView;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;

import java.util.Date;
import java.util.Observable;

/**
 * Serves as the callback for the channel task, the PIN check and the PIN dialog (both onResult
 * overloads), as the favourite-icon listener that item views get in onItemChanged, and as the
 * observer that channelObject notifies through update.
 */
public class ForYouOnNowView extends BaseRowView implements ResultCallback2, ChannelRecordClickListener.Listener {

    private static final String TAG = "ForYouOnNowView";

    /**
     * Each config key is resolved through AppUtils.getConfigValue, and the resolved string is the
     * cache key. The filtered-channels key holds the MvpPage shown in the row, and the favourites
     * key holds the ChannelList that toggleFavorites checks.
     */
    private static final String CONFIG_FILTERED_CHANNELS = "TpMpxFeedUrl.filtered_channels";
    private static final String CONFIG_FILTERED_FAVORITE =  "TpMpxFeedUrl.favorites";

    /**
     * Key in the inherited arguments bundle for the saved position: the first visible item in the
     * list layout, or the selected page in the pager layout.
     */
    private static final String ON_NOW_POSITION = "ON_NOW_POSITION";


    /**
     * Exists only in the horizontal list layout, like layoutManager and recyclerView. pager and
     * pagedAdapter exist only in the pager layout, so every use is guarded by isHorizontalList or
     * isPagerLayout.
     */
    private MvpPagerAdapter<Object> rowAdapter;

    private LinearLayoutManager layoutManager;
    private MvpViewPager pager;

    private RecyclerView recyclerView;

    private PagedPagerAdapter pagedAdapter;

    /**
     * Replaced on each initContext call, which also registers this row as its observer. Its value
     * is the MvpPage that item positions index into.
     */
    private MvpObject2 channelObject;

    /**
     * Copy of the AuthData favourites flag. onStarted reads it to decide whether to refresh the
     * item count.
     */
    private boolean favoritesOn = false;
    private TaskGetTvChannels channelTask;

    /**
     * Kept across the PIN dialog round trip so onResult can open the same program.
     */
    private Bundle programArgs;

    /**
     * Created once in setupViews, so each view gets the same listener instance that saves the
     * position into arguments.
     */
    private ScrollListener scrollListener;
    private PageChangeListener pageListener;

    public ForYouOnNowView(Context context) {
        super(context);
    }

    public ForYouOnNowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForYouOnNowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ForYouOnNowView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Unregisters from the channel task, drops both adapters and stops observing channelObject, so
     * later task results and page notifications no longer touch this row's views.
     */
    @Override
    public void release() {
        super.release();
        DebugLog.logDebug(TAG, "::onParentDestroy");
        TaskGetTvChannels.removeCallback(this);

        if (channelTask!=null) {
            channelTask = null;
        }

        releaseAdapters();
        if (channelObject !=null) {
            channelObject.deleteObserver(this);
        }
    }

    @Override
    public void restoreState(Bundle bundle) {
        DebugLog.logDebug(TAG, "::initData");
        super.restoreState(bundle);
        // restorePosition reads arguments without a null check, so it runs after super.restoreState.
        restorePosition();
    }

    /**
     * Only changes of channelObject are handled, and only while the row is not released. A
     * non-empty page rebuilds the pager adapter, or updates the list adapter count.
     */
    @Override
    public void update(Observable observable, Object value) {
        // The channel list is published from a worker thread; the row's views change on the UI thread only.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            post(() -> update(observable, value));
            return;
        }
        DebugLog.logDebug(TAG, "::onDataUpdate");
        if (!released) {
            DebugLog.logDebug(TAG, "::onDataUpdate parent not released");
            if (observable == channelObject) {
                MvpPage page = (MvpPage) channelObject.getValue();
                // A missing page counts as size 0 and takes the empty branch below.
                int pcountSize = page != null ? page.getSize() : 0;
                if (pcountSize != 0) {
                    // set the row count
                    if (isPagerLayout()) {
                        // reset the pager adapter
                        resetPagerAdapter();
                        applyPagContext();
                    } else {
                        setAdapterCount(pcountSize);
                    }
                }
                else {
                    // An empty page makes toggleFavorites run. For example, with favourites on and
                    // an empty favourites list, the flag turns off and channels are fetched again.
                    // The cache is then re-read, and java.util.Observable does not register the
                    // same observer twice.
                    toggleFavorites();
                    initContext();
                    MvpPage reloadedPage = (MvpPage) channelObject.getValue();
                    if (reloadedPage != null && reloadedPage.getItems().size()!= 0) {
                        applyPagContext();
                    }
                }
            }
        }
    }

    /**
     * Passes the page size through setPosition to whichever adapter matches the current layout.
     */
    private void setAdapterCount(int count) {
        DebugLog.logDebug(TAG, "::setAdapterCount");
        if (isHorizontalList()) {
            rowAdapter.setPosition(count);
        } else {
           pagedAdapter.setPosition(count);
         }
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Each adapter is cleared from its view and nulled. Its view is non-null here because each
     * adapter is only created after its view is looked up.
     */
    private void releaseAdapters() {

        if (pagedAdapter != null) {
            pagedAdapter.release();
            pagedAdapter = null;
            pager.setAdapter(null);
        }
        if (rowAdapter != null) {
            rowAdapter.detach();
            rowAdapter = null;
            recyclerView.setAdapter(null);
        }
    }

    /**
     * With no network, an error only hides progress and shows a toast. Otherwise a channel task
     * result rebuilds the context and title, and PIN-request errors are handled by status code.
     * Nothing runs after the row is released.
     */
    @Override
    public void onResult(final Task task, final boolean refresh) {
        // After the early network check, the flow is: a channel task result re-reads the cache,
        // then any PIN-request error is handled by its HTTP status.
        DebugLog.logDebug(TAG, "::onReturnFromTask");
        if (getActivity() != null) {
            if (task.hasError() && !MainApp.isNetworkConnected()) {
                getActivity().hideProgress();
                getActivity().showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
            } else {
                if (!released) {
                    DebugLog.logDebug(TAG, "::onReturnFromTask parent not released");
                    if (task instanceof TaskGetTvChannels) {
                        DebugLog.logDebug(TAG, "::onReturnFromTask from taskGetTVChannels");
                        // Re-reads the cached page. If it is still empty, initPagContext starts
                        // another fetch through getChannels.
                        initPagContext();
                        updateRowTitle();
                    }

                    if (task.hasError()) {
                        DebugLog.logDebug(TAG, "::onReturnFromTask task is error");
                        if (ParentalControl.getInstance().isPinRequest(task)) {
                            // For a PIN request, the task error is read as an HttpResponse, and
                            // its status code selects the branch below.
                            int code = ((HttpResponse)task.getError()).getStatusCode();
                            getActivity().hideProgress();
                            // Status 200 means the PIN was accepted, so the program saved by
                            // openProgramDetails is opened. If the field is null, the bundle the
                            // PIN dialog kept is used instead.
                            if (code == 200) {
                                MainActivity mainActivity = getActivity();
                                if (mainActivity == null) {
                                    return;
                                }

                                if (programArgs == null) {
                                    programArgs = ParentalPinDialog.getInstance().getState();
                                }

                                if (getActivity() != null) {
                                    // The dialog is dismissed and also removed with
                                    // commitAllowingStateLoss, so the removal goes through even
                                    // after the activity has saved its state.
                                    android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
                                    if (dialog != null) {
                                        dialog.dismiss();
                                        getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
                                    }
                                }

                                mainActivity.getLifecycleHelper().openDetailsOfType(programArgs, 0);
                                // The parental flag is removed from the same bundle only after the
                                // details screen was requested with it.
                                programArgs.remove("IS_PARENTAL_FROM_PROGRAM");
                            }

                            // A 400 or 403 reply means a wrong PIN: the user sees a message and
                            // the entered PIN is cleared in the dialog. A 200 never reaches this
                            // branch.
                            if (code == 403 || code == 400 ) {
                                // show message
                                getActivity().showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
                                ParentalPinDialog.getInstance().clearPin();

                            } else if (code == 401) {
                                // A 401 reply shows the token error dialog. Any exception here is
                                // swallowed, and its stack trace is printed only when debug
                                // logging is on.
                                try {
                                    getActivity().getFragment().showTokenErrorDialog();
                                }catch (Exception e){
                                    if (DebugLog.debugLogging) com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                                }

                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
        DebugLog.logDebug(TAG, "::onListItemUpdateView position:" + position);
        // The adapter position indexes straight into the current cached page. A null item leaves
        // the cell unbound.
        Video element = (Video) ((MvpPage) channelObject.getValue()).getItem(position);
        if (element != null) {
            // this should be the layout view item
            OnNowProgramItemView itemView = (OnNowProgramItemView) holder.findView(R.id.program_item);
            itemView.setFavIconActionListener(this);
            itemView.setChannel(element);
        }
    }

    @Override
    public int itemViewType(CellAdapter adapter, int position) {
        // Every cell uses the same view type, so all cells share one recycling pool.
        return R.layout.program_cat_row; // For item recycling
    }

    @Override
    public void onClick(View view) {
        // Only see_all, row_title and fav_icon are wired to this method in setupViews. None of
        // their cases use the holder, so passing null adapter and holder is enough.
        onItemClick(null, view, null);
    }

    @Override
    public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {

        // Read before the switch but used only by see_all, to open the full list at the item
        // currently in view.
        int position = getCurrentPositionInList();

        switch (view.getId()) {
            case R.id.row_title:
            case R.id.fav_icon:
                toggleFavorites();
                break;
            case R.id.item_description:
            case R.id.item_title:
            case R.id.item_date_day:
            case R.id.item_duration:
            case R.id.item_schedule:
            case R.id.item_image:
            case R.id.body_view:
                openProgramDetails(adapter, holder);
                break;
            case R.id.see_all:
                openOnNowList(position);
                break;
        }
    }

    /**
     * Looks up the channel at the holder's position, then finds its current program in the EPG
     * schedule cached under the channel id and today's date. If no schedule is cached or it has no
     * current program, the method returns without opening anything.
     */
    private void openProgramDetails(CellAdapter adapter, MvpViewHolder holder) {
        int position = holder.getPosition();
        Video item = (Video) ((MvpPage) channelObject.getValue()).getItem(position);

        if (item != null) {
            Date date = new Date();
            date.setTime(System.currentTimeMillis());

            // A fresh bundle replaces any earlier one before the lookups, so the PIN flow always
            // refers to the latest clicked item.
            programArgs = new Bundle();
            // Saves a snapshot of the channel page under a tag that the details screen reads as
            // its DATA_CONTEXT.
            String pagContext = buildPagContext();
            String url = AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(item.getContentId(), date));
            MvpObject2 mvpObject = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(url);
            ChannelSchedule schedule = (ChannelSchedule) mvpObject.getValue();
            ProgramInfo selectedProgram = schedule != null ? schedule.getCurrentProgram() : null;
            if (selectedProgram == null) {
                return;
            }
            programArgs.putBoolean("IS_PARENTAL_FROM_PROGRAM", true);
            programArgs.putString("DATA_CONTEXT", pagContext);
            programArgs.putInt("DATA_POSITION", position);
            programArgs.putBoolean("PROGRAM_FROM_SEARCH", false);
            programArgs.putBoolean("PROGRAM_FROM_ON_NOW", true);
            programArgs.putInt("DATA_WITH_PLAYER_POSITION", position);
            programArgs.putBoolean("DATA_USE_CHANNEL_LIST", true);
            programArgs.putBoolean("DATA_PLAY", true);
            programArgs.putString("DATA_CHANNEL_ID", item.getContentId());
            // The start time of the program currently airing, taken from the cached schedule.
            programArgs.putLong("DATA_PROGRAM_START_TIME", selectedProgram.getPublishedStart());
            programArgs.putBoolean("DATA_PLAY",true);
            programArgs.putBoolean("MORE_PROGRAMS_LIST", false);
            // A 0 from either the age-rating check or the channel check routes through the PIN
            // dialog; programArgs is kept in the field so onResult can open it after the PIN
            // check returns 200.
            if (ParentalControl.getInstance().checkLevel(item.getAgeRating()) == 0) {
                showParentalDialog(programArgs);
            } else if(ParentalControl.getInstance().checkChannels(item.getContentId()) == 0) {
                showParentalDialog(programArgs);
            } else {
                ((MainActivity) getContext()).getLifecycleHelper().openDetailsOfType(
                        programArgs, 0);
            }
        }
    }

    private String buildPagContext() {
        // The tag ends with the lifecycle helper's minimized index plus one, so index 0 gives a
        // tag ending in "_1". page.copy() is stored under it and the tag is returned.
        // channelObject must hold a non-null page here.
        String tag = "EPG:WhatsOnNow-Next_PagContext_" + (((MainActivity)getContext()).getLifecycleHelper().getOtherMinimizedIndex()+1);
        MvpObject2 mvpObject = MvpObject2.getOrCreateCached(tag);
        MvpPage page = (MvpPage) channelObject.getValue();
        mvpObject.setValue(page.copy());
        return tag;
    }

    /**
     * If a dialog with the tag already exists, it is only removed and no dialog is shown on this
     * call. Otherwise the shared ParentalPinDialog gets the program bundle and this row as its
     * dismiss listener, and its answer comes to onResult(String, Bundle).
     */
    private void showParentalDialog(Bundle state) {
        DebugLog.logDebug(TAG, "::callParentalDialog calling parental dialog");
        Fragment dialogView = getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
        if (dialogView != null) {
            android.support.v4.app.FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.remove(dialogView);
            transaction.commit();
        } else {
            ParentalPinDialog parentalPinDialog = ParentalPinDialog.getInstance();
            parentalPinDialog.setFragmentData("UserTabFragment", state);
            parentalPinDialog.setOnDismissListener(this);
            parentalPinDialog.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
         DebugLog.logDebug(TAG, "::init");
        // Loaded before initView, because onStarted uses it to decide whether to refresh.
        favoritesOn = AuthData.loadCurrent().getFavoritesEnabled();
        // layoutId must be set before initView: isHorizontalList and isPagerLayout compare against
        // it, and exactly one of them is true for the two values chosen here.
        layoutId = MainApp.isTablet() ? R.layout.program_category_horizontal_list_row : R.layout.program_category_pager_row;
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View root = inflater.inflate(layoutId, this, false);
        this.addView(root);

        viewHelper = new ViewHelper(root);
        // Only these three ids are handled directly by this row. Clicks inside item cells arrive
        // through the adapter listener.
        viewHelper.setOnClickListeners(this, R.id.see_all, R.id.row_title, R.id.fav_icon);

        scrollListener = new ScrollListener();
        pageListener = new PageChangeListener();

        initView();
    }

    private void initView() {
        DebugLog.logDebug(TAG, "::initView");

        // Builds the view for the chosen layout, then binds or fetches the channel data.
        prepareRow();
        if (isHorizontalList()) {
            initListView();
        }

        if (isPagerLayout()) {
            initPagerView();
        }
        initPagContext();
    }

    private void initPagerView() {
        DebugLog.logDebug(TAG, "::initPagerView");
        updateRowTitle();
        pager = (MvpViewPager) viewHelper.findView(R.id.items_pagedlist);
        pager.addOnPageChangeListener(pageListener);
        // An adapter already on the pager is reused. initPagerAdapter creates one only when none
        // is present.
        pagedAdapter = (PagedPagerAdapter) pager.getAdapter();
        initPagerAdapter();
    }

    private void initPagerAdapter() {
        DebugLog.logDebug(TAG, "::initPagerAdapter");
        // The tag is set and the adapter attached on every call, whether it was reused or newly
        // built.
        if (pagedAdapter == null) {
            pagedAdapter = new PagedPagerAdapter<Video>(Video.class);
            pagedAdapter.setSizes(R.id.item_image, R.id.body_view, R.id.item_title, R.id.item_date_day,
                    R.id.item_schedule, R.id.item_duration, R.id.item_description);
            pagedAdapter.setListener((CellListener) this);
        }
        pagedAdapter.setTag(viewHelper);
        pager.setAdapter(pagedAdapter);
    }
    /**
     * Dropping the old adapter forces initPagerAdapter to build a new one.
     */
    private void resetPagerAdapter() {
        pagedAdapter = null;
        pager.setAdapter(null);
        initPagerAdapter();
    }



    private void initListView() {
        DebugLog.logDebug(TAG, "::initListView");
        updateRowTitle();
        // Spacing between posters comes from the dimension resource and is applied through the
        // item decoration.
        itemSpace = (int) MainApp.getAppResources().getDimension(R.dimen.horizontal_poster_item_space);
        itemDecoration = new ItemSpacingDecoration(itemSpace);
        recyclerView = (RecyclerView) viewHelper.findView(R.id.items_pagedlist);

        layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.removeItemDecoration(itemDecoration);
        recyclerView.addItemDecoration(itemDecoration);
        initListAdapter();
    }

    private void initListAdapter() {
        // Clears the adapter from whichever view is in use before a new MvpPagerAdapter is built
        // and attached to the RecyclerView.
        if (isHorizontalList()) {
            recyclerView.setAdapter(null);
        } else  if (isPagerLayout()) {
            pager.setAdapter(null);
        }

        // recreate the adapter
        rowAdapter = new MvpPagerAdapter(Video.class, this);


        // The view ids given to the adapter's setSizes.
        rowAdapter.setSizes(R.id.play_bookmark_btn, R.id.item_image, R.id.item_title, R.id.item_date_day, R.id.item_schedule, R.id.item_duration, R.id.item_description);
        rowAdapter.setUserData(viewHelper);
        recyclerView.setAdapter(rowAdapter);
    }


    /**
     * Points channelObject at the cached page. If that page is missing or has no items, the
     * channel task runs; otherwise the page is bound at once.
     */
    private void initPagContext() {
        // init the context
        DebugLog.logDebug(TAG, "::initPagContext");
        initContext();

        MvpPage page = (MvpPage) channelObject.getValue();
        if (page == null || page.getItems().size()== 0) {
            getChannels();
        } else {
            applyPagContext();
        }
    }

    /**
     * The list layout scrolls to the start and sets the adapter position to the page size, for
     * example 12 for a 12-channel page. The pager layout goes to page 0 and takes channelObject as
     * its storage. Both then call onContentAttached.
     */
    private void applyPagContext() {
        DebugLog.logDebug(TAG, "::applyPagContext");
        if (isHorizontalList()) {
            layoutManager.scrollToPosition(0);
            MvpPage page = (MvpPage) channelObject.getValue();
            rowAdapter.setPosition(page.getSize());
        }
        else if (isPagerLayout()) {
            pager.setCurrentItem(0);
            pagedAdapter.setStorage(channelObject);
        }
        onContentAttached();
    }

    private void initContext() {
        DebugLog.logDebug(TAG, "::initContext");
        // The same config key always yields the same cached object, so the fetch task's writes
        // reach this observer.
        channelObject = MvpObject2.getOrCreateCached(AppUtils.getConfigValue(CONFIG_FILTERED_CHANNELS));
        channelObject.addObserver(this);
    }

    /**
     * prepareRow runs before the task starts. The shared task instance reports back to
     * onResult(Task, boolean), and release unregisters this callback from it.
     */
    private void getChannels() {
        DebugLog.logDebug(TAG, "::getChannels");
        prepareRow();
        channelTask = TaskGetTvChannels.getInstance(this);
        channelTask.execute();
    }

    private boolean isHorizontalList() {
        return layoutId == R.layout.program_category_horizontal_list_row;
    }


    private boolean isPagerLayout() {
        return layoutId == R.layout.program_category_pager_row;
    }


    /**
     * Three cases when the network is up. If the favourites list is null, favourites are forced
     * off and channels are fetched again. If the list is empty and favourites are off, only an
     * error toast is shown and nothing changes. In every other case the flag is flipped and
     * channels are fetched again.
     */
    private void toggleFavorites() {
        if (!AppUtils.isNetworkAvailable())
            ((MainActivity) getContext()).showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
        else {
            MvpObject2 mvpObject = MvpObject2.getOrCreateCached(AppUtils.getConfigValue(CONFIG_FILTERED_FAVORITE));
            ChannelList channelList = (ChannelList) mvpObject.getValue();

            if (channelList != null) {
                if ((channelList.size() == 0) && !AuthData.loadCurrent().getFavoritesEnabled())
                    ((MainActivity) getContext()).showToast(MainApp.getAppResources().getString(R.string.fav_error_msg));
                else {
                    AuthData.loadCurrent().setFavoritesEnabled(!AuthData.loadCurrent().getFavoritesEnabled());
                    getChannels(); // refresh the channels
                    // The field is updated from AuthData after the flip, so it matches the saved
                    // flag.
                    favoritesOn = AuthData.loadCurrent().getFavoritesEnabled();
                }
            }
            else {
                AuthData.loadCurrent().setFavoritesEnabled(false);
                favoritesOn = false;
                getChannels();
            }
        }
    }

    /**
     * buildRowTitle also sets the favourites icon drawable, and the following line sets the same
     * icon again as a resource. The content counter is always hidden in this row.
     */
    private void updateRowTitle() {
        TextView title = (TextView) viewHelper.findView(R.id.row_title);
        title.setText(buildRowTitle());
        viewHelper.setImageResource2(R.id.fav_icon, AuthData.loadCurrent().getFavoritesEnabled() ? R.drawable.b_favorites_on : R.drawable.b_favorites_off);
        viewHelper.setVisibility(R.id.content_number, View.GONE);

    }


    private String buildRowTitle() {
        String title;

        if (AuthData.loadCurrent().getFavoritesEnabled()) {
            title = getResources().getString(R.string.cat_programs_fav);
            viewHelper.setImageDrawable2(R.id.fav_icon, android.support.v4.content.ContextCompat.getDrawable(getContext(),
                    R.drawable.b_favorites_on));

        } else {
            title = getResources().getString(R.string.cat_programs);
            viewHelper.setImageDrawable2(R.id.fav_icon, android.support.v4.content.ContextCompat.getDrawable(getContext(),
                    R.drawable.b_favorites_off));
        }
        return title;
    }


    // open the view all screen - OnNowListFragment
    public void openOnNowList(int position) {
        Bundle bundle = new Bundle();
        // uses channels for data context
        String dataContext = AppUtils.getConfigValue(CONFIG_FILTERED_CHANNELS);
        bundle.putInt("DATA_POSITION", position);
        bundle.putString("DATA_CONTEXT", dataContext);
        ((MainActivity) getContext()).startActivityAnimated(OnNowListFragment.class, "OnNowListFragment", bundle, true);
    }

    @Override
    public void onFinished(Object task, String result) {

    }

    @Override
    public void onStarted(Object task, String result) {
        // "error" opens the auth screen only for anonymous users. Any other result refreshes the
        // item count from the current page, and only when favourites are on; that page must be
        // non-null.
        if (result.equals("error")) {
            if (AuthData.loadCurrent().getAnonymous())
                showAuthFragment(); // show auth window

        } else {
           if (favoritesOn) {
               int size = ((MvpPage) channelObject.getValue()).getSize();
               refreshItem(size);
           }
        }
    }

    /**
     * In the list layout, both count and position are set to the page size. The pager layout only
     * updates its position.
     */
    private void refreshItem(int size) {
        if (isHorizontalList()) {
            rowAdapter.setCount(size);
            rowAdapter.setPosition(size);
        } else {
            pagedAdapter.setPosition(size);
        }
    }

    private void showAuthFragment() {
        Bundle extras = new Bundle();
        // Asks the auth screen to wait for channels. Its result returns to this row through the
        // callback.
        extras.putBoolean("PARAM_WAIT_FOR_CHANNELS", true);
        ((MainActivity) getContext()).startActivityWithCallback(AuthFragment.class, "AuthFragment", extras, this);
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onResult(String resultKey, Bundle result) {
        // The dialog's response code is read first, falling back to RETURN_STATE when it is 0,
        // which is also what getInt returns for a missing key.
        int code = result.getInt(ParentalPinDialog.responseKey);

        if (code == 0) code = result.getInt("RETURN_STATE");

        switch (code) {
            case R.id.button_pozitive:
                String pin = result.getString(ParentalPinDialog.pinKey);
                // An empty PIN shows a toast and sends no request, so no progress is shown.
                if (AppUtils.isEmpty(pin)) {
                    getActivity().showToast("Field is empty");
                    return;
                }
                getActivity().showProgress();
                // checkPin is given this row, so its reply is handled in the PIN-request branch of
                // onResult.
                ParentalControl.getInstance().checkPin(pin, this);
                break;
            case R.id.item_button_pozitive:
                // The other positive button opens the auth screen without a result callback.
                getActivity().startActivityAnimated(AuthFragment.class, "AuthFragment", new Bundle(), false);
                break;
        }
    }

    // helper class to monitor the scroll state of the recycler view
    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int state) {
            super.onScrollStateChanged(recyclerView, state);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Saves the first visible position while scrolling, but only when it is not 0 and both
            // arguments and layoutManager exist.
            super.onScrolled(recyclerView, dx, dy);
            if (arguments != null && layoutManager != null) {
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                if (firstVisible != 0) {
                    arguments.putInt(ON_NOW_POSITION, firstVisible);
                }
            }
        }
    }

    // helper class to monitor page change for the pager
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Saves the selected page whenever arguments exist.
            if (arguments != null) {
                arguments.putInt(ON_NOW_POSITION, position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private void restorePosition() {
        // Defaults to 0 when nothing was saved, and moves only when the view is not already at
        // that position. arguments must be non-null here.
        int position = arguments.getInt(ON_NOW_POSITION, 0);
        if (isHorizontalList() && layoutManager.findFirstVisibleItemPosition() != position) {
            layoutManager.scrollToPosition(position);
        } else if (isPagerLayout() && pager.getCurrentItem()!= position) {
           pager.setCurrentItem(position);
        }
    }

    /**
     * Returns the first visible item or the current page. Any exception during the lookup leaves
     * the result at 0.
     */
    private int getCurrentPositionInList() {
        int position = 0;
        try {
            if (isHorizontalList()) {
                position = layoutManager.findFirstVisibleItemPosition();
            } else {
                position = pager.getCurrentItem();
            }
        } catch (Exception e) {

        }
        return position;
    }



}
