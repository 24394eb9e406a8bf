/*
 * A dialog anchored to the bottom of the screen that collects a numeric line-up id and reports it
 * to the fragment whose tag is stored under "fragmentTag" in the shared fragmentData bundle,
 * provided that fragment implements ResultCallback2. Each edit looks up the cached
 * filtered-channel page and enables the go button only when the typed id equals a channel's
 * line-up id. It then reports the current text. The Go keyboard action, the go button and view
 * teardown report again, each with its own RESPONSE_KEY value. setFragmentTagAndData must run
 * before any of these callbacks, because they all write into fragmentData. A static
 * currentInstance lets getInstance hand out one fragment until its view is destroyed.
 */
package com.solvodor.duview.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;

public class EditTextDialogFragment extends DialogFragment implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener {

    /**
     * Copied from DebugLog.debugLogging once, when the class is initialized; it gates the
     * lifecycle log calls below.
     */
    public static boolean debugEnabled = DebugLog.debugLogging;
    /**
     * RESPONSE_KEY records which action produced a report. It is R.id.lineup_id for text edits and
     * the Go keyboard action, R.id.item_go for the button, and 1 when the view is destroyed.
     */
    public static String RESPONSE_KEY = "response";
    /**
     * Key under which every report stores the entered text. After an edit, empty text is stored as
     * "0".
     */
    public static String LINE_UP_ID_KEY = "LINE_UP_ID_VALUE";
    protected Bundle fragmentData;
    private EditText lineUpIdInput;
    private Button goButton;
    private RelativeLayout goLayout;
    private Dialog editorDialog;
    private ViewHelper viewHelper;
    /**
     * Set by afterTextChanged when the text matches a channel. onClick reads it to decide whether
     * to hide the editor, then clears it.
     */
    private boolean goEnabled;
    /**
     * The cached filtered-channel object, fetched again from MvpObject2 on every edit.
     */
    private MvpObject2 cachedChannels;

    /**
     * getInstance returns this shared instance. It is cleared when onDestroyView() runs, so the next call
     * creates a fresh one.
     */
    private static EditTextDialogFragment currentInstance = null;

    /**
     * Stops show from adding the fragment again while it is already shown. onDismiss resets it;
     * onCancel does not.
     */
    private boolean shown = false;

    DialogInterface.OnDismissListener dismissListener;

    public EditTextDialogFragment() {
    }

    /**
     * Creates the shared instance only when none exists. onCreateView also stores itself here, so
     * a fragment the system recreates takes over the slot.
     */
    public static EditTextDialogFragment getInstance() {
        if (currentInstance == null) {
            currentInstance = new EditTextDialogFragment();
        }
        return currentInstance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debugEnabled) {
            DebugLog.logDebugValue("EditTextDialogView", this, "onCreateView");
        }
        View view = inflater.inflate(R.layout.edit_text_dialog, container, false);
        viewHelper = new ViewHelper(view);


        goButton = (Button) viewHelper.findView(R.id.item_go);
        goButton.setOnClickListener(this);
        goLayout = (RelativeLayout) viewHelper.findView(R.id.item_go_layout);
        // An alpha of 180 out of 255 gives the button a dimmed look until afterTextChanged finds a
        // matching id and raises it to 255.
        goButton.getBackground().setAlpha(180);


        // Hides the soft keyboard on the activity window. The focus listener added in onResume
        // later relaxes this on the dialog window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        // configureWindow null-checks getDialog, so the window is sized here only if the dialog
        // already exists when the view is built.
        configureWindow();
        lineUpIdInput = (EditText) viewHelper.findView(R.id.lineup_id);
        lineUpIdInput.addTextChangedListener(this);
        lineUpIdInput.setOnEditorActionListener(this);
        // A raw input type changes which keyboard appears but does not filter keys, so non-digit
        // text can still arrive. afterTextChanged handles that case.
        lineUpIdInput.setRawInputType(InputType.TYPE_CLASS_PHONE);
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput((View) lineUpIdInput.getWindowToken(), 0);
        // The text watcher is already attached, so restoring the text fires afterTextChanged. That
        // re-evaluates the go button and reports the restored id to the target fragment.
        if (savedInstanceState != null) {
            fragmentData = savedInstanceState.getBundle("fragmentData");
            setFragmentTagAndData(fragmentData.getString("fragmentTag"), fragmentData);
            String fragLineUpId = savedInstanceState.getString("FRAGMENT_LINEUP_ID_VALUE", "");
            lineUpIdInput.setText(fragLineUpId);
        }

