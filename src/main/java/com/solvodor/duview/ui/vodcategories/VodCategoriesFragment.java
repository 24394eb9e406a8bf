/*
 * Shows a vertical list of video-on-demand category rows under one root category, each row holding
 * a horizontally scrolling or paged strip of videos. An injected view model delivers the category
 * list through LiveData with loading, success and error states, and each bound row then builds its
 * own paged feed request from the category's scheme and title, the active filter and kids mode.
 * The filter id and selected row live in the fragment's state bundle; applyFilter rewrites them,
 * empties the list and pushes the new filter to the view model. Taps on videos open details, gated
 * by a parental PIN check whose server reply returns through onResult(Task, boolean), and per-row
 * scroll offsets survive instance-state saves.
 */
package com.solvodor.duview.ui.vodcategories;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.analytics.ContentListManager;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.ProgramCategory;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.common.HorizontalTableAdapter;
import com.solvodor.duview.ui.common.MediaBookmarkProgressBar;
import com.solvodor.duview.ui.common.MediaSeeAllFragment;
import com.solvodor.duview.ui.common.MvpHorizontalListView;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.MvpViewPager;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.PagedPagerAdapter;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.adapter.ItemSpacingDecoration;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;
import com.solvodor.duview.ui.searchpager.SearchFragment;
import com.solvodor.duview.ui.vodcategories.paging.CategoryMetadata;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.player.panframe.MediaPagerFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ErrorDialogFragment;
import com.solvodor.duview.utils.InternetWaitTask;
import com.solvodor.duview.utils.ParentalPinDialog;
import com.solvodor.duview.utils.SearchConstants;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.HashMap;
import java.util.List;
import java.util.Observable;

/**
 * Serves as listener for the outer category adapter and for every inner video adapter at once,
 * telling them apart by getItemClass(); itemViewType picks both row layouts and item layouts from
 * the category's uimode.
 */
