/*
 * Shows a swipeable pager of channels in which each page shows the program that airs at a chosen
 * start time, with an inline player, a synopsis toggle, favorite and reminder icons, a list of
 * more programs, and parental or subscription overlays. For each bound page, onItemChanged looks
 * up the channel's schedule in temporary storage under a key built from the channel id and the
 * start time. If the schedule is missing, it starts an EpgProgramsTask, keeps it as
 * pendingEpgRequest and in epgRequests, and the pages are rebound when that task reports back
 * through onResult(Task, boolean). Blocked pages are dimmed to 0.1 alpha behind a warning, and the
 * selected page may open a PIN dialog whose answer comes back through onResult(String, Bundle).
 * playerPosition, currentPosition and keys in the state bundle carry the player page across
 * activity results and saved state, and the activity's DetailsController decides which fragment
 * owns the shared player view.
 */
package com.solvodor.duview.ui.common.parallax;

import android.Manifest;
import android.animation.LayoutTransition;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.analytics.ContentListManager;
import com.solvodor.duview.app.BaseActivity;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.MvpObserver;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.player.PlayerActivity;
import com.solvodor.duview.player.PlayerController;
import com.solvodor.duview.player.PlayerInfo;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.common.FacebookShareFragment;
import com.solvodor.duview.ui.common.MvpCustomImgButton;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedPagerAdapter;
import com.solvodor.duview.ui.common.SingleChannelPagContext;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.social.SocialShareManager;
import com.solvodor.duview.ui.watchnow.ChannelListItem;
import com.solvodor.duview.ui.watchnow.EpgChannelsList;
import com.solvodor.duview.ui.watchnow.EpgProgramsList;
import com.solvodor.duview.ui.watchnow.EpgProgramsTask;
import com.solvodor.duview.ui.watchnow.ChannelRecordClickListener;
import com.solvodor.duview.ui.watchnow.ProgramActionHandler;
import com.solvodor.duview.ui.watchnow.ProgramsViewPagerFragment;
import com.solvodor.duview.ui.watchnow.programHorizontalList.ProgramClickListener;
import com.solvodor.duview.ui.watchnow.programHorizontalList.ProgramListView;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.uicomponents.FavIconView;
import com.solvodor.duview.uirevamp.uicomponents.ReminderIconView;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DateUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;
import com.solvodor.duview.utils.ShareDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Receives program clicks from the ProgramListView bound in bindProgramList, and action callbacks
 * from the favorite and reminder icons through onFinished.
 */
public class ChannelPagerFragment extends FacebookShareFragment implements ChannelRecordClickListener.Listener, ProgramClickListener {

    /**
     * Copied once from DebugLog.debugLogging when the class is initialised, so a later change to
     * that flag is not seen by this field.
     */
    public static boolean logEnabled = DebugLog.debugLogging;
    public static boolean restoreAtStart = false;
    /**
     * State key read in onCreateView with a default of true: true adds the zone and DST offset,
     * false leaves timeZoneOffset at 0. bindProgramList also passes the stored value to the
     * program list.
     */
    public static String withTimeZoneOffsetKey = "WITH_TIME_ZONE_OFFSET";
    /**
     * State flag set to true when the player page is bound or when refreshPagerFromIntent hits a
     * null, and cleared after the player is closed from fullscreen.
     */
    private static String attachOnCurrentPageKey = "ATTACH_ON_CURRENT_PAGE";
    private AuthData dataManager;
    /**
     * Container that holds the player view on the player page; set in startFullScreenPlayer and
     * emptied by restoreListPosition.
     */
    private ViewGroup playerHolder;
    /**
     * Holder of the page the player was attached to; onDataChanged rebinds it only while it is
     * non-null, and restoreListPosition clears it.
     */
    private MvpViewHolder currentViewHolder;
    /**
     * Shared scratch value that is overwritten by each bind, parental pass and player lookup.
     * bindProgramDetails and startFullScreenPlayer read it, so it must point at the page's channel
     * before they run.
     */
    private Video currentChannel;
    /**
     * Schedule from the most recent storage lookup. bindProgramList and destroyContext build the
     * program list from it, so they show whichever channel was looked up last.
     */
    private ChannelSchedule channelData;
    /**
     * Channel id to channel map, taken lazily from the cached "channels.map" value for the
     * selected page or on a program click.
     */
    private Map<String, Video> channelsMap;
    private EpgProgramsTask pendingFeedTask;
    /**
     * Most recently started EPG task. Each page that lacks a schedule replaces it, and only the
     * task still held here triggers an adapter refresh when it completes.
     */
    private EpgProgramsTask pendingEpgRequest;
    /**
     * Every EPG task still running, so that onDestroyView can cancel all of them; onResult removes
     * each task as it completes.
     */
    private final List<EpgProgramsTask> epgRequests = new ArrayList<EpgProgramsTask>();
    private HashMap<String, WeakReference<MvpViewHolder>> weakHolders = new HashMap<String, WeakReference<MvpViewHolder>>();
    private boolean ignoreLayoutUpdates = false;
    /**
     * Cached filtered channel feed, used to find the channel under the pager when none was
     * recorded before login.
     */
    private MvpObject2 feedCache = null;
    /**
     * Channel of the last clicked program, resolved through channelsMap and used when sharing to
     * Facebook.
     */
    private Video programChannel;
    private NestedScrollView parallaxScrollView;
    /**
     * Channel the pager showed when an anonymous user was sent to log in; after a successful
     * login, onResult opens a single-channel page for it.
     */
    private Video selectedChannel;
    /**
     * Re-enables the synopsis button 500 ms after a toggle. onDestroyView removes it so that it
     * cannot run against a destroyed view.
     */
    private Runnable synopsisEnabler;
    /**
     * Becomes true once the synopsis is toggled on the current page, and is restored from saved
     * state; onItemChanged uses it to reapply the expanded or collapsed state.
     */
    protected boolean synopsisVisible = false;
    /**
     * Position of the page whose description was expanded by the synopsis toggle, or -1 when none
     * is.
     */
    private int descriptionPosition = -1;
    /**
     * Epoch milliseconds used both to build the schedule cache key and to pick the program airing
     * at that moment. A missing state value reads as 0, and a program click can change it.
     */
    private long programStartTime;
    /**
     * Program shown on the player page. refreshPagerFromIntent compares its channel id with the
     * returning channel to decide whether to reload.
     */
    ProgramInfo currentProgram;
    /**
     * Channel id last returned from the player. onResult uses it to look up the channel when the
     * feed task completes.
     */
    private String channelId;
    /**
     * Day labels from resources, indexed by getDayIndex for the line under the player.
     */
    private String[] epgDayNames;
    /**
     * Zone offset plus DST offset in milliseconds; for example, UTC+2 with one hour of DST gives
     * 7,200,000 + 3,600,000 = 10,800,000.
     */
    private int timeZoneOffset;


    /**
     * Restores the saved page position and sets the pager item class to Video before the
     * superclass builds the view. It then loads auth data, computes the time zone offset, restores
     * the synopsis state, registers for parental PIN callbacks, and points the embedded player at
     * the DATA_CONTEXT feed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (logEnabled) {
            DebugLog.logDebugValue("ChannelViewPagerFragment", this, "  onCreateView");
        }
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt("DATA_POSITION", -1);
        }
        pagerClass = Video.class;
        View view = super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.logDebug("ChannelViewPagerFragment", "::onCreateView the data context:" + getState().getString("DATA_CONTEXT"));
        dataManager = AuthData.loadCurrent();

        onUiPrepared();
        // For example, if the key is absent the default true applies and the device offset is
        // used; only an explicit false gives 0.
        if (Boolean.valueOf(getState().getBoolean(withTimeZoneOffsetKey, true))) {
            timeZoneOffset = Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
        } else {
            timeZoneOffset = 0;
        }
        epgDayNames = getResources().getStringArray(R.array.epg_days);
        if (savedInstanceState != null) {
            descriptionPosition = savedInstanceState.getInt("DESC_POSITION", -1);
            synopsisVisible = savedInstanceState.getBoolean("SYNOPSIS", false);
        }


        Bundle params = getState();

        // Bundle.getLong returns 0 when the key is absent, so program lookups then use the epoch
        // start.
        programStartTime = params.getLong("DATA_PROGRAM_START_TIME");
        // Makes this fragment the receiver of PIN results; checkPin in onResult(String, Bundle)
        // also passes this fragment.
        ParentalControl.getInstance().setPinCallback(this);
        boolean programFromSearch = params.getBoolean("PROGRAM_FROM_SEARCH", false);
        // The feed is set only when the layout contains a player holder, the page was not opened
        // from search, and a player view already exists.
        if (getContentHolder().findView(R.id.player_holder) != null && !programFromSearch && playerView != null) {
            playerView.setFeedUrl(getState().getString("DATA_CONTEXT"));
        }
        return view;
    }

    /**
     * Each time the superclass reports ready, clears the cached weak holders and removes the
     * player-page position from the state bundle.
     */
    @Override
    public void onReady() {
        super.onReady();
        weakHolders.clear();
        getState().remove("DATA_WITH_PLAYER_POSITION");

    }

