/*
 * Drives the parental-control settings screen, with the kids and parental switches, the
 * lock-channel entry, and links to the level and PIN change screens. Toggling a switch or tapping
 * the lock entry stores the requested outcome in selectorItemData and opens the shared PIN dialog.
 * The dialog's answer arrives in onResult(String, Bundle), which starts a PIN check through the
 * ParentalControl singleton. The task result comes back in onResult(Task, boolean), which applies
 * the switch change or opens the channel list. An in-flight check is cancelled when state is saved
 * and reissued on recreation.
 */
package com.solvodor.duview.uirevamp.tabfragments.settings.callbacks;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.SessionManager;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.ui.ChangeParentalLevelFragment;
import com.solvodor.duview.ui.ChangeParentalPinFragment;
import com.solvodor.duview.ui.ChannelListFragment;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.SilentSwitchCompat;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.watchnow.TaskGetTvChannels;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ErrorDialogFragment;
import com.solvodor.duview.utils.ParentalPinDialog;

@SuppressWarnings("all")
public class ParentalPinFragment extends WatchNowFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener, ResultListener, ResultCallback2 {
    public static boolean debug = DebugLog.debugLogging;
    /**
     * Resolved when the instance is constructed, and shown as the navigator message in
     * onUiPrepared.
     */
    private final String title = MainApp.getAppResources().getString(R.string.parental_setting_title);
    /**
     * Loaded in onCreateView and reloaded in the dialog callback if it is null. The default dialog
     * case uses it to put the switches back to the stored state.
     */
    private AuthData authData;
    private Button submitButton;
    /**
     * Read by validatePins, allFieldsFilled and the PIN getters, while resetPinFields returns
     * early when oldPinInput is null.
     */
    private EditText oldPinInput;
    private EditText newPinInput;
    private EditText confirmPinInput;
    /**
     * Set through setCheckedSilently whenever the code changes them, so those changes do not
     * re-enter onCheckedChanged.
     */
    private SilentSwitchCompat kidsSwitch;
    private SilentSwitchCompat parentalSwitch;
    /**
     * Records which control opened the PIN dialog, using the keys IS_LOCKED_SELECTED,
     * SELECTOR_ITEM_KIDS, SELECTOR_ITEM_PARENTAL and SELECTOR_ITEM. It is replaced on every toggle
     * or lock tap and saved with instance state.
     */
    private Bundle selectorItemData;
    public Task lastRequest;
    /**
     * Holds the current checkPin task. onResult compares it by identity, so only the latest check
     * is handled.
     */
    private Task pendingRequest;
    /**
     * Compared with elapsedRealtime, a monotonic clock, so changing the wall-clock time does not
     * break the 500 ms click window.
     */
    private long lastClickTime = 0;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        if (debug) DebugLog.logDebug("ParentalPinFragment", this, "onCreateView");
        View result = inflateContent(R.layout.parental_pin_view, container, inflater);
        ViewHelper vh = getContentHolder();

        onUiPrepared();

