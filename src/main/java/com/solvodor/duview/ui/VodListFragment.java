/*
 * Shows the trailer feed as a vertical paged list and opens a trailer's details. The age rating is
 * checked first, and a parental PIN dialog is shown when ParentalControl.checkLevel returns 0.
 * refreshData resets the player position, sets up the toolbar and runs requestTrailerList, which
 * reuses a cached feed or builds a new request and binds a pager adapter to it. A tap goes through
 * prepareDetailArgs, which stores the position and builds detailArgs, then gotoDetailsChecked. The
 * stored DATA_POSITION is read on the next list load to scroll back to the same item.
 */
package com.solvodor.duview.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.analytics.ContentListManager;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.ui.recommendations.details.RecommendationMoodFragment;
import com.solvodor.duview.ui.recommendations.details.RecommendationSelectionFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.vod.VodTabFragment;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;

public class VodListFragment extends VodListFragment2 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (loggingEnabled)
            DebugLog.logDebugValue("VodListFragment", this, "onCreateView");
        // Assigned before calling super.onCreateView so the value is already set during that call.
        layoutId = R.layout.fragment_circular_parallax_vertical_list_view;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void refreshData() {
        // -1 clears any player position left in the saved state before the list is loaded again.
        getState().putInt("DATA_WITH_PLAYER_POSITION", -1);
        configureToolbar();
        // Registers this fragment as the PIN callback before any PIN dialog can be shown from this
        // list.
        ParentalControl.getInstance().setPinCallback(this);
        startTrailerLoad();
    }

    protected void startTrailerLoad() {
        requestTrailerList();
    }

    protected void requestTrailerList() {
        if (loggingEnabled)
            DebugLog.logDebugValue("VodListFragment", this, "performTrailerListReq");
        contentHolder.setVisibility(R.id.item_loading, View.VISIBLE);
        contentHolder.setVisibility(R.id.items_pagedlist, View.GONE);
        // A feed stored under this id is reused, which keeps its loaded pages instead of sending a
        // new request.
        dataContext = MvpObjectStorage.MVP_OBJECT_STORAGE.getCached("TRAILER_CONTEXT_ID");
        if (dataContext == null) {
            RequestParams parms = new RequestParams("1.2", "cjson");

            // In kids mode, an age rating filter built from the server level is added to the
            // request.
            if (AuthData.loadCurrent().getKidsMode())
                parms.put("byCustomValue", "{ageRating}{~" + ParentalControl.getInstance().getServerLevel() + "}");
            // The request asks for items 1 to 500 of the trailer genre, newest added first, with a
            // total count.
            parms.setRange(1, 500);
            parms.setSort("added|desc");
            parms.put("count", "true");
            parms.put("byCategories", "genre:trailer");
            // The feed is obtained under the same id that the cache lookup above uses.
            dataContext = PagedDataCache.obtain(PagedFeed.class, PagedDataCache.trackRequests, AppConfig.getInstance().getServerUrl(), parms, "TRAILER_CONTEXT_ID", -1L);
        }
        RecyclerView recyclerView = (RecyclerView) contentHolder.findView(R.id.items_pagedlist);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MvpPagerAdapter<>(Video.class, this);
        adapter.attachRecyclerView(recyclerView);
        adapter.setSizes(new int[] { R.id.description_layout, R.id.play_media_btn, R.id.play_trailer_btn });
        adapter.setContentHolder(getContentHolder());
        recyclerView.setAdapter(adapter);
        adapter.attachContent(dataContext);
        // Set by prepareDetailArgs; the scroll is posted so it runs after the adapter and layout
        // manager set up above have been attached.
        int dataPosition = getState().getInt("DATA_POSITION", 0);
        mainHandler.post(() -> {
            layoutManager.scrollToPositionWithOffset(dataPosition, 0);
        });
    }

    @Override
    public void onDetailsClosed(MvpFragment detailsFragment) {
        if (detailsFragment != null)
            configureToolbar();
    }

    @Override
    protected void gotoDetailsChecked(int position) {
        if (loggingEnabled)
            DebugLog.logDebugValue("VodListFragment", this, "gotoDetailsWithParentalCheck");
        // A position with no loaded item does nothing.
        Video media = (Video) adapter.getItem(position);
        if (media == null)
            return;
        if (ParentalControl.getInstance().checkLevel(media.getAgeRating()) == 0) {
            ParentalPinDialog dialog = (ParentalPinDialog) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
            // When a PIN dialog is already showing, it is dismissed and removed, and no new dialog
            // opens in this call.
            if (dialog != null) {
                dialog.dismiss();
                getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commit();
            } else {
                dialog = ParentalPinDialog.getInstance();
                // The dialog keeps detailArgs for after the PIN. The cast throws
                // ClassCastException unless this fragment implements ResultCallback2.
                dialog.setFragmentData("VODTabFragment", detailArgs);
                dialog.setListener((ResultCallback2) this);
                dialog.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
            }
        } else {
            // Items that pass the level check open details directly, with related content enabled.
            detailArgs.putBoolean("RELATED_ACTIVE", true);
            gotoDetails();
        }
    }

    @Override
    public void onDestroy() {
        if (loggingEnabled)
            DebugLog.logDebugValue("VodListFragment", this, "onDestroy");
        // The paged list is re-enabled and the reference dropped before the superclass teardown.
        if (pagedList != null) {
            pagedList.setEnabled(true);
            pagedList = null;
        }
        super.onDestroy();
    }

    @Override
    protected void prepareDetailArgs(View view,  int position,  int buttonId) {
        // Stored in the fragment state so requestTrailerList scrolls back to this item on the next
        // load.
        getState().putInt("DATA_POSITION", position);
        detailArgs = new Bundle();
        detailArgs.putInt("DATA_POSITION", position);
        // dataContext is set by requestTrailerList, so that call must come before any tap reaches
        // here.
        detailArgs.putString("DATA_CONTEXT", dataContext.getName());
        // Playback flags are added when no player is shown, or always for the trailer button;
        // otherwise details open without starting playback.
        if (!((MainActivity) getActivity()).getLifecycleHelper().isPlayerShown() || buttonId == R.id.play_trailer_btn) {
            detailArgs.putBoolean("DATA_PLAY", true);
            detailArgs.putInt("DATA_WITH_PLAYER_POSITION", position);
            detailArgs.putBoolean("DATA_PLAY_TRAILER", true);
        }
        gotoDetailsChecked(position);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mood:
                ((MainActivity) getActivity()).startActivityWithCallback(RecommendationMoodFragment.class, "RecommendationMoodFragment", null, null);
                break;
            case R.id.grid_more_info:
                // Without a network connection, only a no-connection screen is tracked and the
                // selection screen is not opened.
                if (!AppUtils.isNetworkAvailable()) {
                    getNavigator().trackScreen(getString(R.string.internet_no_connection));
                    break;
                }
                ((MainActivity) getActivity()).startActivityWithCallback(RecommendationSelectionFragment.class, "RecommendationSelectionFragment", null, null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void configureToolbar() {
        // Starts true and becomes false only when the parent is VodTabFragment; it then drives the
        // mood, more-info and offline flags together.
        boolean isTVShow = true;

        // The activity must be attached, since it is cast and used without a null check.
        MainActivity mainActivity = (MainActivity)getActivity();
        mainActivity.setTimerEnabled(true);
        mainActivity.setNightModeValue(0);
        mainActivity.clearBackStack();
        if (!mainActivity.getLifecycleHelper().isBusy()) {
            mainActivity.showMessage(MainApp.getAppResources().getString(R.string.trailers));
            if (getParentFragment() instanceof VodTabFragment) {
                isTVShow = false;
            }
            mainActivity.setMoodVisible(isTVShow);
            mainActivity.setMoreInfoVisible(isTVShow);
            mainActivity.setOffline(isTVShow);
        } else {
            mainActivity.setVisible(true);
        }
    }

    @Override
    public void onItemChanged(CellAdapter cellAdapter, MvpViewHolder holder, int position) {
        super.onItemChanged(cellAdapter, holder, position);
        Video media = (Video)cellAdapter.getItem(position);
        // The badge is updated only for signed-in users and loaded items; otherwise it keeps its
        // previous visibility.
        if (media != null && !AuthData.loadCurrent().getAnonymous()) {
            if (ContentListManager.getInstance(null).containsVod(media.getContentId()))
                holder.setVisibility(R.id.item_badge, View.VISIBLE);
            else
                holder.setVisibility(R.id.item_badge, View.GONE);
        }
    }
}
