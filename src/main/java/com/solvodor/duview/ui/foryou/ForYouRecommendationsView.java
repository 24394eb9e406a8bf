/*
 * Shows a horizontal row of video posters that holds either server recommendations or, when there
 * are none, a feed of trailers. setupViews inflates the row and starts a RecommendationsTask and a
 * ProfileTask. The RecommendationsTask result arrives in onLoadResult, which attaches the chosen
 * data context to the pager adapter and binds the title. Poster taps open a details screen, which
 * may first go through a parental PIN dialog. The title and "see all" taps open a full list
 * screen. The first visible position is saved in the inherited arguments bundle while scrolling
 * and restored on restoreState; release detaches the adapter and observers.
 */
package com.solvodor.duview.ui.foryou;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.analytics.ContentListManager;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.VodListFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.MediaBookmarkProgressBar;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.adapter.ItemSpacingDecoration;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.ui.recommendations.RecommendationListFragment;
import com.solvodor.duview.ui.recommendations.RecommendationsListData;
import com.solvodor.duview.ui.recommendations.tasks.ProfileTask;
import com.solvodor.duview.ui.recommendations.tasks.RecommendationsTask;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;

public class ForYouRecommendationsView extends BaseRowView {

    /**
     * Cached context keyed by the recommendation prefix plus the kids-mode flag, so kids and
     * regular profiles never share one; release stops observing it.
     */
    private MvpObject2 recommendationContext;
    private RecyclerView recyclerView;
    private MvpPagerAdapter<Object> adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Trailer feed context, created once and then reused through the cache under
     * TRAILER_CONTEXT_ID.
     */
    private MvpObject2 trailerContext;

    private ItemSpacingDecoration gridItemDecoration;
    /**
     * Either 1 or 2; it is 2 only on a tablet in portrait orientation.
     */
    private int columnCount;
    /**
     * Rebuilt on every poster tap, so no flags carry over from an earlier tap.
     */
    private Bundle detailsArgs;
    private PositionTrackingListener scrollListener;
    /**
     * Read from a resource; it is the position threshold that updateSpanCount compares against in
     * two-column mode.
     */
    private int maxElementsPerLine;

