/*
 * Lists the media items of one fixed category in a vertical RecyclerView and opens a details view
 * when a row is tapped. onCreateView prepares the main activity in onUiPrepared, sets a linear
 * layout manager and calls setupList. setupList loads a paged feed, from cache when possible, and
 * attaches it to an MvpPagerAdapter. The inner MediaListItemListener binds each Video to its row
 * and turns clicks into details requests. Kids mode adds an age-rating filter to both the request
 * and its cache key, and the adapter is detached whenever it is replaced and on destroy.
 */
package com.solvodor.duview.player.panframe;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.app.AppNavigator;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpPlayImageButton;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

public class Simple360MediaListFragment extends WatchNowFragment{

    private RecyclerView.LayoutManager layoutManager;
    private Bundle args;
    private RecyclerView recyclerView;
    /**
     * Replaced in setupList, and detached before each replacement and in onDestroy.
     */
    private MvpPagerAdapter adapter;

    /**
     * The same bundle serves as arguments and state, and onCreateView reads it back through
     * getState into args.
     */
    public static Simple360MediaListFragment newInstance(Bundle args) {
        Simple360MediaListFragment fragment = new Simple360MediaListFragment();
        fragment.setArguments(args);
        fragment.setState(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        if (loggingEnabled) {
            DebugLog.logDebugValue("Simple360MediaListFragment", this, "onCreateView");
        }

        final View result = this.inflateContent(R.layout.fragment_circular_parallax_vertical_list_view, container, inflater);
        this.args = this.getState();

        // Runs before the list is built, so the navigator is restarted and the activity's content
        // view shown first.
        this.onUiPrepared();

        this.recyclerView = (RecyclerView) this.getContentHolder().findView(R.id.items_pagedlist);

        this.layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);

        // Needs recyclerView and its layout manager to be set already, since it attaches the
        // adapter to that view.
        this.setupList();

        return result;
    }

    @Override
    public void onDestroy() {

        // Null-checked because setupList may never have run.
        if (this.adapter != null) {
            this.adapter.detach();
        }

        super.onDestroy();
    }

    @Override
    public void onUiPrepared() {

        // Restarts the navigator and shows the content view. Outside fullscreen only, it then
        // clears the back stack, shows the du Labs message and clears offline mode.
        this.getNavigator().restart();
        ((MainActivity) this.getActivity()).showContentView();

        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {

            if (!activity.getLifecycleHelper().isFullscreen()) {
                activity.clearBackStack();
                activity.showMessage("du Labs");
                activity.setOffline(false);
            }

        }
    }

    private MvpObject2 loadMediaObject(boolean showParentalControl){

        // This fragment-wide spinner stays until the first row is bound in onItemChanged.
        this.getContentHolder().setVisibility(R.id.item_loading, View.VISIBLE);

        this.getState();
        RequestParams parameters = new RequestParams("1.2","cjson");

        String filterName = "Genre:Free View/360";
        String category = "Genre:Free View/360";

        parameters.put("byCategories",filterName);
        parameters.put("count", "true");

        // Kids mode limits results by age rating, using the server level from ParentalControl.
        if(showParentalControl) {
            parameters.put("byCustomValue","{ageRating}{~" + ParentalControl.getInstance().getServerLevel() + "}");
        }

        // The cache key is the configured feed URL for the category, plus the same rating filter
        // when kids mode is on, so filtered and unfiltered feeds never share an entry. With server
        // level L, the key ends in {ageRating}{~L}.
        String cachityRoad = buildFeedUrl(category, true);
        if (showParentalControl) {
            cachityRoad = cachityRoad + "{ageRating}{~" + ParentalControl.getInstance().getServerLevel() + "}";
        }
        MvpObject2 MvpObject2 = MvpObjectStorage.MVP_OBJECT_STORAGE.getCached(cachityRoad);
        // A cached object is reused only when it already holds a value. Otherwise the feed is
        // obtained under the same key.
        if (MvpObject2 != null && MvpObject2.getValue() != null) {
            return MvpObject2;
        }

        return PagedDataCache.obtain(PagedFeed.class, PagedDataCache.trackRequests, AppConfig.getInstance().getBaseUrl(), parameters, cachityRoad, -1L);
    }

    protected String buildFeedUrl(String filterName, Boolean showParentalControl) {
        // Looks the URL up in config by category name; the flag is not used here.
        return AppUtils.getConfigValue("TpMpxFeedUrl.." + filterName);
    }

