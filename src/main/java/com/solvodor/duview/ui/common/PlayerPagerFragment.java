/*
 * Shows a paged list of media detail pages in a ViewPager and runs a video player over one of
 * those pages. onCreateView picks one of two modes by whether the layout holds a player_holder
 * view: without it, the list pager is built (with a minimize helper when minimizing is on); with
 * it, a saved player position restarts playback in that page. List data comes from a storage
 * object looked up by the state key "DATA_CONTEXT". The adapter is attached at once when that data
 * already has results, or later in onItemSelected when a count arrives. Lifecycle, paging and
 * player callbacks share the page index and the playing index through the state bundle keys
 * "DATA_POSITION" and "DATA_WITH_PLAYER_POSITION".
 */
package com.solvodor.duview.ui.common;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.player.PlayerController;
import com.solvodor.duview.player.PlayerInfo;
import com.solvodor.duview.player.PlayerView;
import com.solvodor.duview.player.VideoPlayerListener;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.watchnow.ProgramActionHandler;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DateUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.OrientationTracker;
import com.solvodor.duview.utils.ParentalPinDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses supply the current items and the ways to start the player; the base class receives
 * pager, cell, player, pin and orientation events through the interfaces listed here and routes
 * them to the shared player and list state.
 */
public abstract class PlayerPagerFragment extends MvpFragment implements ViewPager.OnPageChangeListener, ResultListener, VideoPlayerListener, CellListener, ProgramActionHandler.ActionCallback, OrientationTracker.OrientationListener {
    /**
     * Copied from DebugLog.debugLogging once, when the class loads, so later changes to that flag
     * do not reach this field.
     */
    public static boolean debugEnabled = DebugLog.debugLogging;
    /**
     * Static and shared by every instance; each onCreateView reloads it from the R.string.min
     * resource.
     */
    public static String minText = "";
    /**
     * Holds the list data, often a PagedDataCache, under the "DATA_CONTEXT" key; the fragment
     * observes it between onResume and onPause and when it is first acquired.
     */
    public MvpObject2 paginationContext;

    /**
     * Cleared in onResult once a parental pin response comes back with a status other than 400 or
     * 403.
     */
    public Task pendingResponse;
    protected MvpViewPager pager;
    protected MenuItem titleMenuItem;
    protected PagedPagerAdapter adapter;
    /**
     * Filled by onItemChanged with the latest holder for each adapter position, read by
     * setBodyViewVisibility, and set to null in onDestroyView.
     */
    protected HashMap<Integer, MvpViewHolder> holdersByPosition;
    /**
     * -1 means no page has been selected yet; updateCounter shows it as the first page.
     */
    public int currentPosition = -1;
    protected Class pagerClass;
    protected PlayerView playerView = null;
    /**
     * Index of the page whose item is playing, -1 when none; most changes are mirrored into the
     * state key "DATA_WITH_PLAYER_POSITION" so a recreated view can find the player page again.
     */
    protected int playerPosition = -1;
    /**
     * Read from "DATA_PLAY" in restoreListPosition and written back under the same key in
     * onSaveInstanceState.
     */
    protected Boolean shouldPlay = false;
    protected boolean autoAdvancing = false;
    /**
     * When true, onVideoCompleted moves on to the next item instead of closing the player.
     */
    protected Boolean autoPlayNext = false;
    /**
     * One-shot flag: when true, the next onPageSelected keeps the running player instead of
     * releasing it, then the flag goes back to false.
     */
    protected boolean resumeAutoPlay = false;
    /**
     * Set by onPause; onResume leaves it true while the keyguard restricts input, so the list is
     * not refreshed behind a locked screen.
     */
    protected boolean isPaused = false;
    /**
     * Read from "DATA_WILL_MINIMIZE" (default true) in list mode; decides whether the minimize
     * helper is created and whether the adapter gets offsets instead of sizes.
     */
    protected Boolean willMinimize = false;
    protected int titleRes = 0;
    /**
     * Set by initList when the cache reports no results; the first onItemSelected with a known
     * count clears it and attaches the adapter.
     */
    protected Boolean waitingForContext = false;
    /**
     * Elapsed player time restored from "PLAYER_COUNTED_TIME", -1 when nothing was saved.
     */
    protected long countedTime = -1;
    /**
     * Every shown use calls compareAndSet(true, false), which only clears the lock; completion,
     * error, player destruction and onDestroyView all release it.
     */
    protected AtomicBoolean navigationLock = new AtomicBoolean(false);
    /**
     * Null in the player layout or when minimizing is off, which is why most uses check it first.
     */
    protected PlayerViewPagerMinHelper playerController;
    /**
     * True while the old player is torn down to start the next item, so onVideoDestroyed skips its
     * full reset and does not clear the player position.
     */
    protected boolean advancingPlayer = false;
    private TextView titleView;
    /**
     * Filled by onReset; the top value is always set, the bottom (tablet) or right (phone) value
     * only when the device has no hardware keys.
     */
    private Rect fullScreenPadding = new Rect(0, 0, 0, 0);
    private MvpViewPager listPager;
    private View rootView;

    /**
     * Remembers the last WindowListener so a helper created later in onCreateView still receives
     * it.
     */
    private WindowListener pendingHost;

    /**
     * Delayed start of the next item in landscape; kept so onDestroyView can cancel it.
     */
    private Runnable playerRunnable;

    private Class listClass;
    /**
     * Registered in onResume and removed in onDestroyView; ringing and off-hook both pause
     * playback, idle only logs and does not resume.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //Incoming call: pause playback
                pauseVideo();
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                //Not in call
                DebugLog.logDebug("PlayerViewPagerFragment","::onCallStateChanged CALL_STATE_IDLE");
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //A call is dialing, active or on hold: pause playback
                pauseVideo();
            }

            // The state and number are passed on to the base listener after handling.
            super.onCallStateChanged(state, incomingNumber);
        }
    };

    /**
     * Turns a time into a small day index: 0 or 1 for today and tomorrow, and from two days on a
     * weekday-based value where anything outside 0 to 6 becomes 0.
     */
    public static int getDayIndex(long guideStart, long now) {
        Calendar t1 = Calendar.getInstance();
        Calendar t2 = Calendar.getInstance();
        t1.setTimeInMillis(guideStart);
        // t2 holds the current clock time, not the now argument; now is used only when guideStart
        // falls on a different calendar day than the clock.
        long diff = DateUtils.isSameDay(t1, t2) ? guideStart : now;
        double t = diff - t2.getTimeInMillis();
        // One day is 86,400,000 ms, so a difference of 36 hours is 1.5 days before
        // AppUtils.roundToInt turns it into a whole count; past times clamp to 0 below.
        int days = AppUtils.roundToInt(t / (1000 * 60 * 60 * 24));
        if (days < 0) {
            days = 0;
        }
        t2.add(Calendar.DATE, days);
        // From two days out the result becomes Calendar.DAY_OF_WEEK (Sunday 1 to Saturday 7) plus
        // one: a Tuesday gives 4, while a Friday gives 7 and a Saturday 8, which the next check
        // turns into 0.
        if (days >= 2) {
            days = t2.get(Calendar.DAY_OF_WEEK) + 1;
        }
        if (days < 0 || days >= 7) days = 0;
        return days;
    }

