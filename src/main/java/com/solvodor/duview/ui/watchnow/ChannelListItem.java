/*
 * Runs the live TV program guide: a vertical list of channels, each row holding that channel's
 * programs for the selected day, a horizontal day bar and a "now" timeline. Channels come from a
 * cached observable feed that TaskGetTvChannels fills. onDataChanged reacts to feed and player
 * changes, and the adapters call back into onItemChanged to fill each row or day cell. A program
 * tap writes the selection into the shared state bundle and either asks for the parental pin or
 * opens details. A correct pin comes back through onResult(Task, boolean), which replays the same
 * selection. A Timer started in onResume and stopped in onPause moves the timeline every ten
 * seconds and switches to the new day at midnight.
 */
package com.solvodor.duview.ui.watchnow;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;


import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.analytics.ContentListManager;
import com.solvodor.duview.app.BaseActivity;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ChannelList;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.player.PlayerController;
import com.solvodor.duview.player.PlayerInfo;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.common.ListAdapter2;
import com.solvodor.duview.ui.common.MvpHorizontalListView;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;
import com.solvodor.duview.ui.searchpager.SearchFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.uicomponents.FavIconView;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DateUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.EditTextDialogFragment;
import com.solvodor.duview.utils.ParentalPinDialog;
import com.solvodor.duview.utils.SearchConstants;

import java.util.Calendar;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Takes four roles at once: task result listener through onResult(Task, boolean), adapter cell
 * listener for both the channel and day lists, details listener, and receiver of favorites and
 * dialog callbacks through onFinished and onResult(String, Bundle).
 */
public class ChannelListItem extends WatchNowFragment implements ResultListener, CellListener, DetailsController.DetailsListener, ChannelRecordClickListener.Listener, OnItemClickListener {

	/**
	 * Copied once from DebugLog.debugLogging when the class loads, and gates most of the debug log
	 * calls below.
	 */
	public static boolean DEBUG = DebugLog.debugLogging;

	public static boolean traceUpdates = DebugLog.strictMode;

	/**
	 * Ten seconds, that is 10000 ms, used as the period of the repeating timeline task in
	 * startUpdateTimer.
	 */
	public static long updateInterval = TimeUnit.SECONDS.toMillis(10L);

	/**
	 * Static, so every instance shares it. It holds the content id of the highlighted channel,
	 * null when none. highlightChannel and prepareProgramData compare against it.
	 */
	public static String selectedChannelId;
	/**
	 * Channel position of the last program tap that needed a pin, or -1. onCreateView restores it
	 * from state, and onResult uses it to show the pin dialog again after a wrong pin.
	 */
	private int pressedProgramPosition = -1;
	private EpgChannelsList channelList;
	private MvpRecyclerAdapter channelAdapter;
	private ListAdapter2 dayAdapter;
	/**
	 * The channel-load task this guide is waiting for. onResult compares the finished task to it
	 * by identity to hide the loading view and clear it.
	 */
	private TaskGetTvChannels pendingTask = null;
	/**
	 * Day shown by the guide. It starts as the current moment, keeps the time of day, and is
	 * stored under "selectedDate".
	 */
	private Calendar selectedDate = Calendar.getInstance();
	/**
	 * Root view of the highlighted channel row. refreshCurrentProgram reads the current program
	 * from this row.
	 */
	private View selectedView;

	/**
	 * Midnight after the last timer start. startUpdateTimer checks it on the next start to notice
	 * a day change that happened while the timer was stopped.
	 */
	private Calendar nextMidnight;

	/**
	 * One Timer carries both the midnight task and the periodic task. It is null while stopped,
	 * and stopUpdateTimer cancels both tasks together.
	 */
	private Timer updateTimer;

	private Runnable updateRunnable = new Runnable() {
		public void run() {
			if (DebugLog.debugLogging) {
				DebugLog.logDebug("LiveTvFragment", "Update Epg Task");
			}
			updateTimeline();
			refreshCurrentProgram();
		}
	};

	private HttpTask detailsTask;
	/** General data */
	private MvpObject2 channelFeed = null;
	private MenuItem favoritesMenuItem;
	/**
	 * Set in onFinished when the favorites list turns out empty. It is consumed only in the
	 * detailsTask branch of onResult, which then starts a channel reload.
	 */
	private boolean refreshPending = false;
	/** The last result of a task this guide waited for. */
	private Object pendingDetails;
	private MenuItem goToMenuItem;
	/**
	 * Bundle from getState(), captured in onCreateView. setRemoteFlag writes into it, so that
	 * method needs onCreateView to have run first.
	 */
	private Bundle savedState;
	/**
	 * False while a "lineup_id" dialog result is handled, so the list scrolls to the channel but
	 * no program is opened. It is set back to true after each go-to.
	 */
	private boolean scrollToChannel = true;
	/**
	 * Result of selectChannelByLineupId: the row to scroll to. It is reset to -1 after a go-to
	 * result is handled.
	 */
	private int pendingChannelIndex;
	/**
	 * True only when selectChannelByLineupId found an exact line-up match, not just the nearest
	 * lower channel.
	 */
	private boolean pendingChannelFound;
	private LinearLayoutManager channelLayoutManager;
	/**
	 * The flash animator, the scroll runnable and the overshoot animation below are stopped
	 * together by cancelAnimations.
	 */
	private ValueAnimator flashAnimator;
	private Runnable scrollRunnable;
	private Animation overshootAnimation;
	/**
	 * RxJava lookup of the playing channel's row. A new lookup disposes the previous one, and
	 * onDestroyView disposes it too.
	 */
	private io.reactivex.disposables.Disposable dataSubscription;

	@Override
	public void onDetailsClosed(MvpFragment detailsFragment) {
		// The superclass handles the close first, then the channel highlight is removed because no
		// details are showing any more.
		super.onDetailsClosed(detailsFragment);
		clearSelection();
	}