        // Registers this fragment as the shared instance, including one the system recreated from
        // saved state.
        currentInstance = this;

        // simulate a tap on the input so that it takes focus
        Handler h = new Handler();
        Runnable r = () -> {

            lineUpIdInput.dispatchTouchEvent(MotionEvent.obtain(
                    SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_DOWN, 0, 0, 0));
            lineUpIdInput.dispatchTouchEvent(MotionEvent.obtain(
                    SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_UP, 0, 0, 0));
        };

        // The 100 ms delay makes the synthetic down/up pair at (0,0) run after onCreateView has
        // returned the view.
        h.postDelayed(r, 100);

        return view;
    }


    @Override
    public void show(android.support.v4.app.FragmentManager manager, String tag) {
        // A second show call while shown is true is ignored, which avoids adding a duplicate
        // fragment.
        if (!shown) {
            shown = true;
            super.show(manager, tag);
        }
    }

    /**
     * Lets outside touches cancel the dialog, removes the title, shows it, then pins the window to
     * the bottom at full width and main_tab_height tall without dimming what is behind it.
     */
    private void configureWindow() {
        if (debugEnabled) {
            DebugLog.logDebugValue("EditTextDialogView", this, "initLoadingFragment");
        }

        editorDialog = super.getDialog();
        if (editorDialog != null) {
            editorDialog.setCanceledOnTouchOutside(true);
            editorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            int pixelsHeight =
                    getContext().getResources().
                            getDimensionPixelSize(R.dimen.main_tab_height);

            editorDialog.show();
            Window window = editorDialog.getWindow();
            if (null != window) {
                editorDialog.getWindow().setBackgroundDrawableResource(R.color.colorPrimary);
                WindowManager.LayoutParams windowParams = window.getAttributes();
                windowParams.gravity = Gravity.BOTTOM;

                window.setAttributes(windowParams);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, pixelsHeight);
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved under the same two keys onCreateView reads back: "fragmentData" and
        // "FRAGMENT_LINEUP_ID_VALUE".
        outState.putBundle("fragmentData", fragmentData);
        outState.putString("FRAGMENT_LINEUP_ID_VALUE", lineUpIdInput.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attached again on every resume. When the input gains focus, the dialog window's
        // soft-input state becomes UNCHANGED, replacing the ALWAYS_HIDDEN set on the activity
        // window.
        lineUpIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus)
                    editorDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            }
        });
    }

    /**
     * Cancels and dismisses the dialog, which runs onCancel and onDismiss. It then removes any
     * fragment tagged "EditTextDialogView" with commitAllowingStateLoss, so the removal does not
     * throw after state has been saved.
     */
    public void hideEditor() {

        if (editorDialog != null) {
            lineUpIdInput.clearComposingText();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            editorDialog.cancel();
            editorDialog.dismiss();
        }
        if (getActivity() != null) {
            DialogFragment overlayFragment = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("EditTextDialogView");
            if (overlayFragment != null) {
                overlayFragment.dismiss();
                getActivity().getSupportFragmentManager().beginTransaction().remove(overlayFragment).commitAllowingStateLoss();
            }
        }
    }

    /**
     * Stores the caller's bundle itself, so the tag and every later result key are written into
     * the caller's object. data must not be null.
     */
    public void setFragmentTagAndData(String fragmentTag, Bundle data) {
        fragmentData = data;
        fragmentData.putString("fragmentTag", fragmentTag);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only IME_ACTION_GO is handled. It reports with R.id.lineup_id and hides the editor
        // whether or not the id matched, unlike the go button. Returning false leaves the action
        // unconsumed.
        if (actionId == EditorInfo.IME_ACTION_GO) {
            fragmentData.putInt(RESPONSE_KEY, R.id.lineup_id);
            if (lineUpIdInput != null) {
                fragmentData.putString(LINE_UP_ID_KEY, lineUpIdInput.getText().toString());
            }
            android.support.v4.app.Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(fragmentData.getString("fragmentTag"));
            if (fragment instanceof ResultCallback2) {
                ((ResultCallback2) fragment).onResult(getTag(), fragmentData);
            }
            hideEditor();

        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.item_go:
                fragmentData.putInt(RESPONSE_KEY, R.id.item_go);
                if (lineUpIdInput != null) {
                    fragmentData.putString(LINE_UP_ID_KEY, lineUpIdInput.getText().toString());
                }
                android.support.v4.app.Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(fragmentData.getString("fragmentTag"));
                if (fragment instanceof ResultCallback2) {
                    ((ResultCallback2) fragment).onResult(getTag(), fragmentData);
                }
                // The button closes the editor only when the last edit matched a channel.
                // Otherwise it still reports but stays open.
                if (goEnabled) {
                    hideEditor();
                }
                // Cleared after every click. With "105" still matching, a second click reports
                // again but does not hide, until another edit sets the flag.
                goEnabled = false;
                break;
        }
    }

    public Bundle getFragmentData() {
        return fragmentData;
    }

    @Override
    public void onDestroyView() {

        // Undoes the true that afterTextChanged writes, so the target sees false once the view is
        // torn down.
        getFragmentData().putBoolean("CLOSE_REMOTE_DLG", false);
        lineUpIdInput.clearComposingText();
        hideKeyboard();

        // For a retained instance, removes the dialog's dismiss listener before the view goes
        // away.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setOnDismissListener(null);
        }
        // Clears the shared slot so the next getInstance creates a new fragment.
        currentInstance = null;

        // A RESPONSE_KEY of 1 tells the target that the editor view is being destroyed, rather
        // than that an id was entered.
        fragmentData.putInt(RESPONSE_KEY, 1);
        android.support.v4.app.Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(fragmentData.getString("fragmentTag"));
        if (fragment instanceof ResultCallback2) {
            ((ResultCallback2) fragment).onResult(getTag(), fragmentData);
        }
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        hideKeyboard();
        if (this.dismissListener != null)
            this.dismissListener.onDismiss(dialog);

        // Cleared only on dismiss, which lets show add the fragment again.
        shown = false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        hideKeyboard();
        if (this.dismissListener != null)
            this.dismissListener.onDismiss(dialog);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * If getActivity() returns null after detach, the NullPointerException is caught and only
     * logged.
     */
    public void hideKeyboard(){
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            //Find the currently focused view, so we can grab the correct window token from it.
            View view = getActivity().getCurrentFocus();
            //If no view currently has focus, create a new one, just so we can grab a window token from it
            if (view == null) {
                view = new View(getActivity());
            }
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }catch (Exception e){
            DebugLog.logError("EditTextDialogView",e.toString());
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {


    }

    @Override
    public void afterTextChanged(Editable s) {

        // Any edit marks CLOSE_REMOTE_DLG true. onDestroyView() sets it back to false.
        getFragmentData().putBoolean("CLOSE_REMOTE_DLG", true);

        // Empty text is treated as id "0". Text that does not parse as an int matches no
        // channel.
        String lineupId = "0";
        // Trace: "" gives "0", which matches a channel whose line-up id is 0. "12a" fails to
        // parse, so validInput is false and nothing matches.
        if (lineUpIdInput != null && !lineUpIdInput.getText().toString().equals("")) {
            lineupId = lineUpIdInput.getText().toString();
        }
        cachedChannels = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));


        int buttonInput = 0;
        boolean validInput = true;
        try {
            buttonInput = Integer.parseInt(lineupId);
        } catch (NumberFormatException e) {
            validInput = false;
        }

        // enable the go button only when the entered id matches a channel
        MvpPage selectedChannels = ((MvpPage) cachedChannels.getValue());
        // When the cached page has no value yet, the button keeps its previous state.
        if (selectedChannels != null) {
            boolean stopProcess = false;
            goEnabled = false;
            // The loop stops at the first match. With ids 101, 105 and 110 and input "105", it
            // stops at index 1 and sets alpha 255, clickable and enabled. The button is updated
            // inside the loop, so a zero count leaves it untouched even though goEnabled is now
            // false.
            for (int i = 0; i < selectedChannels.getCurrentPage() && !stopProcess; i++) {
                Video channelVideo = ((Video) selectedChannels.getItem(i));
                if (channelVideo != null && validInput && channelVideo.getLineUpId() == buttonInput) {
                    goEnabled = true;
                    stopProcess = true;
                }
                goButton.getBackground().setAlpha(goEnabled ? 255 : 180);
                goButton.setClickable(goEnabled);
                goButton.setEnabled(goEnabled);
            }
        }

        // Reports after every edit, so the target sees each intermediate id, not just the final
        // one.
        fragmentData.putInt(RESPONSE_KEY, R.id.lineup_id);
        fragmentData.putString(LINE_UP_ID_KEY, lineupId);
        android.support.v4.app.Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag(fragmentData.getString("fragmentTag"));
        if (fragment instanceof ResultCallback2) {
            ((ResultCallback2) fragment).onResult(getTag(), fragmentData);
        }
    }
}