    /**
     * Inflates the pager layout and then picks list mode or player mode by the presence of
     * player_holder; in both modes the saved elapsed time is restored at the end.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debugEnabled) {
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, "  onCreateView start ");
        }
        rootView = inflateContent(R.layout.fragment_items_viewpager, container, inflater);
        listPager = (MvpViewPager) getContentHolder().findView(R.id.items_pagedlist);
        // Marks the fragment busy while the list data is still loading.
        setBusy(true);
        holdersByPosition = new HashMap<>();
        minText = MainApp.getAppResources().getString(R.string.min);
        ((MainActivity) getActivity()).hideContentView();
        // No player_holder in the layout means list mode: the pager shows detail pages and the
        // player, if any, lives inside one page.
        if (getContentHolder().findView(R.id.player_holder) == null) {
            willMinimize = getState().getBoolean("DATA_WILL_MINIMIZE", true);
            if (willMinimize) {
                // The listener reads playerController, which the next line creates, and keeps
                // polling the helper until it can measure its rectangles.
                rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                playerController = new PlayerViewPagerMinHelper(listPager, rootView, (MainActivity) getActivity(), this);

                // A host may have arrived through onModelUpdated before the helper existed; it is
                // handed over here.
                if (pendingHost != null) {
                    playerController.setListener(pendingHost);
                }

                // savedInstanceState is passed even when null, so the helper handles a first start
                // as well.
                playerController.restoreState(savedInstanceState);
            }
            // Registers this fragment with ParentalControl as the receiver for pin handling.
            ParentalControl.getInstance().setPinCallback(this);
            initPagerList();
        } else {
            if (savedInstanceState != null) {
                // Player mode acts only when a player page index of 0 or more was saved; otherwise
                // only the elapsed time below is restored.
                if (savedInstanceState.getInt("DATA_WITH_PLAYER_POSITION", -1) >= 0) {
                    playerPosition = savedInstanceState.getInt("DATA_WITH_PLAYER_POSITION", -1);
                    initPagerList();
                    MainActivity activity = ((MainActivity) getActivity());
                    activity.dismissDialogs();
                    DebugLog.logDebug("PlayerViewPagerFragment", "::onCreateView landscape on a phone. Will start the full screen player activity");
                    // Skips the restart when the state says full screen was already started.
                    if (!getState().getBoolean("PARAM_STARTED_FULLSCREEN", false)) {
                        // Computes the full-screen padding before the player is built.
                        onReset();
                        activity.getController().setVisibility(View.INVISIBLE);
                        activity.setSecondaryTabsVisible(false);
                        activity.enterImmersiveMode();
                        Video nextPlayedItem = getCurrentMediaItem();
                        ProgramInfo currentItem = getCurrentVideo();
                        // The main item starts through startPlayerInPage directly; a trailer goes
                        // through startPlayer, which in this class ignores its start and position
                        // arguments and forwards to the same method.
                        if (!getState().getBoolean("DATA_PLAY_TRAILER", false)) {
                            startPlayerInPage(getContentHolder(), nextPlayedItem, currentItem, true);
                        } else {
                            startPlayer(getContentHolder(), nextPlayedItem, currentItem, true, true, 1);
                        }

                        // playerView stays null unless the start call above set it, so the wiring
                        // below is skipped when no player was built.
                        if (playerView != null) {
                            playerView.setOnClickListener(this);
                            getContentHolder().applyFontsRecursively(playerView);
                            // In this mode the full-screen button is hidden and the minimize
                            // button shown, and all player buttons route to onClick.
                            getContentHolder().setVisibility(R.id.player_fullscreen, View.GONE);
                            getContentHolder().setVisibility(R.id.player_minimize, View.VISIBLE);
                            getContentHolder().setOnClickListeners(this, R.id.player_body_view, R.id.player_play, R.id.player_pause, R.id.player_close, R.id.player_fullscreen, R.id.player_minimize);
                        }
                    }
                }
            }
        }
        if (savedInstanceState != null) {
            countedTime = savedInstanceState.getLong("PLAYER_COUNTED_TIME", -1);
        }

        return rootView;
    }

    @Override
    public ViewPager getWindowInsets() {
        return listPager;
    }

    protected abstract Video getCurrentMediaItem();

    protected abstract ProgramInfo getCurrentVideo();

    /**
     * Hook for subclasses: here start and position are ignored and the call only forwards to
     * startPlayerInPage.
     */
    protected boolean startPlayer(ViewHelper viewHolder, Video nextPlayedItem, ProgramInfo nextVideo, boolean minimize, boolean start, int position) {
        return startPlayerInPage(viewHolder, nextPlayedItem, nextVideo, minimize);
    }

    /**
     * Fills fullScreenPadding from dimension resources scaled by AppUtils.scaleDimension; the
     * navigation-button padding goes to the bottom edge on tablets and the right edge on phones.
     */
    private void onReset() {
        int topPadding = (int) getResources().getDimension(R.dimen.full_screen_control_top_padding);
        fullScreenPadding.top = AppUtils.scaleDimension(topPadding);

        if (!AppUtils.hasHardwareKeys()) {
            int btnPadding = (int) getResources().getDimension(R.dimen.full_screen_control_nav_btn_padding);
            if (MainApp.isTablet()) {
                fullScreenPadding.bottom = AppUtils.scaleDimension(btnPadding);
            } else {
                fullScreenPadding.right = AppUtils.scaleDimension(btnPadding);
            }
        }
    }

    /**
     * Runs on every global layout of the root view until the minimize helper reports it has
     * content or 31 passes have gone by; the pass count belongs to this one listener instance.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        int count = 0;

        @SuppressWarnings("deprecation")
        @Override
        public void onGlobalLayout() {
            count++;
            Boolean hasContent = playerController.initRects();
            // A pending action waits for layout; attaching the fragment lets the helper run it
            // once rectangles exist.
            if (playerController.getPendingAction() != null) {
                playerController.attachFragment(PlayerPagerFragment.this);
            }

            // Stop listening once the helper is ready or after enough layout passes
            if (hasContent || count > 30) {
                // removeOnGlobalLayoutListener exists from API 16; older systems only have the
                // deprecated removeGlobalOnLayoutListener name.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        }
    };


    /**
     * A tap on a hidden control bar shows it and posts a hide after 5000 ms; a tap while it shows
     * hides it at once. Each show posts its own hide, and the null check covers a player released
     * in the meantime.
     */
    private void togglePlayerControls() {
        if (playerView != null) {
            if (!playerView.isControlBarVisible()) {
                playerView.showControlBar(true);
                mainHandler.postDelayed(() -> {
                    if (playerView != null) {
                        playerView.showControlBar(false);
                    }
                }, 5000);
            } else {
                playerView.showControlBar(false);
            }
        }
    }