	public void configureMenuBar() {
		DebugLog.logDebug("LiveTvFragment", "::configureMenuBar class:" + this.getClass().getSimpleName());
		MainActivity activ = (MainActivity) getActivity();
		// While details are maximized the action bar is left alone. Otherwise it is set up and the
		// activity is marked online.
		if (activ != null && !activ.getLifecycleHelper().hasMaximizedDetails()) {
			configureActionBar();
			activ.setOffline(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "onCreateView");
		}
		// Registers this fragment with the parental control singleton as pin callback. The same
		// call is repeated later here and in configureActionBar.
		ParentalControl.getInstance().setPinCallback(this);
		View rootView = inflateContent(R.layout.fragment_live_tv, container, inflater);

		/** General data */
		ViewHelper holder = getContentHolder();

		savedState = getState();
		// The two sub-bundles are created once, so later readers of this state always find them
		// present.
		if (savedState.getBundle("dataLiveDetails") == null) {
			Bundle bld = new Bundle();
			savedState.putBundle("dataLiveDetails", bld);
		}
		// Missing key gives -1, meaning no program tap is waiting for a pin.
		pressedProgramPosition = savedState.getInt("PRESSED_PROGRAM_POSITION", -1);
		if (savedState.getBundle("dataOtherDetails") == null) {
			Bundle bld = new Bundle();
			savedState.putBundle("dataOtherDetails", bld);
		}
		String feedPath = AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels");
		DebugLog.logDebug("LiveTvFragment", "::onCreateView object reference: " + feedPath);
		// Feed object for the configured filtered-channels path. The same lookup by path is
		// repeated in prepareProgramData, onDataChanged and onResult(String, Bundle).
		channelFeed = MvpObject2.getOrCreateCached(feedPath);
		// drop the cached channels if the favorites state changed while searching
		if (savedState.containsKey("FAV_STATE_BEFORE_SEARCH")) {
			// Search stored the favorites flag on leaving. If it changed since then, clearing the
			// feed value makes the empty-page check below start a new load.
			if (savedState.getBoolean("FAV_STATE_BEFORE_SEARCH") != AuthData.loadCurrent().getFavoritesEnabled()) {
				channelFeed.setValue(null);
				savedState.remove("FAV_STATE_BEFORE_SEARCH");
			}
		}
		// Observed for the life of the view; onDestroyView removes this observer.
		channelFeed.addObserver(this);

		MainActivity activ = (MainActivity) getActivity();
		// Runs before the load check below, so a favorites filter that left an empty page is
		// switched off and its page cleared, which in turn triggers a fresh load.
		if (activ != null && !activ.getLifecycleHelper().hasMaximizedDetails()) {
			updateFavoritesState();
		}

		// First creation with no stored day: the guide's static state is reset and the current
		// moment is stored as the selected day.
		if (savedInstanceState == null && !savedState.containsKey("selectedDate")) {
			EpgChannelsList.reset();
			savedState.putLong("selectedDate", selectedDate.getTimeInMillis());
		} else {
			// Bundle.getLong returns 0 for a missing key, so 0 keeps selectedDate at the current
			// moment.
			Long time = savedState.getLong("selectedDate");
			if (time != 0) {
				selectedDate.setTimeInMillis(time);
			}
			// Restores the selected program id into EpgChannelsList's static field, empty string
			// when absent.
			EpgChannelsList.selectedProgramId = savedState.getString("selectedProgram", "");
		}

		Resources resources = getResources();

		// initialize fields
		channelList = (EpgChannelsList) holder.findView(R.id.epg_channel_list);

		// Static label the schedule model uses when a slot has no program info.
		ChannelSchedule.defaultLabel = getResources().getString(R.string.epg_no_program_info);
		channelList.setEpgTimelineView(holder.findView(R.id.epg_current_time));
		channelList.setEpgChannelListener(this);

		ViewGroup header = (ViewGroup) holder.findView(R.id.items_epg_time_hours);
		channelList.setEpgTimeHoursView(header);

		// setup epg channel list
		channelAdapter = new MvpRecyclerAdapter(Video.class, this);
		// The ids given here are the same view ids that onItemClick switches on for channel rows.
		channelAdapter.setSizes(new int[]{R.id.logo_selection});
		channelLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		channelList.setLayoutManager(channelLayoutManager);
		channelList.setAdapter(channelAdapter);

		// Drawn once here so the timeline is right before the first timer tick.
		updateTimeline();

		if (MainApp.getAppResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			channelList.scrollByOffset(0);
		}

		// Scrolls to the current time only when the shared fling offset is zero.
		if (FlingGestureHandler.totalOffset == 0) {
			channelList.scrollToNow();
		}

		// init day cell width and space
		int dayCellWidth = (int) resources.getDimension(R.dimen.epg_daybar_cellWidth);
		float totalWidth = resources.getDisplayMetrics().widthPixels;

		// One third of screen width plus item spacing. Example: 1080 px width and 12 px spacing
		// give 364, so a 300 px cell is widened to 364.
		double itemSpacing = (resources.getDimension(R.dimen.epg_item_space) + totalWidth) / 3.0f;

		if (itemSpacing > dayCellWidth) {
			// don't allow less than 3 cells in visible area
			dayCellWidth = AppUtils.roundToInt(itemSpacing);
		}

		MvpHorizontalListView daysList = (MvpHorizontalListView) holder.findView(R.id.items_epg_time_days);
		daysList.setCellWidth(dayCellWidth);
		// setup epg days list
		dayAdapter = new ListAdapter2(String.class, this);
		dayAdapter.setSizes(new int[]{R.id.epg_day_title});
		daysList.setAdapter(dayAdapter);
		// Given 3 here; onDataChanged passes the channel count to the same method on the channel
		// adapter. Day cells are filled in onItemChanged by index.
		dayAdapter.setPosition(3);

		MvpPage page = (MvpPage) channelFeed.getValue();
		// A load starts only when no channels are cached. Its result comes back to onResult(Task,
		// boolean), which matches it against pendingTask.
		if (page == null || page.getItems().size() == 0) {
			pendingTask = TaskGetTvChannels.getInstance(this);
			pendingTask.execute();
		} else {
			// update adapter
			channelFeed.setValue(page);
		}
		ParentalControl.getInstance().setPinCallback(this);

		configureMenuBar();
		// The remote flag is read now but applied through a posted runnable, so it runs on the
		// main thread after this method has returned.
		final boolean flag = savedState.getBoolean("REMOTE_FLAG_STATE", false);
		mainHandler.post(new Runnable() {
			public void run() {
				setRemoteFlag(flag);
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
	}

	@Override
	public void onResume() {
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "onResume");
		}
		// The three registrations here are undone one for one in onPause, so updates only arrive
		// while the fragment is resumed.
		startUpdateTimer();
		AuthData.loadCurrent().addObserver(this);
		PlayerController.getSharedConfig().addObserver(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "onPause");
		}
		stopUpdateTimer();
		AuthData.loadCurrent().deleteObserver(this);
		PlayerController.getSharedConfig().deleteObserver(this);
		super.onPause();
	}

	/**
	 * Listeners are removed as well as the animations cancelled, so no callback touches a row
	 * after this. Any scroll that was posted but has not run yet is dropped too.
	 */
	private void cancelAnimations() {
		if (overshootAnimation != null) {
			overshootAnimation.cancel();
			overshootAnimation.setAnimationListener(null);
		}
		if (flashAnimator != null) {
			flashAnimator.cancel();
			flashAnimator.removeAllUpdateListeners();
			flashAnimator.removeAllListeners();
		}
		if (channelList != null) {
			channelList.removeCallbacks(scrollRunnable);
		}
	}

	public void configureActionBar() {

		MainActivity activ = getNavigator();

		/** Set title and menu buttons */
		ParentalControl.getInstance().setPinCallback(this);
		MvpPage mvp = (MvpPage) channelFeed.getValue();
		// Locks the navigator into landscape, always-on mode with the guide title, after clearing
		// its back stack.
		activ.setGoToEnabled(true);

		getNavigator().clearBackStack();
		getNavigator().setLocked(true);
		getNavigator().setLandscape(true);

		getNavigator().setAlwaysOn(true);
		getNavigator().showMessage(MainApp.getAppResources().getString(R.string.watch_now_epg));

		// The remote icon is turned off only when no go-to dialog is showing.
		EditTextDialogFragment view = (EditTextDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("EditTextDialogView");
		if (view == null) {
			setRemoteFlag(false);
		}

		updateFavoritesState();

	}

	public void startUpdateTimer() {
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "startUpdateTimer");
		}
		// Any running timer is replaced, so calling this twice never leaves two timers running.
		if (updateTimer != null) {
			stopUpdateTimer();
		}
		Calendar nextTime = Calendar.getInstance();
		if (nextMidnight != null) {
			// Example: the timer was last started at 23:50 on the 5th, so nextMidnight is 00:00 on
			// the 6th. Resuming at 08:00 on the 6th finds the same day and reloads the day bar and
			// programs.
			if (nextMidnight.before(nextTime) || DateUtils.isSameDay(nextMidnight, nextTime)) {
				refreshDay();
			}
		}

