/*
 * Abstract base screen for a list of Video rows. onCreateView inflates the layout and calls
 * refreshData, and the cell adapter then calls onItemChanged to bind each row. A row click goes
 * through CellEventDispatcher to onItemClickId, which fills the static detailArgs bundle.
 * gotoDetailsChecked then opens the details screen directly or shows the parental PIN dialog
 * first. The dialog reports back through onResult(String, Bundle), which starts an asynchronous
 * PIN check whose task result arrives in onResult(Task, boolean); an HTTP 200 there opens details
 * with whatever detailArgs holds at that moment.
 */
package com.solvodor.duview.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.CachedRequestTask;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpPlayImageButton;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.HttpURLConnection;

public abstract class VodListFragment2 extends WatchNowFragment implements View.OnClickListener, ResultListener, CellListener {

    protected LinearLayoutManager layoutManager;
    /**
     * Passed to inflateContent in onCreateView; it stays 0 unless a subclass assigns it before the
     * view is created.
     */
    protected int layoutId = 0;
    /**
     * Supplies the Video that gotoDetailsChecked opens by position, and is detached in onDestroy
     * when present.
     */
    protected MvpPagerAdapter<Object> adapter;

    CachedRequestTask<Video> pagedList;
    /**
     * Together with fromUserTab this picks the name given to the PIN dialog: both true gives
     * "UserTabFragment", only fromTabs gives "VodListFragment", and fromTabs false gives
     * "VODTabFragment" whatever fromUserTab is.
     */
    public boolean fromTabs = false;
    public boolean fromUserTab = false;

    /**
     * Its name is stored under DATA_CONTEXT on every detail click, so it must be set before a row
     * is clicked; if it is null, the exception is caught in onItemClickId and the click is
     * ignored.
     */
    public MvpObject2 dataContext;
    public MvpObject2 itemSource;
    /**
     * Holds the running PIN check; it is cleared after a PIN response other than 400 or 403, and
     * it stays set when that response is rejected or throws.
     */
    private Task pendingTask;

    /**
     * Static, so all instances share it; each prepareDetailArgs replaces it with a new Bundle, so
     * after a PIN check gotoDetails opens whatever row was prepared last.
     */
    protected static Bundle detailArgs = new Bundle();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (loggingEnabled) DebugLog.logDebugValue("VodListFragment", this, "onCreateView");

        final View v = inflateContent(layoutId, container, inflater);

        // Runs on every view creation, so the list reloads whenever the view is rebuilt, not only
        // on first display.
        refreshData();