    private void setupList() {

        // Kids mode from the current auth data decides whether the feed is filtered.
        MvpObject2 obj = loadMediaObject(AuthData.loadCurrent().getKidsMode());
        // The old adapter is detached before it is replaced.
        if (this.adapter != null) {
            this.adapter.detach();
        }
        this.adapter = new MvpPagerAdapter<>(Video.class,
                new MediaListItemListener());

        this.adapter.attachContent(obj);
        this.adapter.setSizes(new int[]{R.id.description_layout, R.id.play_media_btn});

        this.recyclerView.setAdapter(this.adapter);
        // 0 is View.VISIBLE.
        this.getContentHolder().setVisibility(R.id.items_pagedlist, 0);
    }

    /**
     * Row callbacks. Plain clicks and touches go through CellEventDispatcher, id clicks open
     * details, and onItemChanged binds a row.
     */
    private class MediaListItemListener implements CellListener {
        @Override
        public void onItemClick(CellAdapter adapter, View sender, MvpViewHolder holder) {
            CellEventDispatcher.dispatchClick(MediaListItemListener.this, adapter, sender, holder);
        }

        @Override
        public void onItemClickId(CellAdapter adapter, View sender, MvpViewHolder holder, int buttonId) {

            Bundle data = new Bundle();
            MvpObject2 item = adapter.getCellModel();

            AppNavigator navigator = Simple360MediaListFragment.this.getNavigator();
            // Play is requested unless a player is already shown, and even then a tap on the play
            // button requests it. For example, tapping a row body while a player is open opens
            // details without DATA_PLAY.
            if (!((MainActivity) navigator).getLifecycleHelper().isPlayerShown() || buttonId == R.id.play_media_btn) {
                data.putBoolean("DATA_PLAY", true);
            }

            // The row position and item name tell the details screen which item and context to
            // show.
            data.putInt("DATA_POSITION", holder.getPosition());
            data.putString("DATA_CONTEXT", item.getName());

            data.putString("DATA_VIEWTITLE", "Details");
            data.putBoolean("RELATED_ACTIVE", true);

            ((MainActivity) navigator).getLifecycleHelper().openDetailsOfType(data, 2);
        }

        @Override
        public boolean onItemTouch(CellAdapter adapter, View sender, MvpViewHolder holder, MotionEvent event) {
            return CellEventDispatcher.dispatchTouch(this, adapter, sender, holder, event);
        }

        @Override
        public boolean onItemTouchId(CellAdapter adapter, View sender, MvpViewHolder holder, MotionEvent event,  int buttonId) {
            return CellEventDispatcher.dispatchTouchId(this, adapter, sender, holder, event, buttonId);
        }

        @Override
        public void onItemSelected(CellAdapter adapter, int position) {

        }

        @Override
        public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {

            // The item is null while the adapter has nothing at this position, and the row then
            // shows its own spinner instead of its body.
            Video item = (Video) adapter.getItem(position);

            // Binding any row hides the fragment-wide spinner shown by loadMediaObject.
            Simple360MediaListFragment.this.getContentHolder().setVisibility(R.id.item_loading, View.GONE);

            if (item == null) {
                holder.setVisibility(R.id.item_loading, View.VISIBLE);
                holder.setVisibility(R.id.body_view, View.INVISIBLE);

            } else {
                holder.setVisibility(R.id.item_loading, View.INVISIBLE);
                holder.setVisibility(R.id.body_view, View.VISIBLE);

                holder.setText2(R.id.item_title, item.getTitle());
                holder.setText2(R.id.item_description, item.getDescription());
                holder.setText2(R.id.item_parental_info, item.getRating().getRating().toUpperCase());

                MvpPlayImageButton playButton = (MvpPlayImageButton) holder.findView(R.id.play_media_btn);
                playButton.setMvpMedia(item);

                MvpImageView imageView = ((MvpImageView) holder.findView(R.id.item_image));
                MediaFile file = item.getPosterThumb();
                // Without a poster thumbnail, null is passed to the image view.
                imageView.setData(file != null ? file.getUrl(): null);
            }
        }

        @Override
        public int itemViewType(CellAdapter adapter, int position) {
            // Every position uses the same row layout.
            return R.layout.media_see_all_list_view_row;
        }
    }

}