		// nextTime is reused as the new midnight. Example: now is 22:15 on the 5th, which gives
		// 00:00:00.000 on the 6th.
		nextMidnight = nextTime;
		nextMidnight.add(Calendar.DAY_OF_MONTH, 1);
		nextMidnight.set(Calendar.HOUR_OF_DAY, 0);
		nextMidnight.set(Calendar.MINUTE, 0);
		nextMidnight.set(Calendar.SECOND, 0);
		nextMidnight.set(Calendar.MILLISECOND, 0);

		updateTimer = new Timer();
		// Timer threads may not touch views, so both tasks post their work to mainHandler. At
		// midnight the timer is rebuilt so the next midnight is computed again.
		updateTimer.schedule(new TimerTask() {
			public void run() {
				mainHandler.post(new Runnable() {
					public void run() {
						stopUpdateTimer();
						refreshDay();
						startUpdateTimer();
					}
				});
			}
		}, nextMidnight.getTime());

		// Delay 0 with period updateInterval: the first tick runs at once, then one every ten
		// seconds.
		updateTimer.schedule(new TimerTask() {
			public void run() {
				mainHandler.post(new Runnable() {
					public void run() {
						// update timeline & refresh details
						updateTimeline();
						refreshCurrentProgram();
					}
				});
			}
		}, 0, updateInterval);
	}

	public void stopUpdateTimer() {
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "stopUpdateTimer");
		}
		if (updateTimer != null) {
			// Cancel drops both scheduled tasks, purge clears them from the queue, and null tells
			// startUpdateTimer that no timer is running.
			updateTimer.cancel();
			updateTimer.purge();
			updateTimer = null;
		}
	}

	public void closeDetails() {
		if (DEBUG) {
			// Only writes a debug log entry in this class.
			DebugLog.logDebugValue("LiveTvFragment", this, "closeDetails");
		}
	}

	public void onResetData() {
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "onResetData");
		}
		stopUpdateTimer();
		closeDetails();
		// Clears all stored state for this guide, including the selected day, the selection keys
		// and the favorites flag saved before a search.
		getState().clear();
	}

	@Override
	public boolean handleBackPressed() {
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "onBackPressed");
		}
		// Returns true in every case, after asking the activity to rebuild the options menu.
		getActivity().invalidateOptionsMenu();
		return true;
	}

	private void updateTimeline() {
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "updateTimeline");
		}
		Calendar now = Calendar.getInstance();

		// The timeline only makes sense on the current day. For other days it is INVISIBLE, which
		// keeps its layout space.
		boolean isCurrent = DateUtils.isSameDay(now, selectedDate);

		EpgChannelsList staticEpg = (EpgChannelsList) contentHolder.findView(R.id.epg_channel_list);
		staticEpg.setTimelineVisibility(isCurrent ? View.VISIBLE : View.INVISIBLE);
		if (isCurrent) {
			staticEpg.updateTimeline(now.getTime());
		}
	}

	@Override
	public void onDestroyView() {
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "onDestroyView");
		}
		super.onDestroyView();
		// Disposed first so a pending lookup cannot call into the adapter that is released below.
		if (dataSubscription != null) {
			if (!dataSubscription.isDisposed()) {
				dataSubscription.dispose();
				dataSubscription = null;
			}
		}
		channelFeed.deleteObserver(this);
		getNavigator().restart();
		cancelAnimations();
		if (channelAdapter != null) {
			// The adapters drop their listener reference to this fragment before the fields are
			// cleared.
			channelAdapter.setListener((CellListener) null);
			channelAdapter = null;
		}
		if (dayAdapter != null) {
			dayAdapter.setListener((CellListener) null);
			dayAdapter = null;
		}
	}

	/**
	 * Handles the result of a finished task.
	 * @param finished
	 * @param result
	 */
	@Override
	public void onResult(Task finished, final boolean result) {
		// Results are handled in order. A detached activity is ignored. An error while offline
		// restarts the navigator and shows a toast. The result is then stored. A fragment that is
		// not added stops there. After that, the channel-load task, the details task and parental
		// pin checks each get their own branch.
		DebugLog.logDebug("LiveTvFragment", "::onReturnFromTask");
		if (getActivity() == null) {
			return;
		}
		if (finished.hasError() && !MainApp.isNetworkConnected()) {
			getNavigator().restart();
			showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
			return;
		}

		setPendingDetails(finished.getResult());

		if (!isAdded()) {
			if (DebugLog.debugLogging) {
				DebugLog.logDebug("LiveTvFragment", "onReturnFromTask called on not added fragment. Will do nothind");
			}
			return;
		}
		// Matched by identity. Only the task stored in pendingTask hides the loading view.
		if (finished == pendingTask) {
			setLoadingState(false);
			pendingTask = null;
		} else {
			if (finished == detailsTask) {
				DebugLog.logDebug("LiveTvFragment", "::onReturnFromTask returning from taskAddDelete");
				// start the refresh task.
				if (refreshPending) {
					refreshPending = false;
					pendingTask = TaskGetTvChannels.getInstance(this);
					pendingTask.execute();
				}
				return;
			}
			// All other tasks end here unless the parental control singleton marks them as its pin
			// request.
			if (!ParentalControl.getInstance().isPinRequest(finished)) {
				return;
			}
			getNavigator().restart();
			if (!(finished.getResult() instanceof HttpResponse)) {
				return;
			}

			try {
				HttpResponse response = (HttpResponse) finished.getResult();
				int code = response.getStatusCode();

				// 200 means the pin was accepted. 400 and 403 mean a wrong pin, which clears it
				// and shows the dialog again. Any other code shows the server's message and also
				// asks again.
				if (code == 200) {
					ParentalControl.getInstance().setEnabled(false);
					// close the pin dialog
					ParentalPinDialog dialogPin = (ParentalPinDialog) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
					if (dialogPin != null) {
						// commitAllowingStateLoss lets the removal go through even after the
						// activity saved its state.
						getActivity().getSupportFragmentManager().beginTransaction().remove(dialogPin).commitAllowingStateLoss();
					}
					// prepare details and start player
					Bundle bundle = getState();
					// Replays the tap from the keys that the program click or the go-to branch
					// wrote into the shared state.
					playProgram(bundle, bundle.getString("selectedChannel"),
							bundle.getString("selectedProgram"), bundle.getBoolean("playvideo"));

				} else if (code == 400 || code == 403) {
					showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
					ParentalPinDialog.getInstance().clearPin();
					showParentalPin(pressedProgramPosition, getState());
				} else {
					// any other pin error shows the message from the server
					showToast(response.getErrorMessage());
					ParentalPinDialog.getInstance().clearPin();
					showParentalPin(pressedProgramPosition, getState());

				}
			} catch (Exception e) {
				if (DebugLog.debugLogging) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * OnClick action call jump details or channel details.
	 * @param adapter
	 * @param view
	 * @param holder
	 */
	@Override
	public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {
		// Day cells change the selected day. A tap on a channel logo is forwarded to that row's
		// favorite view.
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "onListItemViewClick");
		}
		Class type = adapter.getItemClass();
		int id = view.getId();

		if (type == String.class) {
			switch (id) {
				case R.id.epg_day_title:
					onDayClick(adapter, holder);
					break;
			}
		}
		else if (type == Video.class) {
			switch (id) {
				case R.id.logo_selection:
					DebugLog.logDebug("LiveTvFragment", "click");
					// Sound effects are turned off first so the forwarded performClick plays no
					// second click sound.
					holder.findView(R.id.channel_favorite).setSoundEffectsEnabled(false);
					//Simulate the favorites behavior
					holder.findView(R.id.channel_favorite).performClick();
					break;
			}
		}
	}

	@Override
	public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event) {
		// Returns false, so touches are never consumed here.
		return false;
	}

	@Override
	public void onDataChanged(Observable observable, Object arg) {
		// Two sources reach this method. Player changes redraw the row of the channel now playing.
		// Changes to the channel feed resize the list and the timeline. Either kind of source then
		// goes through the AuthData check at the end.
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "onDataUpdate");
		}
		if (observable instanceof PlayerInfo) {
			MvpPage page = (MvpPage) channelFeed.getValue();
			final PlayerInfo info = (PlayerInfo) observable;

			if (page != null) {
				// Only the latest lookup may update the adapter, so an older one is disposed
				// first.
				if (dataSubscription != null) {
					if (!dataSubscription.isDisposed()) {
						dataSubscription.dispose();
					}
				}
				// find the position of the channel that is playing and refresh its item
				dataSubscription = (io.reactivex.disposables.Disposable) io.reactivex.Observable.fromCallable(page::getItems)
				 .flatMap(io.reactivex.Observable::fromIterable)
				 .scan(new Pair(-1, null),
						(indexedVideo, video) -> new Pair<>(((Integer) ((Pair) indexedVideo).first).intValue() + 1, video))
				 .skip(1L)
				 .filter((io.reactivex.functions.Predicate<Pair>) indexedVideo -> ((Video) indexedVideo.second).getContentId().equals(info.getMediaId()))
				 .firstOrError()
				 .map(indexedVideo -> (Integer) ((Pair) indexedVideo).first)
				 .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
				 .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
				 .subscribeWith(new io.reactivex.observers.DisposableSingleObserver() {
						 @Override
						 public void onSuccess(Object o) {
							 // Redrawing the row makes onItemChanged run updateHighlight, which
							 // moves the highlight to the playing channel. Example: items A, B, C
							 // with B playing. scan yields (0,A), (1,B), (2,C) after the (-1,null)
							 // seed is skipped, and the filter keeps (1,B), so row 1 changes. No
							 // match ends in onError.
							 updateAdapterPosition((Integer) o);
						}

						public void updateAdapterPosition(Integer integer) {
							try {
							 channelAdapter.notifyItemChanged(integer.intValue());
							} catch (Exception e) {
							 // ignored
						 }
					 }

					 @Override
					 public void onError(Throwable e) {
						 e.printStackTrace();
					 }
				 });

			}
		} else {
			if (observable == channelFeed) {
				// Feed updates with a null page stop right after the navigator restart.
				getNavigator().restart();
				MvpPage page = (MvpPage) ((MvpObject2) observable).getValue();
				if (page == null) {
					return;
				}
				// The channel count is handed to the adapter. An empty page triggers a non-manual
				// favorites refresh, which shows no error toast.
				int size = page.getSize();
				((CellAdapter) channelList.getAdapter()).setPosition(Integer.valueOf(page.getSize()));

				if (size == 0) {
					refreshFavorites();
				}

				View timeline = getContentHolder().findView(R.id.epg_current_time);

				// Example: 1920 px screen and 160 px rows fit 12 rows. With 5 channels the
				// timeline is 5 × 160 plus the hour bar height. With 12 or more it matches the
				// parent.
				int channelHeight = (int) getResources().getDimension(R.dimen.epg_channel_height);
				// if the channels do not fill the screen, size the timeline to the channels
				if (getResources().getDisplayMetrics().heightPixels / channelHeight > page.getSize()) {
					int headerHeight = (int) getResources().getDimension(R.dimen.epg_hourbar_height);
					timeline.getLayoutParams().height = page.getSize() * channelHeight + headerHeight;
				} else {
					timeline.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
				}

			}
			if (observable instanceof MvpObject2) {
				// Triggered when any observed MvpObject2 now holds the current AuthData object.
				// The feed is looked up again by path, and the old one is unregistered first so
				// this fragment is registered only once.
				if (((MvpObject2) observable).getValue() == AuthData.loadCurrent()) {
					// register again on the channel feed
					if (channelFeed != null) {
						channelFeed.deleteObserver(this);
					}
					channelFeed = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));
					channelFeed.addObserver(this);
				}
			}

		}
	}

	/**
	 * This is actual filling of one item inside celllistener
	 * @param adapter
	 * @param holder
	 * @param index
	 */
	@Override
	public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int index) {

		// Fills one cell. Channel rows get the badge, the programs for selectedDate, the logo, the
		// highlight, the favorite icon and the line-up number. Day cells get a day name and bold
		// type for the selected day.
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "onListItemUpdateView");
		}
		Class type = adapter.getItemClass();
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "type= " + type + " >>>>>>> position = " + index);
		}
		if (type == Video.class) {
			EpgProgramsList programs = (EpgProgramsList) holder.findView(R.id.epg_channel);

			programs.setStateViews(holder.findView(R.id.epg_channel_loading), holder.findView(R.id.epg_channel));
			MvpPage page = (MvpPage) channelFeed.getValue();
			if (page != null) {
				Video ch = (Video) page.getItem(index);
				if (ch != null) {
					// The badge is set only for signed-in users. For anonymous users it is left as
					// the recycled row had it.
					if (!AuthData.loadCurrent().getAnonymous()) {
						ContentListManager mngr = ContentListManager.getInstance(null);
						if (mngr.containsLive(ch.getContentId())) {
							holder.setVisibility(R.id.item_badge, View.VISIBLE);
						} else {
							holder.setVisibility(R.id.item_badge, View.GONE);
						}
					}
					// pass channel reference to populate the programs
					programs.setChannel(ch, selectedDate.getTime());

					// display logo
					MvpImageView icon = (MvpImageView) holder.findView(R.id.channel_logo);
					String iconUrl = ch.getPosterThumb().url;
					// Falls back to the wide thumbnail when the poster URL is empty. Offline, the
					// logo gets an empty URL.
					if (iconUrl.isEmpty()) {
						iconUrl = ch.getWideThumb().url;
					}

					if (MainApp.isNetworkConnected()) {
						icon.setData(iconUrl);
					} else {
						icon.setData("");
					}
					// highlight channel
					updateHighlight(ch.getContentId(), holder.getRootView());

					if (ch.isSelected()) {
						DebugLog.logDebug("LiveTvFragment", "::onListItemUpdateView printing a fav channel " + ch.getTitle());
					}
					drawFavIcon(holder, ch);
					holder.setText2(R.id.item_lineup_id, "" + ch.getLineUpId());
					return;
				}
			}
			// Reached only when the page or the channel at this index is missing. The row then
			// leaves its loading state with no content.
			programs.setLoadingState(false);
		} else if (type == String.class) {
			// Cell index counts days from today. Names for cells 0 and 1 use the index itself, and
			// later cells use DAY_OF_WEEK + 1, from 2 for Sunday to 8 for Saturday. Example: if
			// index 2 falls on a Wednesday, DAY_OF_WEEK is 4, so 5 is used.
			Calendar date = Calendar.getInstance();
			date.add(Calendar.DATE, index);
			// from the third cell on the day name is taken from the day of the week
			int day = index < 2 ? index : date.get(Calendar.DAY_OF_WEEK) + 1;

			// Only the day of month is compared with selectedDate.
			boolean isCurrent = selectedDate.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH);
			if (isCurrent) {
				DebugLog.logDebug("LiveTvFragment", "current day");
			}
			TextView view = (TextView) holder.findView(R.id.epg_day_title);
			view.setText(BaseActivity.getDayNameAt(day));
			view.setTypeface(isCurrent ? ViewHelper.boldTypeface : ViewHelper.defaultTypeface);
		}
	}

	/**
	 * Display state of favorite
	 * @param holder
	 * @param ch
	 */
	private void drawFavIcon(MvpViewHolder holder, Video ch) {
		// The icon shows only for channels marked selected. Completion callbacks from it come back
		// to this fragment, and it is tagged with the row position.
		if (ch == null) {
			DebugLog.logDebug("LiveTvFragment", "::drawFavIcon did not found the channel");
		} else {
			FavIconView view = (FavIconView) holder.findView(R.id.channel_favorite);
			view.setVisibility(ch.isSelected() ? View.VISIBLE : View.GONE);
			view.bind(ch).setActionCompletedListener(this);
			view.setFavTag(holder.getPosition());
		}

	}

	/**
	 * Does nothing when the channel is already the highlighted one. Otherwise it marks the row and
	 * updates the shared selectedChannelId.
	 */
	private void highlightChannel(String channelId, View channelView) {
		// highlight selected channel
		if (channelView != null && !channelId.equals(selectedChannelId)) {
			View selectedView = channelView.findViewById(R.id.logo_selection);
			selectedView.setBackgroundResource(R.drawable.epg_selected_channel);
			this.selectedView = channelView;
			selectedChannelId = channelId;
		}
	}

	private void updateHighlight(String channelId, View channelView) {
		// Rows are recycled, so every bind sets the logo background explicitly. Only the row whose
		// non-empty id equals the player's current item is highlighted, and the previously
		// highlighted view is reset to white.
		if (channelView != null) {
			String activeChannelId = "";
			if (PlayerController.getInstance().getCurrentItem() != null) {
				activeChannelId = PlayerController.getInstance().getCurrentItem().getContentId();
			}

			// highlight selected channel programs
			View selectedView = channelView.findViewById(R.id.logo_selection);
			if (activeChannelId.equals(channelId) && !AppUtils.isEmpty(channelId)) {
				if (this.selectedView != null && this.selectedView != channelView) {
					// use white background for selection reset
					this.selectedView.findViewById(R.id.logo_selection).setBackgroundColor(
							ContextCompat.getColor(getContext(), R.color.white));
				}
				this.selectedView = channelView;
				selectedChannelId = channelId;
				selectedView.setBackgroundResource(R.drawable.epg_selected_channel);
			} else {
				selectedView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
			}
		}
	}

	public void refreshCurrentProgram() {
		// Pushes the highlighted row's current program into the shared player info. Called on
		// every timer tick.
		if (selectedView != null) {
			EpgProgramsList epgChannel = (EpgProgramsList) selectedView.findViewById(R.id.epg_channel);
			ProgramInfo program = epgChannel.getCurrentProgram();
			if (program != null) {
				// Using playerInfo to track all the updates occurring in details overview
				updateDetails(epgChannel.getChannelMedia(), program, PlayerController.getSharedConfig());

			}
		}
	}

	/**
	 * Both branches drop the selection. Without a stored row view or context, the adapter is
	 * invalidated instead, so updateHighlight repaints every row.
	 */
	private void clearSelection() {
		// remove all highlights from channel list
		if (selectedView != null && getContext() != null) {
			View selectedView = this.selectedView.findViewById(R.id.logo_selection);
			if (selectedView != null) {
				selectedView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
			}
			selectedChannelId = null;
			this.selectedView = null;
		} else {
			selectedChannelId = null;
			this.selectedView = null;
			if (channelAdapter != null) {
				channelAdapter.invalidateData();
			}
		}

	}

	private void playProgram(Bundle data, String channelId, String programID, boolean play) {
		// find channel
		EpgChannelsList list = (EpgChannelsList) contentHolder.findView(R.id.epg_channel_list);
		// Nothing happens if either the channel row or the program id is not found among the rows
		// shown.
		View channelView = list.findChannelView(channelId);
		if (channelView != null) {
			// find program
			EpgProgramsList programList = (EpgProgramsList) channelView.findViewById(R.id.epg_channel);
			ProgramInfo program = programList.getProgramById(programID);
			if (program != null) {
				AnalyticsProfiler.PROFILER.trackChannelViewed(program);
				prepareProgramData(channelView, channelId, program, data, play);
			}
		}
	}

	private String createDataSnapshot(String parent) {
		// Key is the parent path plus "_" and the minimized index + 1. Example: index 0 gives
		// "<path>_1". The current page, copied when copy() returns one, is stored under that key
		// for the details screen.
		String dataContextId = parent + "_" + (((MainActivity) getActivity()).getLifecycleHelper().getMinimizedIndex() + 1);
		MvpObject2 Mvp = MvpObject2.getOrCreateCached(dataContextId);
		MvpPage channels = (MvpPage) MvpObject2.getOrCreateCached(parent).getValue();

		if (channels != null) {
			MvpPage<Video> pg = channels.copy();
			if (pg != null) {
				Mvp.setValue(pg);
			} else {
				Mvp.setValue(channels);
			}
		}

		return dataContextId;
	}

	/**
	 * Fills the bundle the details screen reads, then opens it. Details are skipped only when this
	 * channel is already the selected one and the program status is 0. Signed-in users also lose
	 * the badge on that row.
	 */
	public void prepareProgramData(final View channelView, final String channelId, final ProgramInfo program, Bundle data,
			boolean playvideo) {

		MainActivity activ = (MainActivity) getActivity();
		String feedPath = AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels");
		MvpPage<Video> page = (MvpPage<Video>) MvpObject2.getOrCreateCached(feedPath).getValue();
		// indexOfChannel returns 0 for an unknown channel, so it cannot be told apart from the
		// first row.
		int chPos = indexOfChannel(page, channelId);
		data.putInt("DATA_POSITION", chPos);
		data.putString("DATA_CONTEXT", createDataSnapshot(feedPath));

		Calendar programDay = Calendar.getInstance();

		programDay.setTimeInMillis(program.getPublishedStart());
		// A program that starts on a different day than the one shown, for example 23:30–00:30
		// seen on the next day's page, gets its end minus 10 ms as start time.
		boolean isLiveDay = DateUtils.isSameDay(programDay, selectedDate);
		long programStartTime = program.getPublishedStart();
		if (!isLiveDay) {
			programStartTime = program.getPublishedEnd() - 10L;
		}

		data.putLong("DATA_PROGRAM_START_TIME", programStartTime);

		data.putString("DATA_CHANNEL_ID", channelId);
		data.putString("selectedProgram", program.getProgramId());
		data.putString("selectedChannel", channelId);
		data.putInt("PRESSED_PROGRAM_POSITION", chPos);
		data.putInt("DATA_WITH_PLAYER_POSITION", playvideo ? chPos : -1);

		// don't open details for already selected program
		if (selectedChannelId == null || !channelId.equals(selectedChannelId) || program.getStatus() != 0) {

			if (!AuthData.loadCurrent().getAnonymous()) {
				// remove badge from the element we clicked, because the user watched the program
				ContentListManager mgr = ContentListManager.getInstance((MainActivity) getActivity());
				mgr.removeLive(channelId);
				try {
					ImageView badge = (ImageView) channelView.findViewById(R.id.item_badge);
					badge.setVisibility(View.GONE);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			if (activ != null) {
				DetailsController ctrl = activ.getLifecycleHelper();

				ctrl.openDetailsOfType(data, 0);
				// The row is highlighted only when no details are minimized.
				if (!ctrl.hasMinimizedDetails()) {
					highlightChannel(channelId, channelView);
				}
			}

		}
	}

	@Override
	public void onItemClick(View channelView, ProgramInfo program, boolean playvideo, int chPos) {
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "OnProgramClick");
		}

		// The row's program list supplies the channel model, whose id and age rating drive the
		// checks below.
		EpgProgramsList list = (EpgProgramsList) channelView.findViewById(R.id.epg_channel);
		Video chmedia = list.getChannelMedia();

		// The selection is written to the shared state before the parental check. After a correct
		// pin, onResult replays playProgram from selectedChannel, selectedProgram and playvideo.
		Bundle data = getState();
		data.putString("selectedProgram", program.getProgramId());
		data.putString("selectedChannel", chmedia.getContentId());
		data.putBoolean("DATA_PLAY", playvideo);
		data.putBoolean("playvideo", playvideo);
		data.putInt("PRESSED_PROGRAM_POSITION", chPos);

		// ask for the parental pin when the age rating or the channel check returns 0
		if (ParentalControl.getInstance().checkLevel(chmedia.getAgeRating()) == 0) {
			// The age rating is checked first, then the channel. Either returning 0 opens the pin
			// dialog with the state just written. Otherwise details open at once.
			showParentalPin(chPos, data);
		} else if (ParentalControl.getInstance().checkChannels(chmedia.getContentId()) == 0) {
			showParentalPin(chPos, data);
		} else {
			prepareProgramData(channelView, chmedia.getContentId(), program, data, playvideo);
		}
	}

	private void showParentalPin(int playerCell, Bundle data) {
		// A dialog already showing under this tag is left alone. In that case
		// pressedProgramPosition is not updated either.
		ParentalPinDialog view = (ParentalPinDialog) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
		if (view == null) {
			pressedProgramPosition = playerCell;
			ParentalPinDialog dialogPin = ParentalPinDialog.getInstance();
			dialogPin.setFragmentData("TVTabFragment", data);
			dialogPin.show(getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
		}
	}

	private void showEditTextDialog(Bundle details) {
		// Same single-instance rule as the pin dialog: a second go-to dialog is never stacked.
		EditTextDialogFragment view = (EditTextDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("EditTextDialogView");
		if (view == null) {
			EditTextDialogFragment dialogPin = EditTextDialogFragment.getInstance();
			dialogPin.setFragmentTagAndData("TVTabFragment", details);
			dialogPin.show(getActivity().getSupportFragmentManager(), "EditTextDialogView");
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		inflater.inflate(R.menu.watch_now_menu, menu);

		favoritesMenuItem = menu.findItem(R.id.grid_default_favorites);
		goToMenuItem = menu.findItem(R.id.grid_default_go_to);
		MenuItem searchMenuItem = menu.findItem(R.id.grid_default_search);
		// With maximized details all three items are hidden. Otherwise they show, and an enabled
		// favorites filter reloads channels each time the menu is built.
		if (getNavigator().getLifecycleHelper().hasMaximizedDetails()) {
			searchMenuItem.setVisible(false);
			favoritesMenuItem.setVisible(false);
			goToMenuItem.setVisible(false);
		} else {
			searchMenuItem.setVisible(true);
			favoritesMenuItem.setVisible(true);
			goToMenuItem.setVisible(true);
			boolean state = AuthData.loadCurrent().getFavoritesEnabled();
			setFavoritesMenuState(state);

			//If active state refresh channels again on menu creation
			if (AuthData.loadCurrent().getFavoritesEnabled()) {
				pendingTask = TaskGetTvChannels.getInstance(this);
				pendingTask.execute();
			}

		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (DEBUG) {
			DebugLog.logDebugValue("LiveTvFragment", this, "onPrepareOptionsMenu");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.grid_default_favorites:
				// Anonymous users are sent to login with PARAM_WAIT_FOR_CHANNELS. The login result
				// comes back to onResult(String, Bundle) under the "AuthFragment" tag.
				if (AuthData.loadCurrent().getAnonymous()) {
					Bundle data = new Bundle();
					data.putBoolean("PARAM_WAIT_FOR_CHANNELS", true);
					getNavigator().startActivityWithCallback(AuthFragment.class, "AuthFragment", data, this);
				} else {
					toggleFavorites(true);
				}
				break;

			case R.id.grid_default_go_to:
				setRemoteFlag(true);
				Bundle details = new Bundle();
				showEditTextDialog(details);
				break;

			case R.id.grid_search:
			case R.id.grid_default_search:
				closeDetails();
				stopUpdateTimer();
				// Stored so onCreateView can tell whether favorites changed during the search and
				// drop the cached channels.
				getState().putBoolean("FAV_STATE_BEFORE_SEARCH", AuthData.loadCurrent().getFavoritesEnabled());
				Bundle data = new Bundle();
				data.putInt(SearchConstants.SearchKeys.ACTIVE_SEARCH_KEY, SearchFragment.SearchTab.PROG.ordinal());
				data.putString(SearchConstants.SearchKeys.SEARCH_TEXT_KEY, "");
				((MainActivity) getActivity()).startActivityAnimated(SearchFragment.class, "MvpFragment", data, true);
				break;

		}
		return super.onOptionsItemSelected(item);
	}

	public void setFavoritesMenuState(boolean state) {
		if (getActivity() != null) {
			// Anonymous users always see the icon off, whatever state is passed.
			if (AuthData.loadCurrent().getAnonymous()) {
				((MainActivity) getActivity()).setFavoritesIcon(false);
			} else {
				((MainActivity) getActivity()).setFavoritesIcon(Boolean.valueOf(state));
			}
		}
	}

	@Override
	public void onItemSelected(CellAdapter adapter, int index) {
	}

	@Override
	public int itemViewType(CellAdapter adapter, int index) {
		// Layout per adapter item class; 0 for any other class.
		if (adapter.getItemClass() == String.class) {
			return R.layout.epg_day;
		} else if (adapter.getItemClass() == Video.class) {
			return R.layout.epg_channel;
		}
		return 0;
	}

	public void updateDetails(Video ch, ProgramInfo program, PlayerInfo info) {
		// Nothing changes when the player already shows this program id.
		if (program != null && info.getProgramName().equals(program.getProgramId())) {
			if (DEBUG) {
				DebugLog.logDebug("LiveTvFragment", "updateData the same program");
			}
			// we dont have to set anything, since all the program fields should be the same
		} else {

			if (DEBUG) {
				DebugLog.logDebug("LiveTvFragment", "updateData");
			}


			// An empty media id means nothing is bound yet, so all fields are rebuilt from the
			// channel and program. Otherwise the info refreshes itself from its schedule.
			if (info.getMediaId().equals("")) {
				info.resetFields();

				if (ch != null) {
					info.setMediaId(ch.getContentId());
					MediaFile file = ch.getPosterThumb();
					if (file != null) {
						info.setSubtitle(file.getUrl());
					}
					info.setChannelImage(ch.getRating().getRating());
				}

				if (program != null) {
					info.setProgramName(program.getProgramId());
					info.setTitle(program.getTitle());
					info.setDescription(program.getShortDescription());
					info.setStartMillis(program.getPublishedStart());
					info.setEndMillis(program.getPublishedEnd());
					//publishedEnd is in ms and this means in minutes that divide by 1000 because sec
					//than divide by 60 because minutes
					String duration = (program.getPublishedEnd()/1000/60 - program.getPublishedStart()/1000/60) + " min";
					info.setDuration(duration);
					info.setShortDesc(program.getShortDescription());
					// This second setDescription replaces the short description set above with a
					// start–end time range.
					info.setDescription(AppUtils.formatTime(program.getPublishedStart(), EpgProgramsList.timeFormat) + "-" + AppUtils
							.formatTime(program.getPublishedEnd(), EpgProgramsList.timeFormat));
					info.setExtra("");
				}
				if (program == null) {
					info.setTitle(MainApp.getAppResources().getString(R.string.no_information_provided));
				}
			} else {
				info.refreshFromSchedule();
			}
			info.notifyObservers();
		}
	}

	@Override
	public void onResult(String tag, Bundle data) {
		// "AuthFragment" results update favorites and observe the feed again after a successful
		// login. Every other tag is a dialog result whose button id is read from three keys in
		// turn. Bundle.getInt gives 0 for a missing key, so the first non-zero value wins.
		if (tag.equals("AuthFragment")) {
			if (data.getBoolean("PARAM_LOGGED_IN", false)) {
				DebugLog.logDebug("LiveTvFragment", "::onMvpDlgClose exited the login dialog logged in. Will apply favs");
				setFavoritesMenuState(AuthData.loadCurrent().getFavoritesEnabled());
				channelFeed = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));
				channelFeed.addObserver(this);
			} else {
				DebugLog.logDebug("LiveTvFragment", "::onMvpDlgClose exited the login dialog with no login");
			}
		} else {
			boolean closeRemoteFlag = data.getBoolean("CLOSE_REMOTE_DLG", false);
			setRemoteFlag(closeRemoteFlag);
			int response = data.getInt(EditTextDialogFragment.RESPONSE_KEY);
			if (response == 0) {
				response = data.getInt(ParentalPinDialog.responseKey);
			}
			if (response == 0) {
				response = data.getInt("RETURN_STATE");
			}

			switch (response) {
				case R.id.item_button_pozitive:
					getNavigator().reload();

					getNavigator().startActivityAnimated(AuthFragment.class, "AuthFragment", getState(), true);

					break;
				case R.id.button_negative:
					if (getActivity() != null) {

						android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
						if (dialog != null) {
							dialog.dismiss();
							getActivity().getSupportFragmentManager().beginTransaction().remove(dialog).commitAllowingStateLoss();
						}
					}

					break;
				case R.id.button_pozitive:

					// test pin
					String pin = data.getString(ParentalPinDialog.pinKey);
					if (AppUtils.isEmpty(pin)) {
						showToast("Field is empty");
					} else {
						// The pin is checked on the server with this fragment as listener.
						getNavigator().dismiss();
						// This fragment is the listener. The server reply comes back through
						// onResult in its parental pin branch.
						ParentalControl.getInstance().checkPin(pin, this);
					}
					break;
				case R.id.lineup_id:
					// Falls through into the go-to case with scrollToChannel off, so the list
					// scrolls but no program opens.
					scrollToChannel = false;
				case R.id.item_go:
					String strPosition = data.getString(EditTextDialogFragment.LINE_UP_ID_KEY);
					if (strPosition != null && !strPosition.isEmpty()) {
						try {
							selectChannelByLineupId(Integer.parseInt(strPosition));
						} catch (NumberFormatException e) {
							DebugLog.logDebug("LiveTvFragment", "::onMvpDlgClose the line-up id is not a number");
						}
					}

					// No line-up lookup has set an index. This path, like the missing-schedule
					// return further down, leaves before super.onResult.
					if (pendingChannelIndex == - 1) {
						scrollToChannel = true;
						return;
					}

					if (scrollToChannel && pendingChannelFound) {
						getNavigator().hideKeyboard();
						cancelAnimations();

						MvpPage<Video> page = (MvpPage<Video>) channelFeed.getValue();
						Video channelMedia = page.getItem(pendingChannelIndex);
						String channelId = channelMedia.getContentId();

						// Looks up today's cached schedule for the channel. Without one nothing
						// opens.
						String scheduleFeedPath = AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(channelId, Calendar.getInstance().getTime()));
						MvpObject2 scheduleRef = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(scheduleFeedPath);
						ChannelSchedule channelSchedule = (ChannelSchedule) scheduleRef.getValue();
						View channelView = channelList.findChannelView(channelId);
						if (channelSchedule == null) {
							return;
						}
						Bundle state = getState();
						int chPos = indexOfChannel(page, channelId);
						// Same state keys as a program tap, with play forced on, so a correct pin
						// replays the on-now program through onResult.
						state.putBoolean("DATA_PLAY", true);
						state.putString("selectedProgram", channelSchedule.findOnNowProgram().getProgramId());
						state.putString("selectedChannel", channelId);
						state.putBoolean("playvideo", true);
						state.putInt("PRESSED_PROGRAM_POSITION", chPos);
						if (ParentalControl.getInstance().checkLevel(channelMedia.getAgeRating()) == 0) {
							showParentalPin(pendingChannelIndex, getState());
						} else if (ParentalControl.getInstance().checkChannels(channelId) == 0) {
							showParentalPin(pendingChannelIndex, getState());
						} else {
							prepareProgramData(channelView, channelId, channelSchedule.findOnNowProgram(), state, true);
						}
					}
					pendingChannelIndex = -1;
					scrollToChannel = true;
					break;
			}
		}

		super.onResult(tag, data);
	}

	/**
	 * Turns the favorites filter off when it is on but the filtered channel list is empty,
	 * then syncs the favorites icon in the menu.
	 */
	private void updateFavoritesState() {
		// Example: favorites on and a filtered page of 0 channels. The filter is switched off, the
		// icon follows, and the page is cleared so the next load check fetches the full list.
		Boolean menuFavState = AuthData.loadCurrent().getFavoritesEnabled();
		MvpPage page = (MvpPage) channelFeed.getValue();
		if (page != null && page.getSize() == 0 && menuFavState) {
			AuthData.loadCurrent().setFavoritesEnabled(false);
			setFavoritesMenuState(false);
			channelFeed.setValue(null);
		} else {
			setFavoritesMenuState(menuFavState.booleanValue());
		}
	}

	public void setRemoteFlag(boolean show) {
		// Stored so onCreateView can restore the remote icon state.
		savedState.putBoolean("REMOTE_FLAG_STATE", show);
		MainActivity activ = (MainActivity) getActivity();
		if (activ != null) {
			activ.setRemoteIconActive(show);
		}
	}

	private void selectChannelByLineupId(int lineupId) {
		// Picks the row for a line-up number. Items are assumed sorted by line-up. An exact match
		// is "found". Otherwise the row before the first higher number is used, or row 0 if the
		// first is already higher, and the last row if none is higher. Example: line-ups 101, 105,
		// 110. 105 gives row 1, found. 107 gives row 1, not found. 50 gives row 0. 200 gives row
		// 2.
		MvpPage page = (MvpPage) channelFeed.getValue();
		if (page != null) {
			 pendingChannelIndex = page.getCurrentPage()-1;
			 pendingChannelFound = false;
			// we want to see if we can find it first. If for some reason this does not work
			// we will return the last entry
			boolean wasFound = false;

			for (int i = 0; i < page.getCurrentPage() && !wasFound; i++) {
				Video channelMedia = (Video) page.getItem(i);
				if (channelMedia != null && channelMedia.getLineUpId() == lineupId) {
					pendingChannelIndex = i;
					pendingChannelFound = true;
					wasFound = true;
				 } else if (channelMedia != null && channelMedia.getLineUpId() > lineupId) {
					if (((Video) page.getItem(0)).getLineUpId() > lineupId) {
						pendingChannelIndex = 0;
					} else {
						pendingChannelIndex = i - 1;
					}
					wasFound = true;
				}
			}
			scrollToChannel(pendingChannelIndex, pendingChannelFound);
		}
	}

	private void scrollToChannel(final int position, final boolean highlight) {
		// Posted so it runs after pending layout. The overshoot direction follows whether the
		// target is above or below the first visible row.
		cancelAnimations();
		scrollRunnable = new Runnable() {
			public void run() {
				int animId;
				if (channelLayoutManager.findFirstVisibleItemPosition() > position) {
					animId = R.anim.overshot_animation_up;
				} else if (channelLayoutManager.findFirstVisibleItemPosition() < position) {
					animId = R.anim.overshot_animation_down;
				} else {
					animId = R.anim.animation_static;
				}

				overshootAnimation = AnimationUtils.loadAnimation(getActivity(), animId);
				overshootAnimation.setAnimationListener(new Animation.AnimationListener() {
					View itemView = null;
					int lastColor;

					public void onAnimationStart(Animation animation) {
					}
					public void onAnimationEnd(Animation animation) {
						// The flash runs only when the target really became the first visible row.
						// Child 0 is then faded to magenta and back, 700 ms each way, from its
						// current ColorDrawable color, and is restored to that color on cancel.
						if (highlight) {
							if (channelLayoutManager.findFirstVisibleItemPosition() != position) {
								DebugLog.logDebug("LiveTvFragment", "::onAnimationEnd the first visible position is not the one we want.");
								return;
							}
							itemView = channelList.getChildAt(0);
							Drawable background = itemView.getBackground();
							if (background != null && background instanceof ColorDrawable) {
								lastColor = ((ColorDrawable) background).getColor();
							}

							int endColor = ContextCompat.getColor(getContext(), R.color.magenta);

							flashAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), lastColor,
									endColor);

							flashAnimator.setDuration(700);
							flashAnimator.setRepeatCount(1);
							flashAnimator.setRepeatMode(ValueAnimator.REVERSE);
							// setCurrentFraction exists only from API 22. There the flash starts
							// 10% into its run.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
								flashAnimator.setCurrentFraction(0.1f);
							}
							flashAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
								public void onAnimationUpdate(ValueAnimator animator) {
									itemView.setBackgroundColor((Integer) animator.getAnimatedValue());
								}
							});
							flashAnimator.addListener(new Animator.AnimatorListener() {
								public void onAnimationStart(Animator animation) {
								}

								public void onAnimationEnd(Animator animation) {
								}

								public void onAnimationCancel(Animator animator) {
									itemView.setBackgroundColor(lastColor);
								}

								public void onAnimationRepeat(Animator animation) {
								}
							});
							flashAnimator.start();
						}
					}
					public void onAnimationRepeat(Animation animation) {

					}
				});

				channelList.startAnimation(overshootAnimation);
				// The scroll is skipped when the target is already the first visible row.
				if (channelLayoutManager.findFirstVisibleItemPosition() != position) {
					channelLayoutManager.scrollToPositionWithOffset(position, 0);
				}

			}
		};

		channelList.post(scrollRunnable);

	}

	public int indexOfChannel(MvpPage<Video> mvp, String channelId) {
		// Scans the first getCurrentPage() items and keeps the last match. Returns 0 when nothing
		// matches or mvp is null.
		int chPos = 0;
		if (mvp != null) {
			for (int index = 0; index < mvp.getCurrentPage(); index++) {
				if (mvp.getItem(index) != null && mvp.getItem(index).getContentId().equals(channelId)) {
					chPos = index;
				}
			}
		}
		return chPos;
	}

	private void refreshFavorites() {
		// Non-manual: an empty favorites list with the filter off stays silent here.
		toggleFavorites(false);
	}

	/**
	 * Toggles the favorites filter and reloads the channels.
	 */
	private void toggleFavorites(boolean manual) {
		// Offline only shows a toast. With a favorites list, the filter flips unless that list is
		// empty and the filter is off. Without a list, the filter is forced off. Any change shows
		// the loading view and reloads the channels.
		if (!AppUtils.isNetworkAvailable()) {
			showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
		} else {
			MvpObject2 mvp = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.favorites"));
			ChannelList page = (ChannelList) mvp.getValue();
			if (page != null) {
				if (page.size() == 0 && !AuthData.loadCurrent().getFavoritesEnabled()) {
					if (manual) {
						showToast(MainApp.getAppResources().getString(R.string.fav_error_msg));
					}

				} else {
					AuthData.loadCurrent().setFavoritesEnabled(!AuthData.loadCurrent().getFavoritesEnabled());
					setFavoritesMenuState(AuthData.loadCurrent().getFavoritesEnabled());
					setLoadingState(true);
					this.pendingTask = TaskGetTvChannels.getInstance(this);
					this.pendingTask.execute();
				}
			} else {
				AuthData.loadCurrent().setFavoritesEnabled(false);
				setFavoritesMenuState(false);
				setLoadingState(true);
				this.pendingTask = TaskGetTvChannels.getInstance(this);
				this.pendingTask.execute();
			}
		}
	}

	@Override
	public void onFinished(Object task, String reason) {
		// On "error", anonymous users are sent to login. For any other reason, an empty favorites
		// list turns the filter off, marks refreshPending and reloads.
		if (reason.equals("error")) {
			if (AuthData.loadCurrent().getAnonymous()) {
				Bundle data = new Bundle();
				data.putBoolean("PARAM_WAIT_FOR_CHANNELS", true);
				getNavigator().startActivityWithCallback(AuthFragment.class, "AuthFragment", data, this);
			}
		} else {
			MvpObject2 mvp = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.favorites"));
			ChannelList page = (ChannelList) mvp.getValue();
			if (page != null && page.size() == 0) {
				refreshPending = true;
				AuthData.loadCurrent().setFavoritesEnabled(false);
				setFavoritesMenuState(false);
				pendingTask = TaskGetTvChannels.getInstance(this);
				pendingTask.execute();
			}
		}
	}

	public void setLoadingState(boolean loading) {
		// Spinner and channel list swap visibility. onResult turns loading off when pendingTask
		// finishes.
		getContentHolder().setVisibility(R.id.item_loading, loading ? View.VISIBLE : View.GONE);
		getContentHolder().setVisibility(R.id.epg_channel_list, loading ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onStarted(Object task, String reason) {
		// no actions
	}

	@Override
	public void onReset() {
		// no actions
	}

	public void refreshDay() {
		// Null adapter and holder select index 0, today, and invalidate dayAdapter.
		onDayClick(null, null);
	}

	/**
	 * Select day
	 * @param adapter
	 * @param holder
	 */
	public void onDayClick(CellAdapter adapter, MvpViewHolder holder) {
		// The new day is now plus index days, keeping the current time of day. Example: cell 2 at
		// 14:00 gives 14:00 two days ahead. Only index 0 scrolls the list back to now.
		int index = (holder != null) ? holder.getPosition() : 0;

		Calendar newDate = Calendar.getInstance();
		newDate.add(Calendar.DATE, index);
		selectedDate.setTime(newDate.getTime());
		getState().putLong("selectedDate", selectedDate.getTimeInMillis());
		if (adapter != null) {
			adapter.invalidateData();
		} else {
			dayAdapter.invalidateData();
		}
		EpgChannelsList list = (EpgChannelsList) contentHolder.findView(R.id.epg_channel_list);
		list.updateProgramsDate(selectedDate.getTime());

		// if current day refresh timeline position & programs
		updateTimeline();
		if (index == 0) {
			list.scrollToNow();
		}
	}

	@Override
	public boolean onItemTouchId(CellAdapter cellAdapter, View cellItem, MvpViewHolder holder,
			MotionEvent event, int id) {
		// Touch and click events by view id are handed to CellEventDispatcher with this fragment
		// as target.
		return CellEventDispatcher.dispatchTouchId(this, cellAdapter, cellItem, holder, event, id);
	}

	@Override
	public void onItemClickId(CellAdapter cellAdapter, View cellItem, MvpViewHolder holder, int id) {
		CellEventDispatcher.dispatchClickId(this, cellAdapter, cellItem, holder, id);

	}


	private void setPendingDetails(Object details) {
		// Holds the last result handed to onResult(Task, boolean), errors included, once the
		// activity is present.
		this.pendingDetails = details;
	}
}
