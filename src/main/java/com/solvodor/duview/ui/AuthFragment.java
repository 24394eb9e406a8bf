/*
 * Shows a login form, either as a full screen or as a modal dialog when the state bundle carries
 * PARAM_MODAL, and runs the sign-in flow. A login click reaches submitLogin, which reads the form
 * and starts an HttpTask in performAuthentication. The fragment is the ResultListener for that
 * task and for the nickname, parental-level and channel tasks it starts later, so every outcome
 * arrives in onResult. A successful AuthData result is stored and published, and the follow-up
 * tasks lead to deep-link or tab navigation, or to finishLogin in modal mode. The shared
 * pendingAuthRequest field marks which task is the login: saveViewStates cancels it, and onResume
 * resubmits the form from values kept in getState().
 */
package com.solvodor.duview.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.analytics.ContentListManager;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.NotificationItem;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.WatchlistManager;
import com.solvodor.duview.user.profile.NickNameTask;
import com.solvodor.duview.ui.common.MvpEasterEggImageView;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.watchnow.TaskGetTvChannels;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.ThrottledClickListener;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ErrorDialogFragment;

/**
 * All mode flags (PARAM_MODAL, PARAM_LOGGED_IN, PARAM_WAIT_FOR_CHANNELS, AUTH_DATA_AFTER_LOGIN)
 * are read from the inherited getState() bundle, so whoever opens this fragment sets them there.
 */
public class AuthFragment extends WatchNowFragment implements View.OnClickListener, ResultListener {
    private static final String FocusId = "focusID";
    private static final String PASS_VAL = "password_value";
    private static final String TAG = "AuthFragment";
    private static final String USER_VAL = "username_value";
    /**
     * Written by saveViewStates and read by onResume to decide whether to resubmit the form.
     */
    private static final String kIS_NEED_TO_REMAKE = "is_need_to_remake";
    /**
     * Copied once when the class loads, so later changes to DebugLog.debugLogging do not affect
     * logging here.
     */
    public static boolean debugEnabled = DebugLog.debugLogging;
    public static final int layoutDirection = DebugLog.traceEnabled ? 1 : -1;

    // instance variable
    MvpEasterEggImageView easterEggImage;
    private EditText passwordField;
    /**
     * Set by performAuthentication. Cleared when the login fails in onResult or is cancelled in
     * saveViewStates, and compared by identity to pick out the login response.
     */
    private HttpTask pendingAuthRequest;

    /**
     * Holds the state bundle captured in onCreateView. After the nickname result it is checked for
     * a deep link, and it is cleared once the link is followed so the link is not opened again.
     */
    private Bundle pendingArguments;
    /**
     * The last user name and password read from the form. They are saved into the state and
     * written back to the fields in onResume.
     */
    private String usernameValue = "";
    private String passwordValue = "";
    /**
     * Result of getChecked on the remember box. onResult treats 1 as checked when it sets the
     * remember flag.
     */
    private int rememberCheckState = 0;
    private boolean shouldRestore = true;
    private boolean needsRemake = false;

    // Cancels a running login so that it is repeated once the fragment resumes
    private void saveViewStates() {
        if (pendingAuthRequest != null) {
            // The flag tells onResume to submit the login again. Clearing the field means a late
            // result from the cancelled task no longer matches pendingAuthRequest in onResult.
            getState().putBoolean(kIS_NEED_TO_REMAKE, true);
            getNavigator().refreshMenu();
            pendingAuthRequest.cancel(true);
            pendingAuthRequest = null;
        } else {
            getState().putBoolean(kIS_NEED_TO_REMAKE, false);
        }

        // These literal keys are the same strings as PASS_VAL and USER_VAL, which onResume reads.
        getState().putString("password_value", passwordValue);
        getState().putString("username_value", usernameValue);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (debugEnabled)
            DebugLog.logDebugValue(TAG, this, "onSaveInstanceState");

        saveViewStates();
        // The id of the focused view is kept so restoreFocus can return focus to the same widget
        // after recreation.
        View currentFocusedView  = getActivity().getCurrentFocus();

        if (currentFocusedView != null)
        {
            int focusedViewId = currentFocusedView.getId();
            getState().putInt(FocusId, focusedViewId);
        }

        super.onSaveInstanceState(outState);
    }