    /**
     * These registrations must be paired with the removals in onPause, or onDataChanged keeps firing
     * for this fragment.
     */
    @Override
    public void onResume() {
        ParentalControl.getInstance().addObserver(this);
        MvpObserver.getInstance().addObserver(this);

        super.onResume();
    }

    /**
     * Removes both observers registered in onResume before the superclass pause runs.
     */
    @Override
    public void onPause() {
        ParentalControl.getInstance().deleteObserver(this);
        MvpObserver.getInstance().deleteObserver(this);
        super.onPause();
    }

    /**
     * Stops the pending synopsis re-enable, then cancels the latest EPG task and every other
     * recorded one and empties the list before the superclass tears the view down.
     */
    @Override
    public void onDestroyView() {
        mainHandler.removeCallbacks(synopsisEnabler);
        if (pendingEpgRequest != null) {
            pendingEpgRequest.cancel(true);
            pendingEpgRequest = null;
        }
        // pendingEpgRequest is also in this list, so it may receive cancel a second time.
        for (EpgProgramsTask request : epgRequests) {
            request.cancel(true);
        }
        epgRequests.clear();
        super.onDestroyView();
    }

    /**
     * Handles three returns. Request 13 is the app settings screen opened from the permission
     * dialog in onResult. Data flagged with token expiry resets the session. The other cases are a
     * player closed while in fullscreen, or request 12 (the tablet PlayerActivity started in
     * onFullScreenRequested) returning result code 13.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13) {
            // Both permissions are read from the application context after the user comes back
            // from settings; DRM is initialised only when both are granted.
            int hasPermissionPhone = getActivity().getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE);
            int hasPermissionWrite = getActivity().getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasPermissionPhone == PackageManager.PERMISSION_GRANTED && hasPermissionWrite == PackageManager.PERMISSION_GRANTED) {
                MainApp.getInstance().initDrm();

            }
            // The player holder on the list page is emptied whether or not the permissions were
            // granted.
            restoreListPosition();
        } else if (data != null) {

            // Both expiry extras default to false, so a result without them falls through to the
            // fullscreen and request-12 checks.
            Boolean expiredToken = data.getBooleanExtra("DATA_PLAYER_CLOSED_BY_TOKEN_EXP", false);
            Boolean closedByButton = data.getBooleanExtra("DATA_PLAYER_CLOSED_BY_DIALOG_BUTTON", false);
            if (expiredToken) {
                // A close from the dialog button resets the session, logs out of social sharing
                // and invalidates the cache; any other expiry only logs out. Each path then
                // selects one of two tab indexes, chosen by the 360 flag.
                if (closedByButton) {
                    ((MainActivity) getActivity()).resetSession(AuthData.loadCurrent());
                    SocialShareManager.INSTANCE.logout();
                    AppUtils.invalidateCache();
                    ((MainActivity) getActivity()).getController().selectTab(AuthData.loadCurrent().loadIs360Active()
                            ? 3 : 2, true);
                } else {
                    AuthData.loadCurrent().logout();
                    ((MainActivity) getActivity()).getController().selectTab(AuthData.loadCurrent().loadIs360Active()
                            ? 1 : 0, true);
                }
                return;
            }

            // Unlike the expiry flags, these two are only consulted after the expiry branch has
            // returned.
            Boolean maximizedState = data.getBooleanExtra("DATA_PLAYER_CLOSED_IN_FULLSCREEN", false);
            Boolean openFromSearch = data.getBooleanExtra("PROGRAM_FROM_SEARCH", false);

            // After a fullscreen close, either the details page is cleared when a minimized one
            // exists, or the player page is forgotten. The player is then destroyed and play is
            // disabled before the pager is moved to the last channel.
            if (maximizedState) {
                if (getNavigator().getLifecycleHelper().hasMinimizedDetails()) {

                    getNavigator().getLifecycleHelper().clearFragment(this);
                } else {
                    playerPosition = -1;
                    getState().putInt("DATA_WITH_PLAYER_POSITION", -1);
                }
                destroyPlayer();
                getState().putBoolean(attachOnCurrentPageKey, false);
                getState().putBoolean("DATA_PLAY", false);
                refreshPagerFromIntent(data, maximizedState);
                return;

            } else if (requestCode == 12 && resultCode == 13 && !openFromSearch) {
                // The pager is moved and playback resumes on the returned channel, unless the
                // player was opened from search.
                refreshPagerFromIntent(data, maximizedState);
                return;

            }
        }
    }

    /**
     * Moves the pager to the channel the player last showed. The channel list comes from the
     * temporary storage entry named by DATA_CONTEXT, and the index comes from findChannelIndex.
     * Without a fullscreen close, that index becomes both the player page and the current page,
     * and play is requested. For example, with channels [A, B, C], a player on page 0 and last id
     * C, newPosition is 2, resumeAutoPlay turns true, and the pager moves to 2.
     */
    public void refreshPagerFromIntent(Intent data, boolean maximizedState) {

        String lastChannelId = data.getStringExtra("DATA_FOR_PAGER_REFRESH");
        String contextId = getState().getString("DATA_CONTEXT");
        // Nothing happens unless the stored value is a page of channels; any other or missing
        // value ends the method.
        MvpObject2 paginationContext = MvpObjectStorage.MVP_OBJECT_STORAGE.acquireTemporary(contextId, contextId);
        if (paginationContext != null && paginationContext.getValue() instanceof MvpPage) {

            MvpPage channelList = (MvpPage) paginationContext.getValue();
            int position = data.getIntExtra("DATA_FOR_PAGER_REFRESH_POSITION", -1);
            // findChannelIndex returns 0 when the id is not found, so an unknown channel lands on
            // the first page.
            int newPosition = findChannelIndex(channelList, lastChannelId);
            if (!maximizedState) {
                // Auto play resumes only when a player page already existed and the player has
                // moved to another page.
                if (playerPosition != -1 && newPosition != playerPosition) {
                    resumeAutoPlay = true;
                }
                playerPosition = newPosition;
                currentPosition = newPosition;
                getState().putBoolean("DATA_PLAY", true);
                shouldPlay = true;
                // The returned position is used only as a presence check: -1, the default when the
                // extra is missing, skips storing the positions.
                if (position != -1) {
                    getState().putInt("DATA_POSITION", playerPosition);
                    getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
                }
            }
            try {
                // A fullscreen close targets newPosition, because playerPosition was just set to
                // -1 in onActivityResult.
                if (pager.getCurrentItem() != (maximizedState ? newPosition : playerPosition)) {
                    restoreListPosition();
                    pager.setCurrentItem(maximizedState ? newPosition : playerPosition);
                    adapter.invalidateData();
                }
                // refresh pager with last viewed channel/program
                if (currentProgram != null && !currentProgram.getChannelId().equals(lastChannelId)) {
                    // When the program's channel differs from the returned one, the fragment
                    // reloads its ProgramInfo context for that channel, with play enabled unless
                    // it was a fullscreen close.
                    getState().putBoolean("DATA_PLAY", !maximizedState);
                    restoreListPosition();
                    channelId = lastChannelId;
                    getState().putString("DATA_CHANNEL_ID", lastChannelId);
                    reloadContext(ProgramInfo.class);
                }

            } catch (NullPointerException e) {
                // A null pager, adapter or program channel id ends up here; the flag makes the
                // player attach on whichever page is current.
                getState().putBoolean(attachOnCurrentPageKey, true);
                if (DebugLog.debugLogging) {
                    DebugLog.logDebug("ChannelViewPagerFragment", "onActivityResult:: Exception " + e.getMessage());
                }
            }
        }
    }

    /**
     * After the superclass tears the video down, the shared selected-channel marker used by
     * channel list items is cleared.
     */
    @Override
    public void onVideoDestroyed() {
        super.onVideoDestroyed();
        PlayerController.getSharedConfig();
        ChannelListItem.selectedChannelId = null;

    }

    @Override
    public void onVideoCompleted() {
        super.onVideoCompleted();
    }

