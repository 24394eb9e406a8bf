/*
 * Base dialog fragment for the app's screens, hosted by MainActivity, which many methods cast
 * getActivity() to. It records its lifecycle stage in `lifecycle` and keeps a `state` Bundle that
 * survives recreation: onSaveInstanceState copies it out and onCreate copies it back. It registers
 * with the host's lifecycle helper in onCreate and unregisters in onDestroy. Subclasses build
 * their views through inflateContent, which also captures the host as the navigator, so
 * getNavigator is null until that runs. Observer updates from any thread reach onDataChanged on
 * the UI thread, and a token-error dialog's button result comes back to onResult(String, Bundle),
 * which either resets the session or logs out and then switches tab.
 */
package com.solvodor.duview.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.solvodor.duview.R;
import com.solvodor.duview.app.AppNavigator;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.WindowListener;
import com.solvodor.duview.ui.common.social.SocialShareManager;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.TabMenuProvider;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ErrorDialogFragment;
import com.solvodor.duview.utils.OrientationTracker;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Observable;
import java.util.Observer;

public class MvpFragment extends DialogFragment implements View.OnClickListener, ResultListener,
        ResultCallback2, DetailsController.DetailsListener, TabMenuProvider, Observer {

    /**
     * Copied from DebugLog.debugLogging once, when the class is initialised, so later changes to
     * that flag don't reach it; it gates the lifecycle trace logging.
     */
    public static boolean loggingEnabled        =   DebugLog.debugLogging;
    /**
     * Only stored and read through setListener, getListener and isListenerUnset; nothing in this
     * class calls it.
     */
    private   ResultCallback2    listener;
    private static final String TAG             =   "MvpFragment";

    /**
     * Assigned from outside through PresenterBinder.bindPresenter.
     */
    protected OrientationTracker presenter;
    /**
     * Wraps the layout most recently inflated by inflateContent; null until the first call.
     */
    protected ViewHelper         contentHolder;
    protected final Handler mainHandler         =   new Handler(Looper.getMainLooper());

    /**
     * The last toast from showToast, kept so that a later toast or onPause can cancel it.
     */
    Toast toast;

    /**
     * Instances are never retained.
     */
    @Override
    public void setRetainInstance(boolean retain) {
        // The argument is ignored.
        super.setRetainInstance(false);
    }

    /**
     * Stage last written to `lifecycle`; NONE means onCreate has not run yet.
     */
    public enum LifecycleState {
        ON_CREATE, ON_CREATE_VIEW, ON_RESUME, ON_PAUSE, ON_DESTROY, NONE;
    }

    private        FrameLayout   container;
    /**
     * Id returned by the lifecycle helper's addListener; -1 means not registered, which stops
     * registerListener from adding this fragment twice.
     */
    private        int           listenerId       = -1;
    private boolean busy        =   false;

    /**
     * Does nothing when there is no host activity, leaving listenerId at -1 so a later call can
     * still register.
     */
    protected void registerListener() {
        MainActivity activity   =   (MainActivity) getActivity();

        if (activity != null) {
            if (listenerId == -1) {
                listenerId = activity.getLifecycleHelper().addListener(this);
            }
        }
    }

    /**
     * Resets the id to -1 after removal so registerListener can add the fragment again; without an
     * activity the id is kept.
     */
    protected void unregisterListener() {
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            activity.getLifecycleHelper().removeListener(listenerId);
            listenerId = -1;
        }
    }

    public void setListener(ResultCallback2 listener) {
        this.listener = listener;
    }

    public ResultCallback2 getListener() {
        return listener;
    }

    /**
     * ResultListener hook, empty by default.
     */
    public void onResult(Task task, boolean r) {

    }

    /**
     * Written only in onCreate, onCreateView, onResume, onPause and onDestroy, so after onStop it
     * still reads ON_PAUSE.
     */
    protected LifecycleState lifecycle  =   LifecycleState.NONE;

    /**
     * Holds orientation flags and dialog keys; setState may set it to null, and getState and
     * inflateContent recreate it on demand.
     */
    protected Bundle state              =   new Bundle();

    /**
     * The first call creates the container and makes this fragment its click listener. Later calls
     * reuse the same container and clear its children, so only the newest layout is shown and the
     * returned view stays the same object.
     */
    protected View inflateContent(int viewId, ViewGroup parent,
                                     LayoutInflater inflater) {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "setContentView");

        FrameLayout container   =   this.container;

        if (container == null) {
            this.container      =   new FrameLayout(getActivity());
            this.container.setOnClickListener(this);
        } else {
            this.container.removeAllViews();
        }

        // Inflated without a parent and then added to the container.
        View vgi = LayoutInflater.from(getActivity()).inflate(viewId, null);
        this.container.addView(vgi);

        // Replaced on every call, so older ViewHelper references point at views that have been
        // removed.
        contentHolder = new ViewHelper(vgi);

        if (this.state == null) {
            this.state  =   new Bundle();
        }

        // The value of getActivity() must be both an AppNavigator and a MainActivity, or these casts throw
        // ClassCastException.
        navigator               =   (AppNavigator) getActivity();

        ((MainActivity)getActivity()).showContentView();
        // Returns the container rather than the inflated layout.
        return this.container;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Injection runs right after super.onCreate, before the fragment registers with the host.
     */
    public void onCreate(Bundle state) {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onCreate");

        super.onCreate(state);

        MainApp.requireAppComponent().inject(this);

        setRetainInstance(false);
        lifecycle = LifecycleState.ON_CREATE;

        // A saved bundle replaces the current state with a copy. On first creation the existing
        // state, possibly filled earlier through setState or getState, is kept.
        if (state != null) {
            this.state = new Bundle();
            this.state.putAll(state);
        }

        registerListener();
    }
    /**
     * Set only by inflateContent, so getNavigator, handleError and showAuthFragment depend on it
     * having run.
     */
    private   AppNavigator        navigator     =   null;

    @Override
    public void onSaveInstanceState(Bundle cb) {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onSaveInstanceState");

        // Every state entry, including orientation flags and dialog keys, goes into the outgoing
        // bundle so that onCreate(Bundle) can copy it back.
        if (state != null)
            cb.putAll(state);
        super.onSaveInstanceState(cb);
    }

    /**
     * Phones only: records USER_REQUEST_ORIENTATION false and locks portrait; does nothing on
     * tablets or without an activity.
     */
    public void setPortraitOrientation() {
        if (!MainApp.isTablet()) {
            DebugLog.logDebug(TAG, " Phone device ");
            MainActivity activity = (MainActivity) getActivity();

            if (activity != null) {
                getState().putBoolean("USER_REQUEST_ORIENTATION", false);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * Method to handle user orientation request
     */
    public void setLandscapeOrientation() {
        // On phones, records true and requests sensor landscape, so either landscape side follows
        // the device.
        if (!MainApp.isTablet()) {
            DebugLog.logDebug(TAG, " Phone device ");
            MainActivity activity = (MainActivity) getActivity();

            if (activity != null) {
                getState().putBoolean("USER_REQUEST_ORIENTATION", true);
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }
    }

    /**
     * Method to reset orientation
     */
    public void resetOrientation() {
        // With auto-rotate on this requests full-sensor rotation; with it off, portrait.
        applyOrientation(false);
    }

    /**
     * Applies the requested orientation unless orientation is blocked.
     *
     * @param orientation whether the user requested the orientation
     */
    public void applyOrientation(boolean orientation) {
        // Written before the try, so the flag is stored even if the activity lookup below throws.
        getState().putBoolean("USER_REQUEST_ORIENTATION", orientation);

        // Any failure, such as a null result from getActivity(), is swallowed and only printed when debug
        // logging is on.
        try {
            DebugLog.logDebug(TAG, " Phone device ");
            // While DATA_ORIENTATION_BLOCKED is true only the flag is recorded, and the requested
            // orientation stays as it was.
            if (!getState().getBoolean("DATA_ORIENTATION_BLOCKED", false)) {
                // Reads the system auto-rotate setting, defaulting to 0 (off) when it is missing.
                int isAutorotate = Settings.System.getInt(getActivity().getContentResolver(),
                        Settings.System.ACCELEROMETER_ROTATION, 0);

                // Outcomes: auto-rotate on with true gives portrait, on with false gives full
                // sensor, off with false gives portrait, and off with true leaves the orientation
                // unchanged.
                if (isAutorotate != 0) {
                    if (orientation) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    }
                } else if (!orientation) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }
        } catch (Exception e) {
            if (DebugLog.debugLogging) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * The stage is set before delegating to super.
     */
    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup vgi, Bundle cb) {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onCreateView");

        lifecycle = LifecycleState.ON_CREATE_VIEW;
        return super.onCreateView(inf, vgi, cb);
    }

    public void onResume() {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onResume");

        lifecycle = LifecycleState.ON_RESUME;
        super.onResume();
    }

    /**
     * Cancels any toast still showing so it doesn't outlast the screen.
     */
    @Override
    public void onPause() {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onPause");

        lifecycle = LifecycleState.ON_PAUSE;
        super.onPause();
        if (toast!= null) {
            toast.cancel();
        }
    }

    /**
     * Unregisters before super.onDestroy, while getActivity still returns the host and the helper
     * can be reached.
     */
    @Override
    public void onDestroy() {
        lifecycle = LifecycleState.ON_DESTROY;

        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onDestroy");
        unregisterListener();
        super.onDestroy();
    }

    public void onReady() {

    }

    public void onDetach() {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onDetach");
        super.onDetach();
    }

    public void onActivityCreated(Bundle savedState) {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onActivityCreated");
        super.onActivityCreated(savedState);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroyView() {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onDestroyView");
        super.onDestroyView();
    }

    public void onStart() {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onStart");
        super.onStart();
    }

    public void onStop() {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onStop");
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void onDestroyOptionsMenu() {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onDestroyOptionsMenu");
        super.onDestroyOptionsMenu();
    }

    protected ViewHelper getContentHolder() {
        return contentHolder;
    }

    /** getContentHolder, under the name some screens call it by. */
    protected ViewHelper getViewHelper() {
        return contentHolder;
    }

    protected void onDataChanged(Observable observable, Object object) {

    }

    @Override
    public void onClick(View view) {
    }

    public boolean handleBackPressed() {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "onBackPressed");

        return true;
    }

    /**
     * Stores the given bundle as is, without copying it; null is allowed.
     */
    public void setState(Bundle state) {
        this.state = state;
    }

    /**
     * Never returns null: a missing bundle is recreated empty.
     */
    public Bundle getState() {
        if (state == null) {
            state = new Bundle();
        }
        return state;
    }

    /**
     * Dropped when detached. From a background thread it is posted through runOnUiThread and runs
     * later, when the fragment may have detached; on the main thread it runs at once. For example,
     * StatusList.addStatus called off the main thread reaches onDataChanged with arg 1 on the UI
     * thread.
     */
    @Override
    public void update(Observable o, final Object arg) {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "update");
        if (getActivity() != null) {
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                getActivity().runOnUiThread(
                        () -> onDataChanged(o, arg));
            } else {
                onDataChanged(o, arg);
            }
        }

    }

    /**
     * Ignored when there is no activity.
     */
    public void showToast(String message) {
        if (getActivity() != null) {
            // Only one toast at a time: the previous one is cancelled first, and onPause cancels the
            // last one.
            if (toast != null) {
                toast.cancel();
            }
            toast   =   Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Removes any fragment tagged "DialogView" first, so only one such dialog exists;
     * commitAllowingStateLoss lets the removal go through even after the host has saved its state.
     * The type goes into a fresh args bundle under DIALOG_TYPE, and this fragment receives the
     * button result.
     */
    public void showDialog(String title, String text, String type, String tag) {
        if (loggingEnabled) DebugLog.logDebugValue(TAG, this, "showDialog");

        DialogFragment fr = (DialogFragment)getActivity().getSupportFragmentManager().findFragmentByTag("DialogView");

        if (fr != null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(fr).commitAllowingStateLoss();
        }

        ErrorDialogFragment dialog = ErrorDialogFragment.newInstance();
        dialog.setTexts(title, text,
                MainApp.getAppResources().getString(R.string.pozitive_button_text_second),
                MainApp.getAppResources().getString(R.string.button_text_cancel));

        Bundle args = new Bundle();
        args.putString("DIALOG_TYPE", type);
        dialog.setArgs(tag, args);
        dialog.setResultCallback(this);

        dialog.show(getActivity().getSupportFragmentManager(), "DialogView");
    }

    /**
     * Used when the fragment is shown as a dialog: a full-screen, title-less white window whose
     * content is an empty FrameLayout.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = new FrameLayout(getActivity());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        dialog.getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;
    }

    /**
     * Always calls restart first, so navigator must already be set. An HttpResponse opens the
     * token dialog only for status 401 whose error type contains "AuthenticationException" or
     * whose message contains "Invalid token". Any other value opens it only when its data string
     * is "403". For example, an HttpResponse with status 403 gets no dialog, while a plain value
     * whose data string is "403" does. A null value gets only the restart.
     */
    public void handleError(TypedValue2 value) {
        getNavigator().restart();

        if (value instanceof HttpResponse) {
            HttpResponse res    =   (HttpResponse)value;

            if (res.getStatusCode() == 401 &&
                    (res.getErrorType().contains("AuthenticationException") ||
                            res.getErrorMessage().contains("Invalid token"))) {
                getNavigator().restart();
                showTokenErrorDialog();
            }
        } else {
            if (value != null && value.getDataString().equals("403")) {
                showTokenErrorDialog();
            }
        }
    }

    /**
     * Unlike showDialog, this doesn't remove an existing "DialogView" fragment first. The dialog
     * is tagged with this fragment's tag and uses the fragment's own state as its args. Failures
     * in show, such as a missing activity or an already saved state, are swallowed.
     */
    public void showTokenErrorDialog() {
        ErrorDialogFragment dialog =   ErrorDialogFragment.newInstance();
        String title = "";
        dialog.setTexts(title, MainApp.getAppResources().getString(R.string.token_dialog_message),
                MainApp.getAppResources().getString(R.string.positive_button_text_login),
                MainApp.getAppResources().getString(R.string.pozitive_button_text_second));

        // These keys are written into this fragment's own state, which is passed to the dialog as
        // its args, so they also persist through onSaveInstanceState(Bundle).
        getState().putString("DIALOG_TYPE", "TOKEN_ERROR");
        getState().putInt("SIZE_W", 270);
        getState().putInt("SIZE_H", 200);
        dialog.setArgs(getTag(), getState());
        dialog.setResultCallback(this);
        try {
            dialog.show(getActivity().getSupportFragmentManager(), "DialogView");
        } catch (Exception e) {
            if (DebugLog.debugLogging) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Null until inflateContent has run.
     */
    public MainActivity getNavigator() {
        return (MainActivity) navigator;
    }

    /**
     * Acts only on the TOKEN_ERROR dialog under the "DialogView" tag. RETURN_STATE holds the id of
     * the pressed button. Any exception, including null args or tag, is swallowed, and it is
     * printed only when debug logging is on.
     */
    @Override
    public void onResult(String tag, Bundle args) {
        try {
            String type = args.getString("DIALOG_TYPE");

            if (type != null) {
                try {
                    if (tag.equals("DialogView") && type.equals("TOKEN_ERROR")) {
                        int returnItem = args.getInt("RETURN_STATE");
                        // Positive button
                        if (returnItem == R.id.item_button_pozitive) {
                            ((MainActivity)getActivity()).resetSession(AuthData.loadCurrent());
                            // Runs after the session reset, so the social logout and cache clear
                            // follow the new session.
                            SocialShareManager.INSTANCE.logout();

                            AppUtils.invalidateCache();
                            ((MainActivity)getActivity()).getController().selectTab(AuthData.loadCurrent().loadIs360Active() ? 3 : 2, true);
                        }

                        // Negative button
                        if (returnItem == R.id.item_button_negative) {
                            // The tab is chosen with a fresh loadCurrent call after this logout:
                            // tab 1 if 360 is active, otherwise tab 0.
                            AuthData.loadCurrent().logout();
                            ((MainActivity)getActivity()).getController().selectTab(AuthData.loadCurrent().loadIs360Active() ? 1 : 0, true);
                        }
                    }
                } catch (Exception e) {
                    if (DebugLog.debugLogging) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        } catch (Exception e) {
            if (DebugLog.debugLogging) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    // DetailsListener impl
    public void onMinimizedChanged(boolean state) {
    }

    public void onMaximizedChanged(boolean state) {
    }

    public void onRefresh() {

    }

    public void onPlayerStop() {
    }

    public void onPlayerStart() {

    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    public void onModelUpdated(WindowListener listener) {

    }

    public void onDetailsClosed(MvpFragment f) {

    }

    public void onUiPrepared() {

    }

    /**
     * TabMenuProvider defaults: no tabs, index 0, no icons or titles.
     */
    public int getTabCount(){ return 0;
    }

    public int getTabIcon(int index){ return 0; }

    public void setActiveTab(int index) { }

    public int getSelectedIndex() {
        return 0;
    }

    public String getTabTitle(int index) { return null; }

    public android.support.v4.view.ViewPager getWindowInsets() { return null; }

    /**
     * Opens the auth screen only for anonymous auth data.
     */
    public void checkAuthentication() {
        AuthData data = AuthData.loadCurrent();

        if (data.getAnonymous()) {
            showAuthFragment();
        }
    }

    /**
     * Needs navigator to be set. It starts AuthFragment through the navigator, asks it to wait for
     * channels, and passes this fragment as the callback.
     */
    protected void showAuthFragment() {
        Bundle args =   new Bundle();
        args.putBoolean("PARAM_WAIT_FOR_CHANNELS", true);

        getNavigator().startActivityWithCallback(AuthFragment.class,
                "AuthFragment", args, this);
    }

    /**
     * True only while added, not detached and not being removed.
     */
    public boolean isInteractive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    public boolean isListenerUnset() {
        return listener == null;
    }
}
