/*
 * Runs full-screen, landscape video playback, reading its setup from intent extras, driving a
 * PlayerView, and returning a result intent that tells the caller how playback ended. Player
 * callbacks arrive through VideoPlayerListener. When a video completes with autoplay on, the
 * activity steps through a paged episode list, updates the shared PlayerInfo, and posts the next
 * play on the main handler, or defers it to onResume if the activity is paused. Incoming or active
 * calls pause playback through a telephony listener that is registered in onCreate and
 * unregistered in finish and onDestroy. Notifications appear as sticky banners that auto-dismiss
 * after 4 s and can end the player, handing the notification back in the result.
 */
package com.solvodor.duview.player;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.solvodor.duview.R;
import com.solvodor.duview.app.AppMessage;
import com.solvodor.duview.app.AppNavigator;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.NotificationItem;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.uirevamp.MainTabsMenu;
import com.solvodor.duview.uirevamp.tabfragments.settings.InformationSettingsFragment;
import com.solvodor.duview.uirevamp.tabfragments.settings.SettingsTabsFragment;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ErrorDialogFragment;

public class PlayerActivity extends FragmentActivity implements  View.OnClickListener, View.OnSystemUiVisibilityChangeListener, AppNavigator, VideoPlayerListener {

  /**
   * Only takes effect when the activity finishes, because buildResultIntent reports it to the
   * caller as NEED_TO_LOG_IN.
   */
  public void setNeedToLogIn(boolean needToLogIn) {
    this.needToLogIn = needToLogIn;
  }

  @Override
  public void showMessageDialog(String title, String message) {
    // Shows a one-button dialog with an empty negative label, tagged with this activity's TAG and
    // an empty argument Bundle.
    ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance();
    String posText = MainApp.getAppResources().getString(R.string.pozitive_button_text_second);
    dialogFragment.setTexts(title,message,posText,"");
    dialogFragment.setArgs(TAG,new Bundle());
    dialogFragment.show(this.getSupportFragmentManager(),"DialogView");
  }

  public void showStatus(String message) {

  }

  /**
   * Each banner gets its own listener, and building one schedules the banner's own dismissal 4000
   * ms later. A tap dismisses at once and, when closeOnClick is set, also ends the player with the
   * request that was captured when the listener was built.
   */
  class StickyClickListener implements View.OnClickListener {
    private final AppMessage dialog;
    private final NotificationItem playbackRequest;
    private Boolean closeOnClick= false;

    StickyClickListener(AppMessage dialog,NotificationItem playbackRequest, Boolean closeOnClick) {
      this.dialog = dialog;
      this.playbackRequest = playbackRequest;
      this.closeOnClick = closeOnClick;
      // The runnable is stored in the activity-wide field so onDestroy can cancel it; only the
      // most recently created banner's dismissal is tracked there.
      dismissRunnable = DismissTask.create(dialog);
      mainHandler.removeCallbacks(dismissRunnable);
      mainHandler.postDelayed(dismissRunnable,4000);
    }

    @Override
    public void onClick(View v) {
      dialog.dismiss();
     // finishWithPlaybackRequest needs a non-null request, because it reads the request's JSON.
     if(closeOnClick) finishWithPlaybackRequest(playbackRequest);
    }
  }

  public void showAppMessage(String msgTxt) {
    // Banners raised this way can always close the player when tapped.
    setPreference(msgTxt, true);
  }

  @Override
  public  void setPreference(String msg, Boolean closeOnClick) {
    // Posting to the UI thread lets callers on any thread raise a banner, because the view work
    // inside must run on the main thread.
    runOnUiThread(() -> {
      messageCounter++;
      // An empty message is replaced by generated text that includes the running counter, so the
      // third banner of the session ends with "providedMsg#3".
      String msgCount = msg.isEmpty() ? String.valueOf(4) + " " + Integer.MAX_VALUE + " " + "providedMsg#" + messageCounter : msg;
      AppMessage dialog = AppMessage.make(this, msgCount, new AppMessage.AppMessageStyle(-1, R.color.regular_du_color), R.layout.sticky);
      View body = dialog.getView().findViewById(R.id.body_view);
      // The current playback request is read when the banner is built, so a later
      // setPlaybackRequest does not change what this banner hands back.
      body.setOnClickListener(new StickyClickListener(dialog,this.getPlaybackRequest(),closeOnClick));
      dialog.setOffset(Integer.MAX_VALUE);
      dialog.setAnimations(R.anim.slide_down, android.R.anim.fade_out);
      dialog.show();
    });
  }

