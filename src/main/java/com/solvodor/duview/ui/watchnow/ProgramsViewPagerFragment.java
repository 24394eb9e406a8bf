/*
 * Shows one program-details page per channel in a pager and plays the selected channel in a player
 * view embedded in the current page. Each page's program comes either from the adapter or from a
 * cached on-now/next copy narrowed by package, genre, country or language flags. The player view
 * is obtained from the activity's DetailsController. Fullscreen, player results, parental PIN
 * dialogs and settings screens flow back through onActivityResult and onResult. Between onResume
 * and onPause the fragment observes the channel-map holder, MvpObserver, AuthData and
 * ParentalControl. Cross-lifecycle state lives in getState() under string keys such as
 * DATA_CHANNEL_ID, DATA_WITH_PLAYER_POSITION and DATA_PLAY.
 */
package com.solvodor.duview.ui.watchnow;

import android.animation.LayoutTransition;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.BaseActivity;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.features.ChannelSelectionNotifier;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.MvpObserver;
import com.solvodor.duview.model.MvpOnNowNext;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.player.PlayerActivity;
import com.solvodor.duview.player.PlayerController;
import com.solvodor.duview.player.PlayerInfo;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.common.FacebookShareFragment;
import com.solvodor.duview.ui.common.MvpCustomImgButton;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.settings.callbacks.BaseSettingsFragment;
import com.solvodor.duview.uirevamp.tabfragments.settings.callbacks.ParentalPinFragment;
import com.solvodor.duview.uirevamp.uicomponents.FavIconView;
import com.solvodor.duview.uirevamp.uicomponents.ReminderIconView;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;
import com.solvodor.duview.utils.ShareDialogFragment;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Displays current program info for selected channels.
 */
public class ProgramsViewPagerFragment extends FacebookShareFragment implements ChannelRecordClickListener.Listener {
  /**
   * Copied from DebugLog.debugLogging when the class loads; it gates only the logDebugValue calls,
   * while the other logging checks read DebugLog.debugLogging directly.
   */
  public static boolean DEBUG_LOGGING = DebugLog.debugLogging;
  public static boolean isPlayerRestored = false;
  /**
   * State and intent key. When it is true, which is the default, onCreateView adds the device's
   * zone and DST offset to displayed times. A fullscreen player result on tablets overwrites it
   * with the value the player sends back.
   */
  public static String WITH_TIME_ZONE_OFFSET_KEY = "WITH_TIME_ZONE_OFFSET";
  /**
   * Flag telling that the current page should host the player. It is written when the player
   * holder has children, when the player page is bound, and when a player result cannot be matched
   * to a page.
   */
  private static String ATTACH_ON_CURRENT_PAGE_KEY = "ATTACH_ON_CURRENT_PAGE";

  /**
   * Day labels from R.array.epg_days, indexed by getDayIndex(start, end) in bindProgramDetails and
   * onFullScreenRequested.
   */
  private String[] epgDayNames;
  private AuthData appData;
  /**
   * ViewGroup inside the page that currently hosts playerView; startFullScreenPlayer sets it and
   * destroyContext empties it.
   */
  private ViewGroup playerHolder;
  /**
   * Page holder that last received the player; restoreListPosition rebinds its details on
   * MvpObserver updates, and destroyContext clears it.
   */
  private MvpViewHolder currentListItemView;
  /**
   * Last resolved channel id, used as the fallback when a program carries no channel id; most
   * writes also mirror it into state under DATA_CHANNEL_ID.
   */
  private String currentChannelId;
  /**
   * Program last passed to fillPlayerInfo, kept so that onResult can refill the player info once
   * epgFetchTask returns.
   */
  ProgramInfo currentProgram;
  /**
   * Channel id to Video map read from the cached "channels.map" object. While it is null,
   * onItemChanged stops before binding details, watch-now clicks are ignored, and reminders are
   * not bound.
   */
  private Map<String, Video> channelMap;
  /**
   * Milliseconds added to a program's published start and end before they are formatted; it is
   * zero when the state disables the offset.
   */
  private int timeZoneOffset;
  /**
   * Kept so that onResult can recognise the EPG task by identity.
   */
  private EpgProgramsTask epgFetchTask;
  /**
   * On-now/next data copy. When it is set, or useChannelList is true, pages take their program
   * from this copy instead of the adapter.
   */
  private MvpOnNowNext filterGroup;
  /**
   * Cached holder of the channel map. This fragment observes it and reattaches to it in
   * attachPagerAdapter.
   */
  private MvpObject2 channelMapHolder;
  /**
   * Compared by identity in onResult, where its completion reattaches the channel map and
   * refreshes all pages.
   */
  private TaskGetTvChannels channelFetchTask;
  /**
   * Position of the page whose synopsis is expanded, or -1 for none; it is saved and restored
   * under DESC_POSITION.
   */
  private int descriptionPosition = -1;
  /**
   * Set once the synopsis is toggled on the current page; saved into state under SYNOPSIS so that
   * a recreated view restores it.
   */
  protected boolean synopsisEnabled = false;
  /**
   * One-shot flag, set when a player result reloads pages for another channel, that swallows the
   * next onPageSelected while a player holder exists.
   */
  private boolean skipNextPageSelect = false;
  private HashMap<String, WeakReference<MvpViewHolder>> pendingViewRefs = new HashMap<>();
  private boolean hasError = false;
  /** The player floats over the page (touches on it go to the page); off in this layout. */
  private boolean isPlayerOverlay = false;
  /**
   * Filter flags read from state. They are checked in the order package, genre, country, language,
   * so when several are true the first one wins, and when none is true all channels are used.
   */
  private boolean isPkgFilter = false;
  private boolean isGenreFilter = false;
  private boolean isCountryFilter = false;
  private boolean isLanguageFilter = false;
  /**
   * True when the pages were opened from the channel list; only then are the filter flags and
   * filterGroup restored in onCreateView.
   */
  private boolean useChannelList = false;

  /**
   * Completion callback for channel record actions. An "error" type runs checkAuthentication; any
   * other type reloads MvpObserver data, but only when favorites are enabled.
   */
  @Override
  public void onFinished(Object sender, String type) {
    if (type.equals("error")) {
      checkAuthentication();
    }
    else {
      if (AuthData.loadCurrent().getFavoritesEnabled()) {
        MvpObserver.getInstance().updateData();
      }
    }
  }

  /**
   * Start, action-start and reset callbacks need no handling in this pager.
   */
  @Override
  public void onStarted(Object sender, String type) {

  }

  @Override
  public void onActionStarted() {

  }

