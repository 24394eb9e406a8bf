/*
 * A centred message dialog with a title, a message, a positive button and an optional negative
 * button. Its texts come from setTexts and its options from the bundle given to setArgs, and both
 * must be called before the view is created. Each button or a back press writes RETURN_STATE into
 * dialogData, reports to the fragment tagged FRAGMENT_TAG and to an optional ResultCallback2, then
 * dismisses the dialog. When DIALOG_FB_DATA is true, a Facebook LoginButton is wired up for the
 * positive button to trigger, and a SocialShareManager listener switches the image settings as the
 * login state changes. Creating the view also removes any fragment tagged "ParentalPinDialogView".
 */
package com.solvodor.duview.utils;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.social.SocialShareManager;
import com.facebook.login.widget.LoginButton;

import java.util.Collections;

public class ErrorDialogFragment extends DialogFragment implements View.OnClickListener {

    public static boolean debugEnabled = DebugLog.debugLogging;

    private String titleText;
    private String messageText;
    private String positiveText;
    private String negativeText;
    protected Bundle dialogData;
    protected boolean dialogVisible;
    private String dialogType;
    private Dialog loadingDialog;
    private ViewHelper dialogView;
    private ResultCallback2 resultCallback = null;
    /**
     * Default size in dp. showSizedDialog replaces both when dialogData holds SIZE_W.
     */
    private int dialogWidth = 300;
    private int dialogHeight = 275;
    private LoginButton loginButton;
    private boolean facebookData = false;
    /**
     * Loaded once in the constructor. The back handler, the login callback and sessionListener all
     * write to this object.
     */
    private AuthData appSettings;

    public static ErrorDialogFragment newInstance() {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        return fragment;
    }

    public ErrorDialogFragment() {
        appSettings =  AuthData.loadCurrent();
    }

    public void setTexts(String title, String message, String positive, String negative) {
        this.titleText = title;
        this.messageText = message;
        this.positiveText = positive;
        this.negativeText = negative;
    }

    /**
     * Keeps the caller's bundle itself and adds FRAGMENT_TAG to it. DIALOG_FB_DATA defaults to
     * false and DIALOG_TYPE to "". Returns this so calls can be chained.
     */
    public ErrorDialogFragment setArgs(String fragmentTag, Bundle dialogData) {
        this.dialogData = dialogData;
        this.dialogData.putString("FRAGMENT_TAG", fragmentTag);
        facebookData = this.dialogData.getBoolean("DIALOG_FB_DATA", false);
        dialogType = this.dialogData.getString("DIALOG_TYPE", "");
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        if (debugEnabled) {
            DebugLog.logDebugValue("DialogView", this, "onCreateView");
        }

        View view = inflater.inflate(R.layout.error_dialog_message_view, container, false);
        dialogView = new ViewHelper(view);

        // dismiss the parental pin dialog when an error is shown
        try {
            // A commit after the activity has saved its state throws IllegalStateException. The
            // catch logs it and the error dialog still opens.
            android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
            android.support.v4.app.Fragment parentalCtrl = fm.findFragmentByTag("ParentalPinDialogView");
            if (parentalCtrl != null) {
                FragmentTransaction trans = fm.beginTransaction();
                trans.remove(parentalCtrl);
                trans.commit();
            }
        } catch (Exception e) {
            DebugLog.logError("DialogView", e.toString());
        }


        // Restored texts default to "". The bundle, type and Facebook flag come back from the keys
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            titleText = savedInstanceState.getString("DIALOG_TITLE_MSG", "");
            messageText = savedInstanceState.getString("DIALOG_MSG", "");
            positiveText = savedInstanceState.getString("DIALOG_BTN_POZ_MSG", "");
            negativeText = savedInstanceState.getString("DIALOG_BTN_NEG_MSG", "");
            dialogData = savedInstanceState.getBundle("DIALOG_DATA");
            dialogType = savedInstanceState.getString("DIALOG_TYPE", "");
            facebookData = savedInstanceState.getBoolean("DIALOG_FB_DATA", false);
        }
        dialogView.setText2(R.id.dlg_title, titleText);