  public void finishWithPlaybackRequest(NotificationItem pr) {
    // The notification JSON goes into notificationId, which buildResultIntent returns as
    // RESULT_PARAM_NOTIFICATION when finish runs below.
    notificationId = pr.getJson();
    playerView.destroyPlayer();
    closedInFullscreen = true;
    // Clearing autoplay means the caller is told not to resume autoplay (DATA_RESUME_AUTOPLAY
    // false for non-program playback).
    autoplay = false;
    finish();
  }

  public void handleNotification(String msg, boolean fromOpen){
    // The new request replaces any earlier one before the banner reads it through
    // getPlaybackRequest.
    setPlaybackRequest(new NotificationItem(msg));
    if(!fromOpen) {
      showAppMessage(getPlaybackRequest().getAlert());
    }else {
      DebugLog.logDebug(TAG,"::showAppMsg the notification is not from open will do nothing");
    }
    if(getFragment()!= null && getFragment().getTag().equals("UserTabFragment")) {
      // Which settings fragment type the current fragment is cast to depends on whether the stored
      // auth data is anonymous.
      if (AuthData.loadCurrent().getAnonymous()) {
        ((InformationSettingsFragment)getFragment()).refreshInformationPage();
      } else {
        ((SettingsTabsFragment)getFragment()).refreshInformationPage();
      }
    }
  }

  public NotificationItem getPlaybackRequest() {
    return playbackRequest;
  }

  public  void setPlaybackRequest(NotificationItem pr) {
    playbackRequest = pr;
  }

  @Override
  public void showConfirmDialog(String title, String message, String positiveText, String negativeText, ResultCallback2 callback) {
    // Unlike showMessageDialog, the caller supplies both button labels and receives the choice
    // through the callback.
    ErrorDialogFragment dialogFragment = ErrorDialogFragment.newInstance();
    dialogFragment.setTexts(title,message,positiveText,negativeText);
    dialogFragment.setArgs(TAG,new Bundle());
    dialogFragment.setResultCallback(callback);
    dialogFragment.show(this.getSupportFragmentManager(),"DialogView");
  }

  @Override
  public void setFullscreen(boolean fullscreen) {

  }

  @Override
  public void setLandscape(boolean landscape) {

  }

