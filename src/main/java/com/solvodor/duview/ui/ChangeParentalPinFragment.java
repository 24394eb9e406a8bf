/*
 * Runs the change-PIN form: an old PIN, a new PIN and a confirmation. The done button and the GO
 * action on the confirmation field both run fieldsFilled, then validateNewPin, then
 * ParentalControl.changePin, and clear the fields only after the PINs have been read. If saved
 * state says so, onCreateView also reruns a PIN check with a saved PIN value. While the view
 * exists the fragment is registered with ParentalControl as both PIN and change-PIN callback.
 * onResult does its work on the UI thread and branches on status codes, separately for the change
 * and for the PIN check.
 */
package com.solvodor.duview.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.SessionManager;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ErrorDialogFragment;
import com.solvodor.duview.utils.ParentalPinDialog;

/**
 * Lets the user change the parental PIN. The old PIN, the new PIN and its confirmation are checked
 * locally, then sent through ParentalControl.changePin. Results for both PIN changes and PIN
 * checks arrive in onResult.
 */
public class ChangeParentalPinFragment extends WatchNowFragment implements View.OnClickListener, TextView.OnEditorActionListener, ResultListener, ResultCallback2 {
    private Button doneButton;
    /**
     * Task returned by changePin. It is only cleared in the change-error path of onResult.
     */
    public Task pendingRequest;
    /**
     * Task returned by the PIN check started from saved state. onResult clears it on any status
     * other than 400 or 403.
     */
    private Task changeTask;
    private boolean canSubmit;
    private Bundle selectorItemData;
    private EditText confirmPinField;
    private EditText newPinField;
    private EditText oldPinField;

    public ChangeParentalPinFragment() {
        this.canSubmit = true;
    }

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        if (loggingEnabled) {
            DebugLog.logDebugValue("ChangeParentalPinFragment", this, "onCreateView");
        }
        View view = this.inflateContent(R.layout.change_parental_pin, viewGroup, layoutInflater);
        final ViewHelper helper = this.getContentHolder();
        // Called after inflation and before the fields are looked up; it only configures the
        // navigator and activity.
        this.onUiPrepared();
        this.oldPinField = (EditText) helper.findView(R.id.old_parental_pin);
        this.newPinField = (EditText) helper.findView(R.id.new_parental_pin);
        this.confirmPinField = (EditText) helper.findView(R.id.re_new_parental_pin);
        // Raw input type 3 is InputType.TYPE_CLASS_PHONE, so all three fields get a digit keypad.
        this.oldPinField.setRawInputType(3);
        this.newPinField.setRawInputType(3);
        this.confirmPinField.setRawInputType(3);
        // Only the confirmation field listens for editor actions, so GO on the earlier fields does
        // not submit.
        this.confirmPinField.setOnEditorActionListener(this);
        this.doneButton = (Button) helper.findView(R.id.btn_done);
        helper.setOnClickListeners(this, new int[]{R.id.btn_done});
        // bundle is the saved instance state. When IS_NEED_TO_REMAKE is set, the PIN stored under
        // PIN_VALUE is checked again and the answer comes back through onResult.
        if (bundle != null) {
            this.selectorItemData = bundle.getBundle("SELECTOR_ITEM_DATA");
            if (bundle.getBoolean("IS_NEED_TO_REMAKE")) {
                this.getNavigator().dismiss();
                this.changeTask = ParentalControl.getInstance().checkPin(bundle.getString("PIN_VALUE"), this);
            }
        }
        // Registered here and cleared again in onDestroyView, so ParentalControl stops calling back once
        // the screen is hidden.
        ParentalControl.getInstance().setPinCallback(this);
        ParentalControl.getInstance().setChangePinCallback(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // The keyboard is hidden while the activity is still reachable, before the callbacks are
        // unregistered.
        hideKeyboard(this.getActivity());
        super.onDestroyView();
        ParentalControl.getInstance().setPinCallback(null);
        ParentalControl.getInstance().setChangePinCallback(null);
    }

    @Override
    public void onClick(final View view) {
        if (loggingEnabled) {
            DebugLog.logDebugValue("ChangeParentalPinFragment", this, "onClick");
        }
        if (view.getId() == R.id.btn_done) {
            if (this.fieldsFilled()) {
                if (this.validateNewPin()) {
                    // changePin takes the new PIN first and the old PIN second. Both are read
                    // before resetFields empties the fields.
                    this.pendingRequest = ParentalControl.getInstance().changePin(this.getNewPin(), this.getOldPin(), this);
                    this.resetFields();
                    this.getNavigator().dismiss();
                    hideKeyboard(this.getActivity());
                }
            } else {
                this.showToast("Fields are not filled");
            }
        }
    }