    /**
     * Keeps the inherited arguments bundle up to date with the first visible item, so
     * restorePosition can scroll back to it later.
     */
    private class PositionTrackingListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (arguments != null && layoutManager != null) {
                int pos = layoutManager.findFirstVisibleItemPosition();
                // NO_POSITION is returned while the list is empty; skipping it keeps the last
                // valid position instead of storing -1.
                if (pos != RecyclerView.NO_POSITION) {
                    arguments.putInt("RECOMMENDED_POSITION", pos);
                }
            }
        }
    }

    public ForYouRecommendationsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ForYouRecommendationsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ForYouRecommendationsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ForYouRecommendationsView(Context context) {
        super(context);
    }

    /**
     * Only fills loaded items; a null item keeps the loading placeholder that the holder already
     * shows.
     */
    @Override
    public void bindItemView(CellAdapter adapter, MvpViewHolder viewHolder, int position) {
        MvpImageView miv = (MvpImageView) viewHolder.findView(R.id.item_image);
        Video mvpObject = (Video) adapter.getItem(position);
        if (mvpObject != null) {
            viewHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
            viewHolder.setVisibility(R.id.body_view,View.VISIBLE);
            MediaFile ph = mvpObject.getPosterThumb();
            // A missing poster thumbnail passes an empty string instead of null to the image view.
            miv.setData(ph != null ? ph.getUrl() : "");
            AuthData authData = AuthData.loadCurrent();
            MediaBookmarkProgressBar mediaProgressBar =  (MediaBookmarkProgressBar) viewHolder.findView(R.id.media_progress_bar);
            // The progress bar is hidden first and only given the media for signed-in users, so
            // anonymous users never get bookmark progress.
            mediaProgressBar.setVisibility(View.INVISIBLE);
            if (!authData.getAnonymous()) {
                mediaProgressBar.setMvpMedia(mvpObject);
            }
        }
    }

    /**
     * Used to modify the span count for the internal recycler
     */
    @Override
    public void updateSpanCount(CellAdapter adapter, int position) {
        // Single-column layouts never change span count; in two-column mode, with a threshold of
        // 4, position 5 switches to 2 spans while position 3 stays at 1.
        if (columnCount == 2) {
            if (position > maxElementsPerLine) {
                ((GridLayoutManager) layoutManager).setSpanCount(columnCount);
            } else {
                ((GridLayoutManager) layoutManager).setSpanCount(1);
            }
        }
    }

    @Override
    public int getItemLayoutId(CellAdapter cellAdapter, int i) {
        return R.layout.media_category_horizontal_list_row_item;
    }

    /**
     * Click listeners are registered only for see_all and row_title, and both reach
     * openListFragment, which needs neither the adapter nor the holder passed as null here.
     */
    @Override
    public void onClick(View v) {
        handleItemAction(null, v, null);
    }

    @Override
    public void handleItemAction(CellAdapter adapter, View v, MvpViewHolder viewHolder) {
        switch (v.getId()) {
            case R.id.item_image:
                openDetails(adapter, viewHolder);
                break;
            case R.id.row_title:
            case R.id.see_all:
                openListFragment();
                break;
        }
    }

    /**
     * Ignored after release. A task error while offline shows the no-connection message. Otherwise
     * only a RecommendationsTask result leads on, so a failed RecommendationsTask while online
     * still reaches loadRecommendations and can fall back to trailers. ProfileTask results are not
     * acted on.
     */
    @Override
    public void onLoadResult(Task task, boolean result) {
        if (!released) {
            if (task.hasError() == true && !MainApp.isNetworkConnected()) {
                getActivity().hideProgress();
                getActivity().showMessage(MainApp.getAppResources().getString(R.string.internet_no_connection));
            } else if (task instanceof RecommendationsTask) {
                loadRecommendations();
            }
        }
    }

    /**
     * The superclass restores the arguments first, then the saved scroll position is applied.
     */
    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        restorePosition();
    }

    /**
     * After this the adapter is null, so bindAdapter becomes a no-op if a late result still
     * arrives.
     */
    @Override
    public void release() {
        super.release();
        if (adapter != null) {
            if (adapter.getCellModel() != null) {
                adapter.getCellModel().deleteObserver(this);
            }
            adapter.detach();
            adapter = null;
        }
        if (recommendationContext != null) {
            recommendationContext.deleteObserver(this);
            // Pending page requests are cancelled only when the context holds a PagedDataCache.
            if (recommendationContext.getValue() instanceof PagedDataCache) {
                ((PagedDataCache) recommendationContext.getValue()).cancelAllRequests();
            }
        }
    }

    /**
     * The layout is inflated and the view helper is set before initialize, because setupRecycler
     * finds the recycler through viewHelper.
     */
    @Override
    protected void setupViews() {
        super.setupViews();
        scrollListener = new PositionTrackingListener();
        layoutId = R.layout.media_category_horizontal_list_row;
        View view = LayoutInflater.from(getContext()).inflate(layoutId, this, false);
        addView(view);
        viewHelper = new ViewHelper(view);
        viewHelper.setOnClickListeners(this, new int[]{R.id.see_all, R.id.row_title});
        initialize();
    }

    /**
     * The recycler and adapter must exist before the tasks start, since their results attach
     * content to the adapter.
     */
    private void initialize() {
        prepareRow();
        setupRecycler();
        loadRecommendationSources();
    }

    /**
     * Guards against a released view; the title is bound only after content is attached, so
     * getTitle matches the chosen source.
     */
    private void bindAdapter() {
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
            bindTitle();
            onContentAttached();
        }
    }

    /**
     * A fresh RecommendationsListData reports the current result count; with more than zero
     * results the recommendations are shown, and otherwise or without a context the row falls back
     * to trailers.
     */
    private void loadRecommendations() {
        // Concatenating the boolean kids-mode flag yields keys such as
        // "RecommendationPagContexttrue" and "RecommendationPagContextfalse".
        recommendationContext = MvpObject2.getOrCreateCached("RecommendationPagContext" + AuthData.loadCurrent().getKidsMode());
        if (recommendationContext != null) {
            RecommendationsListData recommendationsListData = new RecommendationsListData();
            if (recommendationsListData.getTotalResults() > 0) {
                loadRecommendationContext();
            } else {
                loadTrailers();
            }
        } else {
            loadTrailers();
        }
    }

    /**
     * The layout manager is a GridLayoutManager stored as a LinearLayoutManager, which is why
     * updateSpanCount casts it back.
     */
    private void setupRecycler() {
        maxElementsPerLine = getResources().getInteger(R.integer.recomended_one_line_max_elements);
        itemSpace = (int) MainApp.getAppResources().getDimension(R.dimen.horizontal_poster_item_space);
        itemDecoration = new ItemSpacingDecoration(itemSpace);

        gridItemDecoration = new ItemSpacingDecoration(itemSpace, itemSpace);
        columnCount = 1;
        if (MainApp.isTablet() == true) {
            boolean isPortrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            if(isPortrait){
                columnCount = 2;
            }
        }

        recyclerView = (RecyclerView) viewHelper.findView(R.id.items_pagedlist);
        // The orientation is already given here as HORIZONTAL; the next line sets it again.
        layoutManager = new GridLayoutManager(getContext(), columnCount, LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addOnScrollListener(scrollListener);
        adapter = new MvpPagerAdapter<Object>(Video.class, this);
        adapter.setUserData(viewHelper);
        adapter.setSizes(new int[]{R.id.item_image});
        ItemSpacingDecoration decoration = itemDecoration;
        // Two columns need twice the portrait item height and the decoration with both spacings.
        if(columnCount == 2){
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) MainApp.getAppResources().getDimension(R.dimen.list_item_height_portrait) * 2);
            recyclerView.setLayoutParams(layout);
            decoration = gridItemDecoration;
        }
        // Removing before adding keeps the decoration from being applied twice if this runs again.
        recyclerView.removeItemDecoration(decoration);
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * The RecommendationsTask reports back to this view through onLoadResult.
     */
    private void loadRecommendationSources() {
        new RecommendationsTask(this).execute();
        new ProfileTask().getCategories(this);
    }


    /**
     * Wraps the current recommendation data in the kids-mode keyed context so the adapter pages
     * through it.
     */
    private void loadRecommendationContext() {
        RecommendationsListData recommendationsListData = new RecommendationsListData();
        recommendationContext = MvpObject2.getOrCreateCached("RecommendationPagContext" + AuthData.loadCurrent().getKidsMode());
        recommendationContext.setValue(recommendationsListData);
        adapter.attachContent(recommendationContext);
        bindAdapter();
    }

    /**
     * Builds a feed query for the newest trailers, sorted by date added descending, with range 1
     * to 500 and a total count. In kids mode it adds an age-rating filter from the parental server
     * level.
     */
    private void loadTrailers() {
        trailerContext = MvpObject2.getCached("TRAILER_CONTEXT_ID");
        RequestParams params = new RequestParams("1.2", "cjson");
        if (AuthData.loadCurrent().getKidsMode()) {
            params.put("byCustomValue", "{ageRating}{~" + ParentalControl.getInstance().getServerLevel() + "}");
        }
        params.setRange(1, 500);
        params.setSort("added|desc");
        params.put("count", "true");
        params.put("byCategories", "genre:trailer");

        // The request parameters are built every time but only used when no cached trailer context
        // exists yet.
        if (trailerContext == null) {
            trailerContext = PagedDataCache.obtain(PagedFeed.class, PagedDataCache.trackRequests, AppConfig.getInstance().getFeedUrl(), params, "TRAILER_CONTEXT_ID", -1L);
        }

        adapter.attachContent(trailerContext);
        bindAdapter();
    }

    private void bindTitle() {
        ((TextView) viewHelper.findView(R.id.row_title)).setText(getTitle());
        viewHelper.setVisibility(R.id.content_number, View.GONE);
    }

    /**
     * Uses the same result-count test as loadRecommendations, so the title follows the data
     * source; the trailer title is a literal, not a string resource.
     */
    private String getTitle() {
        if(new RecommendationsListData().getTotalResults() > 0){
            return getResources().getString(R.string.cat_recommended);
        } else{
            return "Trailers";
        }
    }

    /**
     * The current context name and first visible position go into the shared arguments, so the
     * list screen opens on the same data and place.
     */
    private void openListFragment() {
        String contextName = adapter.getCellModel().getName();
        int position = layoutManager.findFirstVisibleItemPosition();
        arguments.putInt("DATA_POSITION", position);
        arguments.putString("DATA_CONTEXT", contextName);
        MainActivity act = getActivity();
        // The context name is compared with the same kids-mode keyed string used when caching
        // recommendations; any other context, such as trailers, opens the generic VOD list.
        if (contextName.equals("RecommendationPagContext" + AuthData.loadCurrent().getKidsMode())) {
            act.startActivityAnimated(RecommendationListFragment.class, "RecommendationListFragment", arguments, true);
        } else {
            act.startActivityAnimated(VodListFragment.class, "VodListFragment", arguments, true);
        }
    }

    private void restorePosition() {
        if (layoutManager != null) {
            int pos = arguments.getInt("RECOMMENDED_POSITION", 0);
            layoutManager.scrollToPosition(pos);
        }
    }

    /**
     * Stops early if the tapped item hasn't loaded yet.
     */
    private void openDetails(CellAdapter adapter, final MvpViewHolder viewHolder) {
        final int position = viewHolder.getPosition();
        Video mvpMedia = (Video) adapter.getItem(position);
        if (mvpMedia == null) {
            DebugLog.logDebug("ForYouRecommendationsView","::goToDetailsView mvpMedia not loaded yet will not go to details");
            return;
        }

        final MainActivity act = (MainActivity) getContext();

        detailsArgs = new Bundle();
        AnalyticsProfiler.PROFILER.trackMediaViewed(mvpMedia);

        AuthData authData = AuthData.loadCurrent();
        // For signed-in users, opening an item removes it from the content list manager by content
        // id.
        if (!authData.getAnonymous()) {
            ContentListManager.getInstance(act).removeVod(mvpMedia.getContentId());
        }
        // Autoplay is requested only when no player is showing and the media has no series name;
        // trailers also get the trailer flag.
        if (!act.getLifecycleHelper().isPlayerShown() && mvpMedia.getSeriesName().isEmpty()) {
            detailsArgs.putBoolean("DATA_PLAY", true);
            detailsArgs.putInt("DATA_WITH_PLAYER_POSITION", viewHolder.getPosition());
            if (adapter.getCellModel().getName().equals("TRAILER_CONTEXT_ID")) {
                detailsArgs.putBoolean("DATA_PLAY_TRAILER", true);
            } else {
                detailsArgs.putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
            }
            detailsArgs.putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
        }

        // The details screen gets the same context name, so it can page through the same data from
        // the tapped position.
        detailsArgs.putInt("DATA_POSITION", position);
        detailsArgs.putString("DATA_CONTEXT", getContextForDetails());
        detailsArgs.putString("DATA_VIEWTITLE", "Details");
        if(!act.getLifecycleHelper().isPlayerShown() && mvpMedia.getSeriesName().isEmpty()) {
            detailsArgs.putBoolean("DATA_PLAY", true);
            detailsArgs.putInt("DATA_WITH_PLAYER_POSITION", position);
            detailsArgs.putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
        }

        // A checkLevel result of 0 routes through the PIN dialog, which holds the prepared
        // arguments; any other result opens details directly.
        if(ParentalControl.getInstance().checkLevel(mvpMedia.getAgeRating())==0)
        {
            ParentalPinDialog parentalPinDialog = ParentalPinDialog.getInstance();
            parentalPinDialog.setFragmentData("UserTabFragment",detailsArgs);
            // The dismiss listener is the activity's current fragment, cast to a dismiss listener,
            // and is set only when that fragment exists.
            if (getActivity() != null && getActivity().getFragment() != null) {
                parentalPinDialog.setOnDismissListener((android.content.DialogInterface.OnDismissListener) getActivity().getFragment());
            }
            parentalPinDialog.show(act.getSupportFragmentManager(), "ParentalPinDialogView");
        }
        else {
            act.getLifecycleHelper().openDetailsOfType(detailsArgs, 4);
        }

    }

    /**
     * Returns the name of the context currently attached to the adapter, either recommendations or
     * trailers.
     */
    private String getContextForDetails() {
        return adapter.getCellModel().getName();
    }

}