  @Override
  public void setAlwaysOn(Boolean alwaysOn) {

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
  public void setLoading(Boolean flag) {

  }

  @Override
  public void clearBackStack() {

  }

  @Override
  public void setOffline(boolean offline) {

  }

  public void setClosedByTokenExpiry(boolean closedByTokenExpiry) {
    // Reported to the caller only for program playback, as DATA_PLAYER_CLOSED_BY_TOKEN_EXP.
    this.closedByTokenExpiry = closedByTokenExpiry;
  }

  public void setClosedByDialogButton(boolean closedByDialogButton) {
    // Reported to the caller only for program playback, as DATA_PLAYER_CLOSED_BY_DIALOG_BUTTON.
    this.closedByDialogButton = closedByDialogButton;
  }


  private boolean closedByTokenExpiry;

  private boolean closedByDialogButton;

  @Deprecated
  public static PlayerActivity getInstance()
  {
    return instance;
  }


  /**
   * Set in onCreate and cleared in onDestroy, so getInstance returns null before creation and
   * after destruction.
   */
  private static PlayerActivity instance;
  /**
   * Lifecycle marker: -1 before onCreate, 1 created, 0 resumed, 2 paused, 4 destroyed. The delayed
   * episode runnable checks it to decide whether to play now or wait for onResume.
   */
  private int lifecycleState = -1;
  public static boolean debugEnabled = DebugLog.debugLogging;
  private MvpObject2 mvpObject = null;
  /**
   * Index into the paged episode cache. On autoplay launch it is seeded from the shared PlayerInfo
   * position, and each completed episode moves it forward by one.
   */
  private int currentEpisodeIndex = 0;
  private Boolean autoplay = false;
  private Boolean closedInFullscreen = false;
  private final static String TAG = PlayerActivity.class.getSimpleName();
  /**
   * Set when the delayed episode runnable fires while the activity is paused or destroyed;
   * onResume consumes it and retries the same index.
   */
  private boolean pendingNextEpisode = false;

  PlayerView playerView;

  /**
   * Holds the latest banner's auto-dismiss task so onDestroy can remove it from mainHandler.
   */
  private Runnable dismissRunnable;



  private PhoneStateListener phoneStateListener;

  ViewHelper viewHelper;

  /**
   * Holds the pending next-episode task so onDestroy can cancel it before the views go away.
   */
  private Runnable gotoEpisodeRunnable;

  protected final Handler mainHandler = new Handler(Looper.getMainLooper());

  private boolean isProgramFromSearch = false;


  /**
   * Stays empty unless a banner tap ends playback; an empty or null value adds no notification
   * extra to the result.
   */
  private String notificationId = "";

  private NotificationItem playbackRequest;

  /**
   * Written into the result as NEED_TO_RESET_MEM and set back to false each time the result is
   * built.
   */
  private boolean needToResetMem = false;

  private boolean needToLogIn = false;

  private int messageCounter;

  private boolean isProgram;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    if (debugEnabled) DebugLog.logDebugValue(TAG, this, "onCreate");
    super.onCreate(savedInstanceState);
    lifecycleState = 1;
    instance = this;
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    final Intent intent = getIntent();
    // The launching intent must carry extras, because getInt is called on the returned Bundle
    // without a null check.
    Bundle data = intent.getExtras();

    // LAYOUT_ID names the content layout. It must contain player_view and the control ids wired
    // below, since those views are looked up without null checks.
    int layoutId = data.getInt("LAYOUT_ID", 0);
    isProgram = data.getBoolean("IS_PROGRAM", false);
    isProgramFromSearch = data.getBoolean("IS_PROGRAM_FROM_SEARCH", false);
    String cacheKey = data.getString("DATA_CONTEXT");
    // Without DATA_CONTEXT, mvpObject stays null, so onVideoCompleted finishes instead of
    // advancing even if autoplay were requested.
    if(cacheKey != null) {
      mvpObject = MvpObjectStorage.MVP_OBJECT_STORAGE.getTemporary(cacheKey);
      //handle autoplay if exists
      autoplay = data.getBoolean("DATA_AUTOPLAY", false);
      if (autoplay) {
        PlayerInfo plrInfo = PlayerController.getSharedConfig();
        // Resumes the episode sequence at whatever position the shared player config last
        // recorded.
        currentEpisodeIndex = plrInfo.getPosition();
      }
    }

    setContentView(layoutId);

    viewHelper = new ViewHelper(findViewById(android.R.id.content));
    playerView = (PlayerView) findViewById(R.id.player_view);
    playerView.showBorder(false);

    // pass the activity to the player
    playerView.setActivity(this);

    // Registers this activity for error, prepared, destroyed and completed callbacks, which drive
    // finishing and auto-advance.
    playerView.setPlayerListener(this);
    viewHelper.setVisibility(R.id.player_fullscreen, View.GONE);
    viewHelper.setVisibility(R.id.player_minimize, View.VISIBLE);

    viewHelper.setOnClickListeners(this, R.id.player_play, R.id.player_pause, R.id.player_close, R.id.player_minimize, R.id.player_body_view);
    playerView.setIsProgram(isProgram);

      // Program playback opened from the mini EPG loads its channel feed by object id; other
      // playback only refreshes the view and hides the EPG panels.
      if(isProgram && !isProgramFromSearch){
       String cLOId = data.getString("MINI_EPG_CHANNEL_LIST_OBJ_ID","");
       playerView.setFeedUrl(cLOId);
     } else{
        playerView.updateView();
        playerView.hideEpgViews();
      }
      playerView.setVisibility(View.VISIBLE);
      playerView.setOnSystemUiVisibilityChangeListener(this);
      playerView.hideSystemUi();
      // Landscape is forced here, and hideSystemUi runs again on every resume so the system bars
      // stay hidden.
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT);
      playerView.setLayoutParams(params);