  @Override
  public void onReset() {

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // pagerClass, the channel id and the channel-map observer are set up before the base class's
    // onCreateView runs.
    if (DEBUG_LOGGING) DebugLog.logDebugValue("ProgramsViewPagerFragment", this, "onCreateView");

    this.pagerClass = ProgramInfo.class;
    currentChannelId = getState().getString("DATA_CHANNEL_ID", "");

    attachPagerAdapter();

    View view = super.onCreateView(inflater, container, savedInstanceState);

    // Cached because the channel-map and subscription checks in the binding methods read appData
    // rather than calling loadCurrent again.
    appData = AuthData.loadCurrent();

    onUiPrepared();

    if (savedInstanceState != null) {
      descriptionPosition = savedInstanceState.getInt("DESC_POSITION", -1);
    }
    // Restores the synopsis state that onSaveInstanceState writes into the state bundle rather
    // than into outState.
    synopsisEnabled = getState().getBoolean("SYNOPSIS", false);

    // current time vs midnight local time zone offset
    if (Boolean.valueOf(getState().getBoolean(WITH_TIME_ZONE_OFFSET_KEY, true))) {
      // Example: on a device at UTC+1 during daylight saving time, 3,600,000 + 3,600,000 gives
      // 7,200,000 ms, so a program published at 18:00 UTC shows as 20:00.
      timeZoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
    } else {
      timeZoneOffset = 0;
    }

    // Epg day labels looks like 'Yesterday', 'Friday', 'Saturday', etc
    Resources res = getResources();
    epgDayNames = res.getStringArray(R.array.epg_days);

    // if data was loaded from the channel list we should keep the channel list
    useChannelList = getState().getBoolean("DATA_USE_CHANNEL_LIST", false);
    // The filter flags and the on-now/next copy matter only for channel-list navigation; otherwise
    // filterGroup stays null and pages read the adapter.
    if (useChannelList) {
      isGenreFilter = getState().getBoolean("IS_GENRE_FILTER", false);
      isPkgFilter = getState().getBoolean("IS_PKG_FILTER", false); // package filter is first prio
      isCountryFilter = getState().getBoolean("IS_COUNTRY_FILTER", false);
      isLanguageFilter = getState().getBoolean("IS_LANGUAGE_FILTER", false);

      // The copy is stored temporarily under a configured key. If it is absent, filterGroup stays
      // null and onItemChanged falls back to the adapter, unless useChannelList is true, in which
      // case the lookup fails and the page shows loading.
      MvpObject2 onNowNext = MvpObjectStorage.MVP_OBJECT_STORAGE.getTemporary(AppUtils.getConfigValue("EPG:WhatsOnNow-Next_Copy"));
      if (onNowNext != null) {
        filterGroup = (MvpOnNowNext) onNowNext.getValue();
      }
    }

    // Only layouts whose content holder has a player_holder reach this block, and
    // startFullScreenPlayer treats that layout as landscape. An existing player view is
    // re-attached or detached to match its own attached flag.
    if (getContentHolder().findView(R.id.player_holder) != null && playerView != null) {
      if (playerView.isAttachedToPlayer()) {
        playerView.attachPlayer();
      }
      else
        playerView.detachPlayer();
    }
    // Any keyboard left open by the previous screen is hidden once the pager view is built.
    getNavigator().hideKeyboard();
    return view;
  }

  /**
   * Swaps the observer registration onto the current cached holder; the old holder is dropped
   * first so that notifications are not received twice. When the map has not loaded yet,
   * TaskGetTvChannels is started, and its completion in onResult calls this method again and
   * refreshes the pages.
   */
  private void attachPagerAdapter() {
    if (channelMapHolder != null) {
      channelMapHolder.deleteObserver(this);
    }
    channelMapHolder = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map"));
    if (channelMapHolder.getValue() == null) {
      DebugLog.logDebug("ProgramsViewPagerFragment", "");
      channelFetchTask = TaskGetTvChannels.getInstance(this);
      channelFetchTask.execute();
    }
    else
      channelMap = (Map<String, Video>) channelMapHolder.getValue();

    channelMapHolder.addObserver(this);
  }

  @Override
  public void onReady() {
    super.onReady();
    pendingViewRefs.clear();
    getState().remove("DATA_WITH_PLAYER_POSITION");
  }

  @Override
  public void onResume() {
    if (DebugLog.debugLogging)
      DebugLog.logDebug("ProgramsViewPagerFragment", "onResume");
    MvpObserver.getInstance().addObserver(this);
    AuthData.loadCurrent().addObserver(this);
    ParentalControl.getInstance().addObserver(this);
    super.onResume();
  }

  @Override
  public void onPause() {
    if (DebugLog.debugLogging)
      DebugLog.logDebug("ProgramsViewPagerFragment", "onPause");
    MvpObserver.getInstance().deleteObserver(this);
    ParentalControl.getInstance().deleteObserver(this);
    AuthData.loadCurrent().deleteObserver(this);
    if (channelMapHolder != null) {
      channelMapHolder.deleteObserver(this);
    }
    super.onPause();
  }

  @Override
  public void onDestroyView() {
    // Remove player references if any
    super.onDestroyView();
    destroyContext();
  }

