/*
 * Shows a vertical list of recommended videos and opens a details screen when a row is tapped,
 * asking for a parental PIN first when a video's rating requires it. onCreateView calls
 * initContext, which either shows a list already cached for the current kids mode or starts a
 * RecommendationsTask whose completion returns through onResult(Task, boolean) and then calls
 * showRecommendations. Row taps fill the shared static detailArgs and go through
 * gotoDetailsWithParentalCheck. That method either opens details at once or shows
 * ParentalPinDialog. The dialog answers through onResult(String, Bundle), which starts a PIN
 * check, and a status of 200 on that check ends in gotoDetails.
 */
package com.solvodor.duview.ui.recommendations;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.CachedRequestTask;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpPlayImageButton;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.ui.recommendations.details.RecommendationDetailsFragment;
import com.solvodor.duview.ui.recommendations.details.RecommendationMoodFragment;
import com.solvodor.duview.ui.recommendations.tasks.RecommendationsTask;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;

public class RecommendationListFragment extends WatchNowFragment implements View.OnClickListener, ResultListener, CellListener, DetailsController.DetailsListener {

    /**
     * Static, so every instance shares it. Each row tap replaces it, and gotoDetails and the PIN
     * dialog read whatever the last tap stored, even after the asynchronous PIN round trip.
     */
    protected static Bundle detailArgs = new Bundle();

    /**
     * Holds the running PIN check from onResult(String, Bundle). It is cleared when a PIN response
     * other than 400 or 403 arrives, and kept on a wrong PIN.
     */
    private Task pinTask;

    protected MvpPagerAdapter<Object> adapter;
    /**
     * Cached object keyed by "RecommendationPagContext" plus the kids mode, so kids and regular
     * mode each keep their own list.
     */
    public MvpObject2 pagingContext;
    /**
     * Restored row index, applied only after showRecommendations attaches the adapter; it defaults
     * to 0.
     */
    private int scrollPosition;
    private RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Protected and not final, so a subclass can change the layout before onCreateView inflates
     * it.
     */
    protected int layoutResId = R.layout.fragment_circular_parallax_vertical_list_view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if(loggingEnabled) {
            DebugLog.logDebugValue("RecommendationListFragment",this,"onCreateView");
        }
        View view = inflateContent(layoutResId, container, inflater);

        // At this point pagingContext may still be null, so mood and more-info stay hidden.
        // showRecommendations calls this again once data is attached.
        onUiPrepared();
        getNavigator().restart();
        ParentalControl.getInstance().setPinCallback(this);
        initContext();

        // The position is read only when the fragment is being recreated, and from getState()
        // rather than directly from the bundle.
        if (savedInstanceState != null) {
            scrollPosition = getState().getInt("DATA_POSITION", 0);
        }