        return v;
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebugValue("VodListFragment", this, "onDestroy");
        if (adapter != null) adapter.detach();

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /** Runs when the fragment is created again with its saved state back in getState(). */
    protected void onRestoreState() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onRestoreState runs only when the fragment is recreated with saved state, never on first
        // creation.
        if (savedInstanceState != null) {
            onRestoreState();
        }
    }

    @Override
    public void onResult(Task task, boolean isLoading) {
        if (loggingEnabled) DebugLog.logDebugValue("VodListFragment", this, "onReturnFromTask");
        if (getActivity() != null) {
            // A finished task with no network restarts the navigator and shows the offline toast,
            // skipping handleError and the PIN handling.
            if (task.isCompleted() && !MainApp.isNetworkConnected()) {
                getNavigator().restart();
                showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
            } else {
                handleError(task.getError());
                if (task.isCompleted()) {

                    // Only PIN-check tasks reach this branch; their result is cast to
                    // HttpResponse, and any exception in the cast or handling is printed and
                    // swallowed. Any other finished task shows the no-connection toast.
                    if (ParentalControl.getInstance().isPinRequest(task)) {
                        int connError = -1;
                        try {
                            HttpResponse response = (HttpResponse) task.getResult();
                            connError = response.getStatusCode();
                            getNavigator().restart();
                            // PIN accepted: close the PIN dialog if still shown and open the details
                            if (connError == HttpURLConnection.HTTP_OK) {
                                if (getActivity() != null) {
                                    android.support.v4.app.DialogFragment d = (android.support.v4.app.DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
                                    if (d != null) {
                                        d.dismiss();
                                        // Removal is committed allowing state loss so it cannot
                                        // throw if the activity has already saved its state.
                                        getActivity().getSupportFragmentManager().beginTransaction().remove(d).commitAllowingStateLoss();
                                    }

                                }
                                gotoDetails();
                            }

                            if (connError == HttpURLConnection.HTTP_BAD_REQUEST || connError == HttpURLConnection.HTTP_FORBIDDEN) {
                                showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
                                ParentalPinDialog.getInstance().clearPin();
                                return;
                            }
                            pendingTask = null;
                        } catch (Exception e) {
                            if (DebugLog.debugLogging) ThrowableExtension.printStackTrace(e);
                        }
                    } else {
                        showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
                    }
                    getNavigator().restart();
                }
            }
        }
    }

    @Override
    public void onItemClick(CellAdapter adapter, View view, MvpViewHolder viewHolder) {
        CellEventDispatcher.dispatchClick(this, adapter, view, viewHolder);
    }

    @Override
    public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder viewHolder, int id) {
        try {
            // The position comes from the holder at click time; any exception while preparing
            // arguments is printed and the click is dropped.
            prepareDetailArgs(view, viewHolder.getPosition(), id);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    protected void prepareDetailArgs(View view, final int position, final int id) {
        // The clicked position is also kept in the fragment state, besides the details bundle.
        getState().putInt("DATA_POSITION", position);
        detailArgs = new Bundle();
        detailArgs.putInt("DATA_POSITION", position);
        detailArgs.putString("DATA_CONTEXT", dataContext.getName());
        // Play, trailer and episode buttons request opening with the player at this row, and
        // DATA_PLAY_TRAILER is true only for the trailer button. Example: a trailer tap on row 4
        // stores DATA_PLAY_TRAILER true and DATA_WITH_PLAYER_POSITION 4; a tap on the row body
        // stores -1.
        if (id == R.id.play_media_btn || id == R.id.play_trailer_btn || id == R.id.item_episodes_icon) {
            if (id == R.id.play_trailer_btn) {
                detailArgs.putBoolean("DATA_PLAY_TRAILER", true);
            } else {
                detailArgs.putBoolean("DATA_PLAY_TRAILER", false);
            }
            detailArgs.putInt("DATA_WITH_PLAYER_POSITION", position);
        } else {
            detailArgs.putInt("DATA_WITH_PLAYER_POSITION", -1);
        }
        gotoDetailsChecked(position);
    }

    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder viewHolder, int position) {
        Video media = (Video) adapter.getItem(position);
        // A null item shows the row's loading view instead of its body; once real data arrives,
        // the list-level loading indicator is also hidden.
        if (media != null) {
            contentHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
            contentHolder.setVisibility(R.id.items_pagedlist, View.VISIBLE);
            viewHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
            viewHolder.setVisibility(R.id.body_view, View.VISIBLE);

            viewHolder.setText(R.id.item_title, media.getTitle());
            try {
                // Any missing part of the rating chain leaves the parental label empty instead of
                // failing the bind.
                viewHolder.setText(R.id.item_parental_info, media.getRating().getRating().toUpperCase());
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                viewHolder.setText(R.id.item_parental_info, "");
            }
            viewHolder.setText(R.id.item_description, media.getDescription());

            MvpPlayImageButton bplay = (MvpPlayImageButton) viewHolder.getView(R.id.play_media_btn);
            bplay.setMvpMedia(media);
            MvpImageView poster = (MvpImageView) viewHolder.getView(R.id.item_image);
            MediaFile thumbVideo = media.getPosterThumb();
            // Without a poster thumbnail the image view gets a null URL.
            poster.setData(thumbVideo != null ? thumbVideo.getUrl() : null);
        } else {
            viewHolder.setVisibility(R.id.item_loading, View.VISIBLE);
            viewHolder.setVisibility(R.id.body_view, View.INVISIBLE);
        }
    }

    @Override
    public void onItemSelected(CellAdapter adapter, int position) {
        // Position 0 leaves the list-level loading indicator as it is.
        if (position > 0) {
            contentHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
            contentHolder.setVisibility(R.id.items_pagedlist, View.VISIBLE);
        }
    }

    @Override
    public int itemViewType(CellAdapter adapter, int position) {
        // Every row uses the same layout, whatever its position.
        return R.layout.media_see_all_list_view_row;
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder viewHolder, MotionEvent event) {
        return CellEventDispatcher.dispatchTouch(this, adapter, view, viewHolder, event);
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder viewHolder, MotionEvent event, int id) {
        return CellEventDispatcher.dispatchTouchId(this, adapter, view, viewHolder, event, id);
    }

    protected void gotoDetailsChecked(final int position) {
        if (loggingEnabled) DebugLog.logDebugValue("VodListFragment", this, "gotoDetailsWithParentalCheck");
        // Nothing happens when the adapter has no item at this position yet.
        Video media = (Video) adapter.getItem(position);
        if (media != null) {
            // A non-empty series name sets DATA_PLAY false; getSeriesName must not return null
            // here.
            if (!media.getSeriesName().isEmpty()) detailArgs.putBoolean("DATA_PLAY", false);
            // Level 0 means the item needs the parental PIN before opening
            if (ParentalControl.getInstance().checkLevel(media.getAgeRating()) == 0) {
                // If a PIN dialog is already showing, this click only dismisses it and neither
                // opens the item nor shows a new dialog.
                ParentalPinDialog existingDlg = (ParentalPinDialog) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
                if (existingDlg != null) {
                    existingDlg.dismiss();
                    getActivity().getSupportFragmentManager().beginTransaction().remove(existingDlg).commitAllowingStateLoss();
                } else {
                    ParentalPinDialog dlg = ParentalPinDialog.getInstance();
                    if (fromTabs) {
                        if(fromUserTab){
                            dlg.setFragmentData("UserTabFragment", detailArgs);
                        }else{
                            dlg.setFragmentData("VodListFragment", detailArgs);
                        }
                    } else {
                        dlg.setFragmentData("VODTabFragment", detailArgs);
                    }
                    // The cast fails at runtime unless this fragment also implements
                    // ResultCallback2; the dialog's answer comes back through onResult(String,
                    // Bundle).
                    dlg.setListener((ResultCallback2) this);
                    dlg.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
                }
            } else {
                this.gotoDetails();
            }
        }
    }

    public void gotoDetails() {
        if (loggingEnabled) DebugLog.logDebugValue("VodListFragment", this, "gotoDetails");
        ((MainActivity) getActivity()).getLifecycleHelper().openDetailsOfType(detailArgs, 3);
    }

    @Override
    public void onResult(String result, Bundle bundle) {
        super.onResult(result, bundle);
        if (loggingEnabled) DebugLog.logDebugValue("VodListFragment", this, "onMvpDlgClose");
        // The dialog's response key is read first, and a missing value of 0 falls back to
        // RETURN_STATE.
        int dialog = bundle.getInt(ParentalPinDialog.responseKey);
        if (dialog == 0) dialog = bundle.getInt("RETURN_STATE");
        switch (dialog) {
            case R.id.button_pozitive: {
                String pin = bundle.getString(ParentalPinDialog.pinKey);
                // An empty PIN keeps the dialog open. Otherwise the PIN is checked asynchronously,
                // and its result arrives in onResult because this fragment is the listener.
                if (AppUtils.isEmpty(pin)) {
                    showToast("Field is empty");
                } else {
                    getNavigator().dismiss();

                    pendingTask = ParentalControl.getInstance().checkPin(pin, this);
                }
            }
            break;
            case R.id.item_button_pozitive: {
                // The other positive button opens AuthFragment and passes along the current
                // fragment state.
                getNavigator().startActivityAnimated(
                        AuthFragment.class,
                        "AuthFragment",
                        getState(),
                        false);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onDetailsClosed(MvpFragment fragmentView) {
        super.onDetailsClosed(fragmentView);
        // The list reloads each time a details screen closes.
        refreshData();
    }

    /**
     * Subclasses load and bind their data here; it is called from onCreateView and again after
     * details close.
     */
    public abstract void refreshData();
}
