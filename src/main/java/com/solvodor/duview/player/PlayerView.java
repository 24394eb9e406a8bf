/*
 * Hosts the video picture and the overlays drawn on top of it: a loading indicator, a control bar
 * with progress and remaining time, and a mini guide of live channels. It relays events between
 * the shared PlayerController and a VideoPlayerListener. playMedia or playMediaWithStart stores
 * the item and hands it, together with this view, to the controller. The controller then calls
 * back into startPlayer, onVideoSizeChanged, updateProgress, onCompletion and onPlayerError. The
 * mini guide is built by updateMiniEpgView from a cached channel page, with per-channel schedules
 * fetched by tasks. Those task results, the parental PIN checks and the sign-in result all come
 * back through the two onResult overloads. setPlayerListener must run before the control bar is
 * shown or the view is attached, because it is where the control views are looked up.
 */
package com.solvodor.duview.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PlayerPagerFragment;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;
import com.solvodor.duview.ui.listeners.SwipeListener;
import com.solvodor.duview.ui.watchnow.CustomProgressBar;
import com.solvodor.duview.ui.watchnow.EpgChannelsList;
import com.solvodor.duview.ui.watchnow.EpgProgramsList;
import com.solvodor.duview.ui.watchnow.EpgProgramsTask;
import com.solvodor.duview.ui.watchnow.TaskGetTvChannels;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;
import com.solvodor.duview.utils.TaggedLock;
import com.obmelia.android.exoplayer.source.BehindLiveWindowException;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * One object serves as the surface, seek bar, async task, list cell and shared-config observer
 * callback, so each callback below must tell its sources apart by key, identity or type.
 */