    /**
     * Binds one page. With no channel yet, it shows the loading view. Otherwise it needs the
     * channel's schedule: when it is missing, an EPG task is started and the method returns, and
     * the page is bound again after onResult invalidates the adapter. It then binds details, logo,
     * player, parental info, favorite, program list and access overlays, and finally the synopsis
     * state. The early returns for a missing schedule or program skip that synopsis step.
     */
    @Override
    public void onItemChanged(CellAdapter cellAdapter, MvpViewHolder mvpViewHolder, int position) {
        super.onItemChanged(cellAdapter, mvpViewHolder, position);
        DebugLog.logDebug("ChannelViewPagerFragment", "    onListItemUpdateView position: " + position);
        Date timeLineDate;
        currentChannel = (Video) cellAdapter.getItem(position);

        if (currentChannel == null) {
            DebugLog.logDebug("ChannelViewPagerFragment", "::onListItemUpdateView null mvpMedia on position:" + position);

            mvpViewHolder.setVisibility(R.id.item_loading, View.VISIBLE);
            mvpViewHolder.setVisibility(R.id.body_view, View.INVISIBLE);

        } else {
            ProgramInfo currentProgram;
            mvpViewHolder.setVisibility(R.id.item_loading, View.INVISIBLE);
            mvpViewHolder.setVisibility(R.id.body_view, View.VISIBLE);
            timeLineDate = new Date();
            // The cache key pairs the channel id with programStartTime, so the same channel at a
            // different start time needs its own schedule entry.
            timeLineDate.setTime(programStartTime);

            // getOrCreateTemporary always yields an entry, and a null value means the schedule for
            // this key has not been loaded yet.
            channelData = (ChannelSchedule) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(currentChannel.getContentId(), timeLineDate))).getValue();
            if (channelData == null) {
                // Every page without a schedule replaces pendingEpgRequest, so only the last page
                // to start a task causes the adapter refresh; earlier tasks stay in epgRequests
                // until they report back.
                pendingEpgRequest = new EpgProgramsTask(this, currentChannel.getContentId(), timeLineDate, EpgChannelsList.totalWidth);
                pendingEpgRequest.execute();
                epgRequests.add(pendingEpgRequest);
                return;
            }
            // The selected index is kept for bindProgramList, which highlights the same program in
            // the list of more programs.
            int selectedIndex = channelData.getProgramIndexAt(programStartTime);
            currentProgram = channelData.getProgram(selectedIndex);
            // A schedule without a program at that time keeps the page in the loading state.
            if (currentProgram == null) {
                mvpViewHolder.setVisibility(R.id.item_loading, View.VISIBLE);
                mvpViewHolder.setVisibility(R.id.body_view, View.INVISIBLE);
                return;
            }

            // For the player page only, the program is remembered for refreshPagerFromIntent and
            // the player is flagged to attach on this page.
            if (position == playerPosition) {
                this.currentProgram = currentProgram;
                getState().putBoolean(attachOnCurrentPageKey, true);
            }
            // bind program details to the view holder
            bindProgramDetails(mvpViewHolder, currentProgram);

            // The channel is copied into a local before the post, because the currentChannel field
            // may belong to another page by the time the logo loads.
            Video cannel = currentChannel;
            mainHandler.post(() -> AppUtils.loadChannelLogo(AuthData.loadCurrent().getChannelMap(), currentProgram, cannel.getContentId(), (MvpImageView) mvpViewHolder.findView(R.id.channel_logo)));

            // shouldPlay is consumed by the first bind of the player page. If the player fails to
            // start, the holder is emptied so that no stale view remains.
            if (shouldPlay && position == playerPosition) {
                boolean result = startPlayerInPage(mvpViewHolder, currentChannel, currentProgram, false);
                if (!result) {
                    DebugLog.logDebug("ChannelViewPagerFragment", "::onListItemUpdateView player did not start for some reason");
                    restoreListPosition();
                }
                shouldPlay = false;
            }
            setParentalInfo(mvpViewHolder, currentChannel);
            bindFavIcon(mvpViewHolder, currentChannel.getContentId(), position);
            // MORE_PROGRAMS_LIST defaults to true, and onResult sets it to false for pages opened
            // from the on-now list.
            if (getState().getBoolean("MORE_PROGRAMS_LIST", true)) {
                bindProgramList(mvpViewHolder, selectedIndex);
                mvpViewHolder.setText2(R.id.item_more_programs, String.format(mvpViewHolder.getResources().getString(R.string.more_programs_info), currentChannel.getTitle()));
            }
            updateChannelItem(mvpViewHolder, position, currentChannel.getContentId());

