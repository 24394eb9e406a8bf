/*
 * A PIN entry dialog that reports the user's choice through one bundle, fragmentData. It puts the
 * response and the typed PIN into that bundle and passes it to the fragment whose tag is stored
 * there, if that fragment implements ResultCallback2, and also to the MvpFragment listener.
 * Callers hand over the bundle and the host tag with setFragmentData before showing. Saved state
 * restores the bundle and the typed PIN when the fragment is recreated. The flags dismissing and
 * cancelForwarded stop show from running twice and stop the dismiss listener from firing twice
 * when a cancel is followed by a dismiss.
 */
package com.solvodor.duview.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.solvodor.duview.R;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.uirevamp.MainActivity;

public class ParentalPinDialog extends MvpFragment implements View.OnClickListener {
    /**
     * This is copied once when the class loads, so later changes to DebugLog.debugLogging are not
     * seen.
     */
    public static boolean debugEnabled = DebugLog.debugLogging;
    /**
     * The value under this key is the clicked button's view id, or 1 in the result sent when the
     * view is torn down.
     */
    public static String responseKey = "response";
    public static String pinKey = "pin";

    protected Bundle fragmentData;
    /**
     * getInstance creates this lazily. onCreateView points it at the fragment that is actually
     * showing, and onDestroyView clears it, so the next getInstance after a teardown returns a new
     * fragment.
     */
    private static ParentalPinDialog instance = null;
    private Dialog dialog;
    DialogInterface.OnDismissListener dismissListener;

    private ViewHelper viewHolder;
    private EditText pinField;
    /**
     * This is true from show until onDismiss, so a second show in between is ignored.
     */
    private boolean dismissing = false;
    /**
     * onCancel sets this after it has already notified dismissListener, so the onDismiss that
     * follows skips the listener once.
     */
    private boolean cancelForwarded = false;

    public static ParentalPinDialog getInstance(){
        if(instance == null){
            instance = new ParentalPinDialog();
        }
        return instance;
    }

    public ParentalPinDialog() {}