public class VodCategoriesFragment extends WatchNowFragment
        implements DialogInterface.OnDismissListener, AbsListView.OnScrollListener, ResultListener, CellListener,
        DetailsController.DetailsListener, CategorySelectionListener {

    public static boolean DEBUG = DebugLog.debugLogging;
    public static String MVP_OBJECT_ID_KEY = "MVP_OBJECT_ID";
    public static String ROOTCATEGORY_ID_KEY = "ROOTCATEGORY_ID";
    public static String ROOTCATEGORY_TITLE_KEY = "ROOTCATEGORY_TITLE";
    public static String IS_ONLY_SEARCH_KEY = "IS_ONLY_SEARCH";
    public static String FILTER_CATEGORY_ID_KEY = "FILTER_CATEGORY_ID";
    public static String SELECTED_ITEM_KEY = "SELECTED_ITEM";
    /**
     * 3600000 ms is one hour.
     */
    public static long CACHE_TIMEOUT_MS = 3600000L;
    /**
     * Shared cached object under the name "whatsnew"; onReady clears its value when the auth data
     * is marked dirty.
     */
    protected MvpObject2 whatsNewObject = null;
    /**
     * Null until the view model reports success, and set back to null by applyFilter;
     * setupRecyclerView reads null as "still loading" and gives the adapter zero rows.
     */
    protected List<CategoryMetadata> categories = null;

    /**
     * Created lazily by showFilterDialog and then reused for every later show.
     */
    CategoryFilterFragment categoryDialog = null;
    /**
     * Read in onCreate for setHasOptionsMenu, and also gates menu inflation and the toolbar filter
     * icon update.
     */
    protected boolean isOptionsMenuEnabled = true;
    private String categoryTitle;
    private String rootCategoryId;
    /**
     * Index of the first visible category row, written into the state under SELECTED_ITEM_KEY just
     * before details open.
     */
    private int selectedItemPosition;
    private Bundle arguments;
    /**
     * Arguments for the details screen, built in openDetailsView and kept across instance-state
     * saves so a PIN approval arriving later can still open the same item.
     */
    private Bundle savedFragmentData;
    private MenuItem filterMenuItem;
    /**
     * Holds the running PIN check task from checkPin; cleared once its result has been handled.
     */
    private Task pendingTask;
    /**
     * Maps a category row index to the first visible item index inside that row;
     * setupHorizontalRow scrolls a rebound row back to it.
     */
    private HashMap<Integer, Integer> categoryScrollPositions = new HashMap<>();

    private ItemSpacingDecoration pagerSpacingDecoration;
    private ItemSpacingDecoration posterSpacingDecoration;

    /**
     * Pixel sizes read from dimension resources in onCreateView; getDimension returns a float that
     * is truncated by the int cast.
     */
    int posterItemWidth;
    int posterItemSpacing;
    int pagerItemWidth;
    int pagerItemSpacing;

    /**
     * Filled by the app component injection in onCreate, which must run before onActivityCreated
     * and onCreateView use it.
     */
    CategoriesViewModel viewModel;

    /**
     * Replaced by a new instance on every setupRecyclerView call and set to null in onDestroyView.
     */
    private CellAdapter categoryAdapter;

    /**
     * The same bundle is stored both as the fragment arguments and as its state, and later code
     * reads filter, title and selection through getState().
     */
    public static VodCategoriesFragment newInstance(Bundle arguments) {
        VodCategoriesFragment fragment = new VodCategoriesFragment();

        fragment.setArguments(arguments);
        fragment.setState(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // injecting view model
        MainApp.requireAppComponent().inject(this);
        setHasOptionsMenu(isOptionsMenuEnabled);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The observer is tied to this fragment's lifecycle, so updates stop once it is destroyed.
        viewModel.getCategories().observe(this, listResource -> {
            assert listResource != null;

            switch (listResource.status) {
                case LOADING:
                    getContentHolder().setVisibility(R.id.item_loading, View.VISIBLE);
                    // setting the adapter to 0 as we don't know the size yet
                    categoryAdapter.setPosition(0);
                    break;
                case SUCCESS:
                    // The list must be stored before onCategoriesLoaded runs, because that method
                    // sizes the adapter from categories.size().
                    categories = listResource.data;
                    // let's init the list with new data here
                    onCategoriesLoaded();
                    break;
                case ERROR:
                    // An error only produces a toast when the device is offline; otherwise the
                    // list keeps whatever loading state it had.
                    if(!MainApp.isNetworkConnected()){
                        showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
                    }
                    break;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup containerView, Bundle savedInstanceState) {
        if (DEBUG) {
            DebugLog.logDebugValue("VodCategoriesFragment", this, "onCreateView");
        }
        DebugLog.logDebug("VodCategoriesFragment","::onCreateView start " );
        final View view = inflateContent(R.layout.fragment_vertical_list_view, containerView , layoutInflater);

        // The state bundle, not getArguments(), is the source for title, root id and selection;
        // newInstance makes them the same bundle.
        arguments = getState();
        categoryTitle = arguments.getString(ROOTCATEGORY_TITLE_KEY, "");
        rootCategoryId = arguments.getString(ROOTCATEGORY_ID_KEY, "");
        selectedItemPosition = arguments.getInt(SELECTED_ITEM_KEY, 0);

        // filter categories based on saved search
        applySavedSearch();
        // update filter in get categories viewmodel
        viewModel.setFilter(rootCategoryId, arguments.getString(FILTER_CATEGORY_ID_KEY, ""));

        // Must follow the title read above, because the toolbar title set there comes from
        // categoryTitle.
        onUiPrepared();

        // getResources() requires the fragment to be attached, which holds during onCreateView.
        whatsNewObject = MvpObject2.getOrCreateCached("whatsnew");

        Resources res = getResources();
        posterItemWidth = (int) res.getDimension(R.dimen.horizontal_poster_item_width);
        posterItemSpacing = (int) res.getDimension(R.dimen.horizontal_poster_item_space);
        pagerItemWidth = (int) res.getDimension(R.dimen.horizontal_pager_item_width);
        pagerItemSpacing = (int) res.getDimension(R.dimen.horizontal_pager_item_space);

        AuthData authInfo=AuthData.loadCurrent();
        // The first-login dialog is offered only on a fresh creation, not when the view is rebuilt
        // from saved state.
        if (savedInstanceState==null) {
            if (authInfo.getFirstLogin()){
                // Any dialog already under the "DialogView" tag is removed first so only one is on
                // screen.
                android.support.v4.app.DialogFragment prev = (android.support.v4.app.DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("DialogView");
                if (prev != null) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();
                }
                ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance();
                newFragment.setTexts(getResources().getString(R.string.dialog_fb_title),
                        getResources().getString(R.string.dialog_fb_msg),
                        getResources().getString(R.string.pozitive_button_text),
                        getResources().getString(R.string.negative_button_textn));
                Bundle data=new Bundle();
                data.putString("DIALOG_TYPE", "DIALOG_TYPE_FB");
                data.putBoolean("DIALOG_FB_DATA", true);
                newFragment.setArgs("VODTabFragment",data);
                // The answer comes back through onResult(String, Bundle), where the DIALOG_FB_DATA
                // flag makes the positive button clear the first-login flag.
                newFragment.setResultCallback((ResultCallback2) this);
                newFragment.show(getActivity().getSupportFragmentManager(), "DialogView");
            }
        } else {
            // Restores the details arguments and per-row scroll offsets written by
            // onSaveInstanceState.
            savedFragmentData = savedInstanceState.getBundle("fragmentData");
            categoryScrollPositions = (HashMap<Integer, Integer>) savedInstanceState.getSerializable("CATEGORY_LIST_POSITIONS");
        }

        // Builds the list right away, so a view rebuilt while categories are still held shows its
        // rows without a reload.
        resetCategoryList();

        // The fragment becomes the receiver of parental PIN callbacks.
        ParentalControl.getInstance().setPinCallback(this);
        // Matched by the deleteObserver call in onDestroyView; data changes then reach
        // onDataChanged.
        AuthData.loadCurrent().addObserver(this);

        // Both decorations must exist before rows bind, since setupHorizontalRow adds one of them
        // to each row.
        pagerSpacingDecoration = new ItemSpacingDecoration(pagerItemSpacing);
        posterSpacingDecoration = new ItemSpacingDecoration(posterItemSpacing);

        DebugLog.logDebug("VodCategoriesFragment","::onCreateView end " );

        return view;
    }

    /**
     * When auth data holds a non-empty last query, that query becomes the category filter via
     * applyFilter, which resets the list and updates the view model; onCreateView then reads the
     * same filter key back from state, so the call has to precede that read.
     */
    private void applySavedSearch() {
        String savedQuery = AuthData.loadCurrent().getLastQuery();
        if (savedQuery != null && !savedQuery.isEmpty()) {
            applyFilter(savedQuery);
        }
    }

    /**
     * Skipped when the activity is gone or a details screen is maximized, leaving the toolbar to
     * the details view; otherwise it resets the toolbar to a back-enabled, logo-visible state
     * titled with the root category.
     */
    public void onUiPrepared() {
        MainActivity mA = (MainActivity) getActivity();
        if (mA == null || mA.getLifecycleHelper().hasMaximizedDetails()) {
            return;
        }

        getNavigator().showToolbar(true);
        getNavigator().resetToolbar();
        getNavigator().setToolbarElevation(0);
        getNavigator().setHomeAsUpEnabled(true);
        getNavigator().showBackButton(true);
        getNavigator().setLogoVisible(true);

        getNavigator().setToolbarTitle(categoryTitle);
        updateActionBarFilterState();
        mA.setTvFilterVisible(false);
    }

    /**
     * PARAM_USER_DATA_UPDATED is raised by onDataChanged when auth data changes; it is consumed
     * once here and the category list is rebuilt with a fresh adapter.
     */
    @Override
    public void onDetailsClosed(MvpFragment mvpFragment) {
        super.onDetailsClosed(mvpFragment);

        if (getState().getBoolean("PARAM_USER_DATA_UPDATED", false)) {
            getState().putBoolean("PARAM_USER_DATA_UPDATED", false);
            setupRecyclerView(true);
        }
    }

    /**
     * Same one-shot rebuild as onDetailsClosed, triggered when the details view is minimized or
     * restored.
     */
    @Override
    public void onMinimizedChanged(boolean minimized) {
        super.onMinimizedChanged(minimized);

        if (getState().getBoolean("PARAM_USER_DATA_UPDATED", false)) {
            getState().putBoolean("PARAM_USER_DATA_UPDATED", false);
            setupRecyclerView(true);
        }
    }

    @Override
    public void onResume() {
        DebugLog.logDebug("VodCategoriesFragment","::onResume start " );
        super.onResume();

        DebugLog.logDebug("VodCategoriesFragment","::onResume end " );
    }

    /**
     * Hook used by onCreateView and onCategoriesLoaded; it rebuilds the list without a reload.
     */
    protected void resetCategoryList() {
        setupRecyclerView(false);
    }

    /**
     * Each call installs a new layout manager and a new adapter, so existing row bindings are
     * dropped; the row count comes from categories, or zero with the loading view shown while
     * categories is null.
     */
    private void setupRecyclerView(Boolean listening) {
        RecyclerView recyclerView = (RecyclerView) getContentHolder().findView(R.id.items_pagedlist);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        categoryAdapter = new MvpRecyclerAdapter(ProgramCategory.class, this);
        categoryAdapter.setSizes(new int[]{R.id.see_all});
        categoryAdapter.setSizes(new int[]{R.id.row_title});
        categoryAdapter.setSizes(new int[]{R.id.body_view});
        recyclerView.setAdapter((RecyclerView.Adapter) categoryAdapter);

        // update actionbar
        updateActionbar();

        // config we already have data
        if (categories != null) {
            getContentHolder().setVisibility(R.id.item_loading, View.INVISIBLE);
            // setPosition receives the row count, so the adapter shows one row per category.
            categoryAdapter.setPosition(categories.size());
        } else {
            getContentHolder().setVisibility(R.id.item_loading, View.VISIBLE);
            categoryAdapter.setPosition(0);
        }
    }

    /**
     * Runs before super.onReady: clears the filter and selection from state, resets the parental
     * level to 0 and the dirty flag, and closes any open filter dialog.
     */
    @Override
    public void onReady() {
        getNavigator().logEvent("AppHelpFragment");
        clearFilterState();
        AuthData authInfo = AuthData.loadCurrent();
        if (authInfo.getDirty()) {
            // A dirty auth state invalidates the cached "whatsnew" value before the flag is
            // cleared below.
            whatsNewObject.setValue(null);
        }
        authInfo.setDirty(false);
        authInfo.setParentalLevel(0);

        dismissFilterDialog();

        super.onReady();
    }

    @Override
    public void onDestroyView() {
        if (DEBUG) {
            DebugLog.logDebugValue("VodCategoriesFragment", this, "onDestroyView");
        }

        // Detaching the listener keeps the adapter from calling back into this fragment after its
        // view is gone.
        if (categoryAdapter != null) {
            categoryAdapter.setListener((CellListener) null);
            categoryAdapter = null;
        }

        AuthData.loadCurrent().deleteObserver(this);
        AuthData.loadCurrent().deleteObserver(this);

        super.onDestroyView();
    }

    /**
     * Needs onCreateView to have run, since arguments is assigned there; with an active filter the
     * filter is cleared, the list reloads unfiltered and false is returned, otherwise true is
     * returned.
     */
    @Override
    public boolean handleBackPressed() {
        if (DEBUG)
            DebugLog.logDebugValue("VodCategoriesFragment", this, "onBackPressed");

        boolean retValue = true;
        boolean isPageFiltered = !(AppUtils.isEmpty(arguments.getString(FILTER_CATEGORY_ID_KEY, "")));

        if (isPageFiltered) {
            AuthData auth = AuthData.loadCurrent();

            getState().putString(FILTER_CATEGORY_ID_KEY, "");
            auth.setParentalLevel(0);
            auth.setDirty(false);

            // Passing null goes through applyFilter with an empty string, which also removes the
            // filter key and reloads categories.
            onCategorySelected((ProgramCategory) null);
            retValue = false;
        }

        return retValue;
    }

    /**
     * Gives the see-all screen its own copy of the row's paged cache under the key sourceId +
     * "_seeAll" and returns that key; for a row named "feedA" the screen reads context
     * "feedA_seeAll".
     */
    private String storeSeeAllContext(PagedDataCache contentFiller, String sourceId) {
        PagedDataCache seeAllFiller = contentFiller.copy();
        String storedContentId = sourceId + "_seeAll";
        MvpObject2 seeAllObject = MvpObjectStorage.MVP_OBJECT_STORAGE.acquireOrCreateTemporary(storedContentId, storedContentId);
        seeAllObject.setValue(seeAllFiller);

        return storedContentId;
    }

    /**
     * The row's media object is read from the holder under R.id.items_pagedlist; the see-all
     * screen gets its start offset, a copied context and the row title.
     */
    public void openMediaPager(CellAdapter adapter, MvpViewHolder holder) {
        MvpObject2 mediaCollection = holder.getAdapterData(R.id.items_pagedlist);

        Bundle bundle = new Bundle();
        PagedDataCache contentFiller = (PagedDataCache) mediaCollection.getValue();

        if (categories != null) {
            // Relies on the holder position matching the category index in categories.
            CategoryMetadata category = categories.get(holder.getPosition());
            if (category.getUimode().equals("Premium")) {
                bundle.putString("DATA_PREMIUM_LOGO", category.getSubtitle());
            }
        }

        bundle.putInt("DATA_POSITION", contentFiller.getStartOffset());
        bundle.putString("DATA_CONTEXT", storeSeeAllContext(contentFiller, mediaCollection.getName()));
        bundle.putString("DATA_VIEWTITLE", holder.getText2(R.id.row_title));

       ((MainActivity) getActivity()).startActivityAnimated(
                MediaSeeAllFragment.class, "MediaViewPagerFragment", bundle, true
        );
    }

    /**
     * Returns early when the tapped item has not loaded yet; otherwise records the scroll
     * position, builds the details arguments in savedFragmentData and either asks for the parental
     * PIN or opens details directly.
     */
    public void openDetailsView(CellAdapter adapter, MvpViewHolder holder) {
        Video mvpMedia = (Video) adapter.getItem(holder.getPosition());

        if (mvpMedia == null) {
            if (DEBUG)
                DebugLog.logDebug("VodCategoriesFragment",
                        "::goToDetailsView mvpMedia not loaded yet will not go to details");
            return;
        }
        // The first visible row index is stored in state so the list can return to the same place
        // after details close.
        selectedItemPosition = ((LinearLayoutManager) ((RecyclerView)
                getContentHolder().findView(R.id.items_pagedlist)).getLayoutManager()).findFirstVisibleItemPosition();
        getState().putInt(SELECTED_ITEM_KEY, selectedItemPosition);
        MvpObject2 mvpMediaList = adapter.getCellModel();
        savedFragmentData = new Bundle();
        AnalyticsProfiler.PROFILER.trackMediaViewed(mvpMedia);

        AuthData authData = AuthData.loadCurrent();
        // Signed-in users have the video removed from the content list and its badge hidden at
        // once.
        if (!authData.getAnonymous()) {
            ContentListManager.getInstance((MainActivity) getActivity()).removeVod(mvpMedia.getContentId());
            holder.setVisibility(R.id.item_badge, View.GONE);
        }

        savedFragmentData.putInt("DATA_POSITION", holder.getPosition());
        savedFragmentData.putString("DATA_CONTEXT", mvpMediaList.getName());
        // Autoplay flags are added only when no player is shown and the video has an empty series
        // name.
        if (!((MainActivity) getActivity()).getLifecycleHelper().isPlayerShown() && mvpMedia.getSeriesName().isEmpty()) {
            savedFragmentData.putBoolean("DATA_PLAY", true);
            savedFragmentData.putInt("DATA_WITH_PLAYER_POSITION", holder.getPosition());
            savedFragmentData.putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
        }

        savedFragmentData.putString("DATA_VIEWTITLE", "Details");
        savedFragmentData.putBoolean("RELATED_ACTIVE", true);

        // A check level of 0 requires the parental PIN first; the PIN result arrives in onResult
        // and the check result in onResult, which then opens the screen with the same saved
        // arguments.
        if (ParentalControl.getInstance().checkLevel(mvpMedia.getAgeRating()) == 0) {
            ParentalPinDialog dialog = ParentalPinDialog.getInstance();
            dialog.setFragmentData("VODTabFragment", savedFragmentData);
            dialog.setOnDismissListener(this);
            dialog.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
        } else {
            // Both branches set PARAM_LISTENING_FOR_DETAILS; they differ only in the details type
            // number passed, chosen by whether the root title contains the marker text.
            MainActivity mA = ((MainActivity) getActivity());  
            if (categoryTitle.contains("du Labs")) {  
                mA.getLifecycleHelper().openDetailsOfType(savedFragmentData, 2);  
                getState().putBoolean("PARAM_LISTENING_FOR_DETAILS", true);  
            } else {  
                mA.getLifecycleHelper().openDetailsOfType(savedFragmentData, 3);  
                getState().putBoolean("PARAM_LISTENING_FOR_DETAILS", true);  
            }  
        }  
    }  
  
    @Override  
    public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {  
        if (DEBUG) {  
            DebugLog.logDebugValue("VodCategoriesFragment", this, "onListItemViewClick");  
        }  
  
        int position = holder.getPosition();  
        if (DEBUG)  
            DebugLog.logDebug("VodCategoriesFragment", "Position: " + position);  
  
        // handle categories clicks  
        if (adapter.getItemClass() == ProgramCategory.class) {  
            switch (view.getId()) {  
                case (R.id.row_title):  
                case (R.id.see_all):  
                    // The row index goes both into state and into auth data, where
                    // onCategoriesLoaded later reads it as the row to scroll back to.
                    getState().putInt(SELECTED_ITEM_KEY, position);  
                    AuthData.loadCurrent().setPageIndex(position);
                    openMediaPager(adapter, holder);  
                    break;  
            }  
        }  
  
        if (adapter.getItemClass() == Video.class) {  
            switch (view.getId()) {  
                case (R.id.item_image): {  
                    // A null pointer hit while data is still loading is caught and logged rather
                    // than crashing the click.
                    try {  
                        openDetailsView(adapter, holder);  
                    } catch (NullPointerException e) {  
                        if (DEBUG)  
                            DebugLog.logDebug("VodCategoriesFragment",  
                                    "::onListItemViewClick NullPointerException probably caused by data not loaded yet");  
                    }  
                    break;  
                }  
            }  
        }  
    }  
  
    @Override  
    public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event) {  
        if (DEBUG) {  
            DebugLog.logDebugValue("VodCategoriesFragment", this, "onListItemViewTouch");  
        }  
  
        int position = holder.getPosition();  
  
        if (DEBUG)  
            DebugLog.logDebug("VodCategoriesFragment", "Position: " + position);  
  
        if (adapter.getItemClass() == ProgramCategory.class) {  
  
        }  
  
        if (adapter.getItemClass() == Video.class) {  
            switch (view.getId()) {  
                case (R.id.item_image): {  
                    openDetailsView(adapter, holder);  
                    return true;  
                }  
            }  
        }  
  
        return false;  
    }  
  
    /**
     * Each bind installs a new horizontal layout manager but reuses the adapter already on a
     * recycled list, creating one only the first time.
     */
    private void setupHorizontalRow(CategoryMetadata category, MvpViewHolder holder, MvpObject2 mvpMediaList, int position) {  
        final RecyclerView cellList = (RecyclerView) holder.findView(R.id.items_pagedlist);  
        LinearLayoutManager layoutmanager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);  
        cellList.setLayoutManager(layoutmanager);  
        // Nested scrolling is off so horizontal strips do not take part in the outer list's nested
        // scroll.
        cellList.setNestedScrollingEnabled(false);
        MvpPagerAdapter tableAdapter = (MvpPagerAdapter) cellList.getAdapter();  
        if (tableAdapter == null) {  
            tableAdapter = new MvpPagerAdapter<>(Video.class, this);  
            tableAdapter.setSizes(new int[]{R.id.item_image});  
            tableAdapter.setListener(this);  
        }  

        // define spacing
        String uimode = category.getUimode();
        // Landscape and Premium rows use the pager spacing; every other uimode uses poster
        // spacing.
        ItemSpacingDecoration spacingDecoration;
        if (uimode.equals("Landscape") ||
                uimode.equals("Premium")) {
            spacingDecoration = pagerSpacingDecoration;
        } else {
            spacingDecoration = posterSpacingDecoration;
        }

        // Both decorations are removed before one is added, so a recycled list never stacks
        // spacing from earlier binds; removing an absent decoration does nothing.
        cellList.removeItemDecoration(posterSpacingDecoration);
        cellList.removeItemDecoration(pagerSpacingDecoration);
        cellList.addItemDecoration(spacingDecoration);

        // The holder stored as user data is read back through getRawData() by itemViewType and
        // onItemSelected to find the parent row.
        tableAdapter.setUserData(holder);  
        cellList.setAdapter(tableAdapter);  

        tableAdapter.attachContent(mvpMediaList);  
  
        // The listener records scroll offsets under this row's index, and the stored offset, if
        // any, is applied after the content is attached.
        cellList.setOnScrollListener(new ScrollPositionListener(position));
        Integer xPosition = categoryScrollPositions.get(position);  
        if (xPosition != null) {  
            layoutmanager.scrollToPositionWithOffset(xPosition, 0);  
        }  
    }  
  
    /**
     * Reuses the pager adapter of a recycled view, binds it to the row's storage and opens the
     * pager at the cache's start offset.
     */
    private void setupPagerRow(CategoryMetadata category, MvpViewHolder holder, MvpObject2 mvpMediaList, int position) {  
        final MvpViewPager cellList = (MvpViewPager) holder.findView(R.id.items_pagedlist);  
        PagedPagerAdapter pagerAdapter = (PagedPagerAdapter) cellList.getAdapter();  
        if (pagerAdapter == null) {  
            pagerAdapter = new PagedPagerAdapter<>(Video.class);  
            pagerAdapter.setSizes(new int[]{R.id.item_image});  
            pagerAdapter.setListener(this);  
        }  
        pagerAdapter.setTag(holder);  
        pagerAdapter.setStorage(mvpMediaList);  
        cellList.setAdapter(pagerAdapter);  
  
        PagedDataCache filler = (PagedDataCache) mvpMediaList.getValue();  
        configurePager(cellList, holder, filler);  
  
        cellList.setCurrentItem(filler.getStartOffset());  
    }  
  
    /**
     * Turns off automatic page change on the row pager.
     */
    private void configurePager(MvpViewPager pager, ViewHelper holder, PagedDataCache filler) {  
        pager.setAutomaticPageChange(false);  
        pager.getAdapter();  
    }  
  
    /**
     * Shows the row's loading view and hides its body, then builds the feed request, binds the
     * header once a total is known and fills the strip by view type; any exception is logged and
     * leaves the row in its loading state.
     */
    private void updateCategoryItemView(CellAdapter adapter, MvpViewHolder holder, int position) {  
        if (DEBUG)  
            DebugLog.logDebug("VodCategoriesFragment", " updateCategoryItemView position: " + position);  
        try {  
            CategoryMetadata category = categories.get(position);  
            if (DEBUG)  
                DebugLog.logDebug("VodCategoriesFragment", " updateCategoryItemView category: " + category.getTitle());  
  
            String title = category.getTitle();  
            holder.setText2(R.id.row_title, title);  
            if (DEBUG)  
                DebugLog.logDebug("VodCategoriesFragment", "MvpCategory title: " + title);  
            holder.setVisibility(R.id.item_loading, View.VISIBLE);  
            holder.setVisibility(R.id.body_view, View.INVISIBLE);  
  
            if (categories != null) {  
                DebugLog.logDebug("VodCategoriesFragment", " updateCategoryItemView get context");  
  
                MvpObject2 mvpMediaList;  
  
                AuthData auth = AuthData.loadCurrent();  
                // Each row builds its own feed request; in kids mode the request carries the
                // server level as an age bound.
                {  
                    // Kids mode decides whether the request carries the age-rating bound.
                    mvpMediaList = buildCategoryRequest(category, auth.getKidsMode());  
                    PagedDataCache contentFiller = (PagedDataCache) mvpMediaList.getValue();  
                    // A total of zero leaves the header unbound here; onItemSelected binds it
                    // later when the adapter reports a count.
                    if (contentFiller.getTotalResults() != 0) {  
                        bindCategoryHeader(holder, contentFiller.getTotalResults());  
                    }  
                    DebugLog.logDebug("VodCategoriesFragment", " updateCategoryItemView draw stuff");  
  
                    if (category.getUimode().equals("Premium")) {  
                        holder.findView(R.id.body_view).setBackground(getResources().getDrawable(R.drawable.premium_category_row_bk));  
                    } else {  
                        holder.findView(R.id.body_view).setBackgroundColor(Color.TRANSPARENT);  
                    }  
                    // Only the two horizontal layouts and the pager layout get a strip; other view
                    // types keep just the title.
                    switch (holder.getViewType()) {  
                        case R.layout.media_category_horizontal_list_row_3rows:  
                        case R.layout.media_category_horizontal_list_row:  
                            setupHorizontalRow(category, holder, mvpMediaList, position);  
                            break;  
                        case R.layout.media_category_pager_row:  
                            setupPagerRow(category, holder, mvpMediaList, position);  
                            break;  
                    }  
                }  
            }  
        } catch (Exception e) {  
            DebugLog.logInfo("VodCategoriesFragment", " err on updateCategoryItemView pos: " + position + "  " + e.getMessage());  
        }  
    }  
  
    @Override  
    public void update(Observable observable, Object data) {  
        super.update(observable, data);  
    }  
  
    /**
     * Search text, when present, becomes the query and replaces the newest-first "added|desc"
     * sort; the category filter always goes in byCategories.
     */
    private MvpObject2 buildCategoryRequest(CategoryMetadata category, boolean crmRatingEnabled) {  
        Bundle state = getState();  
        String searchText = state.getString(SearchConstants.SearchKeys.SEARCH_TEXT_KEY, "");  
        final String filterId = state.getString(FILTER_CATEGORY_ID_KEY, "");  
  
        RequestParams params = new RequestParams("1.2", "cjson");  
  
        boolean isSearchEnabled = !AppUtils.isEmpty(searchText);  
        boolean isFiltered = !AppUtils.isEmpty(filterId);  
  
        if (!isSearchEnabled) {  
            params.setSort("added|desc");  
        }  
  
        if (isSearchEnabled) params.setQuery(searchText);  
  
        String filter = buildCategoryFilter(category);  
        params.put("byCategories", filter);  
  
        // With a server level of 12, for example, the value sent is "{ageRating}{~12}".
        if(crmRatingEnabled) params.put("byCustomValue", "{ageRating}{~" + ParentalControl.getInstance().getServerLevel() + "}");  
  
        long cacheTimeout = -1;  
        // The lookup key depends only on the filter string and kids mode; when an object already
        // exists under it, the params built above are not used.
        String storedContentId = buildFeedUrl(filter, true);  
        MvpObject2 mvpMediaList = MvpObjectStorage.MVP_OBJECT_STORAGE.getCached(storedContentId);  
        if (mvpMediaList == null) {  
            mvpMediaList = PagedDataCache.obtain(PagedFeed.class, PagedDataCache.trackRequests, AppConfig.getInstance().getBaseUrl(),  
                    params, storedContentId, cacheTimeout);  
        }  
  
        return mvpMediaList;  
    }  
  
    /**
     * Joins the category scheme and full title, and appends the active filter under the app's
     * category scheme; scheme "genre", title "Drama" and filter id "Kids" with category scheme
     * "cat" give "genre:Drama,cat:Kids".
     */
    private String buildCategoryFilter(CategoryMetadata category) {  
        String filter = category.getScheme() + ":" + category.getFullTitle();  
        String catId = getState().getString(FILTER_CATEGORY_ID_KEY,"");  
        if(!AppUtils.isEmpty(catId)){  
            filter += "," + AppConfig.getInstance().getCategoryScheme() + ":" + catId;  
        }  
        return filter;  
    }  
  
    /**
     * The config key is "TpMpxFeedUrl.." + filter + "." + kids mode, so "genre:Drama" outside kids
     * mode gives "TpMpxFeedUrl..genre:Drama.false"; the returned value is whatever the config
     * holds for that key.
     */
    protected String buildFeedUrl(String filter, Boolean categorized) {  
        String storedContextKey = "TpMpxFeedUrl.." +  
                filter + "." +  
                AuthData.loadCurrent().getKidsMode();  
        return AppUtils.getConfigValue(storedContextKey);  
    }  
  
    /**
     * Pager cells show the wide thumbnail with an overlay, title and genre text; a null item shows
     * the loading view instead.
     */
    private void updateMediaPagerItem(Video mvpMedia, MvpViewHolder holder, int position) {  
        if (mvpMedia == null) {  
            holder.setVisibility(R.id.item_loading, View.VISIBLE);  
            holder.setVisibility(R.id.body_view, View.INVISIBLE);  
        } else {  
            DebugLog.logDebug("VodCategoriesFragment", "updateMediaPagerItem: " + position);  
            holder.setVisibility(R.id.item_loading, View.INVISIBLE);  
            holder.setVisibility(R.id.body_view, View.VISIBLE);  
  
            MvpImageView imageView = (MvpImageView) holder.findView(R.id.item_image);  
  
            MediaFile posterUrl = mvpMedia.getWideThumb();  
            imageView.setData(posterUrl != null? posterUrl.getUrl() : "");  
            imageView.enableOverlay();  
            holder.setText2(R.id.item_title, mvpMedia.getTitle());  
            holder.setText2(R.id.item_genre, mvpMedia.getFilter());  
  
            AuthData authData = AuthData.loadCurrent();  
            MediaBookmarkProgressBar mediaProgress = (MediaBookmarkProgressBar) holder.findView(R.id.media_progress_bar);  
            // The progress bar starts invisible, and only signed-in users pass the media to it;
            // their badge follows whether the content list holds the video.
            mediaProgress.setVisibility(View.INVISIBLE);  
            if (!authData.getAnonymous()) {  
                mediaProgress.setMvpMedia(mvpMedia);  
  
                ContentListManager pvrManager = ContentListManager.getInstance(null);  
                if (pvrManager.containsVod(mvpMedia.getContentId())) {  
                    holder.setVisibility(R.id.item_badge, View.VISIBLE);  
                } else {  
                    holder.setVisibility(R.id.item_badge, View.GONE);  
                }  
            }  
        }  
    }  
  
    /**
     * Poster cells show only the poster thumbnail, with the same progress bar and badge rules as
     * pager cells.
     */
    private void updateMediaItemView(Video mvpMedia, MvpViewHolder holder, int position) {  
        MvpImageView imageView = (MvpImageView) holder.findView(R.id.item_image);  
  
        if (mvpMedia == null) {  
            holder.setVisibility(R.id.item_loading, View.VISIBLE);  
            holder.setVisibility(R.id.body_view, View.INVISIBLE);  
        } else {  
            holder.setVisibility(R.id.item_loading, View.INVISIBLE);  
            holder.setVisibility(R.id.body_view, View.VISIBLE);  
  
            MediaFile posterUrl = mvpMedia.getPosterThumb();  
            imageView.setData(posterUrl != null ? posterUrl.getUrl() : "");  
  
            AuthData authData = AuthData.loadCurrent();  
            MediaBookmarkProgressBar mediaProgress = (MediaBookmarkProgressBar) holder.findView(R.id.media_progress_bar);  
            mediaProgress.setVisibility(View.INVISIBLE);  
            if (!authData.getAnonymous()) {  
                mediaProgress.setMvpMedia(mvpMedia);  
  
                ContentListManager pvrManager = ContentListManager.getInstance(null);  
                if (pvrManager.containsVod(mvpMedia.getContentId())) {  
                    holder.setVisibility(R.id.item_badge, View.VISIBLE);  
                } else {  
                    holder.setVisibility(R.id.item_badge, View.GONE);  
                }  
            }  
        }  
    }  
  
    /**
     * Items that have not loaded yet are left as they are, and view types other than the two item
     * layouts get no binding.
     */
    private void updateMediaItemByLayout(CellAdapter adapter, MvpViewHolder holder, int position) {  
        Video mvpMedia = (Video) adapter.getItem(position);  
        if (mvpMedia != null) {  
            switch(holder.getViewType()){  
                case R.layout.media_category_horizontal_list_row_item:  
                updateMediaItemView(mvpMedia, holder, position);  
                break;  
                  
                case R.layout.media_category_pager_row_item:  
                updateMediaPagerItem(mvpMedia, holder, position);  
                break;  
            }  
        }  
    }  
  
  
    @Override  
    protected void onDataChanged(Observable observable, Object arg) {  
        if (observable instanceof MvpObject2) {  
            if (((MvpObject2) observable).getValue() instanceof AuthData) {  
                getState().putBoolean("PARAM_USER_DATA_UPDATED", true);  
            }  
        } else  
            if (observable instanceof CategoryLoader) {  
                onCategoriesLoaded();  
            }  
    }  
  
    @Override  
    public void onItemChanged(CellAdapter cellAdapter, MvpViewHolder holder, int position) {  
        if (DEBUG) {  
            DebugLog.logDebugValue("VodCategoriesFragment", this, "onListItemUpdateView");  
        }  
        if (DEBUG) DebugLog.logDebug("VodCategoriesFragment", "type " +  
                cellAdapter.getItemClass().getSimpleName() + " position: " + position);  
  
        if (cellAdapter.getItemClass() == ProgramCategory.class) {  
            updateCategoryItemView(cellAdapter, holder, position);  
        } else  
            if (cellAdapter.getItemClass() == Video.class) {  
                if (DEBUG) DebugLog.logDebug("VodCategoriesFragment",  
                        "MvpMedia position: " + position);  
                updateMediaItemByLayout(cellAdapter, holder, position);  
            }  
    }  
  
    @Override  
    public void onResult(Task task, boolean successful) {  
        if (getActivity() == null) return;  
  
        if (DEBUG) {  
            DebugLog.logDebugValue("VodCategoriesFragment", this, "onReturnFromTask");  
        }  
        handleError(task.getError());  
        if (task.isSuccessful()) {  
            if (ParentalControl.getInstance().isPinRequest(task)) {  
                try {  
                    // The HTTP status is read from the object the task returns from getError(); a
                    // cast failure or null lands in the catch below, which shows a toast.
                    HttpResponse response = (HttpResponse) task.getError();  
  
                    int statusCode = response.getStatusCode();  
                    getNavigator().hideProgress();  
                    if (statusCode == 200) {  
                        final MainActivity mA = (MainActivity) getActivity();  
                        if (mA == null) return;  
  
                        // When savedFragmentData is null, the arguments kept by the PIN dialog are
                        // used instead.
                        if (savedFragmentData == null) {  
                            ParentalPinDialog dialog = ParentalPinDialog.getInstance();  
                            savedFragmentData = dialog.getFragmentData();  
                        }  
                        if (getActivity() != null) {  
  
                            android.support.v4.app.DialogFragment prev = (android.support.v4.app.DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");  
                            if (prev != null) {  
                                prev.dismiss();  
                                getActivity().getSupportFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();  
                            }  
                        }  

                        // The same title test as in openDetailsView picks between the animated
                        // pager screen and details type 3.
                        if (categoryTitle.contains("du Labs")) {
                            mA.startActivityAnimated(MediaPagerFragment.class,
                                    "Simple360MediaPagerFragment",
                                    savedFragmentData, true);
                        } else {
                            mA.getLifecycleHelper().openDetailsOfType(savedFragmentData, 3);
                        }
                    }  
  
                    // A 400 or 403 reply clears the entered PIN and returns early, so pendingTask
                    // stays set and the loading view below is not touched.
                    if (statusCode == 400 || statusCode == 403) {  
                        showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));  
                        ParentalPinDialog dialog = ParentalPinDialog.getInstance();  
                        dialog.clearPin();  
                        return;  
                    }  
  
                } catch (Exception e) {  
                    if (DebugLog.debugLogging) {  
                        ThrowableExtension.printStackTrace(e);  
                    }  
                    if (MainApp.isNetworkConnected()) {  
                        showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));  
                    } else {  
                        showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));  
                    }  
                }  
                pendingTask = null;  
            } else {  
                // Any other successful task is answered with the offline toast, and the list is
                // rebuilt on the main thread once the internet-wait task reports back.
                showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));  
                InternetWaitTask.addListenerAndRun((waitTask, cancelled) -> {  
                    DebugLog.logDebug("VodCategoriesFragment", "::onReturnFromTask got internet get categories");  
                    mainHandler.post(() -> setupRecyclerView(true));  
                });  
            }  
            getContentHolder().setVisibility(R.id.item_loading, View.INVISIBLE);  
            getNavigator().hideProgress();  
        }  
    }  
  
    /**
     * Without an adapter on the list the list is rebuilt from scratch; otherwise the row count is
     * set to the category count, the list scrolls once to the stored page index, which is then
     * reset to 0, and the loading view is hidden.
     */
    private void onCategoriesLoaded() {  
        try {  
            final RecyclerView recyclerView = (RecyclerView) getContentHolder().findView(R.id.items_pagedlist);  
            categoryAdapter = (CellAdapter) recyclerView.getAdapter();  
  
            if (categoryAdapter == null) {  
                resetCategoryList();  
            } else {  
                categoryAdapter.setPosition(categories.size());  
  
                AuthData authInfo = AuthData.loadCurrent();  
                int selectedItem = authInfo.getPageIndex();  
                // A stored index of 0 means no pending scroll, so the first row needs no jump.
                if (selectedItem != 0) {  
                    recyclerView.getLayoutManager().scrollToPosition(selectedItem);  
                    authInfo.setPageIndex(0);  
                }  
  
                getContentHolder().setVisibility(R.id.item_loading, View.INVISIBLE);  
            }  
  
        } catch (Exception e) {  
            ThrowableExtension.printStackTrace(e);  
        }  
    }  
    @Override  
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {  
        if (DEBUG) {  
            DebugLog.logDebugValue("VodCategoriesFragment", this, "onCreateOptionsMenu");  
        }  
        if (isOptionsMenuEnabled) {  
            inflater.inflate(R.menu.whats_new_menu_no_search, menu);  
  
            filterMenuItem = menu.findItem(R.id.grid_default_filter);  
            updateActionbar();  
        }  
        super.onCreateOptionsMenu(menu, inflater);  
    }  

    @Override  
    public void onPrepareOptionsMenu(Menu menu) {  
        if (DEBUG) {  
            DebugLog.logDebugValue("VodCategoriesFragment", this, "onPrepareOptionsMenu");  
        }  
    }  
  
    /**
     * The toolbar title is left alone while a details screen is maximized, since that screen owns
     * the toolbar.
     */
    protected void updateActionbar() {  
        if (DEBUG) {  
            DebugLog.logDebugValue("VodCategoriesFragment", this, "updateActionbar");  
        }  
        updateActionBarFilterState();
        if (getActivity() != null) {  
            try {  
                if (!((MainActivity) getActivity()).getLifecycleHelper().hasMaximizedDetails()) {  
                    getNavigator().setToolbarTitle(getState().getString(ROOTCATEGORY_TITLE_KEY, ""));  
                }  
            } catch (Exception e) {  
                ThrowableExtension.printStackTrace(e);  
            }  
        }  
    }  
  
    /**
     * The filter icon is on when auth data is dirty with a parental level of 0 or more, or when a
     * filter id is set; && binds before ||, so dirty with level -1 and no filter gives off, while
     * a filter "X" gives on regardless of dirty state.
     */
    private void updateActionBarFilterState() {  
        if (isOptionsMenuEnabled) {  
            Bundle state = getState();  
            String filterId = state.getString(FILTER_CATEGORY_ID_KEY, "");  
            AuthData authInfo = AuthData.loadCurrent();  
            int parentalLevel = authInfo.getParentalLevel();  
            if (authInfo.getDirty() && parentalLevel >= 0 || !AppUtils.isEmpty(filterId)) {  
                getNavigator().setTvFilterIcon(true);  
            } else {  
                getNavigator().setTvFilterIcon(false);  
            }  
  
            // An empty title is filled in from the state's root title.
            if (AppUtils.isEmpty(categoryTitle)) {  
                categoryTitle = state.getString(ROOTCATEGORY_TITLE_KEY, "");  
            }  
        }  
    }  
  
    /**
     * Removes the filter and selected-row keys; applyFilter and onReady both start from this.
     */
    protected void clearFilterState() {  
        Bundle state = getState();  
        state.remove(FILTER_CATEGORY_ID_KEY);  
        state.remove(SELECTED_ITEM_KEY);  
    }  
  
    @Override  
    public boolean onOptionsItemSelected(MenuItem item) {  
        boolean status = true;  
        switch (item.getItemId()) {  
            case R.id.grid_default_filter:  
                showFilterDialog();  
                break;  
  
            case R.id.grid_search:  
                // The search screen receives a copy of the state without filter or selection, with
                // the VOD tab active and empty search text.
                Bundle bundle = new Bundle(getState());  
                bundle.remove(FILTER_CATEGORY_ID_KEY);
                bundle.remove(SELECTED_ITEM_KEY);  
                bundle.putInt(SearchConstants.SearchKeys.ACTIVE_SEARCH_KEY, SearchFragment.SearchTab.VOD.ordinal());  
                bundle.putString(SearchConstants.SearchKeys.SEARCH_TEXT_KEY, "");  
                if (getNavigator() != null) {  
                    getNavigator().startActivityAnimated(SearchFragment.class, "MvpFragment", bundle, true);  
                }  
                break;  
  
            default:  
                status = super.onOptionsItemSelected(item);  
        }  
  
        return status;  
    }  
  
    /**
     * Acts as a toggle: when a dialog under the tag exists it is removed, otherwise the lazily
     * created dialog is shown.
     */
    public void showFilterDialog() {  
        try {  
            MainActivity main = getNavigator();  
            android.support.v4.app.Fragment prev = main.getSupportFragmentManager().findFragmentByTag("tv_or_vod_caterory_dialog");  
  
            FragmentTransaction ft = main.getSupportFragmentManager().beginTransaction();  
            if (categoryDialog == null)  
                categoryDialog = CategoryFilterFragment.newInstance();  
            if (prev == null) categoryDialog.show(ft, "tv_or_vod_caterory_dialog");  
            else {  
                ft.remove(prev);  
                ft.commit();  
            }  
        } catch (Exception e) {  
            ThrowableExtension.printStackTrace(e);  
        }  
    }  
  
    /**
     * Needs the fragment to be attached, since it reaches the fragment manager through
     * getActivity().
     */
    private void dismissFilterDialog() {  
        android.support.v4.app.Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("tv_or_vod_caterory_dialog");  
        if (prev != null) {  
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();  
            ft.remove(prev);  
            ft.commit();  
        }  
    }  
  
    /**
     * The count text is set but kept hidden; the see-all arrow and text appear for a total above
     * 0, and the loading view only for a negative total, so a total of 0 shows the body with no
     * see-all.
     */
    private void bindCategoryHeader(MvpViewHolder holder, int total) {  
        holder.setText2(R.id.content_number, String.format(MainApp.getAppResources().getString(R.string.content_number), "" + total));  
        holder.setVisibility(R.id.content_number, View.GONE);  
        holder.setVisibility(R.id.see_all_arrow, total > 0 ? View.VISIBLE : View.INVISIBLE);  
        holder.setVisibility(R.id.see_all_text, total > 0 ? View.VISIBLE : View.INVISIBLE);  
        holder.setVisibility(R.id.item_loading, total < 0 ? View.VISIBLE : View.INVISIBLE);  
        holder.setVisibility(R.id.body_view, total < 0 ? View.INVISIBLE : View.VISIBLE);  
    }  
  
    @Override  
    public void onItemSelected(CellAdapter adapter, int position) {  
        if (DEBUG) {  
            DebugLog.logDebugValue("VodCategoriesFragment", this,  
                    "::onListItemsCountChanged count = " + position);  
        }  
  
        if (adapter.getItemClass() == Video.class) {  
            final MvpViewHolder holder = (MvpViewHolder) adapter.getRawData();  
            if (position != -1) {  
                bindCategoryHeader(holder, position);  
            }  
            if (DEBUG) DebugLog.logDebug("VodCategoriesFragment", "update count :" + position);  
        }  
    }  
  
    @Override  
    public void onCategorySelected(ProgramCategory category) {  
        if (category != null) {  
            applyFilter(category.getFullTitle());  
        } else {  
            applyFilter("");  
        }  
    }  
  
    /**
     * The order matters: state is cleared and the new filter written, categories set to null so
     * the rebuilt list shows loading with zero rows, and only then is the view model asked to
     * reload.
     */
    public void applyFilter(String filter){
        clearFilterState();  
        if (filter != null && !filter.isEmpty()) {  
            getState().putString(FILTER_CATEGORY_ID_KEY, filter);
        } else {  
            getState().remove(FILTER_CATEGORY_ID_KEY);  
        }  
        categories = null;  
  
        setupRecyclerView(true);
        viewModel.setFilter(rootCategoryId, filter);

        updateActionbar();  
    }  
  
    @Override  
    public void onFilterStateChanged(boolean MoviesActive, boolean CaptureActive, boolean DownloadActive, boolean PvrActive, boolean filterActive) {  
    }  
  
    @Override  
    public int itemViewType(CellAdapter adapter, int position) {  
        int layoutId = 0;  
  
        try {  
            if (adapter.getItemClass() == ProgramCategory.class) {  
                DebugLog.logDebug("VodCategoriesFragment", "::onListItemGetLayoutId position: " + position);  
                CategoryMetadata category = categories.get(position);  
  
                if (DEBUG && category != null) {  
                    DebugLog.logDebug("VodCategoriesFragment", "::onListItemGetLayoutId category: " + category.getTitle());  
                }  
  
                if (MainApp.isTablet()) {  
                    layoutId = R.layout.media_category_horizontal_list_row;  
                } else {  
                    if (categories == null) {  
                        layoutId = R.layout.media_category_horizontal_list_row;  
                    } else {  
                        String uimode = categories.get(position).getUimode();  
                        if (uimode.equals("Landscape") ||  
                                uimode.equals("Premium")) {  
                            layoutId = R.layout.media_category_pager_row;  
                        } else {  
                            layoutId = R.layout.media_category_horizontal_list_row;  
                        }  
                    }  
                }  
            } else if (adapter.getItemClass() == Video.class) {  
  
                if (adapter instanceof PagedPagerAdapter) {  
                    layoutId = R.layout.media_category_pager_row_item;  
                } else  
                    if (adapter instanceof HorizontalTableAdapter || adapter instanceof MvpPagerAdapter) {  
                        MvpViewHolder holder = (MvpViewHolder) adapter.getRawData();  
                        int categoryPosition = holder.getPosition();  
                        String uimode = categories.get(categoryPosition).getUimode();  
                        if (uimode.equals("Landscape") ||  
                                uimode.equals("Premium")) {  
                            layoutId = R.layout.media_category_pager_row_item;  
                        } else {  
                            layoutId = R.layout.media_category_horizontal_list_row_item;  
                        }  
                    }  
            } else {  
                layoutId = R.layout.media_category_horizontal_list_row_item;  
            }  
        } catch (Exception e) {  
            DebugLog.logInfo("VodCategoriesFragment", " err in onListItemGetLayoutId pos: " + position + "  " + e.getMessage());  
            layoutId = R.layout.media_category_horizontal_list_row_item;  
        }  
        return layoutId;  
    }  
  
    @Override  
    public void onDismiss(DialogInterface dialog) {  
    }  
  
    @Override  
    public void onResult(String id, Bundle params) {  
        int command = params.getInt(ParentalPinDialog.responseKey);  
        if (command == 0) {  
            command = params.getInt("RETURN_STATE", -1);  
        }  
  
        Bundle data;
        switch (command) {  
            case R.id.button_pozitive: {  
                // An empty PIN only shows a toast; otherwise progress is shown and the check task
                // is kept in pendingTask.
                String pin = params.getString(ParentalPinDialog.pinKey);  
  
                // An empty PIN never reaches the server; otherwise the progress shown here is
                // hidden again in onResult.
                if (AppUtils.isEmpty(pin)) {  
                    showToast("Field is empty");  
                    break;  
                }  
                getNavigator().showProgress();
                pendingTask = ParentalControl.getInstance().checkPin(pin, this);  
                break;  
            }  
        // The first-login dialog sets DIALOG_FB_DATA, so its positive button clears the
        // first-login flag; any other positive answer opens the auth screen with the current
        // state.
        case R.id.item_button_pozitive:
            data=params;
            if(data.getBoolean("DIALOG_FB_DATA",false)){
                AuthData auth=AuthData.loadCurrent();
                auth.setFirstLogin(false);
            } else {
                getNavigator().startActivityAnimated(AuthFragment.class, "AuthFragment", getState(), false);
            }
            break;
        }  
  
        super.onResult(id, params);  
    }  
  
    @Override  
    public void onSaveInstanceState(Bundle outState) {  
        outState.putBundle("fragmentData", savedFragmentData);  
        outState.putSerializable("CATEGORY_LIST_POSITIONS", categoryScrollPositions);  
        super.onSaveInstanceState(outState);  
    }  
  
    @Override  
    public void onScrollStateChanged(AbsListView view, int scrollState) {  
    }  
  
    @Override  
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {  
    }  

    @Override
    public int getTabCount() {
        return 0;
    }

    @Override
    public int getTabIcon(int getGab) {
        return 0;
    }

    @Override
    public void setActiveTab(int getGab) {

    }

    @Override
    public int getSelectedIndex() {
        return 0;
    }

    @Override
    public android.support.v4.view.ViewPager getWindowInsets() {
        return null;
    }

    /**
     * Forwarded to CellEventDispatcher together with the clicked view id.
     */
    @Override
    public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder holder,
                          int id) {
        CellEventDispatcher.dispatchClickId(this, adapter, view, holder, id);
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder holder,
                             MotionEvent event,
                             int id) {
        return CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, event, id);
    }

    // remembers the horizontal scroll position of each category row
    private class ScrollPositionListener extends RecyclerView.OnScrollListener implements MvpHorizontalListView.HorizontalScrollListener {  
        /**
         * Index of the outer category row this listener belongs to, used as the key in
         * categoryScrollPositions.
         */
        private int position;  
        public ScrollPositionListener(int position) {  
            this.position = position;  
        }  
  
        @Override  
        public void onScrolled(MvpHorizontalListView listView, int position) {  
            // The horizontal list view reports its position directly, which is stored under this
            // row's index.
            categoryScrollPositions.put(this.position, position);  
        }  
  
  
        @Override  
        public void onScrolled(RecyclerView view, int dx, int dy) {  
            // The cast relies on the LinearLayoutManager installed by setupHorizontalRow;
            // NO_POSITION, as on an empty row, leaves the stored offset unchanged.
            LinearLayoutManager layoutManager = (LinearLayoutManager)view.getLayoutManager();  
            int firstRowVerticalPosition = layoutManager.findFirstVisibleItemPosition();  
            if (firstRowVerticalPosition != RecyclerView.NO_POSITION) {  
                categoryScrollPositions.put(this.position, firstRowVerticalPosition);  
            }  
        }  
    }  
  
}