        authData = AuthData.loadCurrent();
        kidsSwitch = (SilentSwitchCompat) vh.findView(R.id.kids_selector);
        parentalSwitch = (SilentSwitchCompat) vh.findView(R.id.require_parental_selector);
        kidsSwitch.setOnCheckedChangeListener(this);
        parentalSwitch.setOnCheckedChangeListener(this);
        // Update checked
        kidsSwitch.setCheckedSilently(authData.getKidsMode());
        parentalSwitch.setCheckedSilently(authData.getActiveParental());
        vh.setOnClickListeners(this, R.id.lock_channel_layout, R.id.change_parental_level, R.id.change_parental_pin);
        // restore temporary data
        if (savedState != null) {
            // If a PIN check was in flight when state was saved, it is reissued here with the
            // saved PIN, and the result reaches onResult as usual.
            this.selectorItemData = savedState.getBundle("SELECTOR_ITEM_DATA");
            if (savedState.getBoolean("IS_NEED_TO_REMAKE")) {
                getNavigator().dismiss();
                this.pendingRequest = ParentalControl.getInstance().checkPin(savedState.getString("PIN_VALUE"), this);
            }
        }
        // These registrations last until onDestroy(), which clears both callbacks and removes delayedTask.
        ParentalControl.getInstance().setPinCallback(this);
        ParentalControl.getInstance().setChangePinCallback(this);
        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ParentalControl.getInstance().setPinCallback((ResultListener) null);
        ParentalControl.getInstance().setChangePinCallback((ResultListener) null);
        // Drops a channel reload that was posted but has not run yet, so it does not fire after
        // the fragment is gone.
        mainHandler.removeCallbacks(delayedTask);
    }

    /**
     * A field counts as empty only when it is exactly "", so whitespace passes. The navigator is
     * dismissed only when all three fields are filled.
     */
    private boolean allFieldsFilled() {
        String oldPin = this.oldPinInput.getText().toString();
        String newPin = this.newPinInput.getText().toString();
        String cNewPin = this.confirmPinInput.getText().toString();
        if ("".equals(oldPin) || "".equals(newPin) || "".equals(cNewPin)) {
            return false;
        }
        getNavigator().dismiss();
        return true;
    }

    /**
     * The checks run in order: first old equals new, then new equals confirmation. Example: old
     * 1234, new 1234, confirm 9999 gives the same-PIN toast, not the mismatch toast.
     */
    public boolean validatePins() {
        String oldPin = this.oldPinInput.getText().toString();
        String newPin = this.newPinInput.getText().toString();
        String confirmPin = this.confirmPinInput.getText().toString();
        boolean result = false;
        if (oldPin.equals(newPin)) {
            showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_same_pin));
        } else if (!newPin.equals(confirmPin)) {
            showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_missmatch));
        } else {
            result = true;
        }
        return result;
    }

    public String getOldPin() {
        return oldPinInput.getText().toString();
    }

    public String getNewPin() {
        return newPinInput.getText().toString();
    }

    public void clearPinFields() {
        oldPinInput.setText("");
        newPinInput.setText("");
        confirmPinInput.setText("");
    }

    /**
     * Acts only on IME_ACTION_GO. Validation runs before the fill check, so three empty fields (""
     * equals "") show the same-PIN toast, and "Fields are not filled" is not reached. It always
     * returns false, so the editor keeps its default handling.
     */
    @Override
    public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent keyEvent) {
        switch (actionId) {
            case EditorInfo.IME_ACTION_GO:
                if (debug) DebugLog.logDebug("ParentalPinFragment", this, "onEditorAction");
                if (validatePins()) {
                    if (allFieldsFilled()) {
                        submitButton.setEnabled(true);
                        // The change request is sent before the fields are cleared, so the getters
                        // still read the typed PINs.
                        lastRequest = ParentalControl.getInstance().changePin(this.getNewPin(), this.getOldPin(), this);
                        clearPinFields();
                        getNavigator().dismiss();
                    } else {
                        showToast("Fields are not filled");
                    }
                }
                return false;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (debug) DebugLog.logDebug("ParentalPinFragment", this, "onClick");
        // A second click within 500 ms of the last one is ignored.
        if (SystemClock.elapsedRealtime() - lastClickTime < 500) //avoid firing the event twice
            return;
        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.lock_channel_layout:
                // Marks the lock-channel path. After a successful PIN check, onResult opens
                // ChannelListFragment instead of changing switches.
                selectorItemData = new Bundle();
                selectorItemData.putBoolean("IS_LOCKED_SELECTED", true);
                showPinDialog(selectorItemData);
                break;
            case R.id.change_parental_level:
                // The level and PIN screens open through the navigator, each with an empty bundle.
                getNavigator().startActivityAnimated(ChangeParentalLevelFragment.class, "ChangeParentalLevelFragment", new Bundle(), true);
                break;
            case R.id.change_parental_pin:
                getNavigator().startActivityAnimated(ChangeParentalPinFragment.class, "ChangeParentalPinFragment", new Bundle(), true);
                break;
        }
    }

    @Override
    public void onResult(Task task, boolean success) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(()-> {
                if(!success) {
                    handleError(task.getError());
                    // Change-PIN result: status 403 shows the failure message, 200 shows the
                    // success message, and an error response returns without a dialog. A result
                    // that is not an HTTP response but is not null shows its data string.
                    if (ParentalControl.getInstance().isChangePinRequest(task)) {
                        getNavigator().restart();
                        resetPinFields();
                        if (task.isSuccessful()) {
                            TypedValue2 result = (TypedValue2) task.getResult();
                            if (result instanceof HttpResponse) {
                                HttpResponse hr = ((HttpResponse) result);
                                int code = -1;
                                getNavigator().restart();
                                code = hr.getStatusCode();
                                if (hr.isError()) {
                                    return;
                                } else if (code == 403) {
                                    showMessageDialog(MainApp.getAppResources().getString(R.string.change_pins_settings_fail));
                                } else if (code == 200) {
                                    showMessageDialog(MainApp.getAppResources().getString(R.string.change_pins_settings_success));
                                }
                                return;
                            } else if (result != null) {
                                getNavigator().restart();
                                showMessageDialog(result.getDataString());
                                return;
                            }
                            this.lastRequest = null;
                        }
                    }
                    if (pendingRequest == task) {
                        if (task.isSuccessful() && task.getResult() instanceof HttpResponse) {
                            int code = ((HttpResponse) task.getResult()).getStatusCode();
                            getNavigator().restart();
                            if (code == 200) {
                                boolean isLockedChannelSelected;
                                // The flag comes from the dialog's fragment data when it has any,
                                // and from selectorItemData otherwise.
                                if (ParentalPinDialog.getInstance().getFragmentData() != null) {
                                    isLockedChannelSelected = ParentalPinDialog.getInstance().getFragmentData().getBoolean("IS_LOCKED_SELECTED");
                                } else {
                                    isLockedChannelSelected = selectorItemData.getBoolean("IS_LOCKED_SELECTED");
                                }
                                // Lock-channel path: the PIN dialog is dismissed and removed, with
                                // state loss allowed, and then ChannelListFragment is opened.
                                if (isLockedChannelSelected) {
                                    if (getActivity() != null) {
                                        DialogFragment fragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
                                        if (fragment != null) {
                                            fragment.dismiss();
                                            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                            ft.remove(fragment);
                                            ft.commitAllowingStateLoss();
                                        }
                                    }
                                    if(getActivity() != null){
                                        getActivity().runOnUiThread(() -> getNavigator().startActivityAnimated(ChannelListFragment.class, "ChannelListFragment", new Bundle(), true));
                                    }
                                } else {
                                    // Load data
                                    boolean isKids;
                                    boolean isParental;
                                    boolean isMainItem;

                                    if(ParentalPinDialog.getInstance().getFragmentData() != null){
                                        isKids = ParentalPinDialog.getInstance().getFragmentData().getBoolean("SELECTOR_ITEM_KIDS");
                                        isParental = ParentalPinDialog.getInstance().getFragmentData().getBoolean("SELECTOR_ITEM_PARENTAL");
                                        isMainItem = ParentalPinDialog.getInstance().getFragmentData().getBoolean("SELECTOR_ITEM");
                                    } else {
                                        isKids = selectorItemData.getBoolean("SELECTOR_ITEM_KIDS");
                                        isParental = selectorItemData.getBoolean("SELECTOR_ITEM_PARENTAL");
                                        isMainItem = selectorItemData.getBoolean("SELECTOR_ITEM");
                                    }
                                    // Update memory state
                                    AuthData authData = AuthData.loadCurrent();
                                    authData.setKidsMode(isKids);
                                    authData.setActiveParental(isParental);
                                    // Update GUI
                                    boolean finalIsKids = isKids;
                                    boolean finalIsParental = isParental;
                                    getActivity().runOnUiThread(() -> {
                                        kidsSwitch.setCheckedSilently(finalIsKids);
                                        parentalSwitch.setCheckedSilently(finalIsParental);
                                    });
                                    getNavigator().restart();
                                    // Only the kids switch sets SELECTOR_ITEM to true. It triggers
                                    // a cache clear, a new session, and a channel reload 500 ms
                                    // later. delayedTask is kept in a field so onDestroy() can remove it.
                                    if (isMainItem) {
                                        AppUtils.invalidateCache();
                                        SessionManager.INSTANCE.startSession();
                                        delayedTask = () -> {
                                            TaskGetTvChannels.getInstance(this).execute();
                                        };
                                        mainHandler.postDelayed(delayedTask, 500);
                                    }
                                    // Recreated before the dialog is reset, removed, and the
                                    // activity's lifecycle helper is refreshed.
                                    ParentalControl.recreate();
                                    if (getActivity() != null) {
                                        getActivity().runOnUiThread(() -> {
                                            ParentalPinDialog.getInstance().resetState();
                                            // Close fragment and open new one
                                            DialogFragment fragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
                                            if (fragment != null) {
                                                fragment.dismiss();
                                                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                                ft.remove(fragment);
                                                ft.commitAllowingStateLoss();
                                            }
                                            ((MainActivity) getActivity()).getLifecycleHelper().refresh();
                                        });
                                    }
                                }
                            }
                            // This check runs after the 200 branch. A status of 400 or 403 shows
                            // the wrong-PIN toast and clears the dialog's PIN, while other codes
                            // such as 500 show nothing. Any HTTP response clears pendingRequest.
                            if (code == 400 || code == 403) {
                                showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
                                ParentalPinDialog.getInstance().clearPin();
                            }
                            pendingRequest = null;
                        } else if (task.isSuccessful()) {
                            showToast(MainApp.getAppResources().getString(R.string.server_error_with_try_again));
                        }
                    }
                }
            });
        }
    }

    /**
     * Posts an ErrorDialogFragment with an empty title and empty negative text, tagged
     * "DialogView". The item_button_pozitive case in the dialog callback removes that dialog.
     */
    public void showMessageDialog(String message) {
        if (debug) DebugLog.logDebug("ParentalPinFragment", this, "showLoadingDialog");
        getActivity().runOnUiThread(() -> {
            ErrorDialogFragment errDialog = ErrorDialogFragment.newInstance();
            errDialog.setTexts("", message,
                    MainApp.getAppResources().getString(R.string.pozitive_button_text_second), "");
            errDialog.setArgs(getTag(), new Bundle());
            errDialog.show(getActivity().getSupportFragmentManager(),
                    "DialogView");
        });
    }

    private void resetPinFields() {
        // This screen's layout holds no PIN fields; a change-PIN result still arrives here.
        if (this.oldPinInput == null) {
            return;
        }
        this.oldPinInput.setText("");
        this.newPinInput.setText("");
        this.confirmPinInput.setText("");
    }

    /**
     * Uses wall-clock milliseconds with a 50 ms window, so a second change within 50 ms opens no
     * second dialog.
     */
    private long lastChangeTime;

    @Override
    public void onCheckedChanged(CompoundButton cButton, boolean checked) {
        if (!(System.currentTimeMillis() - lastChangeTime < 50)) //avoid firing the event twice
        {
            lastChangeTime = System.currentTimeMillis();
            selectorItemData = new Bundle();

            if (cButton == kidsSwitch) {
                selectorItemData.putBoolean("SELECTOR_ITEM_KIDS", cButton.isChecked());
                selectorItemData.putBoolean("SELECTOR_ITEM_PARENTAL", parentalSwitch.isChecked());
                selectorItemData.putBoolean("SELECTOR_ITEM", true);
            } else if (cButton == parentalSwitch) {
                selectorItemData.putBoolean("SELECTOR_ITEM_PARENTAL", cButton.isChecked());
                selectorItemData.putBoolean("SELECTOR_ITEM_KIDS", kidsSwitch.isChecked());
                selectorItemData.putBoolean("SELECTOR_ITEM", false);
            }
            selectorItemData.putBoolean("IS_LOCKED_SELECTED", false);
            showPinDialog(selectorItemData);
        }
    }

    private Runnable delayedTask;

    /**
     * Removes any dialog already shown under "ParentalPinDialogView", then shows the singleton
     * dialog with the new data. Any exception is only logged, so no dialog appears in that case.
     */
    public void showPinDialog(Bundle data) {
        try {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
            if (fragment != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.remove(fragment);
                transaction.commit();
            }
            ParentalPinDialog mIconBottomSheet1 = ParentalPinDialog.getInstance();
            mIconBottomSheet1.setFragmentData("SettingsTabFragment", data);
            mIconBottomSheet1.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
        }catch(Exception e){
            DebugLog.logError("ParentalPinFragment", e.toString());
        }
    }

    @Override
    public void onResult(String action, Bundle data) {
        super.onResult(action, data);
        if (this.authData == null) {
            this.authData = AuthData.loadCurrent();
        }
        int actionId = data.getInt(ParentalPinDialog.responseKey, -1);
        if (actionId == -1) actionId = data.getInt("RETURN_STATE");
        switch (actionId) {
            // The positive button starts a PIN check only for a non-empty PIN while the network is
            // up. Without a network, the dialog's PIN is cleared and no request is made.
            case R.id.button_pozitive: {
                String pin = data.getString(ParentalPinDialog.pinKey);
                if (AppUtils.isEmpty(pin)) {
                    showToast("Field is empty");
                } else if (!AppUtils.isNetworkAvailable()) {
                    ParentalPinDialog.getInstance().clearPin();
                    showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
                    return;
                } else {
                    getNavigator().dismiss();
                    this.pendingRequest = ParentalControl.getInstance().checkPin(pin, this);
                }
            }
            break;
            // The confirm button of the message dialog removes the fragment tagged "DialogView".
            case R.id.item_button_pozitive:{
                Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag("DialogView");
                if (dialog != null) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.remove(dialog);
                    transaction.commit();
                }
            }
            break;
            default: {
                // Dialog had been braked
                kidsSwitch.setCheckedSilently(authData.getKidsMode());
                parentalSwitch.setCheckedSilently(authData.getActiveParental());
            }
            break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (this.pendingRequest != null) {
            getNavigator().restart();
            this.pendingRequest.cancel(true);
            this.pendingRequest = null;
            outState.putBoolean("IS_NEED_TO_REMAKE", true);
            outState.putString("PIN_VALUE", selectorItemData.getString(ParentalPinDialog.pinKey));
        }
        outState.putBundle("SELECTOR_ITEM_DATA", selectorItemData);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean handleBackPressed() {
        if (debug) DebugLog.logDebug("ParentalPinFragment", this, "onBackPressed");
        return true;
    }

    @Override
    public void onUiPrepared() {
        MainActivity ma = (MainActivity) getActivity();
        // The null check on the activity makes this safe to call while detached. It sets the
        // chrome on the activity itself and hides the TV filter.
        if (ma != null && !ma.getLifecycleHelper().isDestroyed()) {
            ma.setTimerEnabled(true);
            ma.setNightModeValue(0);
            ma.setHidden(true);
            ma.clearBackStack();
            ma.showMessage(this.title);
            ma.setTvFilterVisible(false);
        }
    }
}