    public static void hideKeyboard(final Activity activity) {
        final InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        View currentFocus;
        if ((currentFocus = activity.getCurrentFocus()) == null) {
            currentFocus = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

    /**
     * All three fields must be non-empty. Whitespace counts as content here.
     */
    private boolean fieldsFilled() {
        return !"".equals(this.oldPinField.getText().toString()) && !"".equals(this.newPinField.getText().toString()) && !"".equals(this.confirmPinField.getText().toString());
    }

    /**
     * The old PIN must be exactly 4 characters, the new PIN must differ from the old one, and the
     * confirmation must match the new PIN. Any failure shows a toast and empties all three fields.
     * For example, old "1234", new "5678" and confirm "5679" gives the mismatch toast and returns
     * false. The new PIN's length is not checked here; a server 400 is shown as the four-digit
     * message in onResult.
     */
    public boolean validateNewPin() {
        boolean b = false;
        // The two comparisons together mean the length is anything but 4.
        if (this.oldPinField.getText().toString().length() < 4 || this.oldPinField.getText().toString().length() > 4) {
            this.showToast(MainApp.getAppResources().getString(R.string.four_digits_pin_actual));
            this.resetFields();
            this.oldPinField.requestFocus();
        } else {
            final String string = this.oldPinField.getText().toString();
            final String string2 = this.newPinField.getText().toString();
            final String string3 = this.confirmPinField.getText().toString();
            if (string.equals(string2)) {
                this.showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_same_pin));
                this.resetFields();
            } else if (string2.equals(string3)) {
                b = true;
            } else {
                this.showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_missmatch));
                this.resetFields();
            }
        }
        return b;
    }

    public String getOldPin() {
        return this.oldPinField.getText().toString();
    }

    public String getNewPin() {
        return this.newPinField.getText().toString();
    }

    /**
     * Unlike clearInputs, this also moves focus back to the old-PIN field.
     */
    public void resetFields() {
        this.oldPinField.setText("");
        this.newPinField.setText("");
        this.confirmPinField.setText("");
        this.oldPinField.requestFocus();
    }

    @Override
    public boolean onEditorAction(final TextView textView, final int n, final KeyEvent keyEvent) {
        // Action 2 is EditorInfo.IME_ACTION_GO. This path also enables the done button but does
        // not hide the keyboard, unlike onClick.
        if (n == 2) {
            if (loggingEnabled) {
                DebugLog.logDebugValue("ChangeParentalPinFragment", this, "onEditorAction");
            }
            if (this.fieldsFilled()) {
                if (this.validateNewPin()) {
                    this.doneButton.setEnabled(true);
                    this.pendingRequest = ParentalControl.getInstance().changePin(this.getNewPin(), this.getOldPin(), this);
                    this.resetFields();
                    this.getNavigator().dismiss();
                }
            } else {
                this.showToast("Fields are not filled");
            }
        }
        return false;
    }

    @Override
    public void onResult(final Task task, final boolean b) {
        if (this.getActivity() != null) {
            if (task.hasError() && !MainApp.isNetworkConnected()) {
                this.getNavigator().restart();
                this.showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
            } else {
                this.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!b) {
                            // Change-PIN errors: handled responses stop here, 403 reports failure,
                            // 200 success, 400 the four-digit rule, and 500 the server's own
                            // message; any other HTTP code shows nothing. Non-HTTP errors show the
                            // error's data string.
                            if (ParentalControl.getInstance().isChangePinRequest(task)) {
                                ChangeParentalPinFragment.this.getNavigator().restart();
                                ChangeParentalPinFragment.this.clearInputs();
                                if (task.hasError()) {
                                    ChangeParentalPinFragment.this.handleError(task.getError());
                                    final TypedValue2 response = task.getError();
                                    if (response instanceof HttpResponse) {
                                        final HttpResponse httpResponse = (HttpResponse) response;
                                        ChangeParentalPinFragment.this.getNavigator().restart();
                                        final int statusCode = httpResponse.getStatusCode();
                                        if (httpResponse.isHandled()) {
                                            return;
                                        }
                                        if (statusCode == 403) {
                                            ChangeParentalPinFragment.this.showMessage(MainApp.getAppResources().getString(R.string.change_pins_settings_fail));
                                            return;
                                        }
                                        if (statusCode == 200) {
                                            ChangeParentalPinFragment.this.showMessage(MainApp.getAppResources().getString(R.string.change_pins_settings_success));
                                            return;
                                        }
                                        if (statusCode == 400) {
                                            ChangeParentalPinFragment.this.showMessage(MainApp.getAppResources().getString(R.string.four_digits_pin));
                                            return;
                                        }
                                        if (statusCode == 500) {
                                            ChangeParentalPinFragment.this.showMessage(httpResponse.getErrorMessage());
                                        }
                                        return;
                                    }
                                    if (response instanceof TypedValue2) {
                                        ChangeParentalPinFragment.this.getNavigator().restart();
                                        ChangeParentalPinFragment.this.showMessage(task.getError().getDataString());
                                        return;
                                    }
                                    ChangeParentalPinFragment.this.pendingRequest = null;
                                }
                            }
                            // For a PIN check the code is read from the task's error value. A 200
                            // invalidates the cache, starts a new session, closes the PIN dialog
                            // both through ParentalPinDialog and the fragment manager, and posts
                            // recreate 500 ms later. A 400 or 403 shows the wrong-PIN toast.
                            if (ParentalControl.getInstance().isPinRequest(task) && task.hasError()) {
                                final int statusCode = ((HttpResponse) task.getError()).getStatusCode();
                                ChangeParentalPinFragment.this.getNavigator().restart();
                                if (statusCode == 200) {
                                    ChangeParentalPinFragment.this.canSubmit = true;
                                    ChangeParentalPinFragment.this.getNavigator().restart();
                                    AppUtils.invalidateCache();
                                    SessionManager.INSTANCE.startSession();
                                    ParentalPinDialog.getInstance().dismissDialog();
                                    if (ChangeParentalPinFragment.this.getActivity() != null) {
                                        final android.support.v4.app.DialogFragment pinDialog = (android.support.v4.app.DialogFragment) ChangeParentalPinFragment.this.getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
                                        if (pinDialog != null) {
                                            pinDialog.dismiss();
                                            ChangeParentalPinFragment.this.getActivity().getSupportFragmentManager().beginTransaction().remove(pinDialog).commitAllowingStateLoss();
                                        }
                                    }
                                    ChangeParentalPinFragment.this.mainHandler.postDelayed(ParentalControl::recreate, 500L);
                                }
                                if (statusCode == 400 || statusCode == 403) {
                                    ChangeParentalPinFragment.this.showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
                                    ParentalPinDialog.getInstance().clearPin();
                                } else {
                                    // Reached for every code except 400 and 403, including the 200
                                    // success case.
                                    ChangeParentalPinFragment.this.changeTask = null;
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Needs an attached activity, because getActivity() is used without a check.
     */
    public void showMessage(final String s) {
        if (loggingEnabled) {
            DebugLog.logDebugValue("ChangeParentalPinFragment", this, "showLoadingDialog");
        }
        new ErrorDialogFragment();
        final ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance();
        errorDialogFragment.setTexts("", s, MainApp.getAppResources().getString(R.string.pozitive_button_text_second), "");
        errorDialogFragment.setArgs(this.getTag(), new Bundle());
        errorDialogFragment.show(this.getActivity().getSupportFragmentManager(), "DialogView");
    }

    @Override
    public void onResult(final String s, final Bundle bundle) {
        super.onResult(s, bundle);
    }

    private void clearInputs() {
        this.oldPinField.setText("");
        this.newPinField.setText("");
        this.confirmPinField.setText("");
    }

    @Override
    public boolean handleBackPressed() {
        if (loggingEnabled) {
            DebugLog.logDebugValue("ChangeParentalPinFragment", this, "onBackPressed");
        }
        return true;
    }

    @Override
    public void onUiPrepared() {
        final MainActivity mainActivity = (MainActivity) this.getActivity();
        if (mainActivity != null && !mainActivity.getLifecycleHelper().isPaused()) {
            this.getNavigator().setTimerEnabled(true);
            this.getNavigator().clearBackStack();
            this.getNavigator().setNightModeValue(0);
            this.getNavigator().setHidden(true);
            this.getNavigator().showMessage("Change parental PIN");
            mainActivity.setTvFilterVisible(true);
        }
    }
}