        dialogView.setText2(R.id.dlg_message, messageText);

        TextView tv = (TextView) dialogView.findView(R.id.dlg_message);
        // Makes a long message scroll inside the fixed-height dialog instead of being clipped.
        tv.setMovementMethod(ScrollingMovementMethod.getInstance());

        dialogView.findView(R.id.dlg_message).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
        dialogView.findView(R.id.dlg_message).setVerticalScrollBarEnabled(true);


        dialogView.setText2(R.id.item_button_pozitive, positiveText);

        // An empty negative text hides that button. INVISIBLE keeps its space, so the positive
        // button does not move.
        if (negativeText.isEmpty()) {
            dialogView.setVisibility(R.id.item_button_negative, View.INVISIBLE);
        } else {
            dialogView.setText2(R.id.item_button_negative, negativeText);
        }

        // This listener is removed in onDestroyView and again in dismissDialog.
        if (facebookData) {
            SocialShareManager.INSTANCE.addListener(sessionListener);

            loginButton = (LoginButton) dialogView.findView(R.id.login_button);
            loginButton.setPublishPermissions(Collections.singletonList("publish_actions"));
            // On success, the profile is fetched with the new token and the first-login flag is
            // cleared. Cancel is ignored and an error is only logged.
            loginButton.registerCallback(SocialShareManager.INSTANCE.getCallbackManager(), new com.facebook.FacebookCallback<com.facebook.login.LoginResult>() {
                @Override
                public void onSuccess(com.facebook.login.LoginResult loginResult) {
                    SocialShareManager.INSTANCE.fetchUserProfile(loginResult.getAccessToken());
                    appSettings.setFirstLogin(false);
                    appSettings.setFbImageEnabled(true);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onError(com.facebook.FacebookException error) {
                    DebugLog.logDebug("DialogView", "Error on login");
                }
            });
        }
        // Both buttons go through onClick, which switches on the view id.
        dialogView.setOnClickListeners(this, new int[]{R.id.item_button_pozitive, R.id.item_button_negative});

        // Sizing happens while the view is being created.
        showSizedDialog();
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A back press takes the negative path: it clears the first-login flag when Facebook data
        // is set and reports through cancelDialog.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (facebookData) {
                    appSettings.setFirstLogin(false);
                }
                cancelDialog();
            }
        };
    }

    @Override
    public void onDestroyView() {
        SocialShareManager.INSTANCE.removeListener(sessionListener);
        super.onDestroyView();
    }

    public void setResultCallback(ResultCallback2 callback) {
        resultCallback = callback;
    }

    private void showSizedDialog() {

        if (debugEnabled) {
            DebugLog.logDebugValue("DialogView", this, "initLoadingFragment");
        }

        // Outside touches never close this dialog. The dp sizes are converted with the display
        // density, so 300 x 275 dp at density 2.0 becomes 600 x 550 px.
        loadingDialog = super.getDialog();
        if (loadingDialog != null) {
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            // SIZE_H is read whenever SIZE_W is present, so both must be stored as Integers.
            if (dialogData.containsKey("SIZE_W")) {
                dialogWidth = (int) dialogData.get("SIZE_W");
                dialogHeight = (int) dialogData.get("SIZE_H");
            }
            int pixelsWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dialogWidth, getActivity().getResources().getDisplayMetrics());
            int pixelsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dialogHeight, getActivity().getResources().getDisplayMetrics());

            Window window = loadingDialog.getWindow();
            assert window != null;

            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.gravity = Gravity.CENTER;
            window.setAttributes(windowParams);
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadingDialog.show();
            // The size is set after show so that it applies to the shown window.
            window.setLayout(pixelsWidth, pixelsHeight);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        outState.putBoolean("DIALOG_VISIBILITY", dialogVisible);
        outState.putString("DIALOG_TITLE_MSG", titleText);
        outState.putString("DIALOG_MSG", messageText);
        outState.putString("DIALOG_BTN_POZ_MSG", positiveText);
        outState.putString("DIALOG_BTN_NEG_MSG", negativeText);
        outState.putBundle("DIALOG_DATA", dialogData);
        outState.putString("DIALOG_TYPE", dialogType);
        outState.putBoolean("DIALOG_FB_DATA", facebookData);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View v) {
        // dismiss the parental pin dialog if it is showing
        android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
        // Any fragment under this tag is cast to ParentalPinDialog, so it must be of that type.
        android.support.v4.app.Fragment parentalCtrl = fm.findFragmentByTag("ParentalPinDialogView");
        if (parentalCtrl != null) {
            ((ParentalPinDialog) parentalCtrl).dismissDialog();
        }

        // commit() is queued, so the result handling below still runs even if the removed fragment
        // is this one.
        android.support.v4.app.Fragment dialog = getActivity().getSupportFragmentManager().findFragmentByTag("DialogView");
        if (dialog != null) {
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.remove(dialog);
            ft.commit();
        }

        switch (v.getId()) {
            case R.id.item_button_pozitive:
                dialogData.putInt("RETURN_STATE", v.getId());
                // DIALOG_TYPE is echoed back so the receiver can tell which dialog answered.
                dialogData.putString("DIALOG_TYPE", dialogType);
                if (dialogData != null) {
                    if (facebookData) {
                        // Marks a reload as pending and starts the Facebook login flow through the
                        // hidden button.
                        AuthData.loadCurrent().setReloadPending(true);
                        loginButton.performClick(); //go with facebook login
                    }


                    // On the positive path, the target is cast to MvpFragment. The negative path
                    // only checks for ResultCallback2.
                    MvpFragment fragment = (MvpFragment) getActivity().getSupportFragmentManager().findFragmentByTag(dialogData.getString("FRAGMENT_TAG"));
                    if (fragment != null) {
                        fragment.onResult(getTag(), dialogData);
                    }
                }
                if (resultCallback != null) {
                    resultCallback.onResult(getTag(), dialogData);
                    // Cleared after one call, so the callback fires at most once per dialog.
                    resultCallback = null;
                }
                dismissDialog();


                break;

            case R.id.item_button_negative:
                if (facebookData) {
                    appSettings.setFirstLogin(false);
                }
                cancelDialog();
                break;
        }
    }

    /**
     * Expects loadingDialog to be set. The reference is cleared after dismissal, and the share
     * listener is removed here as well.
     */
    protected void dismissDialog() {
        loadingDialog.cancel();
        loadingDialog.dismiss();
        loadingDialog = null;
        SocialShareManager.INSTANCE.removeListener(sessionListener);
    }

    /**
     * Reports RETURN_STATE as the negative button id, for back presses too. The target fragment is
     * notified only if it implements ResultCallback2.
     */
    private void cancelDialog() {
        if (dialogData != null) {
            dialogData.putInt("RETURN_STATE", R.id.item_button_negative);
            android.support.v4.app.Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(dialogData.getString("FRAGMENT_TAG"));
            if (fragment instanceof ResultCallback2) {
                ((ResultCallback2) fragment).onResult(getTag(), dialogData);
            }
        }
        if (resultCallback != null) {
            resultCallback.onResult(getTag(), dialogData);
            resultCallback = null;
        }

        dismissDialog();
    }

    /**
     * A login turns the Facebook image on and the plain image off. A logout reverses both.
     */
    private SocialShareManager.ShareListener sessionListener = new SocialShareManager.ShareListener() {

        @Override
        public void onStatusChanged(Boolean login, Boolean showInfo) {
            if (login) {
                appSettings.setFbImageEnabled(true);
                appSettings.setImageEnabled(false);
            } else {
                appSettings.setFbImageEnabled(false);
                appSettings.setImageEnabled(true);
            }
        }

        @Override
        public void onLoggedOut() {
        }
    };
}