            // Channels that are not open need an active subscription. A subscribed channel gets
            // the parental check. An unsubscribed one is dimmed with the no-permission message,
            // and a channel missing from the channel map is dimmed as restricted; both of those
            // also cancel playback.
            if (!AppUtils.isOpenChannel(currentChannel.getContentId())) {
                Video media = dataManager.getChannelMap().get(currentChannel.getContentId());
                if (media != null) {
                    // Not disjoint means at least one of the channel's packages is among the
                    // active subscriptions.
                    if (!Collections.disjoint(media.getPackages(), dataManager.getActiveSubscriptions())) {


                        //if the list has only one program the parental control level should be the program age rating
                        //otherwise should be the extra offset pf the position
                        int age = (cellAdapter.getCount() == 1) ? currentChannel.getAgeRating() : getExtraOffset(position);
                        // A result of 0 from either the channel check or the age check blocks the
                        // page: the body is hidden and dimmed, and the warning is shown.
                        if (ParentalControl.getInstance().checkChannels(currentChannel.getContentId()) == 0 || ParentalControl.getInstance().checkLevel(age) == 0) {
                            mvpViewHolder.setVisibility(R.id.body_view, View.INVISIBLE);
                            mvpViewHolder.findView(R.id.body_view).setAlpha(0.1f);
                            mvpViewHolder.setVisibility(R.id.warning_view, View.VISIBLE);
                        } else {
                            mvpViewHolder.findView(R.id.body_view).setAlpha(1f);
                            mvpViewHolder.setVisibility(R.id.warning_view, View.INVISIBLE);
                        }
                    } else {
                        mvpViewHolder.findView(R.id.body_view).setAlpha(0.1f);
                        mvpViewHolder.setVisibility(R.id.warning_view, View.VISIBLE);
                        mvpViewHolder.setText2(R.id.textView, MainApp.getAppContext().getString(R.string.no_permision_for_program_msg));
                        shouldPlay = false;

                    }
                } else {
                    mvpViewHolder.findView(R.id.body_view).setAlpha(0.1f);
                    mvpViewHolder.setVisibility(R.id.warning_view, View.VISIBLE);
                    mvpViewHolder.setText2(R.id.textView, MainApp.getAppContext().getString(R.string.restricted_content));
                    shouldPlay = false;

                }

            }
        }

        MvpCustomImgButton synopsisButton = (MvpCustomImgButton) mvpViewHolder.findView(R.id.synopsis_button);

        // On tablets the description is always expanded and the button arrow is not rotated,
        // whatever the saved synopsis state.
        if (MainApp.isTablet() && synopsisButton != null) {
            synopsisButton.setRotateImg(false);
            mvpViewHolder.setVisibility(R.id.item_description, View.VISIBLE);
        }
        // Only the current page has its synopsis state reapplied: it stays expanded if it is the
        // page recorded in descriptionPosition, and is collapsed otherwise.
        if (synopsisVisible) {
            if (mvpViewHolder.getPosition() == currentPosition) {
                if (descriptionPosition == mvpViewHolder.getPosition() && synopsisButton != null) {
                    descriptionPosition = mvpViewHolder.getPosition();
                    synopsisButton.setRotateImg(false);
                    mvpViewHolder.setVisibility(R.id.item_description, View.VISIBLE);

                } else {
                    synopsisButton.setRotateImg(true);
                    mvpViewHolder.setVisibility(R.id.item_description, View.GONE);

                }

            }
        }
    }

    @Override
    public boolean onItemTouch(CellAdapter cellAdapter, View view, MvpViewHolder viewHolder, MotionEvent event) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug("ChannelViewPagerFragment", "onListItemViewTouch event: " + event.getAction());
        }

        switch (view.getId()) {

            // player_body_view falls through to player_view, so touches on either are forwarded to
            // the player controller when one exists.
            case R.id.player_body_view:

            case R.id.player_view:
                if (DebugLog.debugLogging) {
                    DebugLog.logDebug("ChannelViewPagerFragment", "onListItemViewTouch doing player touch: " + event.getAction());
                }
                if (playerController != null) {
                    playerController.onPlayerTouch(event, viewHolder);
                }
                break;
            default:
                break;
        }
        // Returns true for every view, including ones that are not player views.
        return true;
    }

    /**
     * Resolves the tapped page's channel and schedule and then acts on the tapped view. If the
     * schedule is not cached yet, only an EPG task is started and the tap has no further effect.
     */
    @Override
    public void onItemClick(CellAdapter cellAdapter, View view, MvpViewHolder mvpViewHolder) {
        if (logEnabled) {
            DebugLog.logDebugValue("ChannelViewPagerFragment", this, "onListItemViewClick");
        }

        int btn_id = view.getId();
        // A view with id 0 is treated as the button stored under RETURN_STATE, so a saved action
        // can be replayed through this method.
        if (btn_id == 0) btn_id = getState().getInt("RETURN_STATE");
        Video current = null;
        // If reading the item fails, the trace is printed and current stays null, so the click is
        // ignored.
        try {
            current = (Video) cellAdapter.getItem(mvpViewHolder.getPosition());
        } catch (Exception ex) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
        }
        Date showStart;
        if (current != null) {
            showStart = new Date();
            showStart.setTime(programStartTime);
            channelData = (ChannelSchedule) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(current.getContentId(), showStart))).getValue();
            if (channelData == null) {
                pendingEpgRequest = new EpgProgramsTask(this, current.getContentId(), showStart, EpgChannelsList.totalWidth);
                pendingEpgRequest.execute();
                epgRequests.add(pendingEpgRequest);
            } else {
                int selectedIndex = channelData.getProgramIndexAt(programStartTime);
                ProgramInfo currentProgram = channelData.getProgram(selectedIndex);
                switch (btn_id) {

                    // Makes the tapped page the player page, saves that position in state, and
                    // starts the player with fromWatch true, which destroys any player the
                    // activity already holds.
                    case R.id.watch_now_button1:
                        playerPosition = mvpViewHolder.getPosition();
                        getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
                        this.currentProgram = currentProgram;
                        startPlayerInPage(mvpViewHolder, current, currentProgram, true);
                        togglePlayerControls();
                        super.onItemClick(cellAdapter, view, mvpViewHolder);
                        break;
                    // The player's own position becomes the current page before playerPosition is
                    // cleared, so the list returns to the page the player was on. The view is then
                    // removed from its parent, released, and the holder emptied.
                    case R.id.player_close:
                        boolean isSearchPage = getState().getBoolean("PROGRAM_FROM_SEARCH", false);
                        if (playerView != null) {
                            int tempPosition = playerView.getPosition();
                            if (tempPosition != -1) {
                                currentPosition = tempPosition;
                                playerPosition = -1;
                            }
                            ((ViewGroup) playerView.getParent()).removeView(playerView);
                            releasePlayer();
                            restoreListPosition();
                        }

                        super.onItemClick(cellAdapter, view, mvpViewHolder);

                        break;

                    case R.id.player_fullscreen:

                        // Marks auth data as pending sync before the fullscreen player is
                        // launched.
                        AuthData.loadCurrent().setPendingSync(true);
                        onFullScreenRequested();
                        break;

                    case R.id.share_button:
                        Video video = ((Video) cellAdapter.getItem(mvpViewHolder.getPosition()));
                        ShareDialogFragment dialog = ShareDialogFragment.newInstance();
                        dialog.init(getActivity(), video, currentProgram, "Watch TV");
                        dialog.show(getActivity().getSupportFragmentManager(), "ShareDialogView");
                        break;

                    // The button is disabled until synopsisEnabler re-enables it after 500 ms, so
                    // repeated taps cannot start overlapping 700 ms fades.
                    case R.id.synopsis_button:
                        mvpViewHolder.findView(R.id.synopsis_button).setEnabled(false);
                        mvpViewHolder.findView(R.id.synopsis_button).setClickable(false);
                        toggleSynopsis(mvpViewHolder);
                        break;

                    // Opens the login screen with this fragment's state; its answer comes back
                    // through onResult under the "AuthFragment" action.
                    case R.id.item_button_pozitive:
                        getNavigator().startActivityAnimated(AuthFragment.class, "AuthFragment", getState(), true);
                        break;

                    default:
                        super.onItemClick(cellAdapter, view, mvpViewHolder);

                }
            }
        }
    }

    /**
     * Expands or collapses the description of one page with a 700 ms fade, records which page is
     * expanded, and re-enables the synopsis button 500 ms later through synopsisEnabler.
     */
    private void toggleSynopsis(MvpViewHolder viewHolder) {
        RelativeLayout layout = (RelativeLayout) viewHolder.findView(R.id.animated_layout);
        // The transition is attached only for this toggle, with the disappearing animation turned
        // off, and is removed again at the end of the method.
        LayoutTransition transition = new LayoutTransition();
        transition.disableTransitionType(LayoutTransition.DISAPPEARING);
        layout.setLayoutTransition(transition);
        AlphaAnimation animation;
        // Only a toggle on the current page sets synopsisVisible. Once set, it stays true for the
        // fragment unless saved state restores false.
        if (viewHolder.getPosition() == currentPosition) {
            synopsisVisible = true;
        }

        // A GONE description is faded in from 0 to 1 and becomes the expanded page; otherwise it
        // is faded out and descriptionPosition returns to -1.
        if (viewHolder.findView(R.id.item_description).getVisibility() == View.GONE) {

            viewHolder.setVisibility(R.id.item_description, View.VISIBLE);
            animation = new AlphaAnimation(0.0f, 1.0f);
            viewHolder.findView(R.id.item_description).startAnimation(animation);
            animation.setDuration(700);
            animation.setFillAfter(true);
            descriptionPosition = viewHolder.getPosition();

        } else {
            animation = new AlphaAnimation(1.0f, 0.0f);
            viewHolder.findView(R.id.item_description).startAnimation(animation);
            animation.setDuration(700);
            animation.setFillAfter(true);
            viewHolder.setVisibility(R.id.item_description, View.GONE);
            descriptionPosition = -1;

        }
        if (layout.getLayoutTransition() != null)
            layout.setLayoutTransition(null);

        // The runnable is kept in a field so that onDestroyView can remove it from the handler.
        synopsisEnabler = () -> {

            viewHolder.findView(R.id.synopsis_button).setEnabled(true);
            viewHolder.findView(R.id.synopsis_button).setClickable(true);

        };
        mainHandler.postDelayed(synopsisEnabler, 500);
    }

    private void togglePlayerControls() {

    }

    /**
     * Every page in this pager uses the program_details layout.
     */
    @Override
    public int itemViewType(CellAdapter cellAdapter, int position) {
        return R.layout.program_details;
    }

    /**
     * Handles the answers of the login screen and the dialogs. After a successful login, it caches
     * a single-channel context for the selected channel and, once the channel map is loaded,
     * restores the activity's helper state to open that channel. Dialog answers read their button
     * id from the PIN dialog key, falling back to RETURN_STATE.
     */
    @Override
    public void onResult(String action, Bundle results) {
        super.onResult(action, results);
        getNavigator().restart();
        if (logEnabled) {
            DebugLog.logDebugValue("ChannelViewPagerFragment", this, "onMvpDlgClose");
        }
        if (action.equals("AuthFragment")) {
            boolean isLoggedIn = results.getBoolean("PARAM_LOGGED_IN", false);
            if (isLoggedIn) {

                if (selectedChannel == null) {
                    // With no channel recorded by checkAuthentication, the channel under the pager
                    // is taken from the cached filtered feed. An empty feed ends the flow without
                    // navigating.
                    feedCache = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));
                    MvpPage page = (MvpPage) feedCache.getValue();
                    if (page == null) {
                        return;
                    }
                    selectedChannel = (Video) page.getItem(pager.getCurrentItem());

                }

                // The context is stored under SINGLE_CHANNEL_CONTEXT_ID, the same name passed as
                // DATA_CONTEXT below, so the new page reads this single-channel list.
                SingleChannelPagContext context = new SingleChannelPagContext(selectedChannel.getContentId());
                MvpObject2 singleContextObj = new MvpObject2();
                singleContextObj.setValue(context);
                MvpObject2.putCached("SINGLE_CHANNEL_CONTEXT_ID", singleContextObj);

                // The navigation waits until the channel map is cached; otherwise a retry is
                // posted 100 ms later.
                MvpObject2 channelsMap = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map"));
                if (channelsMap.getValue() == null) {
                    mainHandler.postDelayed((Runnable) this, 100);
                } else {
                    DebugLog.logDebug("ChannelViewPagerFragment", "going to new page");
                    Bundle params = new Bundle();
                    params.putString("DATA_CONTEXT", "SINGLE_CHANNEL_CONTEXT_ID");
                    params.putString("DATA_CHANNEL_ID", selectedChannel.getContentId());
                    // The new page shows the list of more programs unless this page came from the
                    // on-now list, and it opens at the same start time without playing.
                    params.putBoolean("MORE_PROGRAMS_LIST", !getState().getBoolean("PROGRAM_FROM_ON_NOW", false));
                    params.putLong("DATA_PROGRAM_START_TIME", programStartTime);
                    params.putBoolean("DATA_PLAY", false);
                    params.putInt("DATA_POSITION", 0);
                    params.putBoolean("PROGRAM_FROM_SEARCH", true);
                    // Uses ProgramsViewPagerFragment's key with false, so the opened page does not
                    // add the device time zone offset.
                    params.putBoolean(ProgramsViewPagerFragment.WITH_TIME_ZONE_OFFSET_KEY, false);
                    getNavigator().getLifecycleHelper().clearDetailsPages();
                    ((MainActivity) getActivity()).restoreHelperState(params);

                }

            }
        } else {
            // The pressed button is read from the PIN dialog's response key; 0 falls back to
            // RETURN_STATE.
            int btn_id = results.getInt(ParentalPinDialog.responseKey);
            if (btn_id == 0) btn_id = results.getInt("RETURN_STATE");
            switch (btn_id) {

                // An empty PIN only shows a toast and leaves the dialog open.
                case R.id.button_pozitive:
                    String pin = results.getString(ParentalPinDialog.pinKey);
                    if (AppUtils.isEmpty(pin)) {
                        showToast("Field is empty");
                        return;
                    }

                    getNavigator().dismiss();
                    // The PIN is checked asynchronously, and its result comes back through
                    // onResult.
                    pendingResponse = ParentalControl.getInstance().checkPin(pin, this);
                    ParentalPinDialog.getInstance().dismissDialog();

                    break;
                case R.id.item_button_pozitive:
                    String fragType = (String) results.get("DIALOG_TYPE");
                    if (fragType != null) {
                        // This dialog type opens the app's details settings for result 13, which
                        // onActivityResult uses to recheck permissions. If no activity handles
                        // that intent, the general application settings screen opens instead.
                        if (fragType.equals("ChannelViewPagerFragment")) {
                            try {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + MainApp.getInstance().getPackageName()));
                                // Request code 13 must match the check at the top of
                                // onActivityResult.
                                startActivityForResult(intent, 13);
                            } catch (ActivityNotFoundException e) {
                                startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
                            }
                        } else if (fragType.isEmpty()) {
                            getNavigator().startActivityAnimated(AuthFragment.class, "AuthFragment", getState(), true);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Prepares the player for one page and starts playback. It returns false when the channel is
     * null or no player view could be obtained, and true otherwise, even if playback was skipped
     * because the fragment is paused or the player is already playing.
     */
    @Override
    protected boolean startPlayerInPage(ViewHelper helper, Video current, ProgramInfo currentVideo, boolean fromWatch) {

        // The toast appears only when some page is meant to hold the player; otherwise a null
        // channel fails silently.
        if (current == null) {
            if (playerPosition != -1) {
                showToast(MainApp.getAppContext().getString(R.string.no_media_player_error));
            }
            return false;
        }

        DetailsController lifecycleHelper = ((MainActivity) getActivity()).getLifecycleHelper();
        // A watch-now tap always destroys the current player. Other callers keep a player this
        // fragment already owns and destroy only a player owned by someone else.
        if (fromWatch) {
            lifecycleHelper.destroyPlayer();
        } else {
            lifecycleHelper.destroyPlayerIfNotOwned(this);
        }
        lifecycleHelper.setPlayerOwner(this);
        startFullScreenPlayer(helper, current, currentVideo);
        if (playerView == null) {
            return false;
        }
        // Playback starts only while the fragment is not paused and the player is idle, so
        // rebinding the player page does not restart a stream that is already playing.
        boolean task2busy = playerView.isPlaying();
        if (!isPaused && !task2busy) {
            playerView.setIsProgram(true);
            PlayerController.getSharedConfig().updateFromEpisode(current);

            PlayerController.getInstance().clearCurrentItem();
            playerView.playMedia(current, false);
        }
        return true;
    }

    /**
     * Saves the current page, the expanded description and the synopsis flag. When the player sits
     * on a page, that page overrides DATA_POSITION in both the outgoing bundle and the state
     * bundle. For example, with current page 4 and player on page 2, both bundles end up with
     * DATA_POSITION 2.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // onCreateView reads this DATA_POSITION back from savedInstanceState into currentPosition.
        outState.putInt("DATA_POSITION", currentPosition);
        getState().putInt("DATA_POSITION", currentPosition);
        getState().putInt("DESC_POSITION", descriptionPosition);
        getState().putBoolean("SYNOPSIS", synopsisVisible);
        super.onSaveInstanceState(outState);
        if (playerView != null) {

            int position = playerView.getPosition();
            if (position != -1) {
                DebugLog.logDebug("ChannelViewPagerFragment", "::onSaveInstanceState saving player position :" + position);
                outState.putInt("DATA_POSITION", position);
                outState.putInt("DATA_WITH_PLAYER_POSITION", position);
                getState().putInt("DATA_POSITION", position);
                getState().putInt("DATA_WITH_PLAYER_POSITION", position);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (DebugLog.debugLogging) {
            DebugLog.logDebug("ChannelViewPagerFragment", "onPageSelected position: " + position);
        }
        super.onPageSelected(position);
        // Landing on the player page invalidates the adapter, so that page is bound again and the
        // player can reattach.
        if (adapter != null && position == playerPosition) {
            adapter.invalidateData();
        }
    }

    /**
     * When the scrolled position is the current page and the user is signed in, that channel is
     * removed from the content list manager's live entries. Any exception is swallowed and printed
     * only when debug logging is on.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        try {
            if (pager.getCurrentItem() == position) {
                Video current = (Video) adapter.getItem(position);
                if (current != null) {
                    if(!AuthData.loadCurrent().getAnonymous())
                    ContentListManager.getInstance((MainActivity) getActivity()).removeLive(current.getContentId());
                }
            }
        } catch (Exception e) {
            if (DebugLog.debugLogging) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Receives completed tasks. Errors go to handleError first. A parental level request refreshes
     * the overlays, the feed task updates the player channel, and every other task is treated as
     * an EPG request.
     */
    @Override
    public void onResult(Task who, boolean expired) {
        if (logEnabled) {
            DebugLog.logDebugValue("ChannelViewPagerFragment", this, "onReturnFromTask");
        }
        handleError(who.getError());

        if (ParentalControl.getInstance().isLevelRequest(who)) {
            updateParental();
        } else {
            // A fragment without an activity has no views to update, so the result is dropped.
            if (getActivity() == null) {
                return;
            }

            // The feed task updates the player info from the channel map entry for channelId.
            if (who == pendingFeedTask) {
                Map<String, Video> map = dataManager.getChannelMap();
                Video media = map.get(channelId);
                setPlayerChannel(media, currentProgram, PlayerController.getSharedConfig());
            } else {
                // Only the completion of the latest EPG request refreshes the adapter and rebinds
                // the pages that were waiting on schedule data. A request that
                // was replaced by a newer one falls through to the superclass handler without a
                // refresh.
                epgRequests.remove(who);
                if (who == pendingEpgRequest) {
                    adapter.invalidateData();
                }
                super.onResult(who, expired);
            }
        }
    }

    /**
     * Reacts to three sources: parental changes refresh the overlays, the MvpObserver instance
     * rebinds the player page's details while its holder is known, and the pagination context
     * invalidates the adapter.
     */
    @Override
    public void onDataChanged(Observable o, Object data) {
        if (logEnabled) {
            DebugLog.logDebugValue("ChannelViewPagerFragment", this, " onDataUpdate start");
        }

        if (ParentalControl.getInstance() == o) {
            DebugLog.logDebug("ChannelViewPagerFragment", "::onDataUpdate parental");
            updateParental();
        }
        if (MvpObserver.getInstance() == o) {
            DebugLog.logDebug("ChannelViewPagerFragment", "::onDataUpdate time");
            if (currentViewHolder != null) {
                attachPagerAdapter();
            }
        }
        // Only changes of this fragment's own pagination context cause a full rebind.
        if (adapter != null && o == paginationContext) {
            DebugLog.logDebug("ChannelViewPagerFragment", "::onDataUpdate data object");
            adapter.invalidateData();
        }
        super.onDataChanged(o, data);

        if (logEnabled) {
            DebugLog.logDebugValue("ChannelViewPagerFragment", this, " onDataUpdate end");
        }
    }

    /**
     * Channel of the player page; when there is no player page, the index passed is -1.
     */
    @Override
    protected Video getCurrentMediaItem() {
        return (Video) adapter.getItem(playerPosition);
    }

    /**
     * Finds the program for the fullscreen player. The schedule key is built from the current time
     * rather than programStartTime, while the program is still chosen at programStartTime. If no
     * program is at that time, the schedule's current program is used. It returns null when the
     * channel or the schedule is missing.
     */
    @Override
    protected ProgramInfo getCurrentVideo() {
        currentChannel = (Video) adapter.getItem(playerPosition);

        if (currentChannel != null) {
            Date timeLineDate = new Date();

            channelData = (ChannelSchedule) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(currentChannel.getContentId(), timeLineDate))).getValue();
            if (channelData != null) {
                DebugLog.logDebug("ChannelViewPagerFragment", "::getFullScreenMvpProgram the channelData is not null will get the program from there with the start time: " + programStartTime);
                int selectedIndex = channelData.getProgramIndexAt(programStartTime);
                ProgramInfo currentProgram = channelData.getProgram(selectedIndex);
                if (currentProgram != null) {
                    DebugLog.logDebug("ChannelViewPagerFragment", "::getFullScreenMvpProgram got the program from first try");
                    return currentProgram;
                }
                // This fallback runs only when the schedule has no program at programStartTime.
                currentProgram = channelData.getCurrentProgram();
                DebugLog.logDebug("ChannelViewPagerFragment", "::getFullScreenMvpProgram got the program from the current program of the channel data");
                return currentProgram;

            } else {
                DebugLog.logDebug("ChannelViewPagerFragment", "::getFullScreenMvpProgram the channelData is null. Cannot get the program");
            }
        }
        return null;
    }

    /**
     * For this pager, the offset is the age rating of the channel at that position, and parental
     * checks use it as the level. The superclass value is used when there is no adapter or the
     * item is not loaded.
     */
    @Override
    protected int getExtraOffset(int position) {
        int age;
        if (adapter == null) {
            age = super.getExtraOffset(position);
        } else {
            Video channel = (Video) adapter.getItem(position);
            if (channel == null) {
                age = super.getExtraOffset(position);
            } else {
                age = channel.getAgeRating();
            }
        }
        return age;

    }

    /**
     * Rebinds the player page's details into currentViewHolder from the cached schedule, or starts
     * an EPG task when the schedule is missing. onDataChanged calls it only while that holder is
     * non-null.
     */
    private void attachPagerAdapter() {
        if (adapter != null) {
            currentChannel = (Video) adapter.getItem(playerPosition);
            if (currentChannel != null) {
                Date showStart = new Date();
                showStart.setTime(programStartTime);
                channelData = (ChannelSchedule) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(currentChannel.getContentId(), showStart))).getValue();
                if (channelData == null) {
                    pendingEpgRequest = new EpgProgramsTask(this, currentChannel.getContentId(), showStart, EpgChannelsList.totalWidth);
                    pendingEpgRequest.execute();
                    epgRequests.add(pendingEpgRequest);
                } else {
                    ProgramInfo program = channelData.getProgram(channelData.getProgramIndexAt(programStartTime));
                    bindProgramDetails(currentViewHolder, program);
                }
            }
        }
    }

    /**
     * Copies the channel into the shared player info through updateFromEpisode.
     */
    private void setPlayerChannel(Video current, ProgramInfo currentProgram, PlayerInfo playerInfo) {
        playerInfo.updateFromEpisode(current);

    }

    /**
     * Empties the player holder and forgets the bound holder. It does nothing when no holder was
     * ever attached.
     */
    private void restoreListPosition() {
        if (playerHolder != null) {
            currentViewHolder = null;
            playerHolder.removeAllViews();
        }
    }


    private void bindReminderForProgram(MvpViewHolder viewHolder, ProgramInfo program, Video channel) {
        bindReminderIcon(viewHolder, channel, program);
    }

    /**
     * Reapplies parental overlays to every laid-out pager child while the player view is not
     * attached to a window. isAttachedToWindow exists only from KitKat, so older releases always
     * run this. A blocked page is dimmed and clears playerPosition, and a blocked selected page
     * opens the PIN dialog.
     */
    @Override
    public void updateParental() {
        super.updateParental();
        if (pager != null && adapter != null && (playerView == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !playerView.isAttachedToWindow())
                && pager.getChildCount() != 0) {
            int selectedIndex = pager.getCurrentItem();
            View view;
            // Only children currently laid out by the pager are updated; other pages get their
            // overlay when they are bound.
            for (int i = 0; i < pager.getChildCount(); i++) {

                view = pager.getChildAt(i);
                Object viewHolderObject = view.getTag();
                Date showStart;
                if (viewHolderObject instanceof MvpViewHolder) {
                    MvpViewHolder holder = (MvpViewHolder) viewHolderObject;
                    int index = holder.getPosition();
                    currentChannel = (Video) adapter.getItem(index);
                    if (currentChannel == null) continue;
                    if (currentChannel != null) {
                        showStart = new Date();
                        showStart.setTime(programStartTime);
                    }

                    // The age level comes from the selected page rather than from this child, so
                    // all children share one level check; only the channel check is per child. For
                    // example, if the selected page's channel is rated 18, every child is checked
                    // at 18.
                    int visibility = (ParentalControl.getInstance().checkLevel(getExtraOffset(selectedIndex))) == 0
                            ? View.INVISIBLE : View.VISIBLE;
                    //verify the channel parental settings if the level check didnt hide anything
                    if (visibility == View.VISIBLE) {
                        visibility = (ParentalControl.getInstance().checkChannels(currentChannel.getContentId()) == 0)
                                ? View.INVISIBLE : View.VISIBLE;
                    }

                    holder.setVisibility(R.id.body_view, visibility);

                    // A hidden child also clears playerPosition, so the blocked channel is not
                    // played when the pages are bound again.
                    if (visibility == View.INVISIBLE) {
                        holder.setVisibility(R.id.warning_view, View.VISIBLE);
                        holder.findView(R.id.body_view).setAlpha(0.1f);
                        // make sure that current channel will not be played
                        playerPosition = -1;
                    } else {
                        holder.setVisibility(R.id.warning_view, View.GONE);
                        holder.findView(R.id.body_view).setAlpha(1f);
                    }

                    // Only the selected page triggers the PIN dialog, and only when the channel or
                    // the level check fails.
                    if ((ParentalControl.getInstance().checkChannels(currentChannel.getContentId()) == 0
                            || ParentalControl.getInstance().checkLevel(getExtraOffset(selectedIndex)) == 0)
                            && index == selectedIndex) {
                        try {
                            android.support.v4.app.FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                            // If the dialog is not showing, it is created with this fragment's tag
                            // and state; if it already exists, it is removed instead.
                            if (fragmentManager.findFragmentByTag("ParentalPinDialogView") == null) {
                                ParentalPinDialog pinDialog = ParentalPinDialog.getInstance();
                                pinDialog.setFragmentData(getTag(), state);
                                pinDialog.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");

                            } else {
                                android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                                ft.remove(fragmentManager.findFragmentByTag("ParentalPinDialogView"));
                                ft.commit();
                            }

                        } catch (Exception ex) {
                            DebugLog.logError("ChannelViewPagerFragment", ex.toString());
                        }
                    }
                }

            }
        }

    }

    /**
     * Applies parental overlays to one page while binding. It returns early when the fragment is
     * busy or the player view is attached to a window, and when the schedule or program is
     * missing, in which case it starts an EPG task. It also returns when the selected page is the
     * player page. Blocked selected pages either stay dimmed when unsubscribed or open the PIN
     * dialog.
     */
    public void updateChannelItem(MvpViewHolder viewHolder, int position, String channelId) {
        if (isBusy()) return;
        int selectedIndex = pager.getCurrentItem();
        currentChannel = (Video) adapter.getItem(position);
        if (playerView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && playerView.isAttachedToWindow())
            return;

        Date showStart;
        ProgramInfo currentProgram = null;
        if (currentChannel != null) {

            showStart = new Date();
            showStart.setTime(programStartTime);

            // Same cache key as onItemChanged: channel id plus programStartTime.
            channelData = (ChannelSchedule) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(currentChannel.getContentId(), showStart))).getValue();
            if (channelData == null) {
                pendingEpgRequest = new EpgProgramsTask(this, currentChannel.getContentId(), showStart, EpgChannelsList.totalWidth);
                pendingEpgRequest.execute();
                epgRequests.add(pendingEpgRequest);
                return;
            }
            int selectedPosition = channelData.getProgramIndexAt(programStartTime);
            currentProgram = channelData.getProgram(selectedPosition);
        }
        if (currentProgram == null) return;
        // The channel map is refreshed from cache only while binding the selected page.
        if (position == selectedIndex) {
            channelsMap = (Map<String, Video>) MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map")).getValue();
        }
        if (selectedIndex == playerPosition) {
            return;
        } else {

            // A single-item pager uses the channel's own age rating; otherwise the selected page's
            // rating applies. For example, with one channel rated 12 the level is 12 whatever the
            // selection.
            int age = (adapter.getCount() == 1) ? currentChannel.getAgeRating() : getExtraOffset(selectedIndex);
            int visibility = (ParentalControl.getInstance().checkLevel(age)) == 0
                    ? View.INVISIBLE : View.VISIBLE;
            //verify the channel parental settings if the level check didnt hide anything
            if (visibility == View.VISIBLE) {
                // The channel check uses the channelId argument rather than currentChannel's id.
                visibility = (ParentalControl.getInstance().checkChannels(channelId) == 0)
                        ? View.INVISIBLE : View.VISIBLE;
            }

            if (visibility == View.INVISIBLE) {
                viewHolder.setVisibility(R.id.warning_view, View.VISIBLE);
                viewHolder.findView(R.id.body_view).setAlpha(0.1f);
                viewHolder.setText2(R.id.textView, MainApp.getAppContext().getString(R.string.restricted_content));
            } else {

                viewHolder.setVisibility(R.id.warning_view, View.GONE);
                viewHolder.findView(R.id.body_view).setAlpha(1f);

            }

            if ((ParentalControl.getInstance().checkChannels(channelId) == 0
                    || ParentalControl.getInstance().checkLevel(age) == 0)
                    && position == selectedIndex) {
                try {
                    Map<String, Video> map = dataManager.getChannelMap();
                    Video channel = map.get(currentChannel.getContentId());
                    if (channel != null) {
                        // A channel with none of its packages subscribed only shows the dimmed
                        // warning, without asking for a PIN.
                        if (Collections.disjoint(channel.getPackages(), dataManager.getActiveSubscriptions())) {
                            viewHolder.setVisibility(R.id.warning_view, View.VISIBLE);
                            viewHolder.findView(R.id.body_view).setAlpha(0.1f);
                        } else if (getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView") == null) {
                            ParentalPinDialog pinDialog = ParentalPinDialog.getInstance();
                            pinDialog.setFragmentData(getTag(), state);
                            pinDialog.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
                        }
                    }
                } catch (Exception ex) {
                    DebugLog.logError("ChannelViewPagerFragment", ex.toString());
                }
            }
        }
    }

    /**
     * Attaches the shared player view to a page. It prefers program_player_holder and falls back
     * to player_holder, and skips the work when the holder already has a child, unless the page
     * was opened from search. After attaching, the view is bound to the adapter and the player
     * starts when the fragment is not paused.
     */
    @Override
    protected void startFullScreenPlayer(ViewHelper viewHolder, Video feedItem, ProgramInfo program) {
        if (viewHolder instanceof MvpViewHolder) {
            currentViewHolder = (MvpViewHolder) viewHolder;
        }
        playerHolder = (ViewGroup) viewHolder.findView(R.id.program_player_holder);
        if (playerHolder == null) {
            playerHolder = (ViewGroup) viewHolder.findView(R.id.player_holder);
        }
        boolean programFromSearch = getState().getBoolean("PROGRAM_FROM_SEARCH", false);
        if (playerHolder.getChildCount() != 0 && !programFromSearch) {
            if (DebugLog.debugLogging) {
                DebugLog.logDebug("ChannelViewPagerFragment", "::attachPlayerView  allready having the player view attached");
            }

        } else {
            if (DebugLog.debugLogging) {
                DebugLog.logDebug("ChannelViewPagerFragment", "::attachPlayerView  getting the player view from manager and attaching it to holder");
            }
            DetailsController helper = ((MainActivity) getActivity()).getLifecycleHelper();
            // Pages opened from search take a plain player view. Layouts with a player holder take
            // an owned view with the value 5, and others take an owned view flagged by whether
            // this fragment is not minimized.
            if (programFromSearch) {
                playerView = helper.getPlayerView(playerHolder);
            } else if (getContentHolder().findView(R.id.player_holder) != null) {
                playerView = helper.getOwnedPlayerView(playerHolder, this, 5);
            } else playerView = helper.getOwnedPlayerViewFlag(playerHolder, this, !helper.isFragmentMinimized(this));
            if (playerView != null) {
                setPlayerChannel(feedItem, program, PlayerController.getSharedConfig());
                playerView.setVisibility(View.VISIBLE);
                playerView.setPlayerListener(this);
                // The adapter is told to size the player body view; it also gets the player view
                // as an offset only when willMinimize is set.
                adapter.setSizes(new int[]{R.id.player_body_view});
                if (willMinimize)
                    adapter.setOffsets(new int[]{R.id.player_view});
                playerView.setPlayerListener(this);
                playerView.setFullscreenEnabled(false);
                playerHolder.addView(playerView);

                if (viewHolder instanceof MvpViewHolder) {
                    adapter.bindViewHolder(((MvpViewHolder) viewHolder), playerView);
                }

                // On phones the presenter listener is enabled once the player is attached.
                if (!isPaused) {
                    playerView.attachPlayer();
                    // Tablets skip the presenter, so no listener is registered for them here.
                    if (!MainApp.isTablet()) {
                        presenter.setListener(this);
                        presenter.enable();
                    }
                }
            }
        }
    }

    /**
     * Fills one page with a program's title, description, share and reminder state, duration,
     * schedule and day label. On the player page it also starts the player if none exists, or
     * updates the player info if one does. A null program leaves the page unchanged.
     */
    public void bindProgramDetails(MvpViewHolder holder, ProgramInfo program) {
        if (program == null) return;
        holder.setVisibility(R.id.item_loading, View.INVISIBLE);
        holder.setVisibility(R.id.body_view, View.VISIBLE);

        String channelTitle = program.getTitle();

        // Both branches read currentChannel, so it must already be the channel of this holder's
        // page.
        if ((holder.getPosition() == playerPosition) && playerView == null) {
            startFullScreenPlayer(holder, currentChannel, program);
        } else if ((holder.getPosition() == playerPosition) && playerView != null) {
            setPlayerChannel(currentChannel, program, PlayerController.getSharedConfig());
        }

        TextView title = (TextView) holder.findView(R.id.item_title);
        title.setText(channelTitle);

        // A TextView marquee scrolls only while the view is selected; here it repeats twice and
        // then stops.
        title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        title.setSingleLine(true);
        title.setMarqueeRepeatLimit(2);
        title.setSelected(true);

        holder.setText2(R.id.player_item_title, program.getTitle());
        String description = program.getShortDescription();
        // An empty or null description is hidden with INVISIBLE, so it keeps its space in the
        // layout.
        if (description != null && !description.equals("")) {
            holder.setVisibility(R.id.item_description, View.VISIBLE);
            holder.setText2(R.id.item_description, description);
        } else {
            holder.setVisibility(R.id.item_description, View.INVISIBLE);
        }
        // Sharing is offered only when the program has information and the channel is known.
        int visibility = program.hasInformation() && currentChannel != null ? View.VISIBLE : View.GONE;
        holder.setVisibility(R.id.share_button, visibility);
        holder.setVisibility(R.id.reminder_btn, View.GONE);
        holder.setText2(R.id.item_duration_value, program.getDurationMinutes() + " min");
        // For example, a 20:00 to 20:45 program is shown as "20:00 - 20:45" in the format of
        // EpgProgramsList.timeFormat, with "45 min" as its duration.
        long startValue = program.getPublishedStart();
        long endValue = program.getPublishedEnd();
        String schedule = (AppUtils.formatTime(startValue, EpgProgramsList.timeFormat)
                + " - " + AppUtils.formatTime(endValue, EpgProgramsList.timeFormat));
        holder.setText2(R.id.item_schedule, schedule);

        // The date line shows the start day name, while the line under the player uses the day
        // label from epgDayNames plus the schedule.
        holder.setText2(R.id.item_date_day, BaseActivity.getDayName(startValue));
        // set the time in the description under the player
        int dayNameIndex = getDayIndex(startValue, endValue);
        // getDayIndex must return an index inside epgDayNames.
        holder.setText2(R.id.player_item_description, epgDayNames[dayNameIndex] + " " + schedule);

        bindReminderForProgram(holder, program, currentChannel);
    }

    /**
     * Scans the whole list and returns the index of the last item whose content id matches, or 0
     * when the list is null or nothing matches. For example, for [A, B, A] and id A the result is
     * 2, and for id Z it is 0.
     */
    public int findChannelIndex(MvpPage<Video> channelList, String contentId) {
        int index = 0;
        if (channelList != null) {
            Video item;
            for (int i = 0; i < channelList.getSize(); i++) {
                item = channelList.getItem(i);
                // Items that are not loaded or have no content id are skipped.
                if (item != null && item.getContentId() != null && item.getContentId().equals(contentId)) {
                    index = i;
                }
            }
        }
        return index;
    }

    /**
     * Shows the list of more programs for the schedule in channelData, or hides it when none is
     * loaded. The list gets its own scrolling and focus turned off, and the page's scroll view is
     * reset to the top.
     */
    private void bindProgramList(MvpViewHolder viewHolder, int selectedItem) {
        ProgramListView programListView = (ProgramListView) viewHolder.findView(R.id.program_list);

        if (channelData == null) {
            programListView.setVisibility(View.GONE);

        } else {
            programListView.setVisibility(View.VISIBLE);

            // Each call builds a new adapter around the current channelData, passing
            // programStartTime and the stored time zone flag.
            programListView.bindPaginator(destroyContext(), programStartTime, getState().getBoolean(withTimeZoneOffsetKey), "ChannelViewPagerFragment");
            programListView.setProgramClickListener(this);
            programListView.setScrollEnabled(false);
            programListView.setFocusable(false);

            // Both calls reset the scroll, so a rebound page always starts at the top.
            parallaxScrollView = (NestedScrollView) viewHolder.findView(R.id.parallaxScrollVew);
            parallaxScrollView.fullScroll(View.FOCUS_UP);
            parallaxScrollView.scrollTo(0, 0);

        }
    }

    /**
     * Every call wraps the current channelData in a new object, so each adapter built here keeps
     * the schedule it was built with.
     */
    private PagedPagerAdapter destroyContext() {
        // Wraps channelData in a new holder object, so a later lookup that replaces channelData
        // does not change this adapter's schedule.
        PagedPagerAdapter paginationContext = new PagedPagerAdapter(ProgramInfo.class);
        MvpObject2 dataProvider = new MvpObject2();
        dataProvider.setValue(channelData);
        paginationContext.setStorage(dataProvider);
        return paginationContext;
    }

    // ------------------------------------------------------------------------
    // ProgramListeners
    // ------------------------------------------------------------------------
    @Override
    public void onProgramClick(CellAdapter cellAdapter, View view, MvpViewHolder mvpViewHolder, long startTime) {
        // Handles taps from the list of more programs. Calls with no adapter, view and holder send
        // anonymous users to log in. With a schedule loaded, the tapped program and its channel
        // are resolved; share and reminder taps are handled here, and any other view moves every
        // page to the tapped start time.
        if (DebugLog.debugLogging) {
            DebugLog.logDebug("ChannelViewPagerFragment", "onProgramClick program startTime : " + startTime);
        }

        if (startTime == ProgramListView.maxVisibleItems) {
            showTokenErrorDialog();
        } else {
            // All three arguments null marks a call that is not from a list cell; only anonymous
            // users are then sent to login.
            if (cellAdapter == null && view == null && mvpViewHolder == null) {
                if (dataManager.getAnonymous()) {
                    Bundle params = new Bundle();
                    params.putBoolean("PARAM_WAIT_FOR_CHANNELS", true);
                    getNavigator().startActivityWithCallback(AuthFragment.class, "AuthFragment", params, this);
                }
            }

            ProgramInfo currentProgram;
            // Without a loaded schedule, the tap has no further effect.
            if (channelData != null) {
                currentProgram = channelData.getProgram(channelData.getProgramIndexAt(startTime));
                if (channelsMap == null) {
                    MvpObject2 channelsMap = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map"));
                    this.channelsMap = (Map<String, Video>) channelsMap.getValue();
                }
                if (currentProgram != null) {
                    Calendar endCal = Calendar.getInstance();
                    endCal.setTimeInMillis(startTime);
                    // For a tap on a program that is not on today's date, the start time is moved
                    // to 10 ms before that program's end. For example, a program ending at 21:00
                    // then uses 20:59:59.990.
                    if (!DateUtils.isSameDay(endCal, Calendar.getInstance())) {
                        startTime = currentProgram.getPublishedEnd() - 10;

                    }
                }

                // The program's channel is found only when both the program and the channel map
                // are available; otherwise sharing is skipped.
                programChannel = (currentProgram != null && channelsMap != null) ? channelsMap.get(currentProgram.getChannelId()) : null;
                if (view != null) {
                    switch (view.getId()) {
                        case R.id.share_button:
                            mvpViewHolder.setVisibility(R.id.item_loading, View.VISIBLE);

                            if (programChannel != null) {
                                // The title is tracked for analytics just before the Facebook
                                // post, and only when the channel was found.
                                AnalyticsProfiler.PROFILER.trackFacebookMedia(currentProgram.getTitle());
                                postToFacebook(programChannel, currentProgram, getResources().getString(R.string.watch_now_epg), mvpViewHolder);

                            }
                            break;

                        case R.id.reminder_btn:
                            if (dataManager.getAnonymous()) {
                                Bundle params = new Bundle();
                                params.putBoolean("PARAM_WAIT_FOR_CHANNELS", true);
                                getNavigator().startActivityWithCallback(AuthFragment.class, "AuthFragment", params, this);

                            }
                            break;

                        default:
                            if (channelData != null) {
                                // The new start time is also saved in state, and the adapter is
                                // invalidated so that every page shows the program airing at that
                                // time.
                                this.programStartTime = startTime;
                                getState().putLong("DATA_PROGRAM_START_TIME", programStartTime);
                                adapter.invalidateData();
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * Launches fullscreen playback for the channel under the pager. Tablets start PlayerActivity
     * for result 12, with the program layout and the DATA_CONTEXT list id; phones switch to
     * landscape instead, and the built intent is not used.
     */
    @Override
    public void onFullScreenRequested() {
        if (adapter != null && pager != null) {
            Video current = (Video) adapter.getItem(pager.getCurrentItem());
            Intent intent = new Intent(getActivity(), PlayerActivity.class);
            intent.putExtra("LAYOUT_ID", R.layout.player_program_epg);
            intent.putExtra("IS_PROGRAM", true);
            intent.putExtra("IS_PROGRAM_FROM_SEARCH", getState().getBoolean("PROGRAM_FROM_SEARCH", false));
            intent.putExtra("MINI_EPG_CHANNEL_LIST_OBJ_ID", getState().getString("DATA_CONTEXT"));

            // The shared player info is updated from the current channel before either path runs.
            PlayerController.getSharedConfig().updateFromEpisode(current);
            if (MainApp.isTablet()) {
                startActivityForResult(intent, 12);
            } else {
                setLandscapeOrientation();
            }
        }
    }

    /**
     * Shows the favorite icon for a page's channel. When the adapter item is not loaded, it
     * searches the cached filtered feed for the first channel with the given id. If neither source
     * has the channel, only a debug line is logged.
     */
    private void bindFavIcon(MvpViewHolder viewHolder, String id, int index) {
        Video media = (Video) adapter.getItem(index);

        if (media == null) {
            MvpObject2 feedCache = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));
            MvpPage playlist = (MvpPage) feedCache.getValue();
            if (playlist != null) {
                ItemList<Video> list = playlist.getItems();
                boolean keepLoading = true;
                // keepLoading stops the scan at the first matching id.
                for (int i = 0, m = list.size(); i < m && keepLoading; i++) {
                    Video mediaItem = list.get(i);
                    if (mediaItem.getContentId().equals(id)) {
                        keepLoading = false;
                        media = mediaItem;
                    }
                }
            }
        }

        if (media == null) {
            DebugLog.logDebug("ChannelViewPagerFragment", "::drawFavIcon did not found the channel");
        } else {
            FavIconView favIconView = (FavIconView) viewHolder.findView(R.id.channel_favorite);
            favIconView.setVisibility(View.VISIBLE);
            favIconView.bind(media).setActionCompletedListener(this);
        }
    }

    /**
     * Action callback from the favorite and reminder icons: "error" rechecks authentication and
     * "error_token" shows the token error dialog, while any other action is ignored.
     */
    @Override
    public void onFinished(Object o, String action) {
        if (action.equals("error")) {
            checkAuthentication();
        } else if (action.equals("error_token")) {
            showTokenErrorDialog();
        }
    }

    @Override
    public void onStarted(Object o, String s) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void onActionStarted() {

    }

    /**
     * Binds the reminder icon only when both the channel and the reminder view exist.
     */
    private void bindReminderIcon(MvpViewHolder viewHolder, Video media, ProgramInfo mvpProgram) {
        if (media != null) {
            ReminderIconView reminderIconView = (ReminderIconView) viewHolder.findView(R.id.reminder_btn);
            if (reminderIconView != null)
                reminderIconView.bind(media, mvpProgram, ProgramActionHandler.ActionType.Reminder)
                        .setActionCompletedListener(this);
        }
    }

    /**
     * For anonymous users, records the channel under the pager before the superclass check, so
     * that onResult can open it after login. It then detaches the player if the user is still
     * anonymous.
     */
    @Override
    public void checkAuthentication() {
        if(AuthData.loadCurrent().getAnonymous()) {

            feedCache = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));
            MvpPage page = (MvpPage) feedCache.getValue();
            if (page != null) {
                selectedChannel = (Video) page.getItem(pager.getCurrentItem());
            }
        }
        super.checkAuthentication();
        // Anonymity is read again after the superclass check, and the player is detached only if
        // the user is still anonymous.
        if(AuthData.loadCurrent().getAnonymous()) {
            if (playerView != null) {
                playerView.detachPlayer();
            }
        }
    }
}