        return view;
    }

    protected void initContext() {
        // A null result means no list was built yet for this kids mode, so a network request is
        // made instead.
        pagingContext =	MvpObject2.getCached("RecommendationPagContext" + AuthData.loadCurrent().getKidsMode());
        if(pagingContext !=null) {
            showRecommendations();
        } else {
            requestRecommendations();
        }
    }

    CachedRequestTask<Video> pendingRequest;

    @Override
    public void onDestroy() {
        if(loggingEnabled) {
            DebugLog.logDebugValue("RecommendationListFragment", this, "onDestroy");
        }
        if (pendingRequest != null) {
            pendingRequest.cancel(true);
            pendingRequest = null;
        }
        // Cancels requests on the cached paging data and unbinds this adapter from it; the cached
        // object outlives the fragment.
        clearContext();
        super.onDestroy();
    }

    @Override
    public void onResult(Task result, boolean finished) {
        if(loggingEnabled) {
            DebugLog.logDebugValue("RecommendationListFragment", this, "onReturnFromTask");
        }
        // Task callbacks can arrive after the fragment is detached, so they are ignored then.
        if(getActivity() == null) {
            return;
        }
        // An error while offline is reported as no connection before any PIN handling, even when
        // the task was a PIN check.
        if(result.hasError() && !(MainApp.isNetworkConnected())){
            getNavigator().restart();
            showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
            return;
        }
        processTaskResult(result.getResult());
        if(result.hasError()){
            // A PIN check answers as an errored task whose result is an HttpResponse, so its
            // status code decides the outcome.
            if(ParentalControl.getInstance().isPinRequest(result)) {

                int httpResponseStatus =((HttpResponse) result.getResult()).getStatusCode();

                getNavigator().restart();
                // 200 means the PIN was accepted. Any dialog still shown is dismissed and removed,
                // then details open with the detailArgs stored at tap time. Execution then falls
                // through to the else below, which clears pinTask.
                if(httpResponseStatus == 200) {
                    if(getActivity() != null) {
                        android.support.v4.app.DialogFragment mvpDlg = (android.support.v4.app.DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
                        if(mvpDlg != null){
                            mvpDlg.dismiss();
                            getActivity().getSupportFragmentManager().beginTransaction().remove(mvpDlg).commitAllowingStateLoss();
                        }
                    }
                    gotoDetails();
                }
                // A wrong PIN shows a message and clears the typed PIN. It returns early, leaving
                // the navigator restarted once and pinTask kept.
                if(httpResponseStatus == 400 || httpResponseStatus == 403){
                    showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
                    ParentalPinDialog.getInstance().clearPin();
                    return;
                }else{
                    pinTask = null;
                }

            }else{
                // Any other task error is reported as a lost connection.
                showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
            }
            getNavigator().restart();
            return;
        }
        // Only a successful RecommendationsTask rebuilds the list; other successful tasks change
        // nothing here.
        if((result instanceof RecommendationsTask) && getActivity() !=null) {
            showRecommendations();
        }
    }

    /** The result of a finished task, logged while logging is on. */
    private void processTaskResult(Object taskResult) {
        if(loggingEnabled) {
            DebugLog.logDebugValue("RecommendationListFragment", this, "task result " + taskResult);
        }
    }

    /**
     * Shows the spinner and a loading message and hides the list until onResult reports the task
     * finished.
     */
    protected void requestRecommendations(){
        if(loggingEnabled) {
            DebugLog.logDebugValue("RecommendationListFragment",this,"performRecomandationListReq");
        }
        contentHolder.setVisibility(R.id.item_loading, View.VISIBLE);
        contentHolder.setVisibility(R.id.no_elements, View.VISIBLE);
        contentHolder.setTextFromResource(R.id.no_elements, R.string.recommended_loading_message);
        contentHolder.setVisibility(R.id.items_pagedlist, View.GONE);
        RecommendationsTask taskRequest = new RecommendationsTask(this);
        taskRequest.execute();
    }

    private void showRecommendations(){

        // The constructor reads the cached recommendations state. Its total is -1 when none
        // exists, so both 0 and -1 take the empty branch.
        RecommendationsListData listData = new RecommendationsListData();
        if(listData.getTotalResults() > 0){
            contentHolder.setVisibility(com.solvodor.duview.R.id.item_loading, View.GONE);
            contentHolder.setVisibility(R.id.no_elements, View.GONE);
            contentHolder.setVisibility(R.id.items_pagedlist, View.VISIBLE);
            recyclerView = (RecyclerView) contentHolder.findView(R.id.items_pagedlist);
            layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            adapter = new MvpPagerAdapter<Object>(Video.class, this);
            adapter.setUserData(getContentHolder());

            int[] ids = new int[2];
            ids[0] = R.id.description_layout;
            ids[1] = R.id.play_media_btn;
            adapter.setSizes(ids);
            recyclerView.setAdapter(adapter);

            // getOrCreateCached guarantees the context exists afterwards, so the next initContext
            // for this kids mode skips the network request.
            pagingContext =	MvpObject2.getOrCreateCached("RecommendationPagContext" + AuthData.loadCurrent().getKidsMode());
            pagingContext.setValue(listData);
            adapter.attachContent(pagingContext);
            onUiPrepared();
            // Posted to the main handler so the scroll runs after the RecyclerView has its
            // adapter. Offset 0 puts the restored row's top at the list top.
            mainHandler.post(() -> layoutManager.scrollToPositionWithOffset(scrollPosition, 0));
        }else {
            contentHolder.setVisibility(com.solvodor.duview.R.id.item_loading, View.GONE);
            contentHolder.setVisibility(R.id.no_elements, View.VISIBLE);
            contentHolder.setTextFromResource(R.id.no_elements, R.string.recommended_no_items);
            contentHolder.setVisibility(R.id.items_pagedlist, View.GONE);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // recyclerView is set only when showRecommendations had results, so an empty or
        // still-loading screen saves no position.
        if (recyclerView != null) {
            outState.putInt("DATA_POSITION", layoutManager.findFirstVisibleItemPosition());
        }
    }

    @Override
    public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder viewHolder, int itemId) {

        // A fresh bundle per tap keeps play flags from an earlier tap out of this navigation.
        detailArgs = new Bundle();
        detailArgs.putInt("DATA_POSITION", viewHolder.getPosition());
        detailArgs.putString("DATA_CONTEXT", pagingContext.getName());

        boolean doPlayback;
        boolean playTrailer;

        Video mediaItem = (Video) adapter.getItem(viewHolder.getPosition());

        MainActivity activity = (MainActivity) getActivity();

        //CAN START PLAYBACK
        doPlayback =   (itemId ==  R.id.play_trailer_btn
                || itemId == R.id.play_bookmark_btn
                || itemId == R.id.play_media_btn);

        // After this line the value is true only when details are maximized and the tap was not on
        // a play button. For example, a play_media_btn tap gives true, then false here. Despite
        // the name, true below means no playback arguments are added.
        doPlayback  = activity.getLifecycleHelper().hasMaximizedDetails() && !doPlayback;

        //true if cannot start playback
        doPlayback = doPlayback || !mediaItem.getPlaybackRestrictions().isEmpty();

        // A trailer-only video always plays its trailer, whichever button was tapped.
        playTrailer = mediaItem.isTrailerOnly();
        playTrailer = playTrailer || (itemId == R.id.play_trailer_btn);

        //case playback
        if(!doPlayback) {
            detailArgs.putBoolean("DATA_PLAY", true);
            detailArgs.putBoolean("DATA_PLAY_TRAILER", playTrailer);
            detailArgs.putInt("DATA_WITH_PLAYER_POSITION", viewHolder.getPosition());
            detailArgs.putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
        }

        // Navigation always passes through the parental check, with or without the play flags.
        gotoDetailsWithParentalCheck(viewHolder.getPosition());
    }

    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder viewHolder, int position) {
        // Any bound row means data has started arriving, so the page-level spinner and empty
        // message are hidden.
        getContentHolder().setVisibility(R.id.item_loading, View.GONE);
        contentHolder.setVisibility(R.id.no_elements, View.GONE);

        Video item = (Video) adapter.getItem(position);

        // A null item shows the row's own spinner instead of its body until the data is there.
        if(item != null) {
            contentHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
            contentHolder.setVisibility(R.id.no_elements, View.GONE);
            contentHolder.setVisibility(R.id.items_pagedlist, View.VISIBLE);

            viewHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
            viewHolder.setVisibility(R.id.body_view, View.VISIBLE);

            viewHolder.setText2(R.id.item_title, item.getTitle());
            // The rating or its text may be missing; any exception leaves the parental label
            // blank.
            try{
                viewHolder.setText2(R.id.item_parental_info, item.getRating().getRating().toUpperCase());

            }catch(Exception ex){
                ex.printStackTrace();
                viewHolder.setText2(R.id.item_parental_info, "");
            }
            viewHolder.setText2(R.id.item_description, item.getDescription());
            ((MvpPlayImageButton) viewHolder.findView(R.id.play_media_btn)).setMvpMedia(item);

            MvpImageView imageView = (MvpImageView) viewHolder.findView(R.id.item_image);
            MediaFile mediaFile = item.getPosterThumb();
            // A video without a poster thumbnail passes null to the image view.
            imageView.setData(mediaFile != null ? mediaFile.getUrl() : null);
        } else {
            viewHolder.setVisibility(R.id.item_loading,View.VISIBLE);
            viewHolder.setVisibility(R.id.body_view,View.INVISIBLE);
        }
    }


    @Override
    public void onItemSelected(CellAdapter adapter, int position) {
        // The value arriving as position is treated as the item count; 0 shows the
        // no-recommendations message.
        DebugLog.logDebug("RecommendationListFragment", "::onListItemsCountChanged the count changed to :" + position);
        if(position == 0){
            getContentHolder().setVisibility(R.id.no_elements, View.VISIBLE);
            getContentHolder().setText2(R.id.no_elements, getString(R.string.no_recommendations));
        }else{
            getContentHolder().setVisibility(R.id.no_elements, View.INVISIBLE);
        }
    }

    @Override
    public int itemViewType(CellAdapter adapter, int position) {
        // Every row uses the same layout, whatever its position.
        return R.layout.media_see_all_list_view_row;
    }

    protected void gotoDetailsWithParentalCheck(int position){
        if(loggingEnabled){
            DebugLog.logDebugValue("RecommendationListFragment", this, "gotoDetailsWithParentalCheck");
        }
        Video item = (Video) adapter.getItem(position);
        AuthData.loadCurrent();

        // A row whose data is not available does nothing on tap.
        if(item == null){
            return;
        }

        // A non-zero checkLevel result lets the user through without a PIN; 0 requires the PIN
        // dialog.
        if (ParentalControl.getInstance().checkLevel(item.getAgeRating()) != 0) {
            gotoDetails();
            return;
        }

        // If the dialog is already showing, this tap only dismisses and removes it and does not
        // navigate. Otherwise a dialog is shown carrying the current detailArgs.
        ParentalPinDialog parentalPinDialog = (ParentalPinDialog)getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
        if(parentalPinDialog != null){
            parentalPinDialog.dismiss();
            getActivity().getSupportFragmentManager().beginTransaction().remove(parentalPinDialog).commitAllowingStateLoss();
        }else{
            parentalPinDialog = ParentalPinDialog.getInstance();
            parentalPinDialog.setFragmentData("RecommendationListFragment", detailArgs);
            parentalPinDialog.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
        }
    }

    /**
     * Opens details of type 4 with the shared detailArgs. It is reached directly, or after a PIN
     * accepted in onResult(Task, boolean).
     */
    private void gotoDetails() {
        if(loggingEnabled){
            DebugLog.logDebugValue("RecommendationListFragment", this, "gotoDetails");
        }

        ((MainActivity)getActivity()).getLifecycleHelper().openDetailsOfType(detailArgs, 4);
    }


    @Override
    public void onResult(String result, Bundle args) {
        super.onResult(result, args);
        if(loggingEnabled){
            DebugLog.logDebugValue("RecommendationListFragment", this, "onMvpDlgClose");
        }
        // A reset request rebuilds the context only if the list was already built once.
        if(args.containsKey("FRAGMENT_RESET") && recyclerView != null){
            initContext();
        }

        // getInt returns 0 for a missing key, so a bundle without the PIN dialog's button id falls
        // back to RETURN_STATE.
        int buttonType = args.getInt(ParentalPinDialog.responseKey);
        if(buttonType == 0){
            buttonType = args.getInt("RETURN_STATE");
        }

        switch(buttonType){
        case R.id.button_pozitive:

            String typedPin = args.getString(ParentalPinDialog.pinKey);

            // An empty PIN is rejected locally without a request. Otherwise the check result comes
            // back through onResult.
            if(AppUtils.isEmpty(typedPin)){
                showToast("Field is empty");
            } else{
                // The navigator is dismissed before the asynchronous check, whose HTTP response
                // later reaches onResult(Task, boolean).
                getNavigator().dismiss();
                pinTask = ParentalControl.getInstance().checkPin(typedPin, this);
            }
            break;
        case R.id.item_button_pozitive:
            getNavigator().startActivityAnimated(AuthFragment.class, "AuthFragment", getState(), false);
            break;
        }
    }
    private void clearContext(){
        if(loggingEnabled) {
            DebugLog.logDebugValue("RecommendationListFragment", this, " resetContext");
        }
        // The cast and calls are wrapped so that a value of another type is only logged, and
        // destroy continues.
        if(pagingContext != null){
            try {
                PagedDataCache<?> data = (PagedDataCache<?>) pagingContext.getValue();
                if (data != null) {
                    data.cancelAllRequests();
                    data.unbindAdapter(adapter);
                }
            } catch (Exception e){
                DebugLog.logDebug("RecommendationListFragment", "::clearContext exception caught during the clearing of the context");
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items open another screen, and the superclass still receives the selection
        // afterwards.
        switch(item.getItemId()){
        case R.id.grid_more_info:
            ((MainActivity)getActivity()).startActivityAnimated(RecommendationDetailsFragment.class, "RecommendationDetailsFragment", null, true);
            break;
        case R.id.mood:
            ((MainActivity)getActivity()).startActivityWithCallback(RecommendationMoodFragment.class, "RecommendationMoodFragment", null, null);
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUiPrepared(){
        MainActivity activity = (MainActivity) getActivity();
        // The toolbar is left alone while detached or while a details view is maximized.
        if (activity == null || activity.getLifecycleHelper().hasMaximizedDetails()) {
            return;
        }

        activity.showToolbar(true);
        activity.setBottomNavigationVisibility(View.VISIBLE);
        activity.resetToolbar();
        activity.setToolbarTitle(MyStuffFragment2.RECOMMENDED_TITLE);
        activity.setTvFilterVisible(true);

        // Mood and more-info are shown for any total other than 0, which includes the -1 of a list
        // with no loaded state.
        final boolean canProcess = pagingContext != null && pagingContext.getValue() != null;
        if (canProcess && ((RecommendationsListData) pagingContext.getValue()).getTotalResults() != 0) {
            activity.setMoodVisible(true);
            activity.setMoreInfoVisible(true);
        } else {
            activity.setMoodVisible(false);
            activity.setMoreInfoVisible(false);
        }
    }

    @Override
    public void onItemClick(CellAdapter adapter, View view, MvpViewHolder viewHolder) {
        // Click and touch events are forwarded unchanged to CellEventDispatcher with this fragment
        // as the target.
        CellEventDispatcher.dispatchClick(this, adapter, view, viewHolder);
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder viewHolder, MotionEvent event) {
        return CellEventDispatcher.dispatchTouch(this, adapter, view, viewHolder, event);
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder viewHolder, MotionEvent event, int itemId) {
        return CellEventDispatcher.dispatchTouchId(this, adapter, view, viewHolder, event, itemId);
    }
}