  @Override
  public void onMinimizedChanged(boolean minimized) {
    DebugLog.logDebug("ProgramsViewPagerFragment", "::minimized");

    if (!minimized) {
      // put it in the pager
      MainActivity activity = (MainActivity) getActivity();
      if (activity != null) {
        activity.restoreMainLayout();
        activity.setMainLayoutVisible(true);
        updateCounterText(currentPosition);
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    DebugLog.logDebug("ProgramsViewPagerFragment", "::onSaveInstanceState");

    if (playerView != null) {
      int pos = playerView.getPosition();

      if (pos != -1) {
        DebugLog.logDebug("ProgramsViewPagerFragment", "::onSaveInstanceState saving player position :" + pos);
        outState.putInt("DATA_POSITION", pos);
        outState.putInt("DATA_WITH_PLAYER_POSITION", pos);
      }
    }

    if (playerHolder != null && playerHolder.getChildCount() != 0) {
      outState.putBoolean(ATTACH_ON_CURRENT_PAGE_KEY, true);
    }

    outState.putInt("DESC_POSITION", descriptionPosition);
    // flag for playerView auto play on resume or create
    outState.putBoolean("DATA_PLAY", shouldPlay);
    getState().putBoolean("SYNOPSIS", synopsisEnabled);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (DebugLog.debugLogging)
      DebugLog.logDebug("ProgramsViewPagerFragment", " onActivityResult");
    // Both READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE must be granted before DRM is initialised;
    // the player holder is emptied in either case.
    if (requestCode == 13) {
      //requested drm permissions
      int permissionCheck = getActivity().getApplicationContext().checkCallingOrSelfPermission(android.Manifest.permission.READ_PHONE_STATE);
      int permissionCheck2 = getActivity().getApplicationContext().checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

      if (permissionCheck == PackageManager.PERMISSION_GRANTED &&
              permissionCheck2 == PackageManager.PERMISSION_GRANTED) {
        // permissions granted
        MainApp.getInstance().initDrm();
      }
      // destroy the player
      destroyContext();
    }
    else if (data != null) {

      // Extras written by the player activity on close.
      Boolean closedWithTokenExp = data.getBooleanExtra("DATA_PLAYER_CLOSED_BY_TOKEN_EXP", false);

      if (closedWithTokenExp) {
        // if player was closed because of token expired we just navigate to auth view
        mainHandler.post(() -> getNavigator().startActivityAnimated(AuthFragment.class, "AuthFragment", new Bundle(), true));
      } else {

        // Fullscreen close. If details are minimized, this fragment is cleared from the lifecycle
        // helper; otherwise only the player position is reset. Then the player is destroyed, and
        // neither re-attach nor autoplay happens on return.
        Boolean playerClosedFullscreen = data.getBooleanExtra("DATA_PLAYER_CLOSED_IN_FULLSCREEN", false);

        Boolean fromSearch = data.getBooleanExtra("PROGRAM_FROM_SEARCH", false);

        if (playerClosedFullscreen) {
          //get the playerView and temporary destroy it
          if (getNavigator().getLifecycleHelper().hasMinimizedDetails()) {
            getNavigator().getLifecycleHelper().clearFragment((MvpFragment) this);
          } else {
            getState().putInt("DATA_WITH_PLAYER_POSITION", -1);
          }
          destroyPlayer();
          getState().putBoolean(ATTACH_ON_CURRENT_PAGE_KEY, false);
          getState().putBoolean("DATA_PLAY", false);
        } else if (requestCode == 12 && resultCode == 13 && !fromSearch) {
          // retrieves current channel info from player and attach channel at given position channel_id
          String channel_id = data.getStringExtra("DATA_FOR_PAGER_REFRESH");
          boolean isOnNow = data.getBooleanExtra(WITH_TIME_ZONE_OFFSET_KEY, false);
          int newPos = data.getIntExtra("DATA_FOR_PAGER_REFRESH_POSITION", -1);
          getState().putBoolean(WITH_TIME_ZONE_OFFSET_KEY, isOnNow);

          // A position of -1 keeps the current pager and player positions; otherwise both move to
          // the player's last page and autoplay resumes there.
          if (newPos != -1) {
            getState().putInt("DATA_POSITION", newPos);
            getState().putInt("DATA_WITH_PLAYER_POSITION", newPos);
            // go directly to last active channel from player
            playerPosition = newPos;
            currentPosition = newPos;
            resumeAutoPlay = true;
          }
          // Example: the player was opened on a page for channel "A" and the user switched to "B"
          // at position 5. If item 5's channel is "B", nothing reloads; otherwise pages reload for
          // "B" and play on bind. If the item lookup throws, the attach flag is set instead.
          try {
            ProgramInfo p = (ProgramInfo) adapter.getItem(playerPosition);
            if (!p.getChannelId().equals(channel_id)) {
              // The reload triggers a page selection that must not restart selection logic while
              // the player is rebuilt.
              skipNextPageSelect = true;
              getState().putBoolean("DATA_PLAY", true);
              destroyContext(); // destroy the player start it again on onListItemUpdateView
              currentChannelId = channel_id;
              getState().putString("DATA_CHANNEL_ID", channel_id);
              reloadContext(ProgramInfo.class);
            }
          } catch (Exception ex) {
            // put current page again to put player back to pending has view
            getState().putBoolean(ATTACH_ON_CURRENT_PAGE_KEY, true);
            DebugLog.logDebug("ProgramsViewPagerFragment", "onActivityResult:: Exception " + ex.getMessage());
          }
        } else {
          super.onActivityResult(requestCode, resultCode, data);
        }
      }
    }
  }

  @Override
  public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {
    if (DebugLog.debugLogging)
      DebugLog.logDebug("ProgramsViewPagerFragment", "onListItemViewClick event: ");

    // check for full screen button
    int eventType = view.getId();
    if (eventType == 0)
      eventType = getState().getInt("RETURN_STATE");

    switch (eventType) {
      case R.id.watch_now_button1:
        // Watch now is ignored until the channel map has loaded. The program's channel id replaces
        // currentChannelId only when it is non-empty.
        if (channelMap == null)
          break;
        ProgramInfo prog = (ProgramInfo) adapter.getItem(holder.getPosition());
        // Setup currently selected channel
        playerPosition = holder.getPosition();
        getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
        if (prog.getChannelId() != null && !prog.getChannelId().isEmpty()) {
          currentChannelId = prog.getChannelId();
          getState().putString("DATA_CHANNEL_ID", currentChannelId);
        }
        // Looked up in the fragment's map first, then in AuthData's map; a null result makes
        // startPlayerInPage fail and show a toast.
        Video video = channelMap.get(currentChannelId);
        if (video == null)
          video = AuthData.loadCurrent().getChannelMap().get(currentChannelId);
        // make sure current channel is also set
        getState().putString("DATA_CHANNELID_UPDATE", currentChannelId);

        // destroy = true makes the controller destroy any existing player, even one this fragment
        // owns, before a new one is attached.
        startPlayerInPage(holder, video, prog, true);

        super.onItemClick(adapter, view, holder);
        break;

      case R.id.player_fullscreen:
        // While pending sync is true, onPageScrolled stops sending channel-selection
        // notifications.
        AuthData.loadCurrent().setPendingSync(true);
        onFullScreenRequested();
        break;

      case R.id.player_close:
        // Close detaches the player view from its parent, clears the player position in both the
        // field and state, releases the player, and empties the holder.
        boolean fromSearch = getState().getBoolean("PROGRAM_FROM_SEARCH", false);
        if (playerView != null) {
          ((ViewGroup) playerView.getParent()).removeView(playerView);
          playerPosition = -1;
          getState().putInt("DATA_WITH_PLAYER_POSITION", -1);
          releasePlayer();
          destroyContext();
        }
        super.onItemClick(adapter, view, holder);
        break;
      case R.id.synopsis_button:
        // The button stays disabled until setupSynopsisAnimation re-enables it after 500 ms, so a
        // second tap cannot start an overlapping toggle.
        holder.findView(R.id.synopsis_button).setEnabled(false);
        holder.findView(R.id.synopsis_button).setClickable(false);
        setupSynopsisAnimation(holder);
        break;
      case R.id.share_button:
        // Sharing uses the same two-map lookup as watch now; no dialog opens when the channel is
        // found in neither map or the map has not loaded.
        ProgramInfo p_share = (ProgramInfo) adapter.getItem(holder.getPosition());
        if (channelMap != null) {
          Video video_for_share = channelMap.get(p_share.getChannelId());
          if (video_for_share == null)
            video_for_share = AuthData.loadCurrent().getChannelMap().get(p_share.getChannelId());
          if (video_for_share != null) {
            ShareDialogFragment d = ShareDialogFragment.newInstance();
            d.init(getActivity(), video_for_share, p_share, "Watch TV");
            d.show(getActivity().getSupportFragmentManager(), "ShareDialogView");
          }
        }
        break;
      case R.id.item_button_pozitive:
        // Opens authentication, passing the fragment's current state bundle.
        getNavigator().startActivityAnimated(AuthFragment.class, "AuthFragment", getState(), true);
        break;
      default:
        super.onItemClick(adapter, view, holder);
    }
  }

  /**
   * Toggles the description with a 700 ms fade. A LayoutTransition with DISAPPEARING disabled is
   * installed for the toggle and removed afterwards. Fading out sets the view to GONE right after
   * the animation starts.
   */
  private void setupSynopsisAnimation(MvpViewHolder holder) {
    RelativeLayout layout = (RelativeLayout) holder.findView(R.id.animated_layout);
    LayoutTransition transition = new LayoutTransition();
    transition.disableTransitionType(LayoutTransition.DISAPPEARING);
    layout.setLayoutTransition(transition);
    // synopsisEnabled is turned on only by toggles on the current page, and nothing in this method
    // turns it off.
    if (holder.getPosition() == currentPosition) {
      synopsisEnabled = true;
    }
    if (holder.findView(R.id.item_description).getVisibility() == View.GONE) {
      holder.setVisibility(R.id.item_description, View.VISIBLE);
      AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
      holder.findView(R.id.item_description).startAnimation(anim);
      anim.setDuration(700);
      anim.setFillAfter(true);

      // Records which page has the description open, so onItemChanged can restore it; hiding
      // resets it to -1.
      descriptionPosition = holder.getPosition();
    } else {
      AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);

      holder.findView(R.id.item_description).startAnimation(anim);
      anim.setDuration(700);
      anim.setFillAfter(true);

      holder.setVisibility(R.id.item_description, View.GONE);
      descriptionPosition = -1;
    }
    if (layout.getLayoutTransition() != null)
      layout.setLayoutTransition(null);
    // make animation smooth
    mainHandler.postDelayed(() -> {
      holder.findView(R.id.synopsis_button).setEnabled(true);
      holder.findView(R.id.synopsis_button).setClickable(true);
    }, 500);
  }

  @Override
  // called to refresh the UI for the page / list item held by this.
  // This method MAY be called for different page positions while updating.
  public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
    super.onItemChanged(adapter, holder, position);

    DebugLog.logDebug("ProgramsViewPagerFragment", " onListItemUpdateView start position " + position);

    ProgramInfo program = null;

    // retrieve the program from one of the list
    if (!useChannelList && filterGroup == null) {
      program = (ProgramInfo) adapter.getItem(position);
    }
    else {
      try {

        MvpOnNowNext.MvpOnNowNextChannel p = null;
        if (isPkgFilter)
          p = filterGroup.getPackageChannels().getItem(position);

        else if (isGenreFilter)
          p = filterGroup.getGenreChannels().getItem(position);

        else if (isCountryFilter)
          p = filterGroup.getCountryChannels().getItem(position);

        else if (isLanguageFilter)
          p = filterGroup.getLanguageChannels().getItem(position);

        else
          p = filterGroup.getChannels().getItem(position);

        // get the program VOD info
        program = p.getNowPlaying();
        // get the current channel id and update the view
        String channel_id = AppUtils.normalizeId(p.getChannelId());
        if (!channel_id.equals("")) {
          currentChannelId = channel_id;
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The loading view is shown and the body hidden until the program data is available.
    if (program == null) {
      holder.setVisibility(R.id.item_loading, View.VISIBLE);
      holder.setVisibility(R.id.body_view, View.INVISIBLE);
      return;
    }

    AuthData data = AuthData.loadCurrent();

    // Without the channel map the page stays unbound. onDataChanged and onResult call
    // notifyDataSetChanged once the map arrives, and the page is bound again then.
    if (channelMap == null) {
      //just return no channel map found
      return;
    }
    //get the video from the list
    Video video = null;
    // A non-empty channel id on the program becomes currentChannelId. A null or empty id reuses
    // currentChannelId. A channel missing from the fragment's map is retried in AuthData's map.
    if (data.getChannelMap() != null) {
      if (program.getChannelId() == null) {
        video = channelMap.get(currentChannelId);
      }
      else {
        if (program.getChannelId().equals("")) {
          video = channelMap.get(currentChannelId);
        }
        else {
          video = channelMap.get(program.getChannelId());
          currentChannelId = program.getChannelId();
          getState().putString("DATA_CHANNEL_ID", currentChannelId);
        }

        if (video == null) {
          currentChannelId = resolveChannelId(program, currentChannelId);
          video = data.getChannelMap().get(currentChannelId);
          getState().putString("DATA_CHANNEL_ID", currentChannelId);
        }
      }

      // Only the page that is both current and the player page gets a player here, and only if
      // none exists; if the fragment is paused the new player is paused straight away.
      if (position == currentPosition && position == playerPosition) {

        getState().putBoolean(ATTACH_ON_CURRENT_PAGE_KEY, true);

        if (video == null)
          video = data.getChannelMap().get(currentChannelId);

        if (playerView == null) {
          startFullScreenPlayer((ViewHelper) holder, video, program);
          if (isPaused)
            pauseVideo();
        }
      }
    }

    // update here the element description
    bindProgramDetails(holder, program);

    // The pager's current item is read here and used below to decide whether this page restores
    // the synopsis state.
    final int newPos = pager.getCurrentItem();
    final ProgramInfo p = program;
    // The logo load is posted to the main handler, so it runs after the current binding pass.
    mainHandler.post(() -> AppUtils.loadChannelLogo(AuthData.loadCurrent().getChannelMap(), p, currentChannelId, (MvpImageView) holder.findView(R.id.channel_logo)));

    // The channel id used for the parental and subscription checks, resolved with the same
    // fallback as above.
    String musicCheck = resolveChannelId(program, currentChannelId);

    Video musicCheckChannel = appData.getChannelMap().get(musicCheck);
    // ==== check parental for the current page on parental change==
    setParentalInfo(holder, musicCheckChannel);

    // check for channel configuration
    updateChannelState(holder, position);

    // ======= check if the channel has permission for watching==============
    if (musicCheckChannel != null) {
      // A channel is watchable when its packages share at least one entry with the active
      // subscriptions. Example: packages {basic, sports} and subscriptions {sports} are not
      // disjoint, so the warning is hidden. An unknown channel is treated as not permitted.
      if (!Collections.disjoint(musicCheckChannel.getPackages(), appData.getActiveSubscriptions())) {
        hideWarning(holder);
      }
      else {
        showWarning(holder);
        holder.setText2(R.id.textView, MainApp.getAppResources().getString(R.string.no_permision_for_program_msg));
        // Clearing shouldPlay here stops the autoplay block below from starting a channel the user
        // cannot watch.
        shouldPlay = false;
      }
    }
    else {
      showWarning(holder);
      holder.setText2(R.id.textView, MainApp.getAppResources().getString(R.string.no_permision_for_program_msg));
      shouldPlay = false;
    }

    // ====================================

    if (shouldPlay) {
      // shouldPlay is consumed by the first page bound while it is true. When the start fails, the
      // player holder is emptied.
      DebugLog.logDebug("ProgramsViewPagerFragment", "::onListItemUpdateView will start player");
      getState().putString("DATA_CHANNELID_UPDATE", currentChannelId);

      if (!startPlayerInPage(holder, video, program, false)) {
        DebugLog.logDebug("ProgramsViewPagerFragment", "::onListItemUpdateView player did not start for some reason");
        destroyContext();
      }

      shouldPlay = false;
    }

    // get favorite icon for current channel
    bindFavoriteIcon(holder, program.getChannelId());

    bindPlayerDetails(holder, program);
    //Bind here non shown description
    holder.setVisibility(R.id.item_description, View.GONE);
    MvpCustomImgButton rotateButton = (MvpCustomImgButton) holder.findView(R.id.synopsis_button);
    if (MainApp.isTablet() && rotateButton != null) {
      rotateButton.setRotateImg(false);
      holder.setVisibility(R.id.item_description, View.VISIBLE);
    }
    if (synopsisEnabled && holder.getPosition() == newPos) {
      if (descriptionPosition == holder.getPosition() && rotateButton != null) {
        descriptionPosition = holder.getPosition();
        rotateButton.setRotateImg(false);
        holder.setVisibility(R.id.item_description, View.VISIBLE);
      } else {
        rotateButton.setRotateImg(true);
        holder.setVisibility(R.id.item_description, View.GONE);
      }
    }

    // On phones, binding the player page hides a visible control bar; in landscape it also opens
    // fullscreen, so the player stays on screen across rotation.
    if (position == playerPosition && !MainApp.isTablet()) {

      DebugLog.logDebug("ProgramsViewPagerFragment", " Phone device ");

      if (playerView != null && playerView.isControlBarVisible()) {
        playerView.showControlBar(false);
        Configuration newConfig = MainApp.getAppResources().getConfiguration();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          // Hide the player if the current visible component in the pager is not the current player position,
          // because we want the player to remain visible on the screen switching between landscape and portrait
          onFullScreenRequested();
        }
      }
    }
    super.onItemChanged(adapter, holder, position);
    DebugLog.logDebug("ProgramsViewPagerFragment", " onListItemUpdateView end position " + position);
  }

  @Override
  public void onVideoError(PlayerController.ErrorType errorType, Object data) {
    super.onVideoError(errorType, data);

    destroyContext();
  }

  @Override
  public void onVideoDestroyed() {
    super.onVideoDestroyed();
  }

  @Override
  protected Video getCurrentMediaItem() {
    Video video = null;

    try {
      // return the correct video if a pager item is playing
      MvpObject2 onNowNext = MvpObjectStorage.MVP_OBJECT_STORAGE.getTemporary(AppUtils.getConfigValue("EPG:WhatsOnNow-Next_Copy"));
      if (onNowNext != null) {

        isGenreFilter = getState().getBoolean("IS_GENRE_FILTER", false);
        isPkgFilter = getState().getBoolean("IS_PKG_FILTER", false); // package filter is first prio
        isCountryFilter = getState().getBoolean("IS_COUNTRY_FILTER", false);
        isLanguageFilter = getState().getBoolean("IS_LANGUAGE_FILTER", false);
        filterGroup = (MvpOnNowNext) onNowNext.getValue();
      }

      MvpObject2 mapObject = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map"));

      MvpOnNowNext.MvpOnNowNextChannel p = null;

      if (isPkgFilter)
        p = filterGroup.getPackageChannels().getItem(playerPosition);
      else if (isGenreFilter)
        p = filterGroup.getGenreChannels().getItem(playerPosition);
      else if (isCountryFilter)
        p = filterGroup.getCountryChannels().getItem(playerPosition);
      else if (isLanguageFilter)
        p = filterGroup.getLanguageChannels().getItem(playerPosition);
      else
        p = filterGroup.getChannels().getItem(playerPosition);

      String channelId = AppUtils.normalizeId(p.getChannelId());
      channelMap = (Map<String, Video>) mapObject.getValue();
      if (channelMap != null) {
        video = channelMap.get(channelId);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      ProgramInfo playingProgram = (ProgramInfo) adapter.getItem(playerPosition);
      // fall back to the program list when the on now / next data can not be used
      if (playingProgram != null && channelMap != null) {
        video = channelMap.get(playingProgram.getChannelId());
      }
    }

    return video;
  }

  @Override
  protected ProgramInfo getCurrentVideo() {
    ProgramInfo pi = null;

    try {
      pi = (ProgramInfo) adapter.getItem(playerPosition);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return pi;
  }

  @Override
  public int itemViewType(CellAdapter adapter, int position) {
    return R.layout.program_details;
  }

  @Override
  protected int getExtraOffset(int position) {

    if (adapter == null) {
      return super.getExtraOffset(position);
    }

    ProgramInfo pi = (ProgramInfo) adapter.getItem(position);
    if (pi == null) {
      return super.getExtraOffset(position);
    }

    if (channelMap == null)
      return super.getExtraOffset(position);

    Video video = appData.getChannelMap().get(pi.getChannelId());
    if (video == null) {
      return super.getExtraOffset(position);
    }
    else {
      return video.getAgeRating();
    }
  }

  @Override
  public void onDataChanged(Observable observable, Object data) {

    if (DEBUG_LOGGING)
      DebugLog.logDebugValue("ProgramsViewPagerFragment", this, " onDataUpdate start");

    if (ParentalControl.getInstance() == observable) {
      updateParental();
    }

    if (MvpObserver.getInstance() == observable && currentListItemView != null) {
      restoreListPosition();
    }

    // paginationContext changes only redraw the pages.
    if (adapter != null && observable == paginationContext) {
      DebugLog.logDebug("ProgramsViewPagerFragment", "::onDataUpdate data object");
      adapter.notifyDataSetChanged();
    }

    // A cached object holding the current AuthData triggers a full channel-map reattach and page
    // refresh.
    if (observable instanceof MvpObject2 && ((MvpObject2) observable).getValue() == AuthData.loadCurrent()) {
      attachPagerAdapter();
      adapter.notifyDataSetChanged();
    }

    // Once the channel map arrives, the refresh lets onItemChanged get past its channelMap null
    // check and bind the pages.
    if (observable == channelMapHolder) {

      if (channelMapHolder != null) {
        channelMapHolder.deleteObserver(this);
      }
      channelMapHolder.addObserver(this);

      channelMap = (Map<String, Video>) channelMapHolder.getValue();
      adapter.notifyDataSetChanged();
    }
    super.onDataChanged(observable, data);

    if (DEBUG_LOGGING)
      DebugLog.logDebugValue("ProgramsViewPagerFragment", this, " onDataUpdate end");
  }

  /**
   * Rebinds the current page's program details into the page holding the player; failures such as
   * a stale position are only printed.
   */
  private void restoreListPosition() {
    try {
      bindProgramDetails(currentListItemView, (ProgramInfo) adapter.getItem(currentPosition));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  @Override
  public void onResult(String dialogName, Bundle data) {
    if (DEBUG_LOGGING)
      DebugLog.logDebugValue("ProgramsViewPagerFragment", this, "onMvpDlgClose");
    int eventType = data.getInt(ParentalPinDialog.responseKey);
    if (eventType == 0)
      eventType = data.getInt("RETURN_STATE");
    switch (eventType) {
      case R.id.button_pozitive:
        // An empty PIN only shows a toast. Otherwise the dialog closes and
        // ParentalControl.checkPin runs, with its pending response stored in pendingResponse.
        String pin = data.getString(ParentalPinDialog.pinKey);
        if (AppUtils.isEmpty(pin)) {
          showToast("Field is empty");
        } else {
          getNavigator().dismiss();
          pendingResponse = ParentalControl.getInstance().checkPin(pin, this);
          ParentalPinDialog.getInstance().dismissDialog();
        }
        break;
      case R.id.item_button_pozitive:
        // DIALOG_TYPE selects the target. This fragment's name opens its app settings page with
        // request 13, and onActivityResult handles the return. An empty value opens
        // authentication. Any other value opens settings and then the parental PIN screen on top,
        // in that order.
        String extra = (String) data.get("DIALOG_TYPE");
        if (extra != null) {
          if (extra.equals("ProgramsViewPagerFragment")) {
            try {
              Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              intent.setData(Uri.parse("package:" + MainApp.getInstance().getPackageName()));
              startActivityForResult(intent, 13);
            } catch (ActivityNotFoundException e) {
              // When the details screen cannot be resolved, the applications list opens instead,
              // with no result expected.
              Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
              startActivity(intent);
            }
          }
          else if (extra.isEmpty()) {
            getNavigator().startActivityAnimated(AuthFragment.class, "AuthFragment", getState(), true);
          }
          else {
            getNavigator().startActivityAnimated(BaseSettingsFragment.class, BaseSettingsFragment.TAG, state, true);
            getNavigator().startActivityAnimated(ParentalPinFragment.class, "ParentalPinFragment", state, true);
          }
        }
        break;
      default:
        break;
    }

    super.onResult(dialogName, data);
  }

  @Override
  public void onResult(Task task, boolean data) {
    if (DEBUG_LOGGING)
      DebugLog.logDebugValue("ProgramsViewPagerFragment", this, "onReturnFromTask");

    // Task results that arrive once getActivity() returns null are dropped.
    if (getActivity() == null) {
      return;
    }

    // The EPG task completing means today's schedule is cached, so the info is refilled for
    // currentChannelId and the program stored earlier.
    if (task == epgFetchTask) {
      // when returned we can update the player info
      Video video = appData.getChannelMap().get(currentChannelId);
      fillPlayerInfo(video, currentProgram, PlayerController.getSharedConfig());
    }
    else if (task == channelFetchTask) {
      // The channel fetch result is ignored if the adapter has not been created.
      if (adapter != null) {
        attachPagerAdapter();
        adapter.notifyDataSetChanged();
      }
    }
    else {
      super.onResult(task, data);
    }
  }

  @Override
  public void onPageSelected(int position) {

    if (DebugLog.debugLogging)
      DebugLog.logDebug("ProgramsViewPagerFragment", "onPageSelected position: " + position);
    // The skip applies once and only while a player holder exists; otherwise selection goes
    // through to the base class.
    if (playerHolder != null && skipNextPageSelect) {
      skipNextPageSelect = false;         // player is still being recreated after returning from fullscreen
    }
    else {
      super.onPageSelected(position);
    }
  }

  /**
   * Fills a page's text views from the program; a null program leaves the page as it is.
   */
  private void bindProgramDetails(MvpViewHolder holder, ProgramInfo program) {
    // Bind program details
    if (program == null)
      return;

    holder.setVisibility(R.id.item_loading, View.INVISIBLE);
    holder.setVisibility(R.id.body_view, View.VISIBLE);

    String itemTitle = program.getTitle();
    TextView titleView = (TextView) holder.findView(R.id.item_title);
    titleView.setText(itemTitle);
    // The marquee scrolls only on a single-line view that is selected, and the repeat limit stops
    // it after two passes.
    titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    titleView.setSingleLine(true);
    titleView.setMarqueeRepeatLimit(2);
    titleView.setSelected(true);
    holder.setText2(R.id.player_item_title, program.getTitle());

    // item_description
    String statement = program.getShortDescription();
    // A missing or empty description uses INVISIBLE, not GONE, so the layout keeps its space.
    if (statement != null && !statement.equals("")) {
      holder.setVisibility(R.id.item_description, View.VISIBLE);
      holder.setText2(R.id.item_description, statement);
    } else {
      holder.setVisibility(R.id.item_description, View.INVISIBLE);
    }

    // share button
    holder.setVisibility(R.id.share_button, program.hasInformation() ? View.VISIBLE : View.GONE);
    // reminder button
    holder.setVisibility(R.id.reminder_btn, View.GONE);

    // duration
    holder.setText2(R.id.item_duration_value, (program.getDurationMinutes() + " min"));

    // Example: with a 7,200,000 ms offset, a program published 18:00 to 19:00 UTC is shown as
    // 20:00-21:00, and the same shifted values pick the day label.
    long start = program.getPublishedStart() + timeZoneOffset;
    long end = program.getPublishedEnd() + timeZoneOffset;

    // set the hour of the event
    String dateString = AppUtils.formatTime(start, EpgProgramsList.timeFormat) + "-" +
            AppUtils.formatTime(end, EpgProgramsList.timeFormat);
    holder.setText2(R.id.item_schedule, dateString);
    // set the day to the string resource name
    String dayOfTheWeek = BaseActivity.getDayName(start);
    holder.setText2(R.id.item_date_day, dayOfTheWeek);

    // set description for player view
    int epgDayIndex = getDayIndex(start, end);
    // The day label from epgDayNames followed by the time range, in the style of "Friday" plus the
    // range.
    String fullDate = epgDayNames[epgDayIndex] + " " + dateString;

    holder.setText2(R.id.player_item_description, fullDate);
  }

  @Override
  protected boolean startPlayerInPage(ViewHelper holder, Video video, ProgramInfo prog, boolean destroy) {
    DebugLog.logDebug("ProgramsViewPagerFragment", "::startPlayer");
    int savedPlayerPosition = playerPosition;
    if (video == null) {
      // tell the user there is no player for this item
      if (playerPosition != -1) {
        showToast(MainApp.getAppResources().getString(R.string.no_media_player_error));
      }

      // task failed
      return false;
    }

    // try to get the playerView from details controller - and attach it
    DetailsController manager = ((MainActivity) getActivity()).getLifecycleHelper();
    // destroy = true always tears down the current player; false keeps a player this fragment
    // already owns.
    if (destroy) {
      DebugLog.logDebug("ProgramsViewPagerFragment", "::startPlayer destry player with forceDestroyPlayer true");
      manager.destroyPlayer();
    }
    else {
      DebugLog.logDebug("ProgramsViewPagerFragment", "::startPlayer destry player with forceDestroyPlayer false");
      manager.destroyPlayerIfNotOwned((MvpFragment) this);
    }

    manager.setPlayerOwner((MvpFragment) this);

    startFullScreenPlayer(holder, video, prog);

    // playerPosition is put back to its value on entry, whatever changes happened during the
    // attach.
    playerPosition = savedPlayerPosition;

    // check if we got the player
    if (playerView == null) {
      return false;
    }

    // set the player view
    playerView.setIsProgram(false);
    playerView.playMedia(video, false);

    return true;
  }

  @Override
  protected void startFullScreenPlayer(ViewHelper holder, Video video, ProgramInfo prog) {
    DebugLog.logDebug("ProgramsViewPagerFragment", "::attachPlayerView");

    if (holder instanceof MvpViewHolder) {
      currentListItemView = (MvpViewHolder) holder;
    }

    // check if we have the player holder already in hierarchy
    playerHolder = (ViewGroup) holder.findView(R.id.program_player_holder);
    if (playerHolder == null) {
      playerHolder = (ViewGroup) holder.findView(R.id.player_holder);       // for search
    }

    // flag to determine if program list was clicked from search
    boolean fromSearch = getState().getBoolean("PROGRAM_FROM_SEARCH", false);

    // check if the player view is attached
    if (playerHolder.getChildCount() != 0 && !fromSearch) {
      if (DebugLog.debugLogging)
        DebugLog.logDebug("ProgramsViewPagerFragment", "::attachPlayerView  allready having the player view attached");
    }
    else {
      DebugLog.logDebug("ProgramsViewPagerFragment", "::attachPlayerView  getting the player view from manager and attaching it to holder");
      // get the player
      DetailsController manager = ((MainActivity) getActivity()).getLifecycleHelper();
      // A player_holder in the content holder marks the landscape layout. Search requests a view
      // flagged by whether another fragment owns the player, and plain pages ask for this
      // fragment's view.
      if (getContentHolder().findView(R.id.player_holder) != null) {
        playerView = manager.getOwnedPlayerView(playerHolder, this, 5);      // for landscape
      }
      else if (fromSearch) {
        playerView = manager.getOwnedPlayerViewFlag(playerHolder, this, Boolean.valueOf(manager.getPlayerOwner() != this));
      }
      else {
        playerView = manager.getPlayerViewForFragment(playerHolder, this);
      }

      if (playerView != null) {
        fillPlayerInfo(video, prog, PlayerController.getSharedConfig());

        playerView.setVisibility(View.VISIBLE);
        playerView.setPlayerListener(this);

        // The adapter is told which view sets the page size, and, only in overlay mode, which view
        // is offset.
        adapter.setSizes(new int[]{R.id.player_body_view});
        if (isPlayerOverlay) {
          adapter.setOffsets(new int[]{R.id.player_view});
        }

        playerView.setPlayerListener(this);
        // attach player
        playerView.showControlBar(false);
        // addView throws when the view still has a parent; that case is swallowed and the view
        // stays where it was.
        try {
          playerHolder.addView(playerView);
        }
        catch (Exception ex) {
          // the player still has a parent
        }

        if (holder instanceof MvpViewHolder) {
          // Page holders are bound to the player view before the player is attached.
          adapter.bindViewHolder((MvpViewHolder) holder, playerView);
        }
        playerView.attachPlayer();
      }
    }
  }

  /**
   * Fills the shared player config for a channel and an optional program. The config is reset
   * first so that fields from the previous channel never carry over. If video is null, or today's
   * schedule is not cached yet, the method returns before notifyObservers. In the second case
   * currentProgram is already stored, so onResult can call this again with it once epgFetchTask
   * finishes.
   */
  private void fillPlayerInfo(Video video, ProgramInfo prog, PlayerInfo cfg) {
    cfg.resetFields();

    if (video == null) {
      return;
    }

    // fill default info from video
    cfg.setMediaId(video.getContentId());

    // The poster thumbnail URL, when present, is used as the subtitle.
    MediaFile m = video.getPosterThumb();
    if (m != null)
      cfg.setSubtitle(m.getUrl());

    cfg.setChannelImage(video.getRating().getRating());

    boolean fromOnNow = getState().getBoolean("PROGRAM_FROM_ON_NOW", false);
    boolean fromSearch = getState().getBoolean("PROGRAM_FROM_SEARCH", false);

    // add the program information if any
    if (prog != null) {
      currentProgram = prog;
      cfg.setProgramName(prog.getProgramId());
      cfg.setTitle(prog.getTitle());
      cfg.setShortDesc(prog.getShortDescription());

      // check the epg data for start/end timestamps etc.
      Date currDate = new Date();

      // The same instant is used for the schedule cache key and the program lookup, so both refer
      // to the same day.
      long currMillis = System.currentTimeMillis();
      currDate.setTime(currMillis);

      // try to obtain the program information
      ChannelSchedule sched = (ChannelSchedule) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(
              AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(video.getContentId(), currDate))).getValue();
      // With no cached schedule, the EPG task is started and the config stays reset until that
      // task returns to onResult.
      if (sched == null) {
        // launch the epg fetch task if we do not have data
        epgFetchTask = new EpgProgramsTask(this, video.getContentId(), currDate, EpgChannelsList.totalWidth);
        epgFetchTask.execute();
        return;
      }

      // Start and end come from the schedule entry playing now, not from prog. Example: start
      // 60,030,000 ms and end 63,600,000 ms give 1000 and 1060 whole minutes, so the duration
      // reads "60 min".
      ProgramInfo available = sched.getProgram(sched.getProgramIndexAt(currMillis));

      long start = available.getCurrentStart();
      long end = available.getCurrentEnd();

      // On Now adjusts too much the start and end time values thats why we apply the offset
      if (fromOnNow || fromSearch) {
        start = AppUtils.applyTimeZoneOffset(start);
        end = AppUtils.applyTimeZoneOffset(end);
      }

      cfg.setStartMillis(start);
      cfg.setEndMillis(end);

      // also set the duration label for the video (we assume it's playing...)
      cfg.setDuration((end / 1000 / 60 - start / 1000 / 60) + " min");

      cfg.setDescription(prog.getShortDescription());

      // The short description set above is replaced by the formatted start-end range.
      cfg.setShortDesc(AppUtils.formatTime(start, EpgProgramsList.timeFormat) + "-" +
              AppUtils.formatTime(end, EpgProgramsList.timeFormat));
      cfg.setExtra("");
    }

    // With no program, only the title placeholder is set on top of the video fields.
    if (prog == null) {
      cfg.setTitle(MainApp.getAppResources().getString(R.string.no_information_provided));
    }

    // Reached only when video is non-null and the schedule was cached or no program was given.
    cfg.notifyObservers();
  }

  /**
   * Does nothing without a holder. Otherwise it drops the page reference and removes every child
   * from the holder; the playerView field itself is left unchanged.
   */
  private void destroyContext() {
    if (playerHolder != null) {
      currentListItemView = null;
      playerHolder.removeAllViews();
    }
  }

  /**
   * Binds the reminder icon for the program's channel, skipped until the channel map has loaded.
   */
  private void bindPlayerDetails(MvpViewHolder holder, ProgramInfo prog) {
    if (channelMap == null) {
      return;
    }

    // update the reminder icon
    bindReminder(holder, channelMap.get(prog.getChannelId()), prog);
  }

  @Override
  public void updateParental() {
    super.updateParental();

    if (pager == null || adapter == null || (playerView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && playerView.isAttachedToWindow()) || pager.getChildCount() == 0)
      return;

    int position = pager.getCurrentItem();
    // we need to check which views are already loaded and update them
    for (int i = 0; i < pager.getChildCount(); i++) {
      // Page views carry their MvpViewHolder as the tag; other children are skipped.
      Object o = pager.getChildAt(i).getTag();
      if (o instanceof MvpViewHolder) {
        MvpViewHolder holder = (MvpViewHolder) o;

        int viewPosition = holder.getPosition();
        ProgramInfo program;
        try {
          program = (ProgramInfo) adapter.getItem(viewPosition);
          // A missing or failing program ends the whole pass, not just this page.
          if (program == null)
            return;
        }
        catch (Exception ex) {
          return;
        }

        // get the channel data
        Video video = appData.getChannelMap().get(program.getChannelId());
        if (video != null) {
          int visible = View.VISIBLE;
          // enable parental when rated for adults
          if (ParentalControl.getInstance().checkLevel(getExtraOffset(position)) == 0)
            visible = View.INVISIBLE;

          // enable parental when disabled for channel
          if (visible == View.VISIBLE) {
            if (ParentalControl.getInstance().checkChannels(program.getChannelId()) == 0)
              visible = View.INVISIBLE;
          }

          holder.setVisibility(R.id.body_view, visible);

          if (visible == View.INVISIBLE) {
            holder.setText2(R.id.textView, MainApp.getAppResources().getString(R.string.restricted_content));
            showWarning(holder);
          }
          else
            hideWarning(holder);

          // When both checks pass, only the subscription decides the warning. When either fails,
          // only the current page reacts: a subscribed channel shows the PIN dialog, or removes it
          // if it is already showing, and an unsubscribed one shows the no-permission warning.
          if (ParentalControl.getInstance().checkChannels(program.getChannelId()) != 0
                  && ParentalControl.getInstance().checkLevel(getExtraOffset(position)) != 0) {
            if (!Collections.disjoint(video.getPackages(), appData.getActiveSubscriptions())) {
              hideWarning(holder);
            }
            else {
              showWarning(holder);
              holder.setText2(R.id.textView, MainApp.getAppResources().getString(R.string.no_permision_for_program_msg));
              shouldPlay = false;
            }
          }
          else if (viewPosition == position) {
            try {
              if (!Collections.disjoint(video.getPackages(), appData.getActiveSubscriptions())) {
                android.support.v4.app.FragmentManager fm = getActivity().getSupportFragmentManager();
                if (fm.findFragmentByTag("ParentalPinDialogView") == null) {
                  ParentalPinDialog d = ParentalPinDialog.getInstance();
                  d.setFragmentData(getTag(), state);
                  d.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
                }
                else {
                  FragmentTransaction ft = fm.beginTransaction();
                  ft.remove(fm.findFragmentByTag("ParentalPinDialogView"));
                  ft.commit();
                }
              }
              else {
                holder.setText2(R.id.textView, MainApp.getAppResources().getString(R.string.no_permision_for_program_msg));
                showWarning(holder);
              }
            }
            catch (Exception ex) {
              DebugLog.logError("ProgramsViewPagerFragment", ex.toString());
            }
          }
        }
      }
    }
  }

  public void updateChannelState(MvpViewHolder holder, int position) {
    // Single-page form of the parental check, run during binding. It is skipped while the fragment
    // is busy or the player view is attached to a window.
    if (isBusy() || (playerView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && playerView.isAttachedToWindow()))
      return;

    int currentItem = pager.getCurrentItem();
    ProgramInfo program;
    try {
      program = (ProgramInfo) adapter.getItem(position);
      if (program == null)
        return;
    }
    catch (Exception ex) {
      return;
    }

    String musicCheck = resolveChannelId(program, currentChannelId);
    // refetch current channel video
    if (position == currentItem) {
      channelMap = (Map<String, Video>) MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map")).getValue();
    }

    Video video = appData.getChannelMap().get(resolveChannelId(program, program.getChannelId()));
    // An unknown channel shows the warning overlay without changing its text.
    if (video == null) {
      showWarning(holder);
    }
    else {
      int visible = View.VISIBLE;

      // enable parental when rated for adults
      if (ParentalControl.getInstance().checkLevel(getExtraOffset(currentItem)) == 0)
        visible = View.INVISIBLE;

      // enable parental when disabled for channel
      if (visible == View.VISIBLE) {
        if (ParentalControl.getInstance().checkChannels(program.getChannelId()) == 0)
          visible = View.INVISIBLE;
      }

      holder.setVisibility(R.id.body_view, visible);

      if (visible == View.INVISIBLE) {
        holder.setText2(R.id.textView, MainApp.getAppResources().getString(R.string.restricted_content));
        showWarning(holder);
      }
      else
        hideWarning(holder);

      // The PIN dialog is offered only on the current page and only if it is not already showing;
      // unsubscribed channels get the no-permission text instead.
      if ((ParentalControl.getInstance().checkChannels(musicCheck) == 0 ||
              ParentalControl.getInstance().checkLevel(getExtraOffset(currentItem)) == 0) && position == currentItem) {
        try {
          if (!Collections.disjoint(video.getPackages(), appData.getActiveSubscriptions())) {
            if (getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView") == null) {
              ParentalPinDialog d = ParentalPinDialog.getInstance();
              d.setFragmentData(getTag(), state);
              d.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
            }
          }
          else {
            holder.setText2(R.id.textView, MainApp.getAppResources().getString(R.string.no_permision_for_program_msg));
            showWarning(holder);
          }
        }
        catch (Exception ex) {
          DebugLog.logError("ProgramsViewPagerFragment", ex.toString());
        }
      }
    }
  }

  // falls back to the given channel id when the program has none
  public String resolveChannelId(ProgramInfo program, String currentChannelId) {
    String result = null;
    if (program.getChannelId() == null) {
      result = currentChannelId;
    }
    else if (program.getChannelId().isEmpty()) {
      result = currentChannelId;
    }
    else {
      result = program.getChannelId();
    }

    return (result != null)
            ? result
            : currentChannelId;
  }

  @Override
  public void onConfigurationChanged(final Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onFullScreenRequested() {
    super.onFullScreenRequested();
    try {
      PlayerController.getSharedConfig().resetFields();
      ProgramInfo item = (ProgramInfo) adapter.getItem(pager.getCurrentItem());
      Intent intent = new Intent(getActivity(), PlayerActivity.class);
      intent.putExtra("LAYOUT_ID", R.layout.player_program_epg);
      intent.putExtra("IS_PROGRAM", true);
      intent.putExtra("IS_PROGRAM_FROM_SEARCH", getState().getBoolean("PROGRAM_FROM_SEARCH", false));
      Video channel = channelMap.get(item.getChannelId());
      if (channel == null)
        channel = AuthData.loadCurrent().getChannelMap().get(item.getChannelId());
      // The poster thumbnail is preferred, with the still thumbnail used when the poster URL is
      // empty.
      String imageUrl = "";
      if (channel != null) {
        imageUrl = channel.getPosterThumb().url;
        if (AppUtils.isEmpty(imageUrl)) {
          imageUrl = channel.getStillThumb().url;
        }
      }
      long start = item.getPublishedStart() + timeZoneOffset;
      long end = item.getPublishedEnd() + timeZoneOffset;
      int epgDayIndex = getDayIndex(start, end);
      String dateString = AppUtils.formatTime(start, EpgProgramsList.timeFormat) + "-" +
              AppUtils.formatTime(end, EpgProgramsList.timeFormat);
      PlayerInfo cfg = PlayerController.getSharedConfig();
      // In this path the duration field holds the day label plus the time range, not a minute
      // count.
      cfg.setDuration(epgDayNames[epgDayIndex] + " " + dateString);
      cfg.setTitle(item.getTitle());
      cfg.setSubtitle(imageUrl);
      cfg.setStartMillis(start);
      cfg.setEndMillis(end);
      cfg.setMediaId(channel.getContentId());
      if (MainApp.isTablet()) {
        startActivityForResult(intent, 12);
      }
      else {
        setLandscapeOrientation();
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    super.onPageScrolled(position, positionOffset, positionOffsetPixels);
    try {
      if (pager.getCurrentItem() == position) {
        MvpOnNowNext.MvpOnNowNextChannel p = null;
        if (!useChannelList && filterGroup == null) {
          adapter.getItem(position);
        }
        else {
          if (isPkgFilter)
            p = filterGroup.getPackageChannels().getItem(position);
          else if (isGenreFilter)
            p = filterGroup.getGenreChannels().getItem(position);
          else if (isCountryFilter)
            p = filterGroup.getCountryChannels().getItem(position);
          else if (isLanguageFilter)
            p = filterGroup.getLanguageChannels().getItem(position);
          else
            p = filterGroup.getChannels().getItem(position);
          p.getNowPlaying();
        }
        if (!AuthData.loadCurrent().getPendingSync() && p != null) {
          ChannelSelectionNotifier.getInstance((MainActivity) getActivity()).notifyChannelSelected(AppUtils.normalizeId(p.getChannelId()));
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Reloads channelMap from the cache before each favorite bind, then falls back to AuthData's
   * map; the icon is shown and bound only when the channel is found.
   */
  private void bindFavoriteIcon(MvpViewHolder holder, String channelId) {

    channelMap = (Map<String, Video>) MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map")).getValue();

    Video channel = null;
    if (channelMap != null) {
      channel = channelMap.get(channelId);
    }

    if (channel == null) {
      channel = appData.getChannelMap().get(channelId);
    }

    if (channel != null) {
      // bind the image
      FavIconView favoriteButton = (FavIconView) holder.findView(R.id.channel_favorite);
      favoriteButton.setVisibility(View.VISIBLE);
      favoriteButton.bind(channel).setActionCompletedListener(this);
    }
  }

  /**
   * Binds the reminder icon as a Reminder action with this fragment as the completion listener; it
   * is skipped without a Video or a reminder view.
   */
  private void bindReminder(MvpViewHolder holder, Video video, ProgramInfo prog) {
    if (video == null) {
      return;
    }

    ReminderIconView reminderView = (ReminderIconView) holder.findView(R.id.reminder_btn);
    if (reminderView != null) {
      reminderView.bind(video, prog, ProgramActionHandler.ActionType.Reminder).setActionCompletedListener(this);
    }
  }

  /**
   * Shows the warning overlay and dims the body to 10% opacity; hideWarning restores full opacity.
   * Neither method changes the body's visibility, which the parental checks set on their own.
   */
  private void showWarning(MvpViewHolder holder) {
    holder.setVisibility(R.id.warning_view, View.VISIBLE);
    holder.findView(R.id.body_view).setAlpha(0.1f);
  }

  private void hideWarning(MvpViewHolder holder) {
    holder.setVisibility(R.id.warning_view, View.GONE);
    holder.findView(R.id.body_view).setAlpha(1.0f);
  }
}