    //instantiate the phonestate listener
    phoneStateListener  = new PhoneStateListener() {
      @Override
      public void onCallStateChanged(int state, String incomingNumber) {
        // Ringing and off-hook both pause playback, while idle only logs. Playback therefore does
        // not resume on its own after a call ends.
        if(state == TelephonyManager.CALL_STATE_RINGING)
        {
          //pause the player in any state
          playerView.pausePlayback();
        }
        else if(state == TelephonyManager.CALL_STATE_IDLE)
        {
          DebugLog.logDebug(TAG,"::onCallStateChanged new state: CALL_STATE_IDLE");
        }
        else if(state == TelephonyManager.CALL_STATE_OFFHOOK)
        {
          playerView.pausePlayback();
        }

        super.onCallStateChanged(state, incomingNumber);
      }
    };

    // Failures to get the telephony service or register the listener are ignored, so playback
    // still starts, just without pausing for calls.
    try {
      TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      if (mgr != null) {
          mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
      }
    }catch(Exception e) {

    }

    // The shared controller is handed this activity only after the view and listeners are set up.
    PlayerController.getInstance().setActivity(this);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus){
    super.onWindowFocusChanged(hasFocus);

    if (hasFocus) {
      DebugLog.logDebug(TAG,"::onWindowForcusChanged it has focus");
    }
  }

  @Override
  public void finish() {

    // The call listener is removed here and again in onDestroy; registering with LISTEN_NONE a
    // second time has no further effect.
    try {
      TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      if (mgr != null) {
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
      }
    }catch(Exception e) {

    }
    // The result must be set before super.finish, or the caller would not receive it.
    buildResultIntent();  // save intent with data to return
    super.finish();
  }

  /**
   * Packs how the player ended into the activity result. Program playback returns code 13 with the
   * media id, the pager position and the close-reason flags. Other playback returns RESULT_OK with
   * the autoplay and fullscreen flags. Login and notification extras are common to both.
   */
  private void buildResultIntent() {
    Intent result;
    result = new Intent();
    if(notificationId != null && !notificationId.isEmpty()) {
      result.putExtra("RESULT_PARAM_NOTIFICATION", notificationId);
    }
    result.putExtra("NEED_TO_LOG_IN",needToLogIn);
    result.putExtra("NEED_TO_RESET_MEM",needToResetMem);
    // Resetting after writing means the flag is delivered once even if the result is built again.
    needToResetMem = false;

    if(isProgram) {
      PlayerInfo info = PlayerController.getSharedConfig();
      // A position of -1 means no pager position, so the extra is left out rather than sent as -1.
      if(playerView.getPosition()!= -1){
        result.putExtra("DATA_FOR_PAGER_REFRESH_POSITION",playerView.getPosition());
      }
      result.putExtra("DATA_FOR_PAGER_REFRESH", info.getMediaId());
      result.putExtra("PROGRAM_FROM_SEARCH",isProgramFromSearch);
      result.putExtra("DATA_PLAYER_CLOSED_IN_FULLSCREEN",closedInFullscreen);
      result.putExtra("DATA_PLAYER_CLOSED_BY_TOKEN_EXP",closedByTokenExpiry);
      result.putExtra("DATA_PLAYER_CLOSED_BY_DIALOG_BUTTON",closedByDialogButton);
      setResult(13, result);
    } else {
      result.putExtra("DATA_RESUME_AUTOPLAY", autoplay);
      result.putExtra("DATA_PLAYER_CLOSED_IN_FULLSCREEN",closedInFullscreen);
      setResult(Activity.RESULT_OK, result);
    }
  }

  @Override
  protected void onResume() {
    if (debugEnabled) DebugLog.logDebugValue(TAG, this, "onResume ");
    lifecycleState = 0;
    // A next episode that was deferred while paused plays first, after a short 100 ms delay,
    // instead of the normal resume.
    if(pendingNextEpisode){
        DebugLog.logDebug(TAG,"::onresume gotoNextepisode ");
        gotoEpisode(currentEpisodeIndex, 100);
        pendingNextEpisode = false;
    }else {
      // check if it is locked
      if(!isScreenLocked()) {
        // is not locked so resume
        if (debugEnabled) DebugLog.logDebug(TAG, "OnResume:: resume the player because screen is not locked ");
        playerView.onParentResume();
      }
    }
    // hide system ui whenever the activity is resumed
    playerView.hideSystemUi();
    super.onResume();
  }

  @Override
  protected void onPause() {
    // Marking the paused state before anything else means any episode task that fires from now on
    // defers itself.
    lifecycleState = 2;
    if (debugEnabled) DebugLog.logDebugValue(TAG, this, "onPause ");
    playerView.onParentPaused();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    lifecycleState = 4;
    if (debugEnabled) DebugLog.logDebugValue(TAG, this, "onDestroy");
    // Clearing the static reference and removing both pending tasks keeps delayed banner
    // dismissals and episode switches from touching a destroyed activity.
    instance = null;
    mainHandler.removeCallbacks(dismissRunnable);
    mainHandler.removeCallbacks(gotoEpisodeRunnable);
    try {
      TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      if (mgr != null) {
        mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
      }
    }catch(Exception e) {

    }
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    if (debugEnabled) DebugLog.logDebugValue(TAG, this, "onBackPressed");
    viewHelper.findView(R.id.player_minimize).setSelected(true);
  }



  @Override
  public void setNightModeValue(int value) {

  }

  @Override
  public void setTimerEnabled(boolean value) {

  }

  @Override
  public void showMessage(String id) {

  }

  @Override
  public void startActivityAnimated(Class clazz, String requestId, Bundle params, boolean animate) {

  }

  @Override
  public void startActivityWithCallback(Class clazz, String requestId, Bundle params, ResultCallback2 callback) {

  }

  @Override
  public MainTabsMenu getController() {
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
  public MvpFragment getFragment() {
    return null;
  }

  @Override
  public void setHidden(boolean value) {

  }

  @Override
  public void logEvent(String event) {

  }

  ///////////////////////////////////////////
  //VideoPlayerListener implementation
  ///////////////////////////////////////////

  @Override
  public void onVideoError(PlayerController.ErrorType errorType, Object extraObj) {
    // Any playback error closes the player without changing the close flags, so they keep their
    // current values.
    DebugLog.logDebug(TAG,"::onVideoError  ");
    finish();
  }

  @Override
  public void onVideoPrepared() {
  }

  @Override
  public void onVideoCompleted() {
    DebugLog.logDebug(TAG,"::onVideoCompletion ");
    // Auto-advance needs both the autoplay flag and the episode list from the data cache;
    // otherwise the player closes and reports a fullscreen close.
    if(autoplay && mvpObject!= null) {
      gotoNextEpisode();
    } else {
      DebugLog.logDebug(TAG,"::onVideoCompletion will finnish ");
      closedInFullscreen = true;
      finish();
    }
  }


  //////////////////////////
  //  VideoPlayerListener
  /////////////////////////


  @Override
  public void onVideoDestroyed() {
    DebugLog.logDebug(TAG,"::onVideoDestroy ");
    // Only records that the player closed in fullscreen; the activity stays open.
    closedInFullscreen = true;
  }


  @Override
  public void onClick(View view) {
    if (debugEnabled) DebugLog.logDebugValue(TAG, this, "onClick");
    switch (view.getId()) {
      // The body view toggles the control bar instead of pausing, so taps on the video show or
      // hide the controls.
      case R.id.player_body_view: {
        playerView.toggleControlBar();
      }
      break;
      case  R.id.player_pause:{
          playerView.pausePlayback();
      }
      break;
      case R.id.player_play:{
        playerView.resumePlayback();
      }
      break;
      case R.id.player_close:{
        // Close tears down the player and clears autoplay, so the caller is told not to resume
        // playback.
        playerView.destroyPlayer();
        closedInFullscreen = true;
        autoplay = false;
        finish();
      }
      break;
      case R.id.player_minimize:{
        // Minimize finishes with closedInFullscreen false, which lets the caller tell minimizing
        // apart from closing.
        closedInFullscreen = false;
        finish();
      }
      default:
        break;
    }
  }

  private boolean isScreenLocked() {
    // Uses the application context's keyguard service; true while the lock screen restricts input.
    KeyguardManager myKM = (KeyguardManager)
            MainApp.getAppContext().getSystemService(Context.KEYGUARD_SERVICE);
    return myKM.inKeyguardRestrictedInputMode();
  }

  @Override
  public void onSystemUiVisibilityChange(int visibility) {
    // Only logs whether the fullscreen flag is cleared; it takes no action.
    if((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0){
      DebugLog.logDebug(TAG,"::onSystemUIVisibilityChanged SYSTEM_UI_FLAG_FULLSCREEN");
    } else{
      DebugLog.logDebug(TAG,"::onSystemUIVisibilityChanged else");

    }

  }

  private void gotoNextEpisode() {
    DebugLog.logDebug(TAG,"::gotoNextEpisode ");
    // The current player is detached and destroyed before the index advances, so the next episode
    // starts on a fresh player.
    playerView.detachPlayer();
    playerView.destroyPlayer();
    playerView.setVisibility(View.VISIBLE);
    // For example, finishing episode 3 requests item 4 of the cached list, which plays about 2000
    // ms later.
    currentEpisodeIndex = currentEpisodeIndex+1;
    gotoEpisodeWithDelay(currentEpisodeIndex);
  }

  private void gotoEpisodeWithDelay(int position) {
    gotoEpisode(position, 2000);
  }

  private void gotoEpisode(int position, int delay) {
    DebugLog.logDebug(TAG,"::gotoEpisode gotoNextepisode ");

    // Requires mvpObject to be non-null and to hold a PagedDataCache. Callers reach this only
    // after onVideoCompleted has checked that mvpObject is non-null.
    final PagedDataCache pagedDataCache = (PagedDataCache) mvpObject.getValue();
    final Video video = (Video)pagedDataCache.getItem(position);
    // A missing item marks the end of the list: autoplay is switched off and the activity
    // finishes.
    if (video != null) {
      //update player info
      PlayerInfo plrInfo = PlayerController.getSharedConfig();
      plrInfo.setShortDesc(video.getDescription());
      plrInfo.setTitle(video.getTitle());
      plrInfo.setSubtitle(video.getPosterThumb().getUrl());
      plrInfo.setPosition(position);
      // The shared PlayerInfo is updated and observers are notified before the delay, so the title
      // and thumbnail change before the new video starts.
      plrInfo.notifyObservers();
      gotoEpisodeRunnable = () -> {
        DebugLog.logDebug(TAG,"::gotoEpisode::run ");
        // A task that fires while paused or destroyed does not play; it leaves pendingNextEpisode
        // so onResume retries the same currentEpisodeIndex.
        if(lifecycleState != 2 && lifecycleState != 4) {
          DebugLog.logDebug(TAG,"::gotoEpisode::run activity not paused ");
          playerView.updateView();
          playerView.attachPlayer();
          playerView.setPlayerListener(this);
          playerView.playMedia(video, true);
        } else{
          pendingNextEpisode = true;
          DebugLog.logDebug(TAG,"::gotoEpisode::run activity paused ");
        }
      };
        // Only the latest task is kept in gotoEpisodeRunnable, so onDestroy cancels only that one.
        mainHandler.postDelayed(gotoEpisodeRunnable, delay);
    } else {
      autoplay = false;
      finish();
    }
  }

  @Override
  public void hideKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    View view = this.getCurrentFocus();

    // With nothing focused, a new View supplies the window token to hide from, so no null check on
    // the focused view is needed.
    if (view == null) {
      view = new View(this);
    }
    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onTrimMemory(int level) {
  }

  @Override
  public void trackScreen(String screen) {
    // Forwards screen names to the shared analytics profiler, unlike logEvent, which does nothing
    // here.
    AnalyticsProfiler.PROFILER.trackScreenView(screen);
  }

}
