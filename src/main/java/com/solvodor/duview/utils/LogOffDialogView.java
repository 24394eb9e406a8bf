/*
 * Dialog fragment that asks the user to confirm either leaving the app or logging off. newInstance
 * stores the message, cancel-button flag and exit flag in the arguments; onCreate reads them, and
 * onCreateView re-reads them from saved state, binds the views with ButterKnife, applies the font
 * and shows the window at a fixed size. OK exits the app when the exit flag is set, and otherwise
 * clears the current user's favorites and history, resets the session, calls logout and clear on
 * the social-share and image-cache managers and switches the main activity to another tab. logOff
 * casts its host to MainActivity.
 */
package com.solvodor.duview.utils;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.solvodor.duview.R;
import com.solvodor.duview.app.FontCache;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.social.ImageCacheManager;
import com.solvodor.duview.ui.common.social.SocialShareManager;
import com.solvodor.duview.uirevamp.MainActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LogOffDialogView extends DialogFragment {

    /**
     * Filled in by LogOffDialogView_ViewBinding when onCreateView binds, and set back to null by
     * unbind.
     */
    @BindView(R.id.dlg_text)
    TextView dlgMessageView;
    @BindView(R.id.button_pozitive)
    Button positiveButtonView;
    @BindView(R.id.button_negative)
    Button cancelButtonView;

    private boolean dialogVisible;
    private Unbinder unbinder;

    /**
     * The fragment in content_frame, cast to MvpFragment; looked up in onCreateView and again in
     * logOff if still null.
     */
    private MvpFragment contentFragment;
    /**
     * Defaults to true, the same default onCreate uses when the argument is missing.
     */
    private boolean showCancelButton = true;
    private static final boolean debug = DebugLog.debugLogging;
    private String message;
    /**
     * Chooses what OK does: exit the application when true, log off when false.
     */
    private boolean exitOnConfirm = false;

    /**
     * @param showCancelButton Verifies if the cancel button should be shown
     * @param message Message to be shown on dialog
     * @param exit True when confirming the dialog exits the application
     */
    public static LogOffDialogView newInstance(boolean showCancelButton, String message, Bundle progress, boolean exit) {
        LogOffDialogView dialog = new LogOffDialogView();
        Bundle args = new Bundle();
        // These keys must match the ones read in onCreate and onCreateView and written in
        // onSaveInstanceState.
        args.putBoolean("is_for_exit", exit);
        args.putBoolean("CANCEL_BTN", showCancelButton);
        args.putString("MESSAGE", message);
        args.putBundle("DIALOG_BUNDLE", progress);
        dialog.setArguments(args);
        return dialog;
    }

    /** The message, cancel button and exit flag that newInstance put in the arguments. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the defaults stay: cancel button shown, no message, and OK logs off.
        if (args != null) {
            showCancelButton = args.getBoolean("CANCEL_BTN", true);
            message = args.getString("MESSAGE");
            exitOnConfirm = args.getBoolean("is_for_exit", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debug)
            DebugLog.logDebugValue(LogOffDialogView.class.getSimpleName(), this, "onCreateView");
        View view = inflater.inflate(R.layout.dialog_message_view, container, false);

        // Views must be bound before the typeface and text calls below; the unbinder is released
        // in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        Typeface font = FontCache.getTypeface("fonts/DuCoHeadlineArabic_Lt.ttf", getContext());

        dlgMessageView.setTypeface(font);
        cancelButtonView.setTypeface(font);
        positiveButtonView.setTypeface(font);

        contentFragment = (MvpFragment) this.getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // After recreation the saved values override the arguments; onSaveInstanceState always
        // writes all three keys, so the default-free getBoolean still finds CANCEL_BTN.
        if (savedInstanceState != null) {
            showCancelButton = savedInstanceState.getBoolean("CANCEL_BTN");
            message = savedInstanceState.getString("MESSAGE");
            exitOnConfirm = savedInstanceState.getBoolean("is_for_exit", false);
        }
        // A null message leaves the layout's own text in place.
        if(message != null){
            dlgMessageView.setText(message);
        }
        if (!showCancelButton) {
            cancelButtonView.setVisibility(View.GONE);
        }
        showDialog();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the bound view fields so the destroyed view hierarchy is not referenced; a second
        // unbind would throw.
        unbinder.unbind();
    }

    /**
     * Configures and shows the dialog window.
     */
    private void showDialog() {
        if (debug)
            DebugLog.logDebugValue(LogOffDialogView.class.getSimpleName(), this,
                                     "initLoadingFragment");

        // Null when the fragment is not shown as a dialog, in which case no window setup is done.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);
            // The title feature must be dropped before the dialog's content view is set, which
            // DialogFragment does after onCreateView returns.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // 300dp in pixels
            int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,300, getActivity().getResources()
                .getDisplayMetrics());

            Window window = dialog.getWindow();

            WindowManager.LayoutParams wlp = window.getAttributes();

            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);
            // Replaces the default window background with a transparent one, so only the inflated
            // layout is drawn.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            dialog.show();
            // The size is applied after show; height is half the width, so at a density of 2.0 the
            // window is 600 by 300 pixels.
            window.setLayout(width, (width / 2));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved with the message and flags so onCreateView can restore them after recreation.
        outState.putBoolean("dialogVisibility", this.dialogVisible);
        outState.putString("MESSAGE",message);
        outState.putBoolean("CANCEL_BTN",showCancelButton);
        outState.putBoolean("is_for_exit", exitOnConfirm);
        super.onSaveInstanceState(outState);
    }

    /**
     * The annotation carries no id here; LogOffDialogView_ViewBinding attaches this method to
     * button_negative and onOkClick to button_pozitive.
     */
    @OnClick
    void onCancelClick() {
        dismissDialog();
    }

    @OnClick
    void onOkClick() {
        if(exitOnConfirm){
            MainApp.exitApplication();
        }else{
            logOff();
        }
    }

    private void logOff() {
        AuthData authData = AuthData.loadCurrent();

        // The timestamp uses local time with seconds precision and no zone, formatted with US
        // digits whatever the device locale.
        long currentTimeStamp = System.currentTimeMillis();
        Date currentDate = new Date();
        currentDate.setTime(currentTimeStamp);
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale
            .US);
        String dateTimeString = dateFormatter.format(currentDate);
        // Favorites and watch history are replaced with empty lists, and the counters receive the
        // logoff timestamp.
        authData.setFavoriteItems(new ArrayList<>());
        authData.setWatchHistory(new ArrayList<>());
        authData.setCounters(dateTimeString);

        MainActivity activity = (MainActivity) getActivity();

        // Passes a freshly loaded AuthData rather than the instance edited above.
        activity.resetSession(AuthData.loadCurrent());
        if (contentFragment == null) {
            contentFragment = (MvpFragment) this.getActivity().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        }

        SocialShareManager.INSTANCE.logout();
        ImageCacheManager.INSTANCE.clear();

        // The dialog is dismissed before the cache is invalidated and the tab changes.
        dismissDialog();

        AppUtils.invalidateCache();

        boolean isAndroidTV = AuthData.loadCurrent().loadIs360Active();

        // Tab 3 when loadIs360Active returns true, otherwise tab 2; selectTab receives true as its
        // second argument.
        int newMenuId = isAndroidTV ? 3 : 2;
        activity.getController().selectTab(newMenuId, true);
     }

    private void dismissDialog() {
        // Requires the dialog to be present; both the cancel button and logOff end here.
        getDialog().cancel();
        getDialog().dismiss();
    }

}