public class PlayerView
		extends RelativeLayout
		implements
		// Surface
		SurfaceHolder.Callback,
		// texture
		TextureView.SurfaceTextureListener,
		// seekbar
		SeekBar.OnSeekBarChangeListener,
		// async response
		ResultListener, ResultCallback2,
		// list
		CellListener,
		// player info
		Observer {
	/**
	 * Static copies of the DebugLog switches, read once when the class loads, so later changes in
	 * DebugLog do not reach this class.
	 */
	public static boolean			debugLogging	= DebugLog.debugLogging;
	public static boolean			debugTrace		= DebugLog.featureFlags;
	public static boolean			debugExtra		= false;

	public static final String						TAG						= PlayerView.class
			.getSimpleName();
	private VideoPlayerListener						playerListener;

	/**
	 * Starts as the controller singleton; destroyPlayer sets it to null, and attachPlayer and
	 * startPlaybackSession fetch the instance again.
	 */
	private PlayerController						mvpPlayer				= PlayerController
			.getInstance();

	/**
	 * Set and cleared only by the SurfaceHolder callbacks; the picture is rendered through the
	 * TextureView surface instead.
	 */
	private SurfaceHolder							surfaceHolder;
	private TextureView 							textureView;
	/**
	 * Created in onSurfaceTextureAvailable and released in onSurfaceTextureDestroyed, so
	 * getSurfaceView returns null before the texture exists and after it is gone.
	 */
	private Surface									videoSurface;
	private View									loadingView;
	private View									controlsView;
	private View									progressView;
	private View									controlsTopBar;
	private TextView								remainingDurationView;
	private ViewGroup								rootView;
	private View									bodyView;
	/**
	 * Padding of the body view as inflated, kept so showBorder can restore it after setting it to
	 * zero.
	 */
	private Rect 									bodyPadding				= new Rect();

	private Rect									tempBounds				= new Rect(0, 0, 0,
																							0);
	/**
	 * Delay before the control bar hides itself after being shown or after the channel list
	 * scrolls.
	 */
	private int										hideDelayMillis			= 5000;
	private final Runnable hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			// Each time the controls are shown this runnable is posted again. Removing any
			// pending copy here means the one that fires hides the controls and nothing else
			// is left queued.
			mainHandler.removeCallbacks(hideControlsRunnable);
			showControlBar(false);
		}
	};

	/**
	 * Shared formatters handed to AppUtils.formatTime in updateProgress; the hour format is chosen
	 * once the remaining time reaches one hour.
	 */
	public static final SimpleDateFormat	MINUTES_SECONDS_FORMAT	= new SimpleDateFormat(
			"mm:ss");
	public static final SimpleDateFormat	HOURS_FORMAT			= new SimpleDateFormat(
			"hh:mm:ss");

	/**
	 * Passed to the controller as its render-pending flag each time a playback session starts.
	 */
	private boolean bookmarked;

	/**
	 * Wall-clock window of a live programme; when both ends are above zero, updateProgress
	 * measures progress against the current time instead of the player position.
	 */
	private long 						playbackStartMillis;
	private long 						playbackEndMillis;

	/**
	 * Empty bundle passed to onVideoError when the error dialog's negative button is pressed
	 * outside PlayerActivity.
	 */
	private Bundle							dialogArgs				= new Bundle();

	private boolean 						selfVisible 			= true;
	private ReentrantLock					lock 					= new TaggedLock();

	private final Object 					monitor 				= new Object();
	/**
	 * True while the user drags the seek bar, so updateProgress drops player ticks instead of
	 * moving the thumb under the finger.
	 */
	private boolean 						isSeeking				= false;

	private boolean 						isPrepared 				= false;

	/**
	 * Pixel value of the player_controls_thumb_sensitive dimension, truncated to an int in
	 * initView.
	 */
	private int thumbSensitivity			= 0;

	public boolean isProgramMode() {
		return isProgram;
	}

	public void setIsProgram(boolean isProg) {
		isProgram = isProg;
	}

	/**
	 * Selects which refresh update() runs, the mini guide or the plain title view; buildAuthData
	 * overwrites it from the shared program name.
	 */
	private boolean 						isProgram				= false;
	/**
	 * Row of the channel chosen in the mini guide, copied from selectedIndex by playProgram.
	 */
	private int                             selectedPosition		= -1;

	public int getPosition() {
		return selectedPosition;
	}

	public void setPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
	}

	/**
	 * Linear scan comparing each channel's content id with channelId. When there is no list or no
	 * match, it returns 0, so the first row is used; for ids [a, b, c] and "c", it returns 2.
	 */
	public int findChannelPosition(String channelId) {
		if (channelList != null) {
			for (int i = 0; i < channelList.getSize(); i++) {
				if (channelList.getItem(i).getContentId().equals(channelId)) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Code-built instance; always inflates the layout and subscribes to the shared config.
	 */
	public PlayerView(Context context) {
		super(context);
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "ctor");
		}
		initView(context);
	}

	public PlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor, initView is skipped, so nothing is inflated or subscribed there.
		if (isInEditMode()) {
			// do nothing
		} else {
			if (debugLogging) {
				DebugLog.logDebugValue(TAG, this, "ctor");
			}
			initView(context);
		}

	}

	/**
	 * Bound to the main looper, so work posted from player threads reaches the views on the UI
	 * thread.
	 */
	private Handler 									mainHandler				= new Handler(Looper.getMainLooper());
	private boolean 									wasAttached 			= false;

	public void showToast(String mesage) {
		if (debugLogging) {
			DebugLog.logDebug(TAG, "showToast");
		}
		Toast.makeText(getContext(), mesage, Toast.LENGTH_LONG).show();
	}

	/**
	 * Acts only when the loading indicator is hidden. It first syncs the play and pause icons with
	 * the player state, and if isPlaying throws, it returns without touching the progress view.
	 */
	private void setProgressBarVisibility(final int visibility) {
		if (loadingView.getVisibility() == View.INVISIBLE) {
			if (debugLogging) {
				DebugLog.logDebug(TAG, "showProgressBar");
			}
			if (mvpPlayer != null) {
				try {
					boolean playing = mvpPlayer.isPlaying();
					manageButtonsState(playing);
				} catch (Exception ex) {
					return;
				}
			} else {
				manageButtonsState(false);
			}
			
			progressView.setVisibility(visibility);
			progressView.bringToFront();
		}
	}

	/**
	 * May be called from any thread; values are captured in finals and applied on the main thread.
	 * Nothing happens before setPlayerListener has found progressView, or while a seek drag is in
	 * progress.
	 */
	public void updateProgress(int position, int duration) {
		if (debugLogging) {
			DebugLog.logDebug(TAG, "updateProgressBar : progress: " + position + " / " + duration);
		}
		if (progressView != null && !isSeeking) {
			final int positionRun = position;
			final int durationRun = duration;
			mainHandler.post(() -> {
				int progress = positionRun;
				int max = durationRun;
				if (debugLogging) {
					DebugLog.logDebug(TAG, "updateProgressBar run method");
				}
				// On a SeekBar the player position and duration are used as given, and the
				// listener is registered again on each tick.
				if (progressView instanceof SeekBar) {
					((SeekBar) progressView).setMax(max);
					((SeekBar) progressView).setProgress(progress);
					((SeekBar) progressView).setOnSeekBarChangeListener(this);
				} else {
					// A live window overrides the player values. For example, with a window of
					// 10:00 to 11:00 and the clock at 10:15, progress is 900000 and max is 3600000
					// ms.
					if (playbackStartMillis > 0 && playbackEndMillis > 0) {
						long now = System.currentTimeMillis();
						progress = (int) (now - playbackStartMillis);
						max = (int) (playbackEndMillis - playbackStartMillis);
					}

					// Clamps progress so the bar stops at the end once the clock passes the
					// programme end, leaving zero remaining time.
					if (progress > max) {
						progress = max;
					}

					// Given a start time, the bar receives the date range and works from the clock
					// itself; otherwise it receives the position and max.
					if (playbackStartMillis != 0) {
						((CustomProgressBar) progressView).setDateRange(playbackStartMillis, playbackEndMillis);
					} else {
						((CustomProgressBar) progressView).setPositionRange(max, progress);
					}
				}

				// Remaining milliseconds, with max widened to long first. The progress bar stays
				// visible only while some time is left.
				long diff = ((long) max - progress);
				setProgressBarVisibility((diff > 0) ? View.VISIBLE : View.INVISIBLE);
				if (remainingDurationView != null) {
					if (diff == 0) {
						remainingDurationView.setVisibility(View.INVISIBLE);
					} else {
						// Splits the remaining time into parts. For example, 3725000 ms gives 1
						// hour, 2 minutes and 5 seconds, shown as "-1:02:05"; 125000 ms has no
						// hour part and shows as "-02:05".
						int hours = (int) (diff / (60 * 60 * 1000));
						int minutes = (int) ((diff - hours * 60 * 60 * 1000L) / (60 * 1000));
						int seconds = (int) (diff - (60 * 60 * 1000L * hours) - (minutes * 1000 * 60)) / 1000;
						String time = (hours > 0) ? String.format("%1d:%02d:%02d", hours, minutes, seconds) : String.format("%02d:%02d",
								minutes, seconds);
						String test = AppUtils.formatTime(diff, (hours > 0) ? HOURS_FORMAT
								: MINUTES_SECONDS_FORMAT);
						String text = "-" + time;

						remainingDurationView.setVisibility(View.VISIBLE);
						remainingDurationView.setText(text);
					}
				}
			});
		}
	}

	/**
	 * Weak so this view does not keep an activity alive. initView starts it empty, so get()
	 * returns null until setActivity(Activity) runs; readers cast the result to MainActivity.
	 */
	private WeakReference<Activity> activityRef;

	public void setActivity(Activity activity) {
		activityRef = new WeakReference<Activity>(activity);
	}

	/**
	 * Row clicked in the mini guide, stored before the play or PIN path so that playProgram can
	 * record it after either one.
	 */
	private int	selectedIndex = -1;

	/**
	 * Inflates player_view into this layout and wires the texture listener. It records the body
	 * padding and subscribes to the shared config, so update() runs whenever that config notifies.
	 */
	public void initView(Context context) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "init");
		}
		activityRef = new WeakReference<Activity>(null);
		// Dimension converted to pixels and truncated toward zero.
		thumbSensitivity = (int) (context.getResources().getDimension(R.dimen.player_controls_thumb_sensitive));

		rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.player_view, this);
		textureView = (TextureView) rootView.findViewById(R.id.player_surface);
		textureView.setSurfaceTextureListener(this);

		if (debugLogging) {
			DebugLog.logDebug(TAG, "\t\tsurfaceCreated: init playerView=" + this);
		}
		loadingView = rootView.findViewById(R.id.player_loading);

		bodyView = rootView.findViewById(R.id.player_body_view);
		bodyPadding.left = bodyView.getPaddingLeft();
		bodyPadding.right = bodyView.getPaddingRight();
		bodyPadding.top = bodyView.getPaddingTop();
		bodyPadding.bottom = bodyView.getPaddingBottom();

		PlayerController.getSharedConfig().addObserver(this);
	}

    /**
     * Besides storing the listener, this is where the progress view, remaining-time label and
     * controls are looked up; each starts invisible.
     */
    public void setPlayerListener(VideoPlayerListener listener) {
		if (debugLogging) {
			DebugLog.logDebug(TAG, "setPlayerListener");
		}
		playerListener = listener;

		progressView = findViewById(R.id.media_seekbar);
		progressView.setVisibility(View.INVISIBLE);
		remainingDurationView = (TextView) findViewById(R.id.media_remaining_duration);
		remainingDurationView.setVisibility(View.INVISIBLE);

		controlsView = findViewById(R.id.player_controls);
		controlsView.setVisibility(View.INVISIBLE);

	}

	/**
	 * Changes nothing while the loading indicator is showing. Otherwise exactly one of pause and
	 * play is visible: pause while playing, play while stopped.
	 */
	public void manageButtonsState(boolean isPlaying) {
		if (debugLogging) {
			DebugLog.logDebug(TAG, "manageButtonsState");
		}
		if (loadingView.getVisibility() == View.INVISIBLE) {
			View pauseIcon = findViewById(R.id.player_pause);
			View playIcon = findViewById(R.id.player_play);
			if (pauseIcon != null) {
				pauseIcon.setVisibility(isPlaying ? VISIBLE : GONE);
			}

			if (playIcon != null) {
				playIcon.setVisibility(isPlaying ? GONE : VISIBLE);
			}
		}
	}

	/**
	 * Gives both icons the same visibility, unlike manageButtonsState; playMediaWithStart uses it
	 * to hide both while an item loads.
	 */
	public void setPlayPauseVisibility(boolean visible) {
		View pauseIcon = findViewById(R.id.player_pause);
		View playIcon = findViewById(R.id.player_play);
		if ((pauseIcon == null) || (playIcon == null)) {
			return;
		}
		pauseIcon.setVisibility(visible ? VISIBLE : GONE);
		playIcon.setVisibility(visible ? VISIBLE : GONE);

	}

	/**
	 * Only stores the window; updateProgress reads it on its next tick.
	 */
	public void setPlaybackWindow(long startMillis, long endMillis) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "ctor");
		}
		this.playbackStartMillis = startMillis;
		this.playbackEndMillis = endMillis;
	}

	/**
	 * Requests are ignored unless the loading indicator is hidden and the controller holds a
	 * prepared media player, so the bar cannot appear over a loading screen.
	 */
	public void showControlBar(boolean visible) {
		if (debugLogging) {
			DebugLog.logDebug(TAG, "showControlBar");
		}
		if (loadingView.getVisibility() == View.INVISIBLE && mvpPlayer != null && mvpPlayer.getMediaPlayer() != null && mvpPlayer.isPrepared()) {
			setControlBarVisibility(visible);
		}
	}

	/**
	 * The three detail views follow showDetails even when showControlBar ignored the request.
	 */
	public void showControlsAndDetails(boolean showControls, boolean showDetails) {
		showControlBar(showControls);
		int codBatii = showDetails ? View.VISIBLE : View.INVISIBLE;
		controlsView.findViewById(R.id.player_item_details_placeholder).setVisibility(codBatii);
		controlsView.findViewById(R.id.player_item_details).setVisibility(codBatii);
		controlsView.findViewById(R.id.player_item_image_layout).setVisibility(codBatii);
	}

	/**
	 * Drops the pending auto-hide and the list scroll listener, so neither fires into a detached
	 * view.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mainHandler.removeCallbacks(hideControlsRunnable);
		if (channelRecyclerView != null) {
			channelRecyclerView.removeOnScrollListener(epgScrollListener);
		}
	}

	/**
	 * Re-arms the auto-hide that onDetachedFromWindow removed, if the controls were left visible.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (controlsView.getVisibility() == View.VISIBLE) {
			mainHandler.postDelayed(hideControlsRunnable, hideDelayMillis);
		}
	}

	/**
	 * When showing, it first refreshes the progress from the player. If the player is not prepared
	 * or throws, 0 and 0 are used, which makes the remaining time zero, so the progress bar and
	 * label hide.
	 */
	private void setControlBarVisibility(boolean visible) {

		if (visible) {
			int progress = 0;
			int duration = 0;
			try {
				if (mvpPlayer.isPrepared()) {
					progress = (int) mvpPlayer.getMediaPlayer().getCurrentPosition();
					duration = (int) mvpPlayer.getMediaPlayer().getDuration();
				}
			} catch (Exception ex) {
				DebugLog.logDebug(TAG, "get position exception");
			}
			updateProgress(progress, duration);
		}

		controlsView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		controlsView.bringToFront();
				
		// Removing before posting leaves one pending hide, timed from the latest show.
		if (visible) {
			mainHandler.removeCallbacks(hideControlsRunnable);
			mainHandler.postDelayed(hideControlsRunnable, hideDelayMillis);
		}
	}

	public boolean isControlBarVisible() {
		if (debugLogging) {
			DebugLog.logDebug(TAG, "isControlBarVisible");
		}
		return (controlsView.getVisibility() == View.VISIBLE);
	}

	public PlayerController getMvpPlayer() {
		return mvpPlayer;
	}

	/**
	 * Shared by all lists: 2 dp on every side, converted to pixels once from the first list's
	 * display metrics and cached in this single static instance.
	 */
	private static RecyclerView.ItemDecoration channelSpacingDecoration = new RecyclerView.ItemDecoration() {
		private float	spacingDp = 2f;
		private int		spacingPx = 0;

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			if (spacingPx == 0) {
				spacingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
						parent.getContext().getResources().getDisplayMetrics());
			}
			outRect.set(spacingPx, spacingPx, spacingPx, spacingPx);
		}
	};

	// pads the first and last items so they can be scrolled to the vertical center
	private static RecyclerView.ItemDecoration verticalCenterDecoration = new RecyclerView.ItemDecoration() {
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			// Views being removed report -1 and get no extra offset.
			int position = parent.getChildAdapterPosition(view);
			if (position == -1) {
				return;
			}
			int dividerSize = 0;
			boolean first = (position == 0);
			boolean last = (state.getItemCount() > 0) && (position == state.getItemCount() - 1);

			// Half the free height goes above the first row and below the last. With a 600 px list
			// and a 100 px row, the offset is 250 px, so either end row can sit in the middle.
			if (first || last) {
				int listHeight = parent.getHeight();
				int itemHeight = view.getHeight();
				dividerSize = (listHeight - itemHeight) / 2;

				outRect.top = first ? dividerSize : 0;
				outRect.bottom = last ? dividerSize : 0;
			}

		}
	};

	/**
	 * Rebuilds the guide from storage. When no feed URL was set, the filtered-channels config
	 * value is used. Nothing is built unless the storage already holds a value for that URL.
	 */
	public void updateMiniEpgView() {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "updateMiniEpgView");
		}
		// get live channels and draw them
		if (feedUrl == null || feedUrl.isEmpty()) {
			feedUrl = AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels");
		}
		epgRepository = MvpObjectStorage.MVP_OBJECT_STORAGE.getTemporary(feedUrl);
		if (epgRepository != null && epgRepository.getValue() != null) {
			if(channelList != null) channelList = null;
			channelList = (MvpPage<Video>) epgRepository.getValue();

			// Channel map used later in onItemChanged to resolve each row's channel image URL.
			channelsMap = (Map) MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map")).getValue();
			// When the stored value holds no channel page, the channels are loaded in the
			// background. The result arrives in onResult through channelsLoadTask.
			if (channelList == null) {
				// create and start one
				channelsLoadTask = TaskGetTvChannels.getInstance(this);
				channelsLoadTask.execute();
			}

			programLayout = (RelativeLayout) findViewById(R.id.player_program_layout);

			// Refreshes the title, description, image and playback window from the shared config
			// before the list is set up.
			updateView();

			channelRecyclerView = (RecyclerView) findViewById(R.id.epg_channel_list);

			if (channelRecyclerView != null) {
				// A fresh layout manager is installed on every rebuild.
				channelRecyclerView.setLayoutManager(new MiniEpgCenterZoomLayoutManager(getContext()));
				channelRecyclerView.setHasFixedSize(true);

				// Removing before adding keeps repeated rebuilds from stacking decorations and
				// doubling the spacing.
				channelRecyclerView.removeItemDecoration(channelSpacingDecoration);
				channelRecyclerView.removeItemDecoration(verticalCenterDecoration);
				channelRecyclerView.addItemDecoration(channelSpacingDecoration);
				channelRecyclerView.addItemDecoration(verticalCenterDecoration);

				if (channelRecyclerView != null) {
					setupEpgList(channelRecyclerView);

					if (programLayout != null) {
						// Swiping right on the programme panel slides the channel list back to x =
						// 0 and moves the panel off to the left, hiding it once the animation
						// ends. The swipe is ignored unless the list is currently invisible.
						SwipeListener swipeListener = new SwipeListener(getContext()) {
							@Override
							public void onSwipeRight() {
								if (channelRecyclerView.getVisibility() != View.INVISIBLE) {
									DebugLog.logDebug(TAG, "::onSwipeRight::return");
									return;
								}

								channelRecyclerView.setVisibility(View.VISIBLE);
								channelRecyclerView.animate().translationX(0f).setListener(null);
								programLayout.animate().translationX(-programLayout.getWidth()).setListener(new AnimatorListenerAdapter() {
											@Override
											public void onAnimationEnd(Animator animation) {
												programLayout.setVisibility(INVISIBLE);
											}
										});
							}
						};
						programLayout.setOnTouchListener(swipeListener);
						// Removing first keeps one copy of the scroll listener however often the
						// guide is rebuilt.
						channelRecyclerView.removeOnScrollListener(epgScrollListener);
						channelRecyclerView.addOnScrollListener(epgScrollListener);
					}
				}
			}
		}
	}

	/**
	 * Cached object holding the channel page for feedUrl; onResult stores a freshly loaded page
	 * into it.
	 */
	private MvpObject2								epgRepository			= null;
	private MvpRecyclerAdapter						epgAdapter;
	private Map<String, Video>						channelsMap;
	private MvpPage<Video>							channelList;

	private com.solvodor.duview.model.ChannelSchedule currentEpg;

	private TaskGetTvChannels						channelsLoadTask;
	/**
	 * Matched by identity in onResult to recognise the PIN check response.
	 */
	private Task pinVerificationRequest;
	private Dialog									parentalDialog;

	/**
	 * Stores the player activity whose dismiss() runs before parental PIN checks and before the
	 * PIN dialog opens.
	 */
	public void setActivity(PlayerActivity activity) {
		hostActivity = activity;
	}

	/**
	 * Builds the channel adapter with this view as its cell listener. The row count comes from
	 * channelList, so the list must already be loaded. The guide starts scrolled to the channel
	 * whose id equals the shared media id.
	 */
	private void setupEpgList(RecyclerView epgRecyclerView) {
		if (epgRecyclerView != null) {
			final RecyclerView recyclerView = epgRecyclerView;
			final int channel;
			String mid = PlayerController.getSharedConfig().getMediaId();
			channel = findChannelPosition(mid);
			if (channel == -1) {
				destroyPlayer();
			}
			epgAdapter = new MvpRecyclerAdapter(Video.class, this);
			epgAdapter.setCount(Integer.valueOf(channelList.getSize()));
			epgAdapter.setSizes(new int[] { R.id.player_item_image_holder, R.id.player_item_title, R.id.player_item_description });
			epgAdapter.setUserData(this);


			// Swiping left on the channel list slides it off to the left and shows the programme
			// panel. After the animation, the hidden list is scrolled back to the playing channel,
			// ready for the next time it is shown. The swipe is ignored unless the panel is
			// currently invisible.
			SwipeListener swipeListener = new SwipeListener(getContext()) {
				@Override
				public void onSwipeLeft() {
					if (programLayout.getVisibility() != View.INVISIBLE) {
						DebugLog.logDebug(TAG, "::onSwipeLeft::return");
						return;
					}

					channelRecyclerView.animate().translationX(-channelRecyclerView.getWidth()).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							channelRecyclerView.setVisibility(INVISIBLE);
							channelRecyclerView.getLayoutManager().scrollToPosition(channel);
						}
					});
					programLayout.setVisibility(VISIBLE);
					programLayout.animate().translationX(0f).setListener(null);
				}
			};
			channelRecyclerView.setOnTouchListener(swipeListener);
			recyclerView.setAdapter(epgAdapter);
			// Posted so the scroll runs after the adapter is attached and the list has been laid
			// out.
			post(() -> {
				channelRecyclerView.getLayoutManager().scrollToPosition(channel);
			});
		}
	}

	/**
	 * Shows exactly one of the channel list and the programme panel; the detail views follow the
	 * panel.
	 */
	protected void setEpgVisibility(RecyclerView channelRecyclerView, RelativeLayout programLayout, boolean channelVisible) {
		int channelsVisible = channelVisible ? View.VISIBLE : View.INVISIBLE;
		int programVisible = channelVisible ? View.INVISIBLE : View.VISIBLE;
		channelRecyclerView.setVisibility(channelsVisible);
		programLayout.setVisibility(programVisible);

		controlsView.findViewById(R.id.player_item_details_placeholder).setVisibility(programVisible);
		controlsView.findViewById(R.id.player_item_details).setVisibility(programVisible);
		controlsView.findViewById(R.id.player_item_image_layout).setVisibility(programVisible);
	}

	@Override
	public void onItemSelected(CellAdapter adapter, int position) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "onListItemsCountChanged");
		}
	}

	@Override
	public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "onListItemViewTouch");
		}
		return false;
	}

	private Video				selectedMedia;
	private ProgramInfo			selectedProgram;

	/**
	 * Any of the three row children starts the selected channel. Today's schedule for that channel
	 * is read from temporary storage, and a click does nothing while the schedule or its current
	 * programme is missing.
	 */
	@Override
	public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "onListItemViewClick");
		}
		int id = view.getId();

		switch (id) {
			case R.id.player_item_description :
			case R.id.player_item_image_holder :
			case R.id.player_item_title :
				String channelId = channelList.getItem(holder.getPosition()).getContentId();
				Date currentDate = new Date();
				currentEpg = (com.solvodor.duview.model.ChannelSchedule) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(channelId, currentDate))).getValue();
				selectedMedia = channelList.getItem(holder.getPosition());
				if (currentEpg != null) {
					selectedProgram = currentEpg.getCurrentProgram();
					if (selectedProgram != null) {
						// Plays directly only when both the channel check and the age-rating check
						// return nonzero; a zero from either opens the PIN dialog, and a correct
						// PIN leads to playProgram from onResult.
						if ((ParentalControl.getInstance().checkChannels(selectedProgram.getChannelId()) != 0)
								&& (ParentalControl.getInstance().checkLevel(selectedMedia.getAgeRating()) != 0)) {
							selectedIndex = holder.getPosition();
							playProgram(selectedMedia, selectedProgram);
						} else {
							if(hostActivity != null) {
								hostActivity.dismiss();
							}
							selectedIndex = holder.getPosition();
							showParentalDialog();
						}
					}
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Binds a row. With no cached schedule, it shows the row's loader and starts an
	 * EpgProgramsTask tagged with the row position; onResult then refreshes just that row. Rows
	 * with a schedule but no current programme keep showing the loader.
	 */
	@Override
	public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "onListItemUpdateView");
		}
		String channelId = channelList.getItem(position).getContentId();
		Date currentDate = new Date();
		currentEpg = (com.solvodor.duview.model.ChannelSchedule) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(channelId, currentDate))).getValue();

		if (currentEpg == null) {
			holder.setVisibility(R.id.item_loading, View.VISIBLE);
			holder.setVisibility(R.id.body_view, View.INVISIBLE);
			// create cooler and start
			EpgProgramsTask epgListCooler = new EpgProgramsTask(this, channelId, currentDate, EpgChannelsList.totalWidth);
			epgListCooler.setTag(Integer.valueOf(position));
			epgListCooler.execute();
		} else {
			ProgramInfo currentProgram = currentEpg.getCurrentProgram();

			if (currentProgram == null) {
				holder.setVisibility(R.id.item_loading, View.VISIBLE);
				holder.setVisibility(R.id.body_view, View.INVISIBLE);
			} else {
				holder.setVisibility(R.id.item_loading, View.INVISIBLE);
				holder.setVisibility(R.id.body_view, View.VISIBLE);
				TextView titleView = (TextView) holder.findView(R.id.player_item_title);
				// Time range of the current programme, such as start " - " end, formatted with the
				// guide's time format.
				String consalidated = AppUtils.formatTime(currentProgram.getPublishedStart(), EpgProgramsList.timeFormat)
						+ " - " + AppUtils.formatTime(currentProgram.getPublishedEnd(), EpgProgramsList.timeFormat);
				TextView descriptionView = (TextView) holder.findView(R.id.player_item_description);
				String mid = PlayerController.getSharedConfig().getMediaId();
				// The channel now playing, matched by the shared media id, gets the highlight
				// colours and a highlighted image frame; every other row is reset, since recycled
				// rows may carry old colours.
				if (channelId.equals(mid)) {
					titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.regular_du_color));
					descriptionView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.regular_du_color));
					holder.setBackgroundResource(R.id.player_item_image_holder, R.drawable.button_style_margenta);
				} else {
					titleView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.white));
					descriptionView.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.light_gray));
					holder.setBackgroundResource(R.id.player_item_image_holder, R.drawable.button_style_white);
				}
				titleView.setText(currentProgram.getTitle());
				descriptionView.setText(consalidated);
				((MvpImageView) holder.findView(R.id.player_item_image)).setData(AppUtils.getImageUrl(channelsMap, currentProgram.getChannelId()));
			}
		}
	}

	/**
	 * Every row uses the same layout.
	 */
	@Override
	public int itemViewType(CellAdapter adapter, int position) {
		return R.layout.player_program_epg_list_row;
	}

	/**
	 * Handles the sign-in screen result and the parental PIN dialog result, told apart by state
	 * key; other keys are ignored.
	 */
	@Override
	public void onResult(final String stateKey, final Bundle args) {
		if (stateKey.equals("AuthFragment")) {
			MainActivity activity = (MainActivity) activityRef.get();
			boolean loggedIn = args.getBoolean("PARAM_LOGGED_IN", false);
			if (loggedIn) {
				// The level fetch answers later through onResult(Task, boolean); the check on the
				// next line uses whatever level is known now.
				ParentalControl.getInstance().fetchLevelWithCallback(this);
				// A zero level hides the owner's body view; otherwise the owning pager fragment
				// resets its player and reloads its adapter.
				if (ParentalControl.getInstance().checkLevel(currentMedia.getAgeRating()) == 0) {
					if (activity != null) {
						MvpFragment fragment = activity.getLifecycleHelper().getPlayerOwner();
						if (fragment instanceof PlayerPagerFragment) {
							((PlayerPagerFragment) fragment).setBodyViewVisibility(View.INVISIBLE);
						}
					}
				} else {
					MvpFragment fragment = activity.getLifecycleHelper().getPlayerOwner();
					if (fragment instanceof PlayerPagerFragment) {
						((PlayerPagerFragment) fragment).resetPlayer();
						((PlayerPagerFragment) fragment).reloadAdapter();
					}
				}
			} else {
				// Not signed in after the sign-in screen, so playback ends.
				destroyPlayer();
			}
		} else if (stateKey.equals("ParentalPinDialogView")) {
			// Reads the button id from the dialog's response key, falling back to RETURN_STATE,
			// and to 0 when neither key is present.
			int dialogState = args.getInt(ParentalPinDialog.responseKey, -1);
			if (dialogState == -1) {
				dialogState = args.getInt("RETURN_STATE", 0);
			}
			if (dialogState == R.id.button_pozitive) {
				String pin = args.getString(ParentalPinDialog.pinKey);
				// An empty PIN only shows a toast. Offline, the typed PIN is cleared and a toast
				// is shown. Otherwise the check runs in the background and its task is kept for
				// matching in onResult.
				if (AppUtils.isEmpty(pin)) {
					showToast("Field is empty");
				} else if (!AppUtils.isNetworkAvailable()) {
					ParentalPinDialog.getInstance().clearPin();
					showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
				} else {
					pinVerificationRequest = ParentalControl.getInstance().checkPin(pin, this);
				}
			} else if (dialogState == R.id.button_negative) {
				destroyPlayer();
			}
		}
	}

	/**
	 * Handles background task results. The parental level check is tested on its own, then the
	 * task is matched against the channel load, the schedule loads and the PIN check, in that
	 * order.
	 */
	@Override
	public void onResult(Task task, boolean success) {
		if (ParentalControl.getInstance().isLevelRequest(task)) {
			int allowLevel = ParentalControl.getInstance().checkLevel(currentMedia.getAgeRating());
			// Level zero hides the owner's body view, and any other level shows it, as long as the
			// activity is still reachable.
			if (allowLevel == 0) {
				MainActivity activity = (MainActivity) activityRef.get();
				if (activity != null) {
					MvpFragment fragment = activity.getLifecycleHelper().getPlayerOwner();
					if (fragment instanceof PlayerPagerFragment) {
						((PlayerPagerFragment) fragment).setBodyViewVisibility(View.INVISIBLE);
					}
				}
			} else {
				MainActivity activity = (MainActivity) activityRef.get();
				if (activity != null) {
					MvpFragment fragment = activity.getLifecycleHelper().getPlayerOwner();
					if (fragment instanceof PlayerPagerFragment) {
						((PlayerPagerFragment) fragment).setBodyViewVisibility(View.VISIBLE);
					}
				}
			}
		}
		// Stores the loaded channel page into the cached object for the feed URL and redraws every
		// row.
		if ((task == channelsLoadTask)) {
			if (task.isSuccessful()) {
				showToast(task.getErrorMessage());
			}

			if (feedUrl == null || feedUrl.isEmpty()) {
				feedUrl = AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels");
			}
			epgRepository = MvpObject2.getCached(feedUrl);
			channelList = (MvpPage<Video>) channelsLoadTask.getResult();
			epgRepository.setValue(channelList);
			epgAdapter.notifyDataSetChanged();
		} else if (task instanceof EpgProgramsTask) {
			// A successful schedule load refreshes only the tagged row. If the adapter was dropped by
			// playProgram, nothing is done.
			if (task.isSuccessful()) {
				if (epgAdapter != null)
					epgAdapter.notifyItemChanged(((Integer) task.getTag()).intValue());
			}
		} else if (task == pinVerificationRequest) {
			if (task.isSuccessful()) {
				HttpResponse result = (HttpResponse) task.getResult();
				int responseStatus = result.getStatusCode();
				// 200 means the PIN was accepted, 403 and 400 show the wrong-PIN message, and 401
				// shows the token dialog, but only if a PIN dialog was open. Any other status
				// leaves everything as it is.
				if (responseStatus == 200) {

					if ((parentalDialog != null)) {
						parentalDialog.dismiss();
					}
					// A PIN entered from the guide plays the channel chosen there. Otherwise a PIN
					// entered for the item already opened reveals the owner's body view and closes
					// the shared PIN dialog.
					if(selectedMedia != null && selectedProgram != null) {
						playProgram(selectedMedia, selectedProgram);
					} else if(currentMedia != null) {
						MainActivity activity = (MainActivity) activityRef.get();
						if (activity != null) {
							MvpFragment fragment = activity.getLifecycleHelper().getPlayerOwner();
							if (fragment instanceof PlayerPagerFragment) {
								((PlayerPagerFragment) fragment).setBodyViewVisibility(View.VISIBLE);
							}
						}
						ParentalPinDialog.getInstance().dismissDialog();
					}
				} else if (responseStatus == 403) {
					if ((parentalDialog != null)) {
						parentalDialog.dismiss();
					}
					showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));
				} else if (responseStatus == 400) {
					if ((parentalDialog != null)) {
						parentalDialog.dismiss();
					}
					showToast(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong));

				} else if (responseStatus == 401) { // TOKEN has expired
					if ((parentalDialog != null)) {
						parentalDialog.dismiss();
						showErrorDialog("", MainApp.getAppResources().getString(R.string.token_dialog_message), PlayerController.ErrorType.TOKEN);
					}
				}
			}
			((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
	}

	/**
	 * Builds a centred 300 by 200 dp dialog without a title. Its positive button leads to sign-in,
	 * its negative button reports the error to the listener, and cancelling destroys the player.
	 * Inside PlayerActivity, both buttons instead set exit flags, destroy the player and finish
	 * the activity.
	 */
	public void showErrorDialog(String dlgTitle, String dlgMsg, final PlayerController.ErrorType errorType) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "showErrorDialog");
		}
		int dialogWidth;
		int dialogHeight;

		final Dialog dialog = new Dialog(getContext());
		final Activity context = (Activity) getContext();

		String  dialogPositiveButtonText;
		String  dialogNegativeButtonText;
		final String title = dlgTitle;
		final String message = dlgMsg;
		dialogNegativeButtonText = getResources().getString(R.string.button_text_cancel);
		dialogPositiveButtonText = getResources().getString(R.string.pozitive_button_text_second);

		dialog.setCanceledOnTouchOutside(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, MainApp.getAppResources().getDisplayMetrics());
		dialogHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, MainApp.getAppResources().getDisplayMetrics());
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.CENTER;
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.setContentView(R.layout.error_dialog_message_view);
		TextView dlgTitleTewt = (TextView) dialog.findViewById(R.id.dlg_title);
		dlgTitleTewt.setText(title);
		dlgTitleTewt.setTypeface(ViewHelper.defaultTypeface);

		TextView dlgMsgTewt = (TextView) dialog.findViewById(R.id.dlg_message);

		dlgMsgTewt.setText(message);
		dlgMsgTewt.setTypeface(ViewHelper.defaultTypeface);
		dlgMsgTewt.setTextSize(15);

		// Matched on the enum name containing "token", in lower case. For such errors the negative
		// button reuses the usual positive text and the positive button becomes a login button.
		if ((errorType != null) && (errorType.toString().toLowerCase().contains("token"))) {
			dialogNegativeButtonText = getResources().getString(R.string.pozitive_button_text_second);
			dialogPositiveButtonText = getResources().getString(R.string.positive_button_text_login);
		}

		Button b2 = (Button) dialog.findViewById(R.id.item_button_pozitive);
		b2.setTypeface(ViewHelper.defaultTypeface);
		b2.setText(dialogPositiveButtonText);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (context != null) {
					Bundle data = new Bundle();
					PlayerInfo switchContext = PlayerController.getSharedConfig();
					// Inside the standalone player activity, the flags tell it why it closed, and
					// the positive button records that a dialog button caused it.
					if(context instanceof PlayerActivity) {
						((PlayerActivity)context).setClosedByTokenExpiry(true);
						((PlayerActivity)context).setClosedByDialogButton(true);
						destroyPlayer();
						context.finish();
						return;
					}
					// The sign-in screen receives the current content as JSON. In program mode it
					// is also told to wait for the channel list.
					data.putString("AUTH_DATA_AFTER_LOGIN", buildAuthData(switchContext, context).toString());
					if (isProgramMode()) {
						data.putBoolean("PARAM_WAIT_FOR_CHANNELS", true);
					}
					dialog.dismiss();
					destroyPlayer();
					((MainActivity) context).switchToAnonymous();
					// The sign-in page takes the bundle, so it can go back to this content after login.
					((MainActivity) context).startActivityAnimated(AuthFragment.class, "AuthFragment", data, true);
				}
			}
		});

		Button b3 = (Button) dialog.findViewById(R.id.item_button_negative);
		b3.setText(dialogNegativeButtonText);
		b3.setTypeface(ViewHelper.defaultTypeface);
		b3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(context instanceof PlayerActivity) {
					((PlayerActivity)context).setClosedByTokenExpiry(true);
					((PlayerActivity)context).setClosedByDialogButton(false);
					destroyPlayer();
					context.finish();
					return;
				}
				dialog.dismiss();
				destroyPlayer();
				playerListener.onVideoError(errorType, dialogArgs);
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				dialogInterface.dismiss();
				destroyPlayer();
			}
		});

		// The width, height and gravity are applied after show so they take effect on the shown
		// window.
		dialog.show();
		// Sets the width of error dialog:
		window.setAttributes(wlp);
		window.setLayout(dialogWidth, dialogHeight);

	}

	/**
	 * Builds the JSON handed to sign-in from the shared config and the current media. For a
	 * content id "x/y/123", mediaId is "123" and channelId is the full id. Any exception is
	 * swallowed and the keys added so far are returned. The shared config fields are reset once
	 * read.
	 */
	public JSONObject buildAuthData(PlayerInfo switchContext, Activity context) {
		MainActivity mainActivity = (MainActivity) context;
		JSONObject authData = new JSONObject();
		try {
			if(switchContext.getProgramName().equals("")) {
				isProgram = false;
			} else {
				isProgram = true;
			}
			authData.put("LINK_IS_PROGRAN_PARAM", isProgram);
			authData.put("mediaId", currentMedia.getContentId().substring(currentMedia.getContentId().lastIndexOf("/") + 1));
			authData.put("channelId", currentMedia.getContentId());
			authData.put("startDateTime", playbackStartMillis);
			switchContext.resetFields();


		} catch (Exception ex) {
		}
		return authData;
	}

	/**
	 * Shows a 300 dp square PIN dialog without background dimming. The positive button starts the
	 * PIN check, and the negative button only closes the dialog. Both restore immersive mode,
	 * since the dialog and keyboard can bring the system bars back.
	 */
	public void showParentalDialog() {
		if (debugLogging)
			DebugLog.logDebugValue(TAG, this, "showParentalDialog");
		final Activity context = (Activity) getContext();
		final int dialogWidth;

		parentalDialog = new Dialog(getContext());
		parentalDialog.setCanceledOnTouchOutside(false);
		parentalDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialogWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, MainApp.getAppResources().getDisplayMetrics());
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
		lp.gravity = Gravity.CENTER;
		parentalDialog.getWindow().setAttributes(lp);
		parentalDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Setting dialogview
		parentalDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		parentalDialog.setContentView(R.layout.parental_pin_dialog);

		final EditText editText = (EditText) parentalDialog.findViewById(R.id.parental_pin);
		// Asks for the 12-key numeric keypad for PIN entry.
		editText.setRawInputType(Configuration.KEYBOARD_12KEY);
		TextView dialogTitle = (TextView) parentalDialog.findViewById(R.id.dialog_title);
		dialogTitle.setTypeface(ViewHelper.boldTypeface);
		TextView dialogMessage = (TextView) parentalDialog.findViewById(R.id.dialog_message);
		dialogMessage.setTypeface(ViewHelper.defaultTypeface);
		Button b2 = (Button) parentalDialog.findViewById(R.id.button_pozitive);
		b2.setTypeface(ViewHelper.defaultTypeface);
		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (context != null) {
					String enteredPin = editText.getText().toString();
					if (AppUtils.isEmpty(enteredPin)) {
						showToast("Field is empty");
					} else {
						if(hostActivity != null) {
							hostActivity.dismiss();
						}
						// The PIN is checked in the background. Its response is matched in
						// onResult through pinVerificationRequest.
						pinVerificationRequest = ParentalControl.getInstance().checkPin(enteredPin, PlayerView.this);
					}
					PlayerView.this.hideSystemUi();
				}
			}
		});

		// Listeners for negative dialog button
		Button b3 = (Button) parentalDialog.findViewById(R.id.button_negative);
		b3.setTypeface(ViewHelper.defaultTypeface);
		b3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				parentalDialog.dismiss();
				PlayerView.this.hideSystemUi();
			}
		});
		// Display dialog
		parentalDialog.show();
		parentalDialog.getWindow().setLayout(dialogWidth, dialogWidth);
	}

	private String feedUrl;

	/**
	 * Copies the title and description into fields that update() compares against, fills the
	 * labels and image, and takes the playback window from the shared config. The title and
	 * description views must exist in the layout.
	 */
	public void updateView() {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "updateView");
		}
		PlayerInfo shared = PlayerController.getSharedConfig();
		itemTitle = shared.getTitle();
		itemDescription = shared.getShortDesc();
		controlsTopBar = findViewById(R.id.player_controls_top_bar);

		TextView title = (TextView) findViewById(R.id.player_item_title);
		TextView description = (TextView) findViewById(R.id.player_item_description);
        MvpImageView image = (MvpImageView) findViewById(R.id.player_item_image);

        title.setText(itemTitle);
        description.setText(itemDescription);
        if(image != null) {
            image.setData(shared.getSubtitle());
        }
		setPlaybackWindow(shared.getStartMillis(), shared.getEndMillis());
	}

	private String itemTitle = "";
	private String itemDescription = "";

	/**
	 * Setting the feed URL immediately rebuilds the guide from it.
	 */
	public void setFeedUrl(String url) {
		feedUrl = url;
		updateMiniEpgView();
	}

	/** Hides the mini guide (channel list and programme panel): the item playing has none. */
	public void hideEpgViews() {
		// GONE rather than INVISIBLE, so neither view takes up layout space.
		for (int id : new int[]{R.id.epg_channel_list, R.id.player_program_layout}) {
			View view = findViewById(id);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks up the guide views if they were never bound, then shows the programme panel and
	 * details instead of the channel list.
	 */
	public void resetEpgVisibility() {
		if (programLayout == null) {
			programLayout = (RelativeLayout) findViewById(R.id.player_program_layout);
		}
		if (channelRecyclerView == null) {
			channelRecyclerView = (RecyclerView) findViewById(R.id.epg_channel_list);
		}
		if (programLayout != null && channelRecyclerView != null) {
			setEpgVisibility(channelRecyclerView, programLayout, false);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "setVisibility");
		}
		super.setVisibility(visibility);
	}

	private RecyclerView channelRecyclerView;
	private RelativeLayout programLayout;

	/**
	 * Called when the shared config notifies, and directly by startPlayer with null arguments. It
	 * redraws only when the title or description is null or differs from the last one drawn; a
	 * repeat notification with the same title and description does nothing.
	 */
	@Override
	public void update(Observable observable, Object data) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "update");
		}
		PlayerInfo shared = PlayerController.getSharedConfig();
		if(shared.getTitle() == null || shared.getShortDesc() == null || !shared.getTitle().equals(itemTitle) || !shared.getShortDesc()
				.equals(itemDescription)) {
			if (isProgramMode()) {
				updateMiniEpgView();
			} else {
				updateView();
			}
		}
	}

	/** Enables or disables the control bar's full-screen button. */
	public void setFullscreenEnabled(boolean enabled) {
		View button = findViewById(R.id.player_fullscreen);
		if (button != null) {
			button.setEnabled(enabled);
		}
	}

	/**
	 * Left padding stands for the whole border state. If it is 0, the saved padding is restored on
	 * all four sides; if it is above 0, all four are cleared.
	 */
	public void showBorder(boolean show) {
		if (debugLogging) {
			DebugLog.logDebug(TAG, "showBorder");
		}
		if (show) {
			if (bodyView.getPaddingLeft() == 0) {
				bodyView.setPadding(bodyPadding.left, bodyPadding.top, bodyPadding.right,
						bodyPadding.bottom);
			}
		} else if (bodyView.getPaddingLeft() > 0) {
			bodyView.setPadding(0, 0, 0, 0);
		}
	}

	private PlayerActivity hostActivity;

	/**
	 * Marks the detach as a pause by the parent, so the next isAttachedToPlayer can report still
	 * attached.
	 */
	public void onParentPaused() {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "onParentPaused");
		}
		pausedByParent = true;
		detachPlayer();
	}

	private boolean pausedByParent = false;

	/**
	 * Reattaches at once, then on the main thread checks whether the media finished while paused.
	 * If it did, the listener hears of the completion and the player is destroyed; otherwise the
	 * control bar is shown. Exceptions are only printed.
	 */
	public void onParentResume() {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "onParentResume  ");
		}
		attachPlayer();
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (debugLogging) {
					DebugLog.logDebugValue(TAG, this, "onParentResume::run ");
				}
				try {
					if (mvpPlayer.isCompleted()) {
						DebugLog.logDebug(TAG, "::onParentResume player is completed so will distroy it ");
						if (playerListener != null) {
							try {
								playerListener.onVideoCompleted();
							} catch (Exception ex) {
								DebugLog.logWarning(TAG, "::onCompletion " + ex.getMessage());
							}
						}
						destroyPlayer();
					} else {
						showControlBar(true);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	/**
	 * If the controller is bound to another view, this view is attached instead of resuming, and
	 * attachPlayer drives the rest.
	 */
	public void resumePlayback() {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "play");
		}

		if (mvpPlayer != null) {
			if (mvpPlayer.getPlayerView() != this) {
				attachPlayer();
			} else {
				mvpPlayer.startPlayback(true);
				manageButtonsState(true);
			}
		}
	}

	/**
	 * The pause icon is swapped for play even when there is no controller.
	 */
	public void pausePlayback() {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "pause");
		}
		if (mvpPlayer != null) {
			mvpPlayer.pause(true);
		}
		manageButtonsState(false);
	}

	/**
	 * Resubscribes to the shared config and fetches the controller. A running controller with
	 * resume disabled is rebound to this view and replayed from the start behind the loading
	 * indicator. Otherwise the loader shows unless the controller is destroyed, and the controller
	 * attaches to this view on the main thread with the screen kept on.
	 */
	public void attachPlayer() {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "attachPlayer");
		}
		PlayerController.getSharedConfig().addObserver(this);

		mvpPlayer = PlayerController.getInstance();
		if(mvpPlayer.isRunning()) {
			setVisibility(VISIBLE);
			if(!PlayerController.resumeEnabled) {
				showPlayerLoading(true);
				mvpPlayer.setPlayerView(this);
				mvpPlayer.replay();
				return;
			}
		}
		showPlayerLoading(mvpPlayer.getState() == PlayerController.PlayerState.DESTROYED ? false : true);
		mainHandler.post(() -> {
			if (debugLogging) {
				DebugLog.logDebugValue(TAG, this, "attachPlayer::run");
			}
			try {
				if (mvpPlayer != null) {
					setWindowKeepScreenOn(true);
					mvpPlayer.attachToView(PlayerView.this);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		});
	}

	public boolean isPlaying() {
		return mvpPlayer != null ? mvpPlayer.isPlaying() : false;
	}

	/**
	 * Stops keeping the screen on, stops observing, and unbinds the controller. With resume
	 * disabled the controller is also released, so attachPlayer must replay the item.
	 */
	public void detachPlayer() {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "dettachPlayer");
		}

		setWindowKeepScreenOn(false);

		PlayerController.getSharedConfig().deleteObserver(this);

		if (mvpPlayer != null) {
			mvpPlayer.detachFromView();
			if(!PlayerController.resumeEnabled) {
				mvpPlayer.release(false);
			}
		}
	}

	/**
	 * Every call clears pausedByParent. Right after onParentPaused, while the controller has no
	 * view, it returns true once; later calls compare the controller's view with this one.
	 */
	public boolean isAttachedToPlayer() {
		if(mvpPlayer != null) {
			if(mvpPlayer.getPlayerView() == null && pausedByParent) {
				pausedByParent = false;
				return true;
			} else {
				pausedByParent = false;
				return mvpPlayer.getPlayerView() == this;
			}
		} else {
			pausedByParent = false;
		}
		return false;
	}

	/**
	 * Always throws, because rendering goes through getSurfaceView.
	 */
	@Deprecated
	public SurfaceHolder getSurfaceHolder() {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "getSurfaceHolder");
		}
		throw new RuntimeException("deprecated");
	}

	public Surface getSurfaceView() {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "getSurfaceView");
		}
		return videoSurface;
	}

	private Video currentMedia;

	public void setBookmark(boolean enabled) {
		bookmarked = enabled;
	}

	private boolean resumeFlag;

	public void playMedia(Video media, boolean resume) {
		playMediaWithStart(media, resume, false);
	}

	/**
	 * A null media is only logged. A paused controller is reattached; otherwise the controls and
	 * play buttons hide behind the loading indicator. Either way a new session starts, with
	 * clearCurrent asking the controller to drop its current item first.
	 */
	public void playMediaWithStart(Video media,
								   boolean resume, boolean clearCurrent) {
		DebugLog.logDebugValue(TAG, this, "play");
		if (media == null) {
			if (debugLogging) {
				DebugLog.logDebugValue(TAG, this, "  MvpMedia NULL");
			}
		} else {
			currentMedia = media;
			resumeFlag = resume;
			bringToFront();

			if ((mvpPlayer != null) && (mvpPlayer.getState() == PlayerController.PlayerState.PAUSED)) {
				attachPlayer();
			} else {
				showControlBar(false);
				showPlayerLoading(true);
				setPlayPauseVisibility(false);

			}
			startPlaybackSession(clearCurrent);
		}
	}


	private void startPlayback() {
		DebugLog.logDebug(TAG, "::startPlayback");
		startPlaybackSession(false);
	}

	/**
	 * The steps run in this order: the controller is fetched again, since destroyPlayer may have
	 * removed it, the current item is cleared if asked, this view is bound, and only then is the
	 * item played.
	 */
	private void startPlaybackSession(Boolean clearCurrent) {
		DebugLog.logDebug(TAG, "::startPlayback");
		PlayerController.getSharedConfig().addObserver(this);
		mvpPlayer = PlayerController.getInstance();
		if (clearCurrent) {
			mvpPlayer.clearCurrentItem();
		}
		mvpPlayer.setPlayerView(PlayerView.this);
		mvpPlayer.setRenderPending(bookmarked);
		mvpPlayer.playItem(currentMedia, resumeFlag);
	}

	public void showPlayerLoading(boolean show) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "showPlayerLoading");
		}
		if (loadingView != null) {
			// Brought to front even when hiding, so the order of the overlay children is the same
			// either way.
			loadingView.bringToFront();
			if (show) {
				loadingView.setVisibility(View.VISIBLE);
			} else {
				loadingView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Keeps the screen-on flag off and, when a controller exists, hides this view, destroys the
	 * controller and tells the listener. Whatever the state, it then stops observing, removes the
	 * controller instance and clears the activity's player fragment, so repeated calls only notify
	 * once.
	 */
	public void destroyPlayer() {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "destroyPlayer");
		}
		setWindowKeepScreenOn(false);

		if (mvpPlayer != null) {
			setVisibility(View.INVISIBLE);
			mvpPlayer.destroy();
			mvpPlayer = null;
			if (playerListener != null) {
				playerListener.onVideoDestroyed();
			}
		}

		PlayerController.getSharedConfig().deleteObserver(this);
		PlayerController.removeInstance();

		MainActivity activity = (MainActivity) activityRef.get();
		if (activity != null) {
			activity.getLifecycleHelper().setPlayerFragment((PlayerPagerFragment) null);
		}
	}

	/**
	 * Posted at the front of the main queue, so it runs before other pending main-thread work. The
	 * labels are refreshed, the view is shown with the pause icon, the controller is started and
	 * the listener hears it is prepared. Nothing runs if the controller was destroyed meanwhile.
	 */
	protected void startPlayer(final MediaPlayer player) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "startPlayer");
		}
		if (player != null) {
			mainHandler.postAtFrontOfQueue(() -> {
				if (debugLogging) {
					DebugLog.logDebug(TAG, "startPlayer::run");
				}
				if (mvpPlayer != null) {
					update(null, null);
					setVisibility(View.VISIBLE);
					manageButtonsState(true);
					mvpPlayer.startPlayer(player);
					if (playerListener != null) {
						playerListener.onVideoPrepared();
					}
				}
			});
		}
	}

	/**
	 * A known picture size means frames are arriving, so the loading indicator is hidden here.
	 */
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "onVideoSizeChanged");
		}
		// hide loaader
		showPlayerLoading(false);
		fitTheVideo(width, height);
		if (playerListener != null) {
		}
	}

	public void fitTheVideo(int mediaWidth, int mediaHeight) {
		if (debugLogging) {
			DebugLog.logDebug(TAG, "fitTheVideo to w=" + mediaWidth + " h=" + mediaHeight);
		}
	}

	/**
	 * The listener is cleared after a successful completion call, so the destroyPlayer that
	 * follows sends no onVideoDestroyed. If onVideoCompleted throws, the listener stays set and
	 * does receive onVideoDestroyed.
	 */
	public void onCompletion(final MediaPlayer mp) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "onCompletion ");
		}

		if (playerListener != null) {
			try {
				playerListener.onVideoCompleted();
				playerListener = null;
			} catch (Exception ex) {
				DebugLog.logWarning(TAG, "::onCompletion " + ex.getMessage());
			}
		}
		destroyPlayer();
	}


	// reset the surface
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "surfaceDestroyed");
		}
		surfaceHolder = null;
		if (debugLogging) {
			DebugLog.logDebug(TAG, "\t\t surfaceDestroyed: playerView=" + this);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "surfaceCreated");
		}
		surfaceHolder = holder;
		if (debugLogging) {
			DebugLog.logDebug(TAG, "\t\tsurfaceCreated: holder=" + surfaceHolder);
		}
		if (debugLogging) {
			DebugLog.logDebug(TAG, "\t\tsurfaceCreated: playerView=" + this);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "surfaceChanged");
		}
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "width=" + width + " height=" + height);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (debugLogging) {
			DebugLog.logDebug(TAG, "onProgressChanged");
		}
	}

	/**
	 * Stops the controller's timer so no progress ticks arrive during the drag.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if (debugLogging) {
			DebugLog.logDebug(TAG, "onStartTrackingTouch");
		}
		isSeeking = true;
		mvpPlayer.stopTimer();
	}

	/**
	 * Seeks to the thumb position, in the same units as the max set from the player duration, then
	 * lets ticks through again.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (debugLogging) {
			DebugLog.logDebug(TAG, "onStopTrackingTouch");
		}
		mvpPlayer.seekTo(seekBar.getProgress());
		isSeeking = false;
	}

	/**
	 * Unlocks the controller, records the chosen row and copies the video into the shared config.
	 * It then tears down the adapter, listeners and decorations so that updateMiniEpgView builds a
	 * fresh list highlighting the new channel. Schedule results arriving meanwhile find no adapter
	 * and are dropped.
	 */
	public void playProgram(Video video, ProgramInfo programInfo) {
		PlayerInfo shared = PlayerController.getSharedConfig();
		PlayerController.getInstance().performUnlockTask();
		setPosition(selectedIndex);

		shared.updateFromEpisode(video);
		if(epgAdapter != null) {
			epgAdapter.setUserData((CellListener) null);
			epgAdapter = null;
			channelRecyclerView.clearOnScrollListeners();
			channelRecyclerView.removeItemDecoration(channelSpacingDecoration);
			channelRecyclerView.removeItemDecoration(verticalCenterDecoration);
			channelRecyclerView.removeOnScrollListener(epgScrollListener);
			channelRecyclerView = null;
		}
		playMedia(video, false);
		updateMiniEpgView();
	}

	// keeps the controls visible while the channel list is scrolled
	private RecyclerView.OnScrollListener epgScrollListener = new RecyclerView.OnScrollListener() {

		// Each scroll shows the controls and restarts the hide delay, so the bar hides 5000 ms
		// after the last scroll.
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
				mainHandler.removeCallbacks(hideControlsRunnable);
				controlsView.setVisibility(VISIBLE);
				mainHandler.postDelayed(hideControlsRunnable, hideDelayMillis);
		}
	};

	/**
	 * The context must be an Activity, since the flag is set on its window.
	 */
	private void setWindowKeepScreenOn(Boolean isOn) {
		if (isOn) {
			((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}else {
			((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Request code 123 starts playback only when at least two results came back and the first two
	 * are granted. A denial, or an exception while starting, destroys the player; other request
	 * codes are ignored.
	 */
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 123 : {
				boolean permissionsGranted = false;
				if (grantResults.length >= 2) {
					if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
						permissionsGranted = true;
						DebugLog.logDebug(TAG, "::onRequestPermissionsResult permissions granted can start playback");
					}
				}
				if (permissionsGranted) {
					try {
						startPlayback();
					} catch (Exception ex) {
						DebugLog.logDebug(TAG, "::onRequestPermissionsResult error caught while starting the playback.");
						destroyPlayer();
						ex.printStackTrace();
					}
				} else {
					DebugLog.logDebug(TAG, "::onRequestPermissionsResult permissions denied will destroy the player.");
					destroyPlayer(); // close the player view
				}
				break;
			}
			default :
				DebugLog.logDebug(TAG, "::onRequestPermissionsResult got here from some other callback. Will do nothing");
				break;
		}
	}

	public void onPlaybackReady() {
		if(playerListener != null) {
			playerListener.onVideoPrepared();
		}
	}

	/**
	 * A media-player error caused by BehindLiveWindowException restarts the controller's current
	 * item, with the item cleared first, and reports nothing. Every other error is handled on the
	 * main thread according to its type.
	 */
	public void onPlayerError(PlayerController.ErrorType errorType, Object errorData) {
		if (debugLogging) {
			DebugLog.logDebugValue(TAG, this, "  onError");
		}
		if((errorType == PlayerController.ErrorType.MEDIAPLAYER) && (errorData != null) && (errorData instanceof BehindLiveWindowException)
				&& (PlayerController.instance != null)) {
			PlayerController controller = PlayerController.instance;
			Video item = controller.getCurrentItem();
			if(item != null) {
				playMediaWithStart(item, controller.isAutoPlay(), true);
				return;
			}
		}
		
		mainHandler.post(() -> {
			if (debugLogging) {
				DebugLog.logDebug(TAG, "  onError::run");
				DebugLog.logError(TAG, "  onError::run " + errorType.name());
			}
			String message = "";
			switch (errorType) {
				case TOKEN :
					// An anonymous user is sent to sign in: PlayerActivity closes with its login
					// flag set, and otherwise the sign-in screen opens with this view as callback,
					// answering in onResult under "AuthFragment".
					if (AuthData.loadCurrent().getAnonymous()) {
						Activity context = (Activity) getContext();
						if (context instanceof PlayerActivity) {
							((PlayerActivity) context).setNeedToLogIn(true);
							destroyPlayer();
							context.finish();
							return;
						}
						Bundle authContext = new Bundle();
						if (isProgramMode()) {
							authContext.putBoolean("PARAM_WAIT_FOR_CHANNELS", true);
						}

						mvpPlayer.clearCurrentItem();

						((MainActivity) context).startActivityWithCallback(AuthFragment.class, "AuthFragment", authContext, this);
						return;
					}
					// A signed-in user gets the token dialog, and the method returns without
					// destroying here; the dialog's buttons do that.
					message = MainApp.getAppResources().getString(R.string.token_dialog_message);
					showErrorDialog("", message, errorType);
					return;
				case SMIL :
					message = errorData.toString();
					showToast(message);
					break;
				case LOCK :
				case LICENSE :
				case NOCONNECTION :
				case MEDIAPLAYER :
					// One of two messages is chosen: no connection when the network is down,
					// otherwise a generic player error.
					if (!MainApp.isNetworkConnected()) {
						showToast(getResources().getString(R.string.internet_no_connection));
					} else {
						showToast(getResources().getString(R.string.no_media_player_error));
					}
					break;
				default :
					message = (String) errorData;
					showToast(message);
			}
			// For every type that reaches here, the player is destroyed before the listener hears
			// of the error once; clearing the listener prevents a second report.
			destroyPlayer();
			if (playerListener != null) {
				playerListener.onVideoError(errorType, errorData);
				playerListener = null;
			}
		});
	}

	@Override
	public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder holder, int type) {
		// Click and touch events carrying a type id are routed through the shared dispatcher back
		// into this listener.
		CellEventDispatcher.dispatchClickId(this, adapter, view, holder, type);
	}

	@Override
	public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event, int type) {
		return CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, event, type);
	}

	public void toggleControlBar() {
		if (isControlBarVisible()) {
			showControlBar(false);
		} else {
			showControlBar(true);
		}
	}

	/**
	 * Wraps the new texture in a Surface that the controller can read through getSurfaceView.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		try {
			videoSurface = new Surface(surface);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

	}

	/**
	 * Returning true lets the TextureView release the SurfaceTexture itself, after the Surface
	 * made from it has been released here.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (videoSurface != null) {
			videoSurface.release();
		}
		videoSurface = null;
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {

	}

	/**
	 * Hides the status and navigation bars, with sticky immersive mode so a swipe shows them only
	 * briefly.
	 */
	public void hideSystemUi() {
		setSystemUiVisibility(SYSTEM_UI_FLAG_HIDE_NAVIGATION | SYSTEM_UI_FLAG_FULLSCREEN | SYSTEM_UI_FLAG_LAYOUT_STABLE
				| SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}
}
