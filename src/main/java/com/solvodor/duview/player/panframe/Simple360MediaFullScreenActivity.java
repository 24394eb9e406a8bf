/*
 * Plays one media URL full screen in a PanoramaPlayerViewManager and reports playback state back
 * to the caller when it finishes. onCreate rebuilds playerArgs from the launch intent or from
 * saved state, setupPlayer turns those args into a player, and the lifecycle callbacks are passed
 * on to that player. finish puts one of three things into the result: a notification, the playback
 * position with mode and playing flag, or a closed marker. Sticky messages shown through
 * setPreference can end the activity with a notification via BodyClickListener and
 * finishWithMessage. Many AppNavigator methods have empty bodies here.
 */
package com.solvodor.duview.player.panframe;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.solvodor.duview.R;
import com.solvodor.duview.app.AppMessage;
import com.solvodor.duview.app.AppNavigator;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.NotificationItem;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.uirevamp.MainTabsMenu;
import com.solvodor.duview.uirevamp.tabfragments.settings.InformationSettingsFragment;
import com.solvodor.duview.uirevamp.tabfragments.settings.SettingsTabsFragment;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ErrorDialogFragment;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;

public class Simple360MediaFullScreenActivity extends FragmentActivity implements AppNavigator, PanoramaPlayerViewManager.ControlListener {
    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
     * after destruction.
     */
    private static Simple360MediaFullScreenActivity instance;
    /**
     * Main-looper handler used to defer finish and to schedule message dismissals.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private PanoramaPlayerViewManager player;
    /**
     * Sent as NEED_TO_RESET_MEM with each result and cleared right after.
     */
    private boolean needToResetMemory = false;
    /**
     * Launch or saved arguments. They are also copied whole into the saved-state bundle, so a
     * recreated activity sees the same keys.
     */
    private Bundle playerArgs;
    private NotificationItem currentMessage;
    private PhoneStateListener phoneStateListener;
    /**
     * When non-empty, finish returns it instead of the playback state.
     */
    private String resultNotification = "";
    /**
     * Incremented for each sticky message shown, and used to number the generated text for empty
     * messages.
     */
    private int messageCounter;
    /**
     * Held weakly. An empty reference makes setupPlayer finish and makes hideSystemUi do nothing.
     */
    private WeakReference<ViewGroup> containerRef = new WeakReference<>(null);
    /**
     * Set by onCloseClicked, which makes finish report PLAYER_CLOSED instead of the position.
     */
    private Boolean closed = false;

    private Rect viewBounds = new Rect(0, 0, 0, 0);

