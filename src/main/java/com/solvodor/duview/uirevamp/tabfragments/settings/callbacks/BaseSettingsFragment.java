/*
 * Base class for the settings screens. It builds a list of ConfigItem rows through the subclass's
 * setupItems, serves them to an MvpRecyclerAdapter, and sends each row click or touch to the item
 * at the tapped position. That position is kept in holderPosition, so the later dialog answer in
 * onResult(String, Bundle) and the server reply in onResult(Task, boolean) both act on the same
 * row. A positive PIN answer starts a checkPin request on ParentalControl. A 200 reply saves the
 * row, unchecks the neighbouring toggle and recreates ParentalControl. A lock guards the click
 * gate, which the click, touch and dismiss handlers share.
 */
package com.solvodor.duview.uirevamp.tabfragments.settings.callbacks;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.player.bookmark.BookmarkManager;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;
import com.solvodor.duview.ui.common.social.ImageCacheManager;
import com.solvodor.duview.ui.common.social.SocialShareManager;
import com.solvodor.duview.ui.config.ConfigItem;
import com.solvodor.duview.ui.config.ParentalControlConfigItem;
import com.solvodor.duview.ui.config.PinLockConfigItem;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;
import com.solvodor.duview.utils.TaggedLock;

import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BaseSettingsFragment extends WatchNowFragment implements
        DialogInterface.OnDismissListener, ResultListener, ResultCallback2, CellListener {

    /**
     * Created in onCreateView before setupItems runs, because subclasses call setSizes on it while
     * they add rows.
     */
    protected MvpRecyclerAdapter adapter;
    /**
     * Row list indexed by adapter position. Item i supplies the view type and the binding for row
     * i, so every add must be paired, in the same order, with an adapter.setSizes call.
     */
    public  Vector<ConfigItem>   items;

    private int       holderPosition;
    private Task      pendingRequest;
    public  static String TAG = "SettingsFragment";

    /**
     * Gate for clicks and touches. It is set back to true on resume, on any dialog dismiss, and
     * whenever an item's click or touch handler returns false.
     */
    private boolean         clickEnabled = true;
    private ReentrantLock   lock         = new TaggedLock();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflateContent(R.layout.config_fragment, container, inflater);
        // Arguments are copied into the state before onUiPrepared runs, because onUiPrepared reads
        // the toolbar title from that state.
        if(getArguments()!=null)
            getState().putAll(getArguments());
        onUiPrepared();
        if(savedInstanceState != null) {
            // Row index the open PIN or confirmation dialog refers to; onResult and onResult
            // index items with it, so it must survive recreation.
            holderPosition = savedInstanceState.getInt("HOLDER_POSITION");
        }
        adapter = new MvpRecyclerAdapter(null, this);
        items = new Vector<>();
        setupItems();
        // The adapter is given the row count only after setupItems has filled items.
        adapter.setPosition(items.size());
        ((RecyclerView) getContentHolder().findView(android.R.id.list)).setAdapter(adapter);
        // PIN check results come back to this fragment through onResult.
        ParentalControl.getInstance().setPinCallback(this);
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
        clickEnabled = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When a Facebook access token exists, the result goes to the Facebook callback manager;
        // otherwise ImageCacheManager receives it.
        if(com.facebook.AccessToken.getCurrentAccessToken()!=null)
            SocialShareManager.INSTANCE.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        else
            ImageCacheManager.INSTANCE.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onItemSelected(CellAdapter adapter, int position) {
    }

    @Override
    public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder holder, int viewId) {
        CellListener.Tools.onListItemViewClickId(this, adapter, view, holder, viewId);
    }

    @Override
    public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {
        DebugLog.logDebug(TAG, "onListItemViewClick");
        lock.lock();
        try {
            // While the gate is closed the click is dropped. Otherwise the position is stored
            // before dispatch, so a dialog the item opens, and that dialog's later result, refer
            // to this row.
            if(!clickEnabled) return;
            holderPosition = holder.getPosition();
            if(!items.get(holderPosition).onItemClick(holder, view.getId()))
                clickEnabled = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every row releases its resources when the screen pauses. Rows are rebuilt in
        // onCreateView, not on resume.
        for(ConfigItem item : items) {
            item.release();
        }
    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event) {
        DebugLog.logDebug(TAG, "onListItemViewTouch");
        lock.lock();
        try {
            if(!clickEnabled) return false;
            holderPosition = holder.getPosition();
            if(!items.get(holderPosition).onItemTouch(holder, view.getId(), event))
                clickEnabled = true;
        } finally {
            lock.unlock();
        }
        // On ACTION_DOWN the position is recorded again after the lock is released. Returning
        // false leaves the event unconsumed.
        if(event.getAction() == MotionEvent.ACTION_DOWN)
            holderPosition = holder.getPosition();
        return false;
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event, int viewId) {
        return CellListener.Tools.onListItemViewTouchId(this, adapter, view, holder, event, viewId);
    }

    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
        // Binding is delegated to the row at the adapter's position.
        items.get(position).bindHolder(holder);
    }

    @Override
    public int itemViewType(CellAdapter adapter, int position) {
        // The row's layout resource id serves as its adapter view type.
        int type = items.get(position).getLayoutId();
        return type;
    }

    @Override
    public void onResult(String tag, Bundle state) {

        // PIN dialog response id takes precedence over the generic return state
        int id = state.getInt(ParentalPinDialog.responseKey, -1);
        if (id == -1) {
            // With no PIN response, the generic dialog's RETURN_STATE is used. The default 0
            // matches no case and only reaches super.onResult.
            id = state.getInt("RETURN_STATE", 0);
        }
        switch (id) {
            case R.id.button_negative: {
                // Cancelling flips the tapped row's checked state back and redraws the list.
                boolean isChecked = items.get(holderPosition).isChecked();
                items.get(holderPosition).setChecked(!isChecked);
                adapter.invalidateData();
                break;
            }
            case R.id.button_pozitive: {
                String newPin = state.getString(ParentalPinDialog.pinKey);
                // An empty PIN only shows a toast. The dialog stays open and no request is sent.
                if (AppUtils.isEmpty(newPin)) {
                    showToast("Field is empty");
                    break;
                }
                getNavigator().dismiss();
                // Kept as pendingRequest; the response arrives in onResult.
                pendingRequest = ParentalControl.getInstance().checkPin(newPin, this);
                break;
            }
            case R.id.item_button_pozitive: {
                // Opens AuthFragment and passes it this fragment's state.
                getNavigator().startActivityAnimated(AuthFragment.class, "AuthFragment", getState(), false);
                break;
            }
        }
        super.onResult(tag, state);
    }

    public abstract void setupItems();

    @Override
    public void onResult(Task task, boolean cancelled) {
        // Errors are reported before the success check, so a failed request stops here after
        // handleError.
        handleError(task.getError());
        if (!task.isSuccessful())
            return;

        if (ParentalControl.getInstance().isPinRequest(task)) {
            int statusCode = ((HttpResponse) (task.getError())).getStatusCode();
            getNavigator().restart();
            // On a 200 reply, the tapped row is saved, the app cache is invalidated and bookmarks
            // are reinitialised.
            if (statusCode == 200) {
                getNavigator().restart();
                ConfigItem item = items.get(holderPosition);
                item.save();
                AppUtils.invalidateCache();
                BookmarkManager.INSTANCE.init();
                // The PIN lock and parental control entries sit next to each other
                ConfigItem otherItem = null;
                // Example: a PIN lock row at index 4 unchecks and saves the row at index 3; a
                // parental control row at index 3 unchecks the row at index 4.
                if (item instanceof PinLockConfigItem) {
                    otherItem = items.get(holderPosition - 1);
                } else if (item instanceof ParentalControlConfigItem) {
                    otherItem = items.get(holderPosition + 1);
                }
                if (otherItem != null) {
                    otherItem.setChecked(false);
                    otherItem.save();
                    adapter.invalidateData();
                }
                ParentalControl.recreate();
                ParentalPinDialog.getInstance().dismissDialog();
            }
            // On a 400 or 403 reply, the wrong-PIN message is shown, the PIN field is cleared and
            // pendingRequest is kept. Any other status clears pendingRequest.
            if (statusCode == 400 || statusCode == 403) {
                showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
                ParentalPinDialog.getInstance().clearPin();
            } else {
                pendingRequest = null;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("HOLDER_POSITION", holderPosition);
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        lock.lock();
        try {
            // Reopens the click gate, whichever dialog was dismissed.
            clickEnabled = true;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onUiPrepared() {
        MainActivity activity = (MainActivity) getActivity();
        // Does nothing without an activity or while the activity's lifecycle helper reports busy.
        if(activity == null || activity.getLifecycleHelper().isBusy()) return;
        activity.showTabs(true);
        activity.setTabPosition(0);
        activity.showToolbar(true);
        activity.refreshMenu();
        String title = getState().getString("title", "");
        // A missing or empty title leaves the toolbar title unchanged.
        if(!title.isEmpty())
            activity.setToolbarTitle(title);
        activity.setSearchEnabled(false);
    }
}