    // Builds the dialog content and restores the saved state.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(debugEnabled) {
            DebugLog.logDebugValue("ParentalPinDialogView", this, "onCreateView");
        }
        View content = inflater.inflate(R.layout.parental_pin_dialog, container, false);
        viewHolder = new ViewHelper(content);
        pinField = (EditText) viewHolder.findView(R.id.parental_pin);
        pinField.setRawInputType(Configuration.KEYBOARD_12KEY);
        viewHolder.setOnClickListeners(this,
                new int[]{R.id.button_pozitive, R.id.button_negative});
        // getDialog() is null when the fragment is not shown as a dialog, and then initDialog
        // changes nothing.
        initDialog();

        if(savedInstanceState != null) {
            Bundle fragmentDataBundle = savedInstanceState.getBundle("fragmentData");
            fragmentData = fragmentDataBundle;
            // setFragmentData writes the saved host tag back into the restored bundle, which keeps
            // the host lookup in onClick working after the fragment is recreated.
            setFragmentData(fragmentDataBundle.getString("fragmentTag"), fragmentDataBundle);
            String pinData = savedInstanceState.getString("fragmentPin", "");
            // restore pin field data
            pinField.setText(pinData);
        }
        // This may be a fragment the system recreated, not the one getInstance built.
        instance = this;
        return content;
    }

    // Shows the dialog only once until it is dismissed.
    @Override
    public void show(android.support.v4.app.FragmentManager manager, String tag) {
        // This blocks a repeated show, such as two quick taps, until onDismiss resets the flag.
        if (!dismissing) {
            dismissing = true;
            super.show(manager, tag);
        }
    }

    private void initDialog() {
        if(debugEnabled) {
            DebugLog.logDebugValue("ParentalPinDialogView", this, "initDialog");
        }
        dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(false);

            // 300 dp is converted to pixels using the display density, so at density 2.0 it is 600
            // px. The result is used as both the width and the height of the window below.
            int dimen = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, getActivity().getResources().getDisplayMetrics());
            Window window = dialog.getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            window.setAttributes(params);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.show();
            dialog.getWindow().setLayout(dimen, dimen);
        }
    }

    // Saves the fragment data and the typed pin.
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        outState.putBundle("fragmentData", fragmentData);
        outState.putString("fragmentPin", pinField.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host activity to be MainActivity. If the player is playing, the
        // dialog closes itself; post runs dismissDialog later on mainHandler instead of during
        // onResume.
        if(((MainActivity)getActivity()).getLifecycleHelper().isPlayerPlaying()){
            mainHandler.post(this::dismissDialog);
        }else {
            pinField.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
                }
            });
        }
    }

    /**
     * The PIN is cleared and the keyboard hidden before the dialog closes. cancel fires onCancel,
     * which notifies the dismiss listener, and then dismisses. The fragment is then looked up by
     * the tag "ParentalPinDialogView" and removed with commitAllowingStateLoss, which lets the
     * removal go through even after the activity has saved its state.
     */
    public void dismissDialog() {
        if (dialog != null) {
            pinField.setText("");
            getActivity()
                    .getWindow()
                    .setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            dialog.cancel();
            dialog.dismiss();
        }
        if (getActivity() != null) {
            DialogFragment fragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
            if (fragment != null) {
                fragment.dismiss();
                getActivity()
                        .getSupportFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commitAllowingStateLoss();
            }
        }
    }

    public void clearPin(){
        if(pinField != null){
            pinField.setText("");
        }
    }

    /**
     * The caller's bundle is stored as is, not copied, so the response and PIN keys added later
     * are written into that same bundle. data must not be null.
     */
    public void setFragmentData(String tag, Bundle data) {
        fragmentData = data;
        fragmentData.putString("fragmentTag", tag);
    }

    /** The data the dialog was shown with: the host's tag and what the PIN is asked for. */
    public Bundle getFragmentData() {
        return fragmentData;
    }

    /** Forgets the last request (its host gets no more results from it) and its PIN. */
    public void resetState() {
        fragmentData = new Bundle();
        clearPin();
    }

    @Override
    public void onClick(View view) {
        // Both buttons store their own view id as the response, so receivers tell them apart by
        // comparing it with the R.id values. Cancel notifies the host, closes the dialog, and then
        // notifies the listener. Confirm notifies both but leaves the dialog open, so a rejected
        // PIN can be cleared with clearPin and entered again.
        switch (view.getId()) {
            case R.id.button_negative:
                fragmentData.putInt(responseKey, view.getId());

                android.support.v4.app.Fragment hostingFragment =
                        getActivity()
                                .getSupportFragmentManager()
                                .findFragmentByTag(
                                        fragmentData.getString(
                                                "fragmentTag"));
                if(hostingFragment instanceof ResultCallback2){
                    ((ResultCallback2)hostingFragment).onResult(getTag(), fragmentData);
                }

                dismissDialog();
                if (getListener() != null) {
                    getListener().onResult("ParentalPinDialogView", fragmentData);
                }

                break;
            case R.id.button_pozitive:
                fragmentData.putInt(responseKey, view.getId());

                if (pinField != null) {
                    String pinData = pinField.getText().toString();
                    // The PIN is stored exactly as typed and may be empty.
                    fragmentData.putString(pinKey, pinData);
                }

                android.support.v4.app.Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(fragmentData.getString("fragmentTag"));
                if(fragment instanceof ResultCallback2){
                    ((ResultCallback2)fragment).onResult(getTag(), fragmentData);
                }
                if (getListener() != null) {
                    getListener().onResult("ParentalPinDialogView", fragmentData);
                }
                break;
        }
    }

    @Override
    public Bundle getState() {
        // The bundle is created lazily here, so callers of getState never get null.
        if (fragmentData == null) {
            fragmentData = new Bundle();
        }
        return fragmentData;
    }

    // Reports a cancel result to the hosting fragment when the view is destroyed.
    @Override
    public void onDestroyView() {

        // For a retained fragment, this detaches the dismiss listener so that tearing down the
        // view is not handled as a dismiss.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        instance = null;
        // This runs on every teardown: response 1 tells the host that the dialog closed (after a
        // refused PIN the dialog is still open). It goes in a copy, so the host's bundle is left
        // as it is.
        Bundle cancelData = new Bundle(fragmentData);
        cancelData.putInt(responseKey, 1);
        // Exceptions from the host lookup are printed and swallowed, so super.onDestroyView() still runs.
        try {
            android.support.v4.app.Fragment hostingFragment =
                    getActivity()
                            .getSupportFragmentManager()
                            .findFragmentByTag(fragmentData.getString("fragmentTag"));
            // After a button result has been sent, the host gets this second result, with response
            // 1, when the view is destroyed.
            if(hostingFragment instanceof ResultCallback2){
                ((ResultCallback2)hostingFragment).onResult(getTag(), cancelData);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
        super.onDestroyView();
    }

    /**
     * The listener is called for a cancel and for a dismiss, but only once for each close.
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null && !cancelForwarded) {
            dismissListener.onDismiss(dialog);
        }
        // Both flags are reset here, so the next show is allowed and the next cancel is tracked
        // from the start.
        cancelForwarded = false;
        dismissing = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Forwards to the same listener as onDismiss; the dismiss that follows a cancel (as in
        // dismissDialog) then skips it.
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
            cancelForwarded = true;
        }
    }
}