    /**
     * Buttons of the in-page player land here; close is turned into the same path as a close from
     * a list cell.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.player_pause:

                pauseVideo();
                break;
            case R.id.player_play:

                playVideo();
                break;

            case R.id.player_close:
                // Builds a holder for the player page so onItemClick can treat this click like one
                // coming from the adapter.
                MvpViewHolder holder = new MvpViewHolder(view, playerPosition, new ArrayList<>(), view.getId());
                onItemClick(adapter, view, holder);
                break;

            case R.id.player_body_view:
                togglePlayerControls();
                break;
            case R.id.player_minimize:
            case R.id.player_fullscreen:
                // Full-screen and minimize act only in player mode; orientation stays blocked
                // unless a player is still attached.
                if (getContentHolder().findView(R.id.player_holder) !=null) {
                    onFullScreenToggle();
                    getState().putBoolean("DATA_ORIENTATION_BLOCKED", true);
                    if (playerView != null && playerView.isAttachedToPlayer()) {
                        getState().putBoolean("DATA_ORIENTATION_BLOCKED", false);
                        if(!MainApp.isTablet())
                            applyOrientation(true);
                    }
                }
                break;
            default:
                break;
        }
        // A click whose view id matches the player view also toggles the controls after the
        // switch.
        if (playerView != null) {
            if (view.getId() == playerView.getId()) {
                togglePlayerControls();
            }
        }
    }

    /**
     * On phones a stored player position means the layout must be recomputed after returning from
     * another screen. Result extras can request an app reset or a login.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!MainApp.isTablet()) {
            if (getState().getInt("DATA_WITH_PLAYER_POSITION", -1) >= 0) {
                onFullScreenToggle();
            }
        }
        if(data != null) {
            if(data.getBooleanExtra("NEED_TO_RESET_MEM", false)) {
                ((MainActivity)getActivity()).resetApp();
            }
            if (data.getBooleanExtra("NEED_TO_LOG_IN", false)) {
                // Posted so the login screen opens after this callback ends, with the player
                // released first.
                mainHandler.post(() -> {
                    releasePlayer();
                    getNavigator().startActivityWithCallback(AuthFragment.class, "AuthFragment", getState(), this);
                });
            }
        }
    }

    /**
     * The helper writes its state into the fragment state bundle rather than outState; the elapsed
     * time is saved only when greater than 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (playerController != null)
            playerController.saveState(getState());
        super.onSaveInstanceState(outState);
        if (playerView != null) {
            if(playerView.getMvpPlayer() != null) {
                long currentPosition = playerView.getMvpPlayer().getElapsedTime();
                if (currentPosition > 0)
                    outState.putLong("PLAYER_COUNTED_TIME", currentPosition);
            }
        }
        outState.putBoolean("DATA_PLAY", shouldPlay);
        // onCreateView reads this key back to decide whether to restart the player in player mode.
        outState.putInt("DATA_WITH_PLAYER_POSITION", playerPosition);

    }

    /**
     * Sets the toolbar message only while this fragment is not minimized; "AUTOPLAY_BUNDLE" picks
     * the episodes title over the plain details title.
     */
    public void updateTitle() {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug("PlayerViewPagerFragment", "::setTitle setting title ");
        }
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            if (!act.getLifecycleHelper().isFragmentMinimized(this)) {
                if (getState().getBoolean("AUTOPLAY_BUNDLE")) {
                    titleRes = R.string.details_episodes;
                } else {
                    titleRes = R.string.details;
                }
                if (DebugLog.debugLogging) {
                    DebugLog.logDebug("PlayerViewPagerFragment", "::setTitle setting new title: " + titleRes);
                }
                act.showMessage(MainApp.getAppResources().getString(titleRes));
            }
        }
    }

    public boolean isPlayerShown() {
        return getContentHolder().findView(R.id.player_holder) != null;
    }

    /**
     * Any exception from building the list is logged as a warning, so a failed setup leaves the
     * pager empty instead of ending onCreateView.
     */
    protected void initPagerList() {

        try {
            initList(pagerClass);
        } catch (Exception e) {
            DebugLog.logWarning("PlayerViewPagerFragment", e.getMessage());
        }
    }

    /**
     * Reuses the pager's adapter when present, otherwise creates one for the given class; the
     * adapter is then either attached now or left waiting for data.
     */
    protected void initList(Class clz) {
        if (debugEnabled)
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, "initList");
        pager = (MvpViewPager) getContentHolder().findView(R.id.items_pagedlist);
        listClass = clz;

        if (pager != null) {

            adapter = (PagedPagerAdapter) pager.getAdapter();
            // Detaching makes attachPagerAdapter set the adapter again, which rebuilds the pages.
            pager.setAdapter(null);
        }
        if (adapter == null) {
            adapter = new PagedPagerAdapter(listClass);
        }

        setPaginationContextFromData();
        Object currContext = paginationContext.getValue();
        // A cache with a total of 0 or less has not loaded yet; onItemSelected finishes setup once
        // a count arrives. Values that are not a PagedDataCache are attached at once.
        if (currContext instanceof PagedDataCache) {
            if (((PagedDataCache) currContext).getTotalResults() <= 0) {
                DebugLog.logDebug("PlayerViewPagerFragment", "::initList we do not have page context will wait for it");
                waitingForContext = true;
            } else {
                DebugLog.logDebug("PlayerViewPagerFragment", "::initList we have page context will init the flags");
                attachPagerAdapter();
                restoreListPosition();
            }
        } else {
            DebugLog.logDebug("PlayerViewPagerFragment", "::initList we have page context will init the flags");
            attachPagerAdapter();
            restoreListPosition();
        }

    }

    /**
     * Takes the storage entry named by "DATA_CONTEXT", first as a temporary entry and then by
     * moving it, observes it and configures the adapter with it. Any failure is swallowed and
     * printed only when debug logging is on, which can leave paginationContext null.
     */
    public void setPaginationContextFromData() {
        try {
            DebugLog.logDebug("PlayerViewPagerFragment", "::setPaginationContextFromData");
            String context = getState().getString("DATA_CONTEXT");
            paginationContext = MvpObjectStorage.MVP_OBJECT_STORAGE.acquireTemporary(context, context);
            if (paginationContext == null || paginationContext.getValue() == null) {
                paginationContext = MvpObjectStorage.MVP_OBJECT_STORAGE.acquireAndMove(context, context);
            }
            paginationContext.addObserver(this);
            adapter.setStorage(paginationContext);
            // View ids of the page controls handed to the adapter; with minimizing on, the player
            // body is also given as an offset.
            adapter.setSizes(R.id.episodes_button, R.id.player_body_view, R.id.player_play, R.id.player_pause, R.id.player_close, R.id.player_fullscreen, R.id.share_button, R.id.warning_view, R.id.trailer_button, R.id.synopsis_button, R.id.watch_now_button1, R.id.bookmark_button, R.id.watch_on_du_store, R.id.warning_view);
            if (willMinimize) {
                adapter.setOffsets(new int[]{R.id.player_body_view});
            }
            adapter.setListener(this);
        } catch (Exception e) {
            if (DebugLog.debugLogging) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only list mode attaches the adapter; setting it again only when it differs avoids rebuilding
     * the pages needlessly.
     */
    private void attachPagerAdapter() {
        if (getContentHolder().findView(R.id.player_holder) == null) {
            if (pager.getAdapter() != adapter) {
                pager.setAdapter(adapter);
            }
            pager.addOnPageChangeListener(this);
        }
    }

    /**
     * Reads the page, player page and play flag from state, may prepare autoplay, then moves the
     * pager. Example: "DATA_POSITION" 3 with items loaded selects page 3, and onPageSelected
     * records it; with no items or position -1 the profile is recorded here instead.
     */
    private void restoreListPosition() {
        Bundle data = getState();
        currentPosition = data.getInt("DATA_POSITION", -1);
        playerPosition = data.getInt("DATA_WITH_PLAYER_POSITION", -1);
        DebugLog.logDebug("PlayerViewPagerFragment", "  initList got position from data : " + playerPosition);
        shouldPlay = data.getBoolean("DATA_PLAY", false);
        DebugLog.logDebug("PlayerViewPagerFragment", "::initList willplayatstart:" + shouldPlay);

        // Autoplay is prepared only when play was requested, the helper exists, another maximized
        // details screen exists and the pager is present.
        if (shouldPlay && playerController != null && ((MainActivity) getActivity()).getLifecycleHelper().hasOtherMaximizedDetails(this) && pager != null) {
            playerController.prepareAutoPlay();
        }
        if (adapter.getCount() > 0 && currentPosition > -1) {
            if (pager != null) {
                pager.setCurrentItem(currentPosition);
            }
        } else {
            recordProfile(currentPosition);
        }
    }

    /**
     * Stops observing the data, stores the current page both as the cache start offset and under
     * "DATA_POSITION", and tells an attached player its parent paused.
     */
    @Override
    public void onPause() {
        if (debugEnabled)
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, "  onPause");
        isPaused = true;
        if (paginationContext != null) {
            paginationContext.deleteObserver(this);
        }
        try {
            // Looks up the storage entry afresh by key instead of using paginationContext;
            // failures here are printed and skipped.
            MvpObject2 contextObject = MvpObject2.getCached(getState().getString("DATA_CONTEXT"));

            PagedDataCache<?> cache = getCachedContext(contextObject);
            if (pager != null) {
                int position = pager.getCurrentItem();
                if (cache != null) {
                    cache.setStartOffset(position);
                }
                Bundle stateBundle = getState();
                DebugLog.logDebug("PlayerViewPagerFragment", "  onPause save current position : " + position);
                stateBundle.putInt("DATA_POSITION", position);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (playerView != null) {
            if (playerView.isAttachedToPlayer()) {
                DebugLog.logDebugValue("PlayerViewPagerFragment", this, " onPause onParentPaused");
                playerView.onParentPaused();
            }
        }
        super.onPause();
        if (debugEnabled)
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, "  onPause end");
    }

    /**
     * Observes the data again, registers the call listener, refreshes the list unless the screen
     * is locked, puts the pager back on the right page and resumes an attached player.
     */
    @Override
    public void onResume() {
        if (debugEnabled)
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, "  onResume");
        boolean wasPaused = isPaused;
        isPaused = false;
        if (paginationContext != null) {
            paginationContext.addObserver(this);
        }
        try {
            TelephonyManager mgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null) {
                // Registration failures are swallowed, so playback just loses call pausing when
                // telephony is not reachable.
                if (phoneStateListener != null)
                    mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
            }
        } catch (Exception e) {
        }
        // Defaults to 0 when no page was stored.
        int savedPosition = getState().getInt("DATA_POSITION", 0);
        if (wasPaused) {
            if(getActivity()!=null) {
                KeyguardManager myKM = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
                // While the keyguard restricts input the fragment counts as still paused and the
                // list is not refreshed.
                if (!myKM.inKeyguardRestrictedInputMode()) {
                    isPaused = false;
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    isPaused = true;
                }
            }
        }

        if (pager != null) {
            if (pager.getCurrentItem() != savedPosition) {
                // Posted so the pager moves after the current layout pass. The player page wins
                // over the stored page when it is 0 or more.
                mainHandler.post(() -> {
                    int current = pager.getCurrentItem();
                    pager.setCurrentItem(playerPosition >= 0 ? playerPosition : savedPosition);
                    // Refreshes pages when the player page neighbours the page shown before the
                    // jump: with current 4, a player page of 3 or 5 matches.
                    if (playerPosition == current - 1 || playerPosition == ++current) {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }


                });
            }
        }

        if (playerView != null) {
            if (playerView.isAttachedToPlayer()) {
                DebugLog.logDebugValue("PlayerViewPagerFragment", this, " onPause onParentPaused");
                playerView.onParentResume();
            }
        }
        super.onResume();
    }

    /**
     * Tears down in order: data binding and adapter, the pending next-item start, holders, layout
     * listener, minimize helper, navigation lock and call listener, before the base class.
     */
    @Override
    public void onDestroyView() {
        if (debugEnabled)
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, " onDestroyView");
        destroyContext();
        mainHandler.removeCallbacks(playerRunnable);
        if (holdersByPosition != null) {
            holdersByPosition.clear();
            holdersByPosition = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        } else {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }

        if (playerController != null) {
            playerController.release();
        }
        navigationLock.compareAndSet(true, false);
        unregisterPhoneListener();


        super.onDestroyView();

    }


    /**
     * Unbinding needs the adapter, so the context is reset before the adapter is released.
     */
    private void destroyContext() {
        if (debugEnabled)
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, " destroyContext ");
        resetContext();
        releaseAdapter();
    }

    /**
     * Stores the current page (0 with no pager) as the cache start offset and unbinds the adapter
     * from the cache; nothing happens without a pagination context.
     */
    private void resetContext() {
        if (debugEnabled)
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, " resetContext");
        if (paginationContext != null) {
            int startPosition = 0;
            PagedDataCache<?> cache = getCurrentContext();
            if (pager != null) {
                startPosition = pager.getCurrentItem();
            }
            if (cache != null) {
                cache.setStartOffset(startPosition);
                cache.unbindAdapter(adapter);
            }

        }
    }

    /**
     * Releases the adapter and drops its listener so it no longer calls back; initList creates a
     * new one on the next build.
     */
    private void releaseAdapter() {
        if (adapter != null) {
            adapter.release();
            adapter.setListener((CellListener) null);
            adapter = null;
        }
    }

    /**
     * Rebinds the adapter to freshly read storage and restores the positions; the pager keeps its
     * attached adapter.
     */
    public void reloadContext(Class<ProgramInfo> clz) {
        if (debugEnabled) {
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, " reloadContext start");
        }
        resetContext();
        this.listClass = clz;
        setPaginationContextFromData();
        restoreListPosition();
        if (debugEnabled) {
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, " reloadContext end");
        }

    }

    /**
     * Shows or hides the player border; nothing happens without a player.
     */
    public void setPlayerVisible(boolean visible) {
        if (playerView != null) {
            playerView.showBorder(visible);
        }
    }

    /**
     * Handles cell clicks by view id; watch-now runs the helper's pending action, close releases
     * the player and clears the fragment when it is minimized.
     */
    @Override
    public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {
        switch (view.getId()) {
            case R.id.watch_now_button1:

                if (playerController != null && playerController.getPendingAction() != null) {
                    playerController.getPendingAction().execute(this);
                }
                break;

            case R.id.player_pause:

                pauseVideo();
                break;
            case R.id.player_play:

                playVideo();
                break;
            case R.id.player_close:
                releasePlayer();
                if (playerController != null) {
                    if (playerController.isMinimized()) {
                        getNavigator().getLifecycleHelper().clearFragment(PlayerPagerFragment.this);
                    }
                }
                break;
            case R.id.player_fullscreen:

                onFullScreenToggle();
                break;
            default:
                break;
        }
    }

    /**
     * playing is true when control-bar visibility matches the argument, for example a visible bar
     * with isPlaying true, or a hidden bar with isPlaying false.
     */
    public void updatePlayerState(boolean isPlaying) {
        if (playerView != null) {

            boolean playing = playerView.isControlBarVisible() == isPlaying;
            boolean minimized = playerController.isMinimized();
            playerView.showControlsAndDetails(playing, minimized);
        }

    }

    /**
     * An attached player is released before the base class resets its data.
     */
    @Override
    public void onReady() {
        if (debugEnabled)
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, "onResetData start");
        if (playerView != null) {
            if (playerView.isAttachedToPlayer()) {
                releasePlayer();
            }
        }

        super.onReady();
        if (debugEnabled)
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, " onResetData end");

    }


    /**
     * The menu is inflated only when the title item is missing, so a repeated call adds no
     * duplicate. The title gets a white text view; a minimized helper hides it, otherwise the
     * counter is written.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu.findItem(R.id.title) == null) {
            inflater.inflate(R.menu.details_menu, menu);

        }
        titleMenuItem = menu.findItem(R.id.title);
        titleView = new TextView(getActivity());
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTypeface(ViewHelper.defaultTypeface);
        titleMenuItem.setActionView(titleView);
        if (playerController != null) {
            if (!playerController.isMinimized()) {
                updateCounter();
            } else {
                titleMenuItem.setVisible(false);
            }
        } else {
            updateCounter();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Does nothing unless a player is attached; on phones the presenter also loses its listener
     * and is disabled.
     */
    public void releasePlayer() {
        if (playerView != null) {
            if (playerView.isAttachedToPlayer()) {
                destroyPlayer();
                if (!MainApp.isTablet()) {
                    presenter.setListener(null);
                    presenter.disable();
                }
            }
        }
    }

    /**
     * After the player view is dropped, onFullScreenToggle finds no player and restores the
     * toolbar and tabs.
     */
    public void destroyPlayer() {
        if (playerView != null) {
            playerView.detachPlayer();
            playerView.destroyPlayer();
            releasePlayerView();
        }
        onFullScreenToggle();
    }

    /**
     * The view is hidden, not removed from its parent, and the field is cleared so later calls see
     * no player.
     */
    private void releasePlayerView() {
        if (playerView != null) {
            playerView.setVisibility(View.INVISIBLE);
            playerView = null;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // We ignore the scroll state.
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Records and stores the new page, updates the title and releases the player unless
     * resumeAutoPlay was set for this one selection.
     */
    @Override
    public void onPageSelected(int position) {
        DebugLog.logDebugValue("PlayerViewPagerFragment", this, " onPageSelected");
        recordProfile(position);

        getState().putInt("DATA_POSITION", position);
        currentPosition = position;
        updateTitle();
        if (!resumeAutoPlay) {
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, " onPageSelected will destroy the player because the page is selected and resumeAutoPlay is false");
            releasePlayer();
        }
        resumeAutoPlay = false;

        updateParental();
    }


    /**
     * Called when the adapter reports an item count; -1 means the count is unknown and skips
     * setup.
     */
    @Override
    public void onItemSelected(CellAdapter adapter, int totalItems) {
        DebugLog.logDebug("PlayerViewPagerFragment", "::onListItemsCountChanged start");
        if (pager == null || this.adapter == null)
            return;

        // Looks at the cache behind the reporting adapter; a total that differs from the new count
        // records the current page again.
        PagedDataCache<?> newList = getCachedContext(adapter.getCellModel());

        if (newList != null) {
            if (newList.getTotalResults() != totalItems) {
                recordProfile(pager.getCurrentItem());
            }
        }

        if (totalItems != -1) {
            // update title
            updateCounter();

            // Initialize adapter and pager on first load.
            mainHandler.post(() -> {
                if (waitingForContext) {
                    waitingForContext = false;
                    if (getContext() != null) {
                        DebugLog.logDebug("PlayerViewPagerFragment", "::onListItemsCountChanged->run start");
                        attachPagerAdapter();
                        restoreListPosition();

                        this.adapter.invalidateData();
                        DebugLog.logDebug("PlayerViewPagerFragment", "::onListItemsCountChanged->run end");
                    }
                }
            });
        }
        DebugLog.logDebug("PlayerViewPagerFragment", "::onListItemsCountChanged end");
    }

    /**
     * Shows the counter for the current page, treating -1 as page 0.
     */
    public void updateCounter() {
        int updatedPosi = currentPosition;
        if (updatedPosi == -1) {
            updatedPosi = 0;
        }
        updateCounterText(updatedPosi);
    }

    /**
     * Writes a "position of count" text into the action bar and returns whether the fragment is
     * visible for counting: false without an adapter, when not added, or when the helper is
     * minimized. A count of -1 leaves the text alone but still returns true.
     */
    public boolean updateCounterText(int position) {
        if (adapter == null) {
            return false;
        }
        MainActivity act = getNavigator();
        if (!isAdded()) {
            DebugLog.logDebug("PlayerViewPagerFragment", "::updateCounterInActionBar fragment not added");
            return false;
        }
        DebugLog.logDebug("PlayerViewPagerFragment", "::updateCounterInActionBar activity not null");
        if (playerController != null) {
            if (!playerController.isMinimized()) {
                if (adapter.getCount() != -1) {
                    int count = adapter.getCount();
                    // The count is raised to the shown position, so position 9 with a count of 5
                    // reads as page 10 of 10.
                    if (count < position + 1) {
                        count = position + 1;
                    }
                    String counter = String.format("%s  ", String.format(MainApp.getAppResources().getString(R.string.medial_list_position_information), String.format(Locale.US, "%d", (position + 1)), String.format(Locale.US, "%d", count)).toLowerCase(Locale.US));
                    act.setPageNumberText(counter);

                    act.setPageNumberVisible(true);
                }
                return true;
            }
            return false;
        } else {
            // Same text as above, used when no minimize helper exists.
            if (adapter.getCount() != -1) {
                int count = adapter.getCount();
                if (count < position + 1) {
                    count = position + 1;
                }
                String counter = String.format("%s  ", String.format(MainApp.getAppResources().getString(R.string.medial_list_position_information), String.format(Locale.US, "%d", (position + 1)), String.format(Locale.US, "%d", count)).toLowerCase(Locale.US));
                act.setPageNumberText(counter);
                act.setPageNumberVisible(true);
            }
            return true;

        }


    }

    /**
     * Tracking happens only when updateCounterText succeeds; the page is stored and the item is
     * reported as a media view or a channel view by the adapter's item class. A failed lookup
     * leaves the item null and skips tracking.
     */
    protected void recordProfile(int index) {
        if (updateCounterText(index)) {
            getState().putInt("DATA_POSITION", index);
            if (adapter.getItemClass() == Video.class) {
                Video currentItem = null;
                try {
                    currentItem = (Video) adapter.getItem(index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (currentItem != null) {
                    AnalyticsProfiler.PROFILER.trackMediaViewed(currentItem);
                }
            } else if (adapter.getItemClass() == ProgramInfo.class) {
                ProgramInfo currentItem = null;
                try {
                    currentItem = (ProgramInfo) adapter.getItem(index);
                } catch (Exception e) {

                }
                if (currentItem != null) {
                    AnalyticsProfiler.PROFILER.trackChannelViewed(currentItem);
                }
            }
        }
    }

    /**
     * On phones the layout switches to full screen once the video is ready, provided the fragment
     * is attached.
     */
    @Override
    public void onVideoPrepared() {

        if (!MainApp.isTablet()) {
            if (getActivity() != null) {
                onFullScreenToggle();
            }
        }
    }

    /**
     * Clears the lock and trailer flag, then either advances to the next item or closes the
     * player. With 10 items and currentPosition 9 the player closes.
     */
    @Override
    public void onVideoCompleted() {
        navigationLock.compareAndSet(true, false);
        getState().putBoolean("DATA_PLAY_TRAILER", false);
        DebugLog.logDebug("PlayerViewPagerFragment", "  onVideoCompletion");
        if (autoPlayNext) {
            int count = adapter.getCount();
            if (currentPosition != count - 1) {
                // In list mode the pager itself moves; advancingPlayer brackets destroyPlayer so
                // onVideoDestroyed does not reset the player position.
                if (getContentHolder().findView(R.id.player_holder) == null) {
                    advancingPlayer = true;
                    MvpViewPager pagerView = (MvpViewPager) getContentHolder().findView(R.id.items_pagedlist);
                    Bundle data = getState();
                    // The next index comes from the pager's current page, not from playerPosition.
                    int newPosition = pagerView.getCurrentItem();
                    onFullScreenToggle();
                    destroyPlayer();
                    advancingPlayer = false;
                    autoAdvancing = true;
                    PlayerInfo info = PlayerController.getSharedConfig();
                    info.setPosition(newPosition + 1);
                    playerPosition = newPosition + 1;
                    currentPosition = playerPosition;
                    data.putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
                    adapter.notifyDataSetChanged();
                    // Smooth scroll to the next page; positions and state are already set to it.
                    pagerView.setCurrentItem(newPosition + 1, true);
                    getState().putBoolean("DATA_ORIENTATION_BLOCKED", false);
                } else {
                    playNextItem();
                }
            } else {
                closePlayer();
            }
        } else {
            closePlayer();
        }
    }

    /**
     * A detached fragment throws inside getActivity use; the exception is caught and only logged.
     */
    private void unregisterPhoneListener() {
        try {
            TelephonyManager mgr = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (mgr != null) {
                mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);


            }
        } catch (Exception e) {
            DebugLog.logDebug("PlayerViewPagerFragment", "::onVideoCompletion no telephony manager exception thrown");
        }
    }

    /**
     * Phones in landscape drop the player and clear the fragment on a posted call. Otherwise a
     * minimized fragment or any minimized details is cleared, and in the remaining case only the
     * player position is reset and the layout restored.
     */
    private void closePlayer() {
        if (!MainApp.isTablet()) {
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerPosition = -1;
                getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
                releasePlayer();
                mainHandler.post(() -> {
                    getNavigator().getLifecycleHelper().clearFragment(PlayerPagerFragment.this);
                });
                return;
            }
        }
        if (willMinimize && playerController != null && (playerController.isMinimized() || ((MainActivity) getActivity()).getLifecycleHelper().hasMinimizedDetails())) {
            getNavigator().getLifecycleHelper().clearFragment(PlayerPagerFragment.this);
        } else {
            playerPosition = -1;
            getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
            mainHandler.post(this::onFullScreenToggle);

        }
    }

    /**
     * Starts the next item inside the player view in player mode; it relies on playerView being
     * set and on the data being a PagedDataCache.
     */
    private void playNextItem() {
        advancingPlayer = true;
        int position = playerPosition;

        autoAdvancing = true;
        playerView.detachPlayer();
        playerView.destroyPlayer();
        playerView.setVisibility(View.VISIBLE);
        playerView.showPlayerLoading(true);
        playerPosition = position + 1;
        getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
        getState().putInt("DATA_POSITION", playerPosition);
        // The item is read from the cache at the new index; when it is null the layout is restored
        // instead.
        Video video = (Video) ((PagedDataCache) paginationContext.getValue()).getItem(playerPosition);

        if (video != null) {
            PlayerInfo info = PlayerController.getSharedConfig();
            info.setExtra(video.getDescription());
            info.setTitle(video.getTitle());
            info.setPosition(playerPosition);
            info.notifyObservers();
            getCurrentMediaItem();
            getCurrentVideo();
            // Only in landscape is the next item started here, after a delay of 1000 ms so the
            // torn-down player can settle.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerRunnable = () -> {
                    playerView.updateView();
                    playerView.attachPlayer();
                    playerView.setPlayerListener(PlayerPagerFragment.this);
                    playerView.playMedia(video, true);
                };
                mainHandler.postDelayed(playerRunnable, 1000);
            }
        } else {
            onFullScreenToggle();
        }
        // Cleared before the delayed start runs; the flag only covers the synchronous teardown
        // above.
        advancingPlayer = false;
    }

    /**
     * Errors are told apart by enum name: any error other than "SMIL" clears a minimized fragment,
     * every error unlocks navigation and restores the layout, and "TOKEN" also switches to the VOD
     * section.
     */
    @Override
    public void onVideoError(PlayerController.ErrorType error, Object object) {
        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            if (playerController != null) {
                if (!error.name().equals("SMIL")) {
                    if (act.getLifecycleHelper().isFragmentMinimized(this) || act.getLifecycleHelper().hasMinimizedDetails()) {
                        act.getLifecycleHelper().clearFragment(PlayerPagerFragment.this);
                    }
                }
            }


            getState().putBoolean("DATA_ORIENTATION_BLOCKED", false);
            navigationLock.compareAndSet(true, false);
            onFullScreenToggle();
            // A details screen that is moving is left alone; only settled minimized details are
            // cleared.
            if (!error.name().equals("SMIL") && !act.getLifecycleHelper().hasMovingDetails()) {
                if (act.getLifecycleHelper().hasMinimizedDetails()) {
                    act.getLifecycleHelper().clearFragment(this);
                }
            }
            if (error.name().equals("TOKEN")) {
                onFullScreenToggle();
                ((MainActivity) getActivity()).switchToVod();
            }
        }

    }

    /**
     * In list mode the player is released and the base class decides. In player mode the position
     * is stored and the layout restored; the press counts as handled when the helper is minimized
     * or no player view exists.
     */
    @Override
    public boolean handleBackPressed() {
        boolean handled;
        if (getContentHolder() != null && getContentHolder().findView(R.id.player_holder) == null) {
            releasePlayer();
            handled = super.handleBackPressed();
        } else {
            getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
            onFullScreenToggle();
            handled = playerController != null && playerController.isMinimized() || playerView == null;
        }
        return handled;
    }


    /**
     * Touches on the player area go to the minimize helper for dragging; the method returns true
     * for every view, so all touches are consumed.
     */
    @Override
    public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug("PlayerViewPagerFragment", "onListItemViewTouch event: " + event.getAction());
        }
        switch (view.getId()) {
            case R.id.player_body_view:
            case R.id.player_view:
                if (DebugLog.debugLogging) {
                    DebugLog.logDebug("PlayerViewPagerFragment", "onListItemViewTouch doing player touch: " + event.getAction());
                }
                if (playerController != null) {
                    playerController.onPlayerTouch(event, holder);
                }
                break;
            default:
                break;
        }
        return true;

    }


    /**
     * The host is always remembered so a helper created later gets it; an existing helper receives
     * it at once.
     */
    @Override
    public void onModelUpdated(WindowListener host) {
        if (playerController != null) {
            playerController.setListener(host);
            pendingHost = host;
        } else {
            pendingHost = host;
        }
    }

    /**
     * Keeps the latest holder for each position; after onDestroyView the map is null and the
     * failed put is caught and logged.
     */
    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
        DebugLog.logDebug("PlayerViewPagerFragment", "  ::onListItemUpdateView   save holder for position: " + position);
        try {
            holdersByPosition.put(position, holder);
        } catch (Exception e) {
            DebugLog.logError("PlayerViewPagerFragment", e.toString());
        }
        // Re-applies the player body id to the adapter after each update, as an offset when
        // minimizing and as a size otherwise.
        if (willMinimize) {
            adapter.setOffsets(R.id.player_body_view);
        } else {
            adapter.setSizes(new int[]{R.id.player_body_view});
        }
        // When the updated page is the player page, the current page is recorded again.
        if (position == playerPosition) {
            recordProfile(currentPosition);

        }
    }

    /**
     * A missing holder throws NullPointerException, which is caught, so the call does
     * nothing then.
     */
    public void setBodyViewVisibility(int visibility) {
        // Uses the holder last saved by onItemChanged for the current page.
        try {
            MvpViewHolder holder = holdersByPosition.get(currentPosition);
            holder.setVisibility(R.id.body_view, visibility);
        } catch (NullPointerException e) {
            DebugLog.logDebug("PlayerViewPagerFragment", "::setBodyViewVisibility null pointer exception caught wile setting the visibility of the body view");
        }
    }

    /**
     * Forgets the player page and play flag before tearing the player down.
     */
    public void resetPlayer() {
        playerPosition = -1;
        shouldPlay = false;
        destroyPlayer();
    }

    /**
     * Asks the adapter to reload its data; nothing happens without an adapter.
     */
    public void reloadAdapter() {
        if (adapter != null) {
            adapter.invalidateData();
        }
    }

    /**
     * Every page uses the same media details layout regardless of position.
     */
    @Override
    public int itemViewType(CellAdapter adapter, int position) {
        return R.layout.media_details;
    }


    /**
     * In this class it only logs; onPageSelected calls it after each page change.
     */
    public void updateParental() {
        if (debugEnabled) {
            DebugLog.logDebugValue("PlayerViewPagerFragment", this, "updateParental");
        }
    }

    /**
     * Hook for subclasses; the base adds no extra offset to any row.
     */
    protected int getExtraOffset(int row) {
        return 0;
    }

    /**
     * Handles finished tasks while the fragment is attached. A completed task with no network
     * restarts the navigator and stops. Parental pin responses are handled by status code, and any
     * other completed task shows the no-connection message. A task that did not complete only
     * passes its error to handleError.
     */
    @Override
    public void onResult(Task request, boolean canceled) {
        if (getActivity() != null) {
            if (request.isCompleted()) {
                if (!MainApp.isNetworkConnected()) {
                    getNavigator().restart();
                    showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
                    return;
                }
            }
            handleError(request.getError());

            if (request.isCompleted()) {
                if (ParentalControl.getInstance().isPinRequest(request)) {
                    HttpResponse response = (HttpResponse) request.getResult();
                    int statusCode = response.getStatusCode();

                    getNavigator().restart();

                    // Status 200 means the pin was accepted: the pin dialog is removed, pages
                    // refreshed, and playback resumed.
                    if (statusCode == 200) {
                        if (getActivity().getSupportFragmentManager() != null) {
                            android.support.v4.app.DialogFragment pinDlg = (android.support.v4.app.DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
                            if (pinDlg != null) {
                                getActivity().getSupportFragmentManager().beginTransaction().remove(pinDlg).commitAllowingStateLoss();
                            }
                        }

                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                            for (int i = 0; i < pager.getChildCount(); ++i) {
                                Object tag = pager.getChildAt(i).getTag();
                                if (tag instanceof MvpViewHolder) {
                                    MvpViewHolder holder = (MvpViewHolder) tag;

                                    // A hidden body view means that page's content is still
                                    // restricted, so the restricted overlay is shown there and
                                    // hidden elsewhere.
                                    if (holder.findView(R.id.body_view).getVisibility() == View.GONE || holder.findView(R.id.body_view).getVisibility() == View.INVISIBLE) {
                                        holder.setVisibility(R.id.restricted_content, View.VISIBLE);
                                    } else {
                                        holder.setVisibility(R.id.restricted_content, View.GONE);
                                    }
                                }
                            }
                            playVideo();
                        }


                    }
                    // 400 and 403 mean a wrong pin: the dialog is shown again if it is not open
                    // and its pin cleared, and the method returns before the final restart.
                    if (statusCode == 400 || statusCode == 403) {
                        showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
                        if (getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView") == null) {

                            ParentalPinDialog pinDlg = ParentalPinDialog.getInstance();
                            pinDlg.setFragmentData(getTag(), state);
                            pinDlg.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
                        }
                        ParentalPinDialog.getInstance().clearPin();
                        return;
                    }
                    pendingResponse = null;
                } else {

                    showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
                }
                getNavigator().restart();
            }
        }
    }

    /**
     * Dialog results go to the base class; here they are only logged.
     */
    @Override
    public void onResult(String TAG, Bundle data) {
        super.onResult(TAG, data);
        DebugLog.logDebug("PlayerViewPagerFragment", "::onMvpDlgClose TAG:" + TAG);
    }

    /**
     * Resumes the player when one exists; used by the play button, the click handler and a
     * successful pin check.
     */
    protected void playVideo() {
        if (playerView != null) {
            playerView.resumePlayback();
        }
    }

    /**
     * Pauses the player when one exists; called from the pause button and the call listener.
     */
    protected void pauseVideo() {
        if (playerView != null) {
            playerView.pausePlayback();
        }
    }

    @Override
    protected void onDataChanged(Observable observable, Object data) {

        super.onDataChanged(observable, data);

    }

    private PagedDataCache<?> getCurrentContext() {
        return getCachedContext(paginationContext);
    }

    /**
     * Finds the cache behind a storage object: null for no object, the value itself when it is a
     * PagedDataCache, and otherwise the adapter's data source. An empty object is filled with the
     * adapter's model value, so the adapter must exist on that path.
     */
    private PagedDataCache<?> getCachedContext(MvpObject2 object) {

        PagedDataCache<?> cache;
        if (object == null) {
            cache = null;
        } else {
            if (object.getValue() instanceof PagedDataCache) {
                cache = (PagedDataCache<?>) object.getValue();
            } else {

                cache = adapter.getDataSource();
                if (object.getValue() == null) {
                    object.setValue(adapter.getCellModel().getValue());
                }
            }
        }
        return cache;
    }

    /**
     * Ignored while the next item is being started; otherwise unlocks navigation, restores the
     * layout, forgets the player page and clears minimized details.
     */
    @Override
    public void onVideoDestroyed() {
        if (!advancingPlayer) {
            getState().putBoolean("DATA_ORIENTATION_BLOCKED", false);
            getState().putBoolean("DATA_PLAY_TRAILER", false);
            navigationLock.compareAndSet(true, false);
            onFullScreenToggle();
            releasePlayerView();
            playerPosition = -1;
            getState().putInt("DATA_WITH_PLAYER_POSITION", -1);
            MainActivity act = (MainActivity) getActivity();
            if (act != null) {
                if (act.getLifecycleHelper().isFragmentMinimized(this)) {
                    act.getLifecycleHelper().clearFragment(PlayerPagerFragment.this);
                }
                if (act.getLifecycleHelper().hasMinimizedDetails()) {
                    act.getLifecycleHelper().clearFragment(this);
                }
            }
        }
    }

    /**
     * Lays the page out for the player's state: a running player fills the screen on a phone in
     * landscape, the page returns otherwise.
     */
    protected void onFullScreenToggle() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            boolean fullscreen = playerView != null && playerView.isAttachedToPlayer()
                    && activity.getLifecycleHelper().isPlayerLandscapeAllowed();
            // Toolbar and tabs are hidden together only in full screen.
            activity.showToolbar(!fullscreen);
            activity.showTabs(!fullscreen);
            if (fullscreen) {
                activity.enterImmersiveMode();
            } else {
                activity.exitImmersiveMode();
            }
        }
    }

    /** A subclass opens its full-screen player screen. */
    public void onFullScreenRequested() {
    }

    /**
     * Public entry for others to recompute the full-screen layout.
     */
    public void requestFullScreenToggle() {
        onFullScreenToggle();
    }


    /**
     * With auto-rotate off, a requested orientation above 1 (past landscape 0 and portrait 1, such
     * as sensor 4) is forced to portrait unless the user asked for an orientation. With it on, an
     * attached player is laid out again unless a dialog is open.
     */
    @Override
    public void onRotation(int orientation) {
        DebugLog.logDebug("PlayerViewPagerFragment", "::onOrientationChange");
        if (getActivity() != null) {
            int rotationSetting = 0;
            rotationSetting = Settings.System.getInt(
                    getActivity().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            if (rotationSetting == 0) {

                int currOrientation = getActivity().getRequestedOrientation();
                if (currOrientation > 1) {
                    if (!getState().getBoolean("USER_REQUEST_ORIENTATION", false)) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
                return;
            }


            int currOrientation = MainApp.getAppResources().getConfiguration().orientation;
            boolean change = true;
            // The layout is left unchanged when the reported orientation already matches and the
            // user asked for it.
            if (currOrientation == orientation && getState().getBoolean("USER_REQUEST_ORIENTATION", false)) {
                change = false;
            }
            getState().putBoolean("DATA_ORIENTATION_BLOCKED", false);
            MainActivity activity = (MainActivity) getActivity();
            if (playerView != null && playerView.isAttachedToPlayer() && !activity.hasOpenDialog()) {
                if (change) {
                    DebugLog.logDebug("PlayerViewPagerFragment", "::onOrientationChange the player is still active so will set the screen orientation");
                    onFullScreenToggle();
                    playerView.updateView();
                }
            }
        }

    }

    /**
     * Restores the list UI when this fragment is not minimized and in list mode: clears the back
     * stack, shows the controller, leaves immersive mode, and shows the counter and title.
     */
    @Override
    public void onUiPrepared() {
        DebugLog.logDebug("PlayerViewPagerFragment", "::configureMenuBar class:" + getClass().getSimpleName());

        MainActivity act = (MainActivity) getActivity();
        if (act != null) {
            if (!act.getLifecycleHelper().isFragmentMinimized(this)) {
                if (getContentHolder().findView(R.id.player_holder) == null) {

                    act.clearBackStack();
                    act.getController().setVisibility(View.VISIBLE);

                    act.exitImmersiveMode();
                    act.setPageNumberVisible(true);
                    updateTitle();
                    act.setOffline(true);
                }
            }
        }
    }

    /**
     * The argument is not used; the lifecycle helper decides whether the list UI is restored.
     */
    @Override
    public void onMinimizedChanged(boolean isMinimized) {
        if (!((MainActivity) getActivity()).getLifecycleHelper().isFragmentMinimized(this)) {
            onUiPrepared();
        }
    }

    /**
     * Reloads the list data when the fragment becomes maximized.
     */
    @Override
    public void onMaximizedChanged(boolean isMaximized) {
        if (isMaximized) {
            adapter.invalidateData();
        }
    }

    /**
     * Releases the temporary storage entry for "DATA_CONTEXT" only when this fragment is the one
     * closing.
     */
    @Override
    public void onDetailsClosed(MvpFragment fragment) {
        if (fragment == this) {
            String context = getState().getString("DATA_CONTEXT");
            MvpObjectStorage.MVP_OBJECT_STORAGE.releaseTemporary(context, context);
        }
    }

    /**
     * Maps an age rating to a label: 21 and over "NR", 17 to 20 "R", 13 to 16 "PG-13", 10 to 12
     * "PG", 0 to 9 "G"; negative ratings and a null video keep "--". A rating of 15 shows "PG-13".
     */
    public void setParentalInfo(MvpViewHolder holder, Video video) {
        String info = "--";
        if (video != null) {
            int ratingCode = video.getAgeRating();
            if (ratingCode >= 21) {
                info = "NR";
            } else if (ratingCode >= 17 && ratingCode < 21) {
                info = "R";
            } else if (ratingCode >= 13 && ratingCode < 17) {
                info = "PG-13";
            } else if (ratingCode >= 10 && ratingCode < 13) {
                info = "PG";
            } else if (ratingCode >= 0 && ratingCode < 10) {
                info = "G";
            }
        }

        if (!AppUtils.isEmpty(info)) {
            holder.setVisibility(R.id.item_parental_info, View.VISIBLE);
            holder.setText2(R.id.item_parental_info, info);
        } else {
            holder.setVisibility(R.id.item_parental_info, View.GONE);
        }
    }

    /**
     * Subclasses open their full-screen player for the given item.
     */
    protected abstract void startFullScreenPlayer(ViewHelper holder, Video nextPlayedItem, ProgramInfo currentItem);

    /**
     * Click events carrying an id are routed through CellEventDispatcher.
     */
    @Override
    public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder holder, int reason) {
        CellEventDispatcher.dispatchClickId(this, adapter, view, holder, reason);
    }

    /**
     * Subclasses start the player inside a page; onCreateView and startPlayer call it, and play
     * asks for playback to begin.
     */
    protected abstract boolean startPlayerInPage(ViewHelper holder, Video nextPlayedItem, ProgramInfo currentItem, boolean play);

    /**
     * The dispatcher's result is returned unchanged as the touch result.
     */
    @Override
    public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event, int reason) {
        return CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, event, reason);
    }

}
