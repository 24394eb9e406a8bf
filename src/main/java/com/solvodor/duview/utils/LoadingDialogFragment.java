/*
 * Shows loading_view in a dialog with no title and a transparent background that outside touches
 * cannot close. onCreateView configures and shows the dialog as it builds the view, and onDismiss
 * ties closing the dialog to the hosting activity.
 */
package com.solvodor.duview.utils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.solvodor.duview.R;
import com.solvodor.duview.uirevamp.MainActivity;

public class LoadingDialogFragment extends DialogFragment {
    public static boolean debugEnabled = DebugLog.debugLogging;
    private Dialog loadingDialog;

    public static LoadingDialogFragment newInstance() {
        return new LoadingDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The superclass result is ignored; the inflated loading_view is returned instead.
        super.onCreateView(inflater, container, savedInstanceState);
        if (debugEnabled) {
            DebugLog.logDebugValue("LoadingView", this, "onCreateView");
        }

        View view = inflater.inflate(R.layout.loading_view, container, false);

        showLoadingDialog();
        return view;
    }

    /**
     * Runs only if the DialogFragment has already created its dialog. Otherwise nothing is
     * configured.
     */
    private void showLoadingDialog() {
        if (debugEnabled) {
            DebugLog.logDebugValue("LoadingView", this, "initLoadingFragment");
        }

        loadingDialog = super.getDialog();
        if (loadingDialog != null) {
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadingDialog.show();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // When getActivity() is a MainActivity, dismissing this dialog calls its restart(). When getActivity() is
        // null, the superclass handler is skipped.
        android.support.v4.app.FragmentActivity act = getActivity();
        if(act != null){
            if(act instanceof MainActivity){
                ((MainActivity)act).restart();
            }
            // Inside the null check, so a detached fragment skips the superclass dismissal
            // handling.
            super.onDismiss(dialog);
        }
    }


}