    private void restoreFocus(Bundle savedInstanceState) {
        if (debugEnabled)
            DebugLog.logDebugValue(TAG, this, "onRestoreInstanceState");

        // -1 is the fallback when no focused view was recorded.
        int focusedViewId = savedInstanceState.getInt(FocusId, -1);
        View view = getContentHolder().findView(focusedViewId);

        if (view != null)
            view.requestFocus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (debugEnabled)
            DebugLog.logDebugValue(TAG, this, "onCreateView");

        View captureView = inflateContent(R.layout.auth_view, container, inflater);
        // When offline, the menu is refreshed before the rest of the setup.
        if (!AppUtils.isNetworkAvailable())
            getNavigator().refreshMenu();

        ViewHelper helper = getContentHolder();
        pendingArguments = getState();

        // Modal mode shows the close button and restores the details pane. Non-modal mode clears
        // the back stack so the login screen is the root.
        if (getState().getBoolean("PARAM_MODAL"))
        {
            ImageView xbutton = (ImageView) getContentHolder().findView(R.id.close_dialog);
            if (xbutton != null) {
                xbutton.setVisibility(View.VISIBLE);
                xbutton.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onThrottledClick(View v) {
                        AuthFragment.this.onClick(v);
                    }
                });
            }
            // Reset to false on each creation, so the listener only sees true after finishLogin
            // completes in this instance.
            getState().putBoolean("PARAM_LOGGED_IN", false);
            resetOrientation();
            MainActivity activity = (MainActivity) getActivity();
            // The details pane is shown again only if it was maximized and the lifecycle helper is
            // not busy.
            if ( !activity.getLifecycleHelper().isBusy() && ((MainActivity) getActivity()).getLifecycleHelper().hasMaximizedDetails()) {
                ((MainActivity) getActivity()).getLifecycleHelper().showDetails();
            }
        }
        else{
            getNavigator().clearBackStack();
        }

        onUiPrepared();

        // The login button, registration message and forgot-password text share one throttled
        // listener that routes to onClick, so rapid repeat taps are filtered.
        helper.setOnClickListeners(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                AuthFragment.this.onClick(v);
            }
        }, R.id.login_button, R.id.registration_message, R.id.log_in_txt);
        passwordField = (EditText) helper.findView(R.id.user_password);

        // prefill the form from the stored login data
        AuthData activeAuthData = AuthData.loadCurrent();
        String authUserName = activeAuthData.getAuthUser();
        // The remember box mirrors the stored flag. The user name is filled only when non-empty,
        // and the password field is never prefilled.
        helper.setChecked2(R.id.remember_check, activeAuthData.getRemember());

        if (!authUserName.isEmpty())
            helper.setText2(R.id.user_name, authUserName);

        if (savedInstanceState != null) {
            restoreFocus(savedInstanceState);
        }

        // Used in onResume and onPause, so those run only after this lookup.
        easterEggImage = (MvpEasterEggImageView) contentHolder.findView(R.id.user_image);

        // remove a log-off dialog that may still be attached
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        DialogFragment prev = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("LogOffDialogView");
        if (prev != null) {
            ft.remove(prev);
        }

        // Committed even when no log-off dialog was found.
        ft.commit();

        return captureView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The image is cleared on resume and released in onPause.
        easterEggImage.clearImage();
        AuthData activeAuthData = AuthData.loadCurrent();
        // Set to true only by saveViewStates when a login was in flight, so a normal resume skips
        // the block below.
        needsRemake = getState().getBoolean(kIS_NEED_TO_REMAKE, false);

        // repeat a login that was cancelled while saving the state
        if(needsRemake) {
            usernameValue = getState().getString(USER_VAL);
            passwordValue = getState().getString(PASS_VAL);
            getContentHolder().setText2(R.id.user_name, usernameValue);
            getContentHolder().setText2(R.id.user_password, passwordValue);

            // submitLogin re-reads the fields just filled, so the restored values go through the
            // same empty check as a click.
            submitLogin(activeAuthData);
        }
    }

    @Override
    public void onPause() {
        ((MainActivity) getActivity()).refreshMenu();
        getNavigator().refreshMenu();
        super.onPause();
        easterEggImage.release();
    }

    @Override
    public boolean handleBackPressed() {
        // Non-modal mode does nothing here and returns false, leaving the back press to the
        // caller.
        if (getState().getBoolean("PARAM_MODAL")) {
            ResultCallback2 callback = getListener();
            // When shown as a dialog, onDismiss reports the state to the listener.
            if (callback != null && getDialog() == null) {
                callback.onResult(getTag(), getState());
            }

            dismiss();
        }
        // Returns false in both modes, so the back press is never consumed here.
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        try {
            // Reports with the constant TAG, while handleBackPressed reports with getTag().
            if (getState().getBoolean("PARAM_MODAL")) {
                ResultCallback2 callback = getListener();
                if (callback != null) {
                    callback.onResult(TAG, getState());
                }

                dismiss();
            }
        } catch (Exception ex) {
            DebugLog.logError(TAG, "onDismiss" + ex);
        }
    }

    @Override
    public void onClick(View v) {
        if (debugEnabled)
            DebugLog.logDebugValue(TAG, this, "onClick");

        AuthData activeAuthData = AuthData.loadCurrent();

        switch (v.getId()) {
            case R.id.login_button:
                // Offline: a toast is shown and no request is made.
                if (!AppUtils.isNetworkAvailable()) {
                    this.showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
                } else {
                    MainActivity activity;

                    // With no result listener set, the details pane is hidden before the login
                    // starts.
                    if (isListenerUnset()) {
                        activity = (MainActivity) getActivity();
                        activity.getLifecycleHelper().hideDetails(true);
                    }

                    submitLogin(activeAuthData);
                }

                break;

            // Opens the registration page in an external browser through ACTION_VIEW.
            case R.id.registration_message:
                Uri registrationUri = Uri.parse("https://account.operator.example/servlet/portal/en/register1.html");
                Intent registrationIntent = new Intent(Intent.ACTION_VIEW, registrationUri);
                startActivity(registrationIntent);

                break;

            // Opens the password-recovery page the same way.
            case R.id.log_in_txt:
                Uri uri = Uri.parse("https://account.operator.example/servlet/portal/en/forgotpassword1.html");
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(i);
                break;

            // Hides the soft keyboard, then takes the same path as the back button, which
            // dismisses only in modal mode.
            case R.id.close_dialog:
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                handleBackPressed();
        }
    }

    /**
     * The remember value is not part of the request. onResult applies rememberCheckState to the
     * stored AuthData after success.
     */
    protected void performAuthentication(String userName, String password, int rmbrCheckValue) {
        if (debugEnabled)
            DebugLog.logDebugValue(TAG, this,"performAuthentication");

        RequestParams params = new RequestParams("1.0", "json");
        // The user name is sent with the account base URL and a slash in front of it; for example,
        // "alice" becomes base + "/alice".
        params.put("userName", AppConfig.getInstance().getAccountBaseUrl() + "/" + userName);
        params.put("password", password);

        // The task is kept so onResult can tell the login response apart from other tasks by
        // identity.
        this.pendingAuthRequest = new HttpTask(this,AuthData.class,
                AppConfig.getInstance().getApiUrl(), params);
        this.pendingAuthRequest.execute();

    }

    public void submitLogin(AuthData activeAuthData) {
        ViewHelper helperC = getContentHolder();
        // The fields are copied into the instance fields so onResult and saveViewStates can use
        // them after the request starts.
        rememberCheckState = helperC.getChecked(R.id.remember_check);
        usernameValue = helperC.getText2(R.id.user_name);
        passwordValue = helperC.getText2(R.id.user_password);

        // Both fields must be non-empty, but whitespace is not trimmed, so a single space counts
        // as filled.
        if (!usernameValue.equals("") && !passwordValue.equals("")) {
            // Dialogs are dismissed before the request is sent.
            getNavigator().dismiss();
            performAuthentication(usernameValue, passwordValue, rememberCheckState);
        }
        else {
            this.showToast("Fields are not filled");
        }

        // The keyboard is hidden whether or not a request was sent.
        hideKeyboard(getActivity());
        (getActivity()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Runs only in modal mode. With PARAM_WAIT_FOR_CHANNELS set, the first call clears the flag
     * and registers for the channel result. When that TaskGetTvChannels result arrives, onResult
     * calls this again and the else branch refreshes and dismisses.
     */
    private void finishLogin() {
        if (getState().getBoolean("PARAM_MODAL")) {
            if (getState().getBoolean("PARAM_WAIT_FOR_CHANNELS")) {
                getState().putBoolean("PARAM_WAIT_FOR_CHANNELS", false);
                TaskGetTvChannels.addCallback(this, false);
            } else {
                MainActivity activity = getNavigator();
                activity.getLifecycleHelper().refresh();
                // PARAM_LOGGED_IN is set only when a listener exists to receive it.
                if (getListener() != null) {
                    getNavigator().refreshMenu();
                    getState().putBoolean("PARAM_LOGGED_IN", true);
                }
                dismiss();
            }
        }
    }

    @Override
    public void onResult(Task task, boolean isImmediately) {
        // A result that arrives after the fragment has left its activity is dropped. The rest is
        // posted to the UI thread because it touches views and dialogs.
        if(getActivity() != null)
        {
            getActivity().runOnUiThread( () -> {
                getNavigator().dismissDialogs();
                if (task.hasError()) {
                    getNavigator().refreshMenu();
                    AnalyticsProfiler.PROFILER.onLoginFailed();

                    // Stays 0 unless the error is an HttpResponse, so non-HTTP errors skip the -1
                    // and 503 checks.
                    int statusCode=0;
                    TypedValue2 object = task.getError();
                    if(object instanceof HttpResponse) {
                        HttpResponse response = (HttpResponse) object;
                        statusCode = response.getStatusCode();
                    }

                    // Status -1 shows the no-connection dialog. Status 503, or an error whose text
                    // contains "404", shows the server-error dialog.
                    if (statusCode == -1) {
                        this.showDialog(MainApp.getAppResources().getString(R.string.internet_no_connection), task.getError().getDataString());
                    } else if (statusCode == 503) {
                        this.showDialog(MainApp.getAppResources().getString(R.string.server_errror_diag_title), MainApp.getAppResources().getString(R.string.server_errror_diag_description));
                    } else if (object.toString().contains("404")) {
                        this.showDialog(MainApp.getAppResources().getString(R.string.server_errror_diag_title), MainApp.getAppResources().getString(R.string.server_errror_diag_description));
                    } else if (task == pendingAuthRequest) {
                        this.showDialog(MainApp.getAppResources().getString(R.string.custom_dialog_title_error), MainApp.getAppResources().getString(R.string.wrong_auth_message));
                        passwordValue="";
                        passwordField.setText(passwordValue);
                    }

                    // A failed login stops here. A failed task of any other kind falls through to
                    // the dispatch below; for example, a failed NickNameTask still runs the
                    // navigation branch.
                    if (task == pendingAuthRequest) {
                        this.pendingAuthRequest = null;
                        return;
                    }
                }

                // The parental-level check comes first, so a level request is routed to
                // finishLogin before any type check.
                if (ParentalControl.getInstance().isLevelRequest(task)) {
                    finishLogin();
                } else if (task instanceof TaskGetTvChannels) {
                    finishLogin();
                } else if (task == pendingAuthRequest) {
                    AuthData result;
                    try {
                        result = (AuthData) task.getResult();
                    } catch (Exception e) {
                        e.printStackTrace();
                        result = null;
                    }

                    // A null result, including one whose cast failed, is ignored with no message.
                    if (result != null) {
                        getNavigator().performPlatformStatus();
                        ParentalControl.getInstance().destroy();
                        // Old preferences are cleared before the fresh fields are set. Then the
                        // data is published, saved and reloaded from preferences.
                        result.clearAuthPreferences();
                        result.setAnonymous(false);
                        result.setAuthUser(usernameValue);
                        result.setRemember(this.rememberCheckState == 1);
                        result.updateRetrievalTime();
                        result.publish();

                        result.saveToPreferences();
                        result.loadFromPreferences();

                        // The nickname result drives the deep-link or tab selection in the
                        // NickNameTask branch.
                        new NickNameTask(this).fetchNick();

                        WatchlistManager.INSTANCE.fetchIdList();
                        result.setFavoritesEnabled(result.loadFavoritesFlag());

                        AnalyticsProfiler.PROFILER.onLoginSuccess();

                        // Content lists are fetched only when the result carries counters.
                        if (!result.getCounters().isEmpty()) {
                            ContentListManager.getInstance((MainActivity) getActivity()).fetchAll();
                        }

                        getNavigator().finishLogin();

                        // The parental-level result comes back to onResult, which calls
                        // finishLogin.
                        ParentalControl.getInstance().fetchLevelWithCallback(this);
                    }
                } else if (task instanceof NickNameTask) {
                    // Runs only for the full-screen login. Modal mode leaves navigation to the
                    // listener through finishLogin.
                    if (!getState().getBoolean("PARAM_MODAL", false)) {
                        getNavigator().refreshMenu();
                        boolean pendingArgumentsIsEmpty = false;
                        if (pendingArguments != null) {
                            // For example, a non-empty AUTH_DATA_AFTER_LOGIN string becomes a
                            // NotificationItem. It opens the program page if isProgram is true,
                            // and the VOD page otherwise.
                            String notificationStream = pendingArguments.getString("AUTH_DATA_AFTER_LOGIN", "");
                            if (!notificationStream.isEmpty()) {
                                NotificationItem notificationItem = new NotificationItem(notificationStream);
                                if (notificationItem.isProgram())
                                    DeepLinkRouter.INSTANCE.prepareProgramPage(notificationItem);
                                else {
                                    DeepLinkRouter.INSTANCE.gotoVodPage(notificationItem);
                                }
                                pendingArguments.clear();
                                pendingArgumentsIsEmpty = true;
                            }
                        }
                        boolean hasDeepLink = pendingArgumentsIsEmpty;

                        // Without a deep link, tab 3 is selected when loadIs360Active is true, and
                        // tab 2 otherwise.
                        if (!hasDeepLink && !getState().getBoolean("PARAM_MODAL", false)) {
                            boolean tvList = AuthData.loadCurrent().loadIs360Active();
                            getNavigator().getController().selectTab(tvList ? 3 : 2, true);
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows an error dialog with one positive button and an empty second button text. Any
     * exception while showing it is printed and swallowed.
     */
    public void showDialog(String titleText, String descriptionText) {
        if (debugEnabled)
            DebugLog.logDebugValue(TAG, this, "showLoadingDialog");

        try {
            ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance();
            newFragment.setTexts(titleText, descriptionText, MainApp.getAppResources().getString(R.string.pozitive_button_text_second), "");
            newFragment.setArgs(getTag(), new Bundle());
            newFragment.show(getActivity().getSupportFragmentManager(), "DialogView");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Creates a fresh View when nothing has focus, so there is still a view whose window token can
     * be passed to the input manager.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View focusedView = activity.getCurrentFocus();
        if (focusedView == null) {
            focusedView = new View(activity);
        }
        inputMethodManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
    }

    @Override
    public void onDestroyView() {
        if (debugEnabled)
            DebugLog.logDebugValue(TAG, this, "onDestroyView");

        // Before the view goes away, the keyboard is hidden, dialogs are dismissed and the menu is
        // refreshed.
        hideKeyboard(getActivity());
        getNavigator().dismissDialogs();
        ((MainActivity) getActivity()).refreshMenu();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (debugEnabled)
            DebugLog.logDebugValue(TAG, this, "onDestroy");

        // The activity may already be gone here, so all cleanup is skipped when it is null.
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // The orientation is reset only on phones, and only while the details pane is
            // maximized.
            if (!MainApp.isTablet() && activity.getLifecycleHelper().hasMaximizedDetails()) {
                resetOrientation();
            }
            hideKeyboard(activity);
            activity.dismissDialogs();
            ((MainActivity) getActivity()).refreshMenu();
        }
        super.onDestroy();
    }

    /**
     * Runs only when the activity exists, is not busy and the login is full-screen. It enables the
     * timer, clears the back stack, shows the auth title and hides the TV filter.
     */
    @Override
    public void onUiPrepared() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && !activity.getLifecycleHelper().isBusy()) {
            if (!getState().getBoolean("PARAM_MODAL")) {
                getNavigator().setTimerEnabled(true);
                getNavigator().clearBackStack();
                getNavigator().showMessage(MyStuffFragment2.AUTH_TITLE);
                activity.setTvFilterVisible(false);
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        // The activity is read before super.onAttach runs, so it is checked for null.
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            activity.refreshMenu();
        }
        super.onAttach(context);
    }
}