    public static Simple360MediaFullScreenActivity getInstance() {
        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        DebugLog.logDebug("Simple360MediaFullScreenActivity", "OnCreate");
        super.onCreate(savedInstanceState);
        instance = this;

        playerArgs = new Bundle();

        // A first launch reads the extra bundle from the intent. A recreation uses the saved
        // bundle, which holds the same keys through onSaveInstanceState.
        if (savedInstanceState == null) {
            playerArgs.putAll(getIntent().getBundleExtra("Simple360FullScreenPlayerAction"));
        } else playerArgs.putAll(savedInstanceState);

        // requestWindowFeature has to run before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.panframe_activity_main);
        ViewGroup containerView = (ViewGroup) findViewById(R.id.simple_360_media_container);
        containerView.setBackgroundColor(Color.BLACK);
        containerRef = new WeakReference<>(containerView);

        // setupPlayer needs both playerArgs and containerRef, so it runs after both are set.
        setupPlayer();

        // pause playback while a call is ringing or active
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    if (player != null) player.pause(true);
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    DebugLog.logDebug("Simple360MediaFullScreenActivity", "::onCallStateChanged new state: CALL_STATE_IDLE");
                } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                    if (player != null) player.pause(true);
                }
                super.onCallStateChanged(state, incomingNumber);
            }
        };
        // Registration errors are swallowed, so the player still runs without call-state updates.
        try {
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
        }

        hideSystemUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        DebugLog.logDebug("Simple360MediaFullScreenActivity", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Runs after super, so the args sit next to the saved view state, and onCreate reads them
        // back with putAll.
        outState.putAll(playerArgs);
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug("Simple360MediaFullScreenActivity", " onResume");
        if (player != null) player.onParentResume();
        // Immersive flags are applied again on every resume, not only in onCreate.
        hideSystemUi();
        super.onResume();
    }

    @Override
    protected void onPause() {
        DebugLog.logDebug("Simple360MediaFullScreenActivity", " onPause");
        if (player != null) player.onParentPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        DebugLog.logDebug("Simple360MediaFullScreenActivity", "onDestroy");
        if (player != null) player.onParentDestroy();

        try {
            TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (mgr != null) {
                // Unregistered with LISTEN_NONE, matching the registration in onCreate.
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (Exception e) {
        }

        instance = null;
        super.onDestroy();
    }

    @Override
    public void finish() {
        // A result is set only when a player exists. If setupPlayer returned early, the caller
        // gets no data.
        if (player != null) {

            Intent data = new Intent();

            // A notification takes priority. Next comes live playback state while not closed, and
            // otherwise a closed marker. For example, after onCloseClicked sets closed, the result
            // holds PLAYER_CLOSED true and no progress.
            if (resultNotification != null && !resultNotification.isEmpty())
                data.putExtra("RESULT_PARAM_NOTIFICATION", resultNotification);
            else if (!closed) {
                data.putExtra("PLAYER_CURRENT_PROGRESS", player.getPosition());
                data.putExtra("PLAYER_MODE", player.getGlassesMode());
                data.putExtra("PLAYER_PLAYING", player.isPlaying());
            } else {
                data.putExtra("PLAYER_CLOSED", true);
                data.removeExtra("PLAYER_PLAYING");
            }

            // Included in every result and reset afterwards, so a second finish reports false.
            data.putExtra("NEED_TO_RESET_MEM", needToResetMemory);
            needToResetMemory = false;

            setResult(RESULT_OK, data);
        }

        // Phones are returned to portrait before leaving.
        if (!MainApp.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.finish();
    }

    private void setupPlayer() {

        String DataTypeName = "SIMPLE_360_Media_MvpObject";
        MvpObject2.getOrCreateCached(DataTypeName);

        String mediaid = playerArgs.getString("PLAYER_URL_TO_PLAY", "");
        ViewGroup containerView = containerRef.get();

        // Finishing is posted rather than called directly, so it runs after onCreate has returned.
        if (containerView == null || mediaid.equals("")) {
            mainHandler.post(() -> finish());
            return;
        }

        playerArgs.getInt("DATA_POSITION");
        // Missing keys read as 0 or false. Mode and seek are applied below only when their keys
        // exist.
        float playerCurrentProgress = playerArgs.getFloat("PLAYER_CURRENT_PROGRESS");
        int playerMode = playerArgs.getInt("PLAYER_MODE");
        Boolean playerPlaying = playerArgs.getBoolean("PLAYER_PLAYING");

        player = new PanoramaPlayerViewManager(containerView, this, mediaid);
        player.setListener(this);
        ImageButton fullscreenBtn = (ImageButton) containerView.findViewById(R.id.player_fullscreen);
        ImageButton minimizeBtn = (ImageButton) containerView.findViewById(R.id.player_minimize);
        ImageButton playBtn = (ImageButton) containerView.findViewById(R.id.player_play);


        // The fullscreen button is hidden and the minimize button shown, each only if the layout
        // has it.
        if (fullscreenBtn != null) {
            fullscreenBtn.setVisibility(View.GONE);
        }
        if (minimizeBtn != null) {
            minimizeBtn.setVisibility(View.VISIBLE);
        }

        // When the args say playback was not running, the play button is shown instead of starting
        // playback.
        if (playerPlaying) {
            player.play();
        } else
            playBtn.setVisibility(View.VISIBLE);


        if (playerArgs.containsKey("PLAYER_MODE")) {
            player.setGlassesMode(playerMode);
        }

        // Seeking runs after mode and play, restoring the progress the caller passed, for example
        // a value an earlier finish returned as PLAYER_CURRENT_PROGRESS.
        if (playerArgs.containsKey("PLAYER_CURRENT_PROGRESS")) {
            player.seekTo(playerCurrentProgress);
        }
    }

    private void hideSystemUi() {
        ViewGroup containerView = containerRef.get();
        // Immersive sticky mode hides the status and navigation bars while the layout keeps a
        // stable size.
        if (containerView != null)
            containerView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onPauseClicked() {
    }

    @Override
    public void onPlayClicked() {
    }

    @Override
    public void onFullscreenClicked() {
        // Finishes without setting closed, so the caller gets the position, mode and playing flag.
        finish();
    }

    @Override
    public void onCloseClicked() {
        closed = true;
        finish();
    }

    @Override
    public void onPlaybackComplete() {
        // Completion and errors both end through the closed path.
        onCloseClicked();
    }

    @Override
    public void onPlaybackError() {
        onCloseClicked();

        // The activity is already finishing at this point. The toast uses the application context,
        // so it is not tied to this activity.
        if (!AppUtils.isNetworkAvailable()) {
            Toast.makeText(getApplicationContext(), MainApp.getAppResources().getString(R.string.internet_no_connection), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void setControlsVisible(Boolean visibility) {

    }

    @Override
    public void setNightModeValue(int i) {

    }

    @Override
    public void showMessageDialog(String messageStr, String title) {
        // One-button dialog tagged DialogView, with its positive text from resources and an empty
        // negative text.
        final ErrorDialogFragment mSortFragment = ErrorDialogFragment.newInstance();
        mSortFragment.setTexts(title, messageStr, MainApp.getAppResources().getString(R.string.pozitive_button_text_second), "");

        Bundle args = new Bundle();
        mSortFragment.setArgs("Simple360MediaFullScreenActivity", args);

        mSortFragment.show(getSupportFragmentManager(), "DialogView");
    }

    @Override
    public void showConfirmDialog(String messageStr, String title, String pozitiveButton, String negativeButton, ResultCallback2 resultCallback) {
        // Same dialog as showMessageDialog, but with caller-given buttons and a callback that
        // receives the user's choice.
        final ErrorDialogFragment mSortFragment = ErrorDialogFragment.newInstance();
        mSortFragment.setTexts(title, messageStr, pozitiveButton, negativeButton);

        Bundle args = new Bundle();
        mSortFragment.setArgs("Simple360MediaFullScreenActivity", args);
        mSortFragment.setResultCallback(resultCallback);

        mSortFragment.show(getSupportFragmentManager(), "DialogView");

    }

    @Override
    public void showMessage(String message) {

    }

    public void showMessage2(String message) {
        // Shows a sticky message that finishes the activity with the current notification when its
        // body is tapped.
        setPreference(message, true);
    }

    @Override
    public void startActivityAnimated(Class aClass, String prevFragmentTag, Bundle args, boolean animated) {

    }

    @Override
    public void startActivityWithCallback(Class aClass, String prevFragmentTag, Bundle args, ResultCallback2 onSuccess) {

    }

    @Override
    public void setPreference(final String message, final Boolean dismissOnClick) {
        // Runs on the UI thread, so callers on any thread may show messages.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Simple360MediaFullScreenActivity.this.messageCounter++;
                String msg = message;
                // An empty message is replaced by generated text ending with the counter. For
                // example, the third call produces text ending in #3.
                if (message.isEmpty()) {
                    msg = String.valueOf(4) + " 2147483647 providedMsg#" + Simple360MediaFullScreenActivity.this.messageCounter;
                }

                AppMessage.AppMessageStyle style = new AppMessage.AppMessageStyle(Color.WHITE, R.color.regular_du_color);
                AppMessage appMessage = AppMessage.make(Simple360MediaFullScreenActivity.this, msg, style, R.layout.sticky);
                // The current notification is captured now, so a later setCurrentMessage does not
                // change what this message returns on click.
                appMessage.getView().findViewById(R.id.body_view).setOnClickListener(new BodyClickListener(appMessage, getCurrentMessage(), dismissOnClick));

                // Passes Integer.MAX_VALUE to setOffset, and the message slides down in and fades
                // out.
                appMessage.setOffset(Integer.MAX_VALUE);
                appMessage.setAnimations(R.anim.slide_down, android.R.anim.fade_out);
                appMessage.show();
            }
        });
    }

    public void finishWithMessage(final NotificationItem message) {
        try {

            // Set before finish, so the result carries RESULT_PARAM_NOTIFICATION. If message is
            // null, getJson throws before anything changes and the activity stays open.
            resultNotification = message.getJson();

            // The player is released here, and onDestroy calls onParentDestroy on it again.
            if (player != null) player.onParentDestroy();
            finish();

        } catch (Exception e) {
            if (DebugLog.debugLogging) {
                ThrowableExtension.printStackTrace(e);
            }

        }

    }

    @Override
    public MainTabsMenu getController() {
        return null;
    }

    @Override
    public MvpFragment getFragment() {
        return null;
    }

    @Override
    public void reload() {

    }

    @Override
    public void dismiss() {

    }

    @Override
    public void restart() {

    }

    @Override
    public void setHidden(boolean hidden) {

    }

    public void handleNotification(String type, boolean open) {

        // Stored first, so showMessage2 and its click listener see this notification.
        setCurrentMessage(new NotificationItem(type));

        // Notifications that opened the app are only logged; all others show their alert as a
        // sticky message.
        if(open) {
            DebugLog.logDebug("Simple360MediaFullScreenActivity", "::showAppMsg the notification is not from open will do nothing");
        } else {
            showMessage2(getCurrentMessage().getAlert());
        }

        if (getFragment() != null && getFragment().getTag().equals("UserTabFragment")) {
            if (AuthData.loadCurrent().getAnonymous())
                ((InformationSettingsFragment) getFragment()).refreshInformationPage();
            else
                ((SettingsTabsFragment) getFragment()).refreshInformationPage();
        }
    }

    public NotificationItem getCurrentMessage() {
        return currentMessage;
    }

    public void setCurrentMessage(final NotificationItem notificationItem) {
        currentMessage = notificationItem;
    }

    @Override
    public void setLandscape(boolean landscape) {
    }

    @Override
    public void setAlwaysOn(Boolean alwaysOn) {
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
    }

    @Override
    public void setVisible(Boolean visible) {
    }

    @Override
    public void setEnabled(Boolean enabled) {
    }

    @Override
    public void setLocked(Boolean locked) {

    }

    @Override
    public void setLoading(Boolean loading) {

    }

    @Override
    public void clearBackStack() {

    }

    @Override
    public void setOffline(boolean offline) {

    }

    @Override
    public void onTrimMemory(int s) {

    }

    @Override
    public void logEvent(String name) {

    }

    @Override
    public void trackScreen(String name) {
    }

    @Override
    public void setTimerEnabled(boolean enabled) {

    }

    @Override
    public void hideKeyboard() {

    }


    /**
     * Click handler for a sticky message body. Its constructor schedules the message to dismiss
     * itself after 4000 ms on the main handler.
     */
    class BodyClickListener implements View.OnClickListener {
        private final AppMessage stickyMessage;
        private final NotificationItem message;
        private Boolean dismissOnClick = false;

        BodyClickListener(AppMessage stickyMessage, NotificationItem item, Boolean dismiss) {
            this.stickyMessage = stickyMessage;
            this.message = item;
            this.dismissOnClick = dismiss;
            Simple360MediaFullScreenActivity.this.mainHandler.removeCallbacks(DismissRunnable.create(this.stickyMessage));
            Simple360MediaFullScreenActivity.this.mainHandler.postDelayed(DelayedDismissRunnable.create(this.stickyMessage), 4000L);
        }

        @Override
        public void onClick(View view) {
            // The message is always dismissed. The activity finishes only when dismissOnClick was
            // true, which is the case for messages from showMessage2.
            this.stickyMessage.dismiss();
            if (this.dismissOnClick)
                Simple360MediaFullScreenActivity.this.finishWithMessage(this.message);
        }
    }

}
