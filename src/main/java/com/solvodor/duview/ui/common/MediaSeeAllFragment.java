/*
 * Shows a vertical list of Video items backed by a paged data object taken from shared storage
 * under the DATA_CONTEXT argument, and routes row clicks to a details screen. A click builds an
 * argument bundle in onItemClickId, then gotoDetailsWithParentalCheck either opens details
 * directly or shows the shared parental PIN dialog, which keeps that bundle. The PIN entered
 * arrives in onResult(String, Bundle), which starts a check task. The task's outcome arrives in
 * onResult(Task, boolean), which reads the bundle back from the dialog and opens details on HTTP
 * 200. onReady detaches the adapter from the data cache and releases the storage entry acquired in
 * onCreateView.
 */
package com.solvodor.duview.ui.common;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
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
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class MediaSeeAllFragment extends WatchNowFragment implements View.OnClickListener, ResultListener,
                                                                     CellListener, DetailsController.DetailsListener {

    private static final String TAG = "MediaViewPagerFragment";
    public static boolean debug = DebugLog.debugLogging;

    private MvpObject2 dataObject;
    private RecyclerView recyclerView;
    private MvpPagerAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Holds the PIN check task started from the dialog result. It is cleared once a check
     * completes with a status other than 400 or 403.
     */
    private Task pendingTask;
    private MvpObject2 selectedObject = null;

    private List<ViewHelper> items = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debug) {
            DebugLog.logDebugValue(TAG, this, "onCreateView");
        }

        View rootView = inflateContent(R.layout.fragment_circular_parallax_vertical_list_view, container, inflater);
        ViewHelper drwContentHolder = getContentHolder();
        onUiPrepared();

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showContentView();

        String savedDataContext = getArguments().getString("DATA_CONTEXT");
        // Looks up the data object by the same name passed as both arguments. If the temporary
        // lookup yields nothing, or an object with no value, acquireAndMove is tried instead.
        this.dataObject = MvpObjectStorage.MVP_OBJECT_STORAGE.acquireTemporary(savedDataContext, savedDataContext);
        if (this.dataObject == null || this.dataObject.getValue() == null) {
            this.dataObject = MvpObjectStorage.MVP_OBJECT_STORAGE.acquireAndMove(savedDataContext, savedDataContext);
        }
        recyclerView = (RecyclerView)drwContentHolder.findView(R.id.items_pagedlist);

        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new MvpPagerAdapter(Video.class, this);
        adapter.attachContent(dataObject);
        adapter.setSizes(R.id.description_layout, R.id.play_media_btn);
        ParentalControl.getInstance().setPinCallback(this);
        recyclerView.setAdapter(adapter);

        // The list-wide loading indicator stays visible until onItemChanged binds a row and hides
        // it.
        getContentHolder().setVisibility(R.id.item_loading, View.VISIBLE);
        return rootView;
    }

    /**
     * Tears the list down. It unbinds the adapter from the paged cache, clears the adapter's
     * listener so rows stop calling back into this fragment, and releases the temporary storage
     * entry acquired by name in onCreateView. All of this, super.onReady included, runs only when
     * a data object was found.
     */
    @Override
    public void onReady() {
        if (debug) {
            DebugLog.logDebugValue(TAG, this, "onResetData");
        }

        if (this.dataObject != null) {
            // The data object's value is expected to be a PagedDataCache; a null value skips the
            // unbind.
            PagedDataCache cache = (PagedDataCache)this.dataObject.getValue();
            if (cache != null){
                cache.unbindAdapter(adapter);
            }
            if (adapter != null) {
                adapter.setListener((CellListener) null);
                adapter  = null;
            }

            String savedDataContext = getArguments().getString("DATA_CONTEXT");
            MvpObjectStorage.MVP_OBJECT_STORAGE.releaseTemporary(savedDataContext, savedDataContext);

            super.onReady();
        }

    }

    @Override
    public void onItemClickId(CellAdapter ctrlAdapter, View clickedView, MvpViewHolder viewHolder, int id) {
        if (debug) {
            DebugLog.logDebugValue(TAG, this, "onListItemViewClick");
        }

        // The tapped Video is looked up at the holder's current position. A null item ends the
        // click with nothing done.
        Video item = (Video)ctrlAdapter.getItem(viewHolder.getPosition());
        if (item != null) {
            Bundle args = new Bundle(getArguments());
            args.putInt("DATA_POSITION", viewHolder.getPosition());
            args.putString("DATA_CONTEXT", this.dataObject.getName());
            args.putBoolean("RELATED_ACTIVE", true);
            MainActivity mainActivity = (MainActivity) getActivity();
            // Any of the three play buttons counts as a request to play.
            boolean playMedia = id == R.id.play_trailer_btn || id == R.id.play_bookmark_btn || id == R.id.play_media_btn;

            // Play flags are set when details are not maximized, or when a play button was tapped
            // even if they are. Example: a tap on a movie's description with details not maximized
            // sets DATA_PLAY, while the same tap with details maximized does not.
            if (!mainActivity.getLifecycleHelper().hasMaximizedDetails() || playMedia) {
                // for episodes we will not play content
                if (item.getSeriesName().isEmpty()) {
                    args.putBoolean("DATA_PLAY", true);
                    args.putInt("DATA_WITH_PLAYER_POSITION", viewHolder.getPosition());
                    args.putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);
                }
            }

            // The episodes button overrides any play flags set above. It opens details with player
            // position -1, no bookmark and the episodes flag false.
            if (id == R.id.episodes_button) {
                args.putInt("DATA_WITH_PLAYER_POSITION", -1);
                args.putBoolean("DATA_WITH_PLAYER_BOOKMARK", false);
                args.putBoolean("DATA_PLAY", false);
                args.putBoolean(PlayerViewPagerFragment.ARG_EPISODES_FLAG, false);
            }
            gotoDetailsWithParentalCheck(viewHolder, args);
        }

    }

    /**
     * Binds one row. It hides the list-wide loading indicator, then shows a per-row spinner while
     * getItem returns null for this position. Once the item is present, it fills the title,
     * description, upper-cased rating, play button, badge and poster.
     */
    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder viewHolder, int viewPosition) {
        if (debug) {
            DebugLog.logDebugValue(TAG, this, "onListItemUpdateView");
        }
        DebugLog.logError(TAG, "onListItemUpdateView");
        this.getContentHolder().setVisibility(R.id.item_loading, View.GONE);
        Video item = (Video)adapter.getItem(viewPosition);
        if (item == null) {
            viewHolder.setVisibility(R.id.item_loading, View.VISIBLE);
            viewHolder.setVisibility(R.id.body_view, View.INVISIBLE);
        } else {
            viewHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
            viewHolder.setVisibility(R.id.body_view, View.VISIBLE);
            viewHolder.setText2(R.id.item_title, item.getTitle());
            viewHolder.setText2(R.id.item_description, item.getDescription());
            viewHolder.setText2(R.id.item_parental_info, item.getRating().getRating().toUpperCase());
            MvpPlayImageButton mediaPlayer = (MvpPlayImageButton)viewHolder.findView( R.id.play_media_btn);
            mediaPlayer.setMvpMedia(item);

            AuthData authData = AuthData.loadCurrent();

            // The badge is updated only for signed-in users. For anonymous users, its visibility
            // is left as the recycled row had it.
            if (!authData.getAnonymous()) {
                // The badge shows when the content list manager holds this item's content id.
                // gotoDetailsWithParentalCheck removes the id and hides the badge when the row is
                // opened.
                if (ContentListManager.getInstance((ContentListManager.ChangeListener)null).containsVod(item.getContentId()))
                    viewHolder.setVisibility(R.id.item_badge, View.VISIBLE);
                else
                    viewHolder.setVisibility(R.id.item_badge, View.GONE);
            }

            MvpImageView miv = (MvpImageView)viewHolder.findView( R.id.item_image);

            MediaFile mf = item.getPosterThumb();
            // A missing poster thumb passes null to the image view.
            miv.setData(mf != null ? mf.getUrl() : null);
        }
    }

    @Override
    public void onItemSelected(CellAdapter adapter, int viewPosition) {}

    /**
     * Every position uses the same row layout.
     */
    @Override
    public int itemViewType(CellAdapter adapter, int viewPosition) {
        return R.layout.media_see_all_list_view_row;
    }

    /**
     * Handles dialog buttons. The button id comes from the PIN dialog's response key, or from
     * RETURN_STATE when that reads 0, which is what Bundle.getInt returns for a missing key.
     * super.onResult runs for every button, handled or not.
     */
    @Override
    public void onResult(String dialogId, Bundle data) {
        if (debug) {
            DebugLog.logDebugValue(TAG, this, "onMvpDlgClose");
        }

        int buttonId = data.getInt(ParentalPinDialog.responseKey);
        if (buttonId == 0){
            buttonId = data.getInt("RETURN_STATE");
        }
        switch (buttonId) {
            case R.id.button_pozitive:
                String pinValue = data.getString(ParentalPinDialog.pinKey);
                // An empty PIN is rejected without a request. Otherwise the dialog is dismissed,
                // and the result of the check arrives in onResult.
                if (AppUtils.isEmpty(pinValue)) {
                    showToast("Field is empty");
                } else {
                    getNavigator().dismiss();
                    this.pendingTask = ParentalControl.getInstance().checkPin(pinValue, this);
                }
                break;
            case R.id.item_button_pozitive:
                // For dialogs of this fragment's TAG type, the app's system settings page opens
                // with request code 13, which onActivityResult checks. If no activity handles that
                // intent, the general applications settings screen opens instead. Any other dialog
                // type leads to the sign-in screen.
                if(data.get("DIALOG_TYPE").equals(TAG)) {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + MainApp.getInstance().getPackageName()));
                        startActivityForResult(intent, 13);
                    } catch (ActivityNotFoundException ex) {
                        startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                    }
                } else {
                    this.getNavigator().startActivityAnimated(AuthFragment.class, "AuthFragment", getArguments(), false);
                }
                break;

        }
        super.onResult(dialogId, data);
    }

    /**
     * Receives finished tasks, including the PIN check started from the dialog result.
     */
    @Override
    public void onResult(Task task, boolean success) {
        if (debug) {
            DebugLog.logDebugValue(TAG, this, "onReturnFromTask");
        }

        // Nothing is handled when getActivity() returns null.
        if (getActivity() != null) {
            // A completed task while the network is down restarts navigation and reports no
            // connection, without looking at the result.
            if (task.isCompleted() && !MainApp.isNetworkConnected()) {
                getNavigator().restart();
                showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
            } else {

                handleError(task.getError());
                if (task.isCompleted()) {
                    // For a PIN check, the HTTP status decides. On 200 the PIN and loading dialogs
                    // are closed and details open. On 400 or 403 a wrong PIN is reported, the
                    // entered PIN is cleared and the method returns early, so pendingTask is kept
                    // and the final restart is skipped.
                    if (ParentalControl.getInstance().isPinRequest(task)) {
                        int responseCode = ((HttpResponse)task.getResult()).getStatusCode();

                        getNavigator().restart();
                        Bundle detailsData;


                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            DialogFragment pinDlg = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
                            DialogFragment progressDlg = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("loading_dialog");
                            if (pinDlg != null) {
                                pinDlg.dismiss();
                                getActivity().getSupportFragmentManager().beginTransaction().remove(pinDlg).commitAllowingStateLoss();
                                if (progressDlg != null) {
                                    progressDlg.dismiss();
                                    getActivity().getSupportFragmentManager().beginTransaction().remove(progressDlg).commitAllowingStateLoss();
                                }
                            }

                            // Reads back the details arguments that gotoDetailsWithParentalCheck
                            // stored in the shared dialog through setFragmentData.
                            detailsData = ParentalPinDialog.getInstance().getFragmentData();
                            ParentalPinDialog.getInstance().dismissDialog();
                            this.gotoDetails(detailsData);

                        }

                        if ((responseCode == HttpURLConnection.HTTP_BAD_REQUEST) || (responseCode == HttpURLConnection.HTTP_FORBIDDEN)) {
                            showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
                            ParentalPinDialog.getInstance().clearPin();
                            return;
                        }
                        this.pendingTask = null;
                    } else {
                        // A completed task that is not a PIN check is reported as no connection.
                        showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
                    }
                    getNavigator().restart();
                }
            }
        }
    }

    /**
     * Opens details for the clicked row after analytics and parental checks. The item is read
     * again from the adapter at the holder's position. If that throws or yields null, nothing
     * further happens.
     */
    private void gotoDetailsWithParentalCheck(MvpViewHolder viewHolder,Bundle detailsData) {
        if (debug) {
            DebugLog.logDebugValue(TAG, this, "gotoDetailsWithParentalCheck");
        }

        PlayerViewPagerFragment frNext = new PlayerViewPagerFragment();

        frNext.setState(detailsData);

        Video selectedMedia = null;
        try {
            selectedMedia = (Video)adapter.getItem((viewHolder.getPosition()));
        } catch (Exception ignored) {
            DebugLog.logDebug(TAG, "::gotoDetailsWithParentalCheck exception caught geting item from adapter");
        }
        if (selectedMedia != null) {
            AnalyticsProfiler.PROFILER.trackMediaViewed(selectedMedia);
            AuthData authData = AuthData.loadCurrent();
            // For signed-in users, opening a row clears its badge both in the content list and on
            // the row.
            if (!authData.getAnonymous()) {
                ContentListManager.getInstance((MainActivity)getActivity()).removeVod(selectedMedia.getContentId());
                viewHolder.setVisibility(R.id.item_badge, View.GONE);
            }
            // A checkLevel result of 0 requires the PIN; any other value opens details directly.
            if (ParentalControl.getInstance().checkLevel(selectedMedia.getAgeRating()) == 0) {
                DebugLog.logError(TAG, "gotoDetailsWithParentalCheck");
                ParentalPinDialog pinDlg = (ParentalPinDialog) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
                // If a dialog is already registered under this tag, it is handled and no new one
                // is shown for this click. Otherwise the shared dialog keeps the details
                // arguments, which onResult reads back after a successful check.
                if (pinDlg != null) {
                    pinDlg.dismiss();
                    getActivity().getSupportFragmentManager().beginTransaction().remove(pinDlg).commitAllowingStateLoss();
                } else {
                    ParentalPinDialog ppd = ParentalPinDialog.getInstance();
                    ppd.setFragmentData(getTag(), detailsData);
                    ppd.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
                }
            } else {
                this.gotoDetails(detailsData);
            }
        }
    }

    /**
     * Refreshes the row whose position the closed details fragment stored under
     * NOTIFY_ITEM_POSITION. If that key is absent, getInt yields 0 and the first row is refreshed.
     */
    @Override
    public void onDetailsClosed(MvpFragment frDetails) {
        super.onDetailsClosed(frDetails);
        if (frDetails != null && adapter != null) {
            int pos = frDetails.getState().getInt("NOTIFY_ITEM_POSITION");
            adapter.notifyItemChanged(pos);
        }
    }


    /**
     * Hands the bundle to the activity's lifecycle helper, passing details type 3.
     */
    private void gotoDetails(Bundle detailsData) {
        if (debug) {
            DebugLog.logDebugValue(TAG, this, "gotoDetails");
        }
        ((MainActivity) getActivity()).getLifecycleHelper().openDetailsOfType(detailsData, 3);
    }

    /**
     * Request code 13 matches the settings screen opened from onResult. On return, DRM setup
     * starts if either the phone-state or the external-storage permission is now granted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13) {
            int hasReadPhoneStatePermission = getActivity().getApplicationContext().checkCallingOrSelfPermission(Manifest
                                                                                                         .permission
                                                                                                         .READ_PHONE_STATE);
            int hasWriteExternalStoragePermission = getActivity().getApplicationContext().checkCallingOrSelfPermission(Manifest
                                                                                                                   .permission
                                                                                                                   .WRITE_EXTERNAL_STORAGE);
            if ((hasReadPhoneStatePermission == PackageManager.PERMISSION_GRANTED) || (hasWriteExternalStoragePermission == PackageManager.PERMISSION_GRANTED)) {
                MainApp.getInstance().initDrm();
            }
        }
    }

    /**
     * Sets up the toolbar with a back button, visible toolbar and a title from DATA_VIEWTITLE, or
     * empty. The toolbar is left alone when there is no activity or when details are maximized.
     */
    @Override
    public void onUiPrepared(){
        MainActivity mainActivity = (MainActivity)this.getActivity();
        if (mainActivity != null && !mainActivity.getLifecycleHelper().hasMaximizedDetails()) {
            mainActivity.resetToolbar();
            mainActivity.showBackButton(true);
            mainActivity.showToolbar(true);
            mainActivity.setToolbarTitle(this.getArguments().getString("DATA_VIEWTITLE", ""));
        }
    }

    /**
     * Restores the scroll position saved in onSaveInstanceState. layoutManager is set in
     * onCreateView, which the framework calls before this method.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Restore the list's scroll state.
            Parcelable pRecyclerState = savedInstanceState.getParcelable("listLayoutManagerState");
            layoutManager.onRestoreInstanceState(pRecyclerState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Parcelable pRecyclerState = layoutManager.onSaveInstanceState();
        outState.putParcelable("listLayoutManagerState", pRecyclerState);
        super.onSaveInstanceState(outState);
    }

    /**
     * This and the two touch callbacks below forward unchanged to CellEventDispatcher, with this
     * fragment as the target.
     */
    @Override
    public void onItemClick(CellAdapter adapter, View itemView, MvpViewHolder holder) {
        CellEventDispatcher.dispatchClick(this, adapter, itemView, holder);
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View itemView, MvpViewHolder holder, MotionEvent event) {
        return CellEventDispatcher.dispatchTouch(this, adapter, itemView, holder, event);
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View itemView, MvpViewHolder holder, MotionEvent event, int viewId) {
        return CellEventDispatcher.dispatchTouchId(this, adapter, itemView, holder, event, viewId);
    }

}
