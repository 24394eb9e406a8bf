/*
 * Embeds a 360-degree video player in a layout and drives its on-screen controls, seek bar,
 * remaining-time label and audio focus. The constructor inflates the layout and finds the
 * controls, then builds the panorama view and asset from the URL and shows the controls. After
 * that, the asset's status messages in onStatusMessage steer everything. LOADED wires the button
 * listeners. PLAYING applies any pending seek and starts a ProgressUpdateTask on a Timer, which
 * calls back into onProgressTick every 500 ms. STOPPED and COMPLETE tear that timer down.
 * playbackState holds the intended state apart from the asset's own status, and the pauseRequested
 * flag lets a late PLAYING message be turned back into a pause.
 */
package com.solvodor.duview.player.panframe;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.ui.common.ViewHelper;
import com.panframe.android.lib.PFAsset;
import com.panframe.android.lib.PFAssetObserver;
import com.panframe.android.lib.PFAssetStatus;
import com.panframe.android.lib.PFNavigationMode;
import com.panframe.android.lib.PFObjectFactory;
import com.panframe.android.lib.PFView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Timer;

public class PanoramaPlayerViewManager implements AudioManager.OnAudioFocusChangeListener,
        SeekBar.OnSeekBarChangeListener, PFAssetObserver {

    /**
     * Shared across all managers and bumped once per construction; each instance copies it into
     * instanceNo so that log lines from several players can be told apart.
     */
    private static int instanceCount = 0;

    private static final String LOG_TAG = "Simple360MediaPlViewMng";

    public interface ControlListener {
        void onFullscreenClicked();
        void onPlayClicked();
        void onPauseClicked();
        void onCloseClicked();
        void onPlaybackComplete();
        void onPlaybackError();
        void setControlsVisible(Boolean visibility);
    }

    private final AudioManager audioManager;
    private ViewHelper viewFinder;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton glassesButton;
    private SeekBar seekBar;
    private TextView remainingTimeText;
    private int instanceNo;
    /**
     * 0 means the normal view; the glasses button switches between 0 and 2, and the value is
     * passed straight to panoramaView.setMode.
     */
    private int glassesMode;
    /**
     * Held weakly so the manager does not keep the host activity alive; every use checks get() for
     * null.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Kept so onParentDestroy can cancel the delayed listener wiring if it has not run yet.
     */
    private Runnable listenerSetupTask;
    /**
     * Never null itself, because the constructor seeds it with an empty reference; the fire
     * methods only check the referent.
     */
    private WeakReference<ControlListener> listenerRef;
    /**
     * Set when a PLAYING message arrives after release, so the STOPPED message that follows the
     * stop() call releases the player.
     */
    private Boolean stopAfterPlaying;
    /**
     * Set only at the end of releasePlayer; LOADED and PLAYING messages check it.
     */
    private Boolean released;
    /**
     * Set by pause, togglePlayPause and onParentPause, and cleared by play. While it is set, a
     * PLAYING message from the asset is immediately turned into a pause.
     */
    private Boolean pauseRequested;

    /**
     * Bound to the main looper, so work posted from the timer thread, the delayed hide and the
     * audio focus callbacks all run on the UI thread.
     */
    private Handler handler;

    PFView panoramaView;
    PFAsset player;
    PFNavigationMode navigationMode;
    /**
     * False while the user drags the seek bar, so timer ticks do not move the thumb under the
     * finger.
     */
    boolean progressUpdatesEnabled;
    /**
     * Held by releasePlayer while it tears down the asset and the view.
     */
    public final Object lock = new Object();

    private WeakReference<ViewGroup> containerRef;

    private String url;

    /**
     * The intended state, which can differ from player.getStatus(). onParentPause pauses the asset
     * without changing it, which is how onParentResume knows whether to start playback again.
     */
    private PFAssetStatus playbackState;

    /**
     * -1 means no seek is pending. seekTo stores a truncated position here when the asset is not
     * playing, and the next PLAYING message applies it.
     */
    private int pendingSeekPosition;

    Timer progressTimer;
    ProgressUpdateTask progressTask;

    private AudioFocusRequest audioFocusRequest;

    public static final SimpleDateFormat MINUTE_SECONDS_FORMAT =
            new SimpleDateFormat("mm:ss", Locale.US);
    public static final SimpleDateFormat HOURS_MINUTES_SECONDS_FORMAT =
            new SimpleDateFormat("hh:mm:ss", Locale.US);

    /**
     * The real URL is assigned only after initViews, just before loadVideo, because loadVideo
     * relies on viewFinder having been created by initViews.
     */
    public PanoramaPlayerViewManager(ViewGroup container, Activity activity, String url) {
        audioManager = (AudioManager) MainApp.getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);
        navigationMode = PFNavigationMode.MOTION;
        progressUpdatesEnabled = true;
        glassesMode = 0;
        this.url = "";
        stopAfterPlaying = false;
        released = false;
        pauseRequested = false;

        handler = new Handler(Looper.getMainLooper());

        pendingSeekPosition = -1;

        instanceCount++;
        instanceNo = instanceCount;

        Log.d(LOG_TAG, "::Simple360MediaPlayerViewManager with URL:" + url + " instanceNo: "
                + instanceNo);

        activityRef = new WeakReference<Activity>(activity);
        // The focus request object exists only on API 26 and above; below that, requestAudioFocus
        // and abandonAudioFocus use the listener-based calls, and audioFocusRequest stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            audioFocusRequest =
                    new AudioFocusRequest
                            .Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(playbackAttributes)
                            .setAcceptsDelayedFocusGain(true)
                            .setOnAudioFocusChangeListener(this, handler)
                            .build();
        }


        // Inflating with a non-null root attaches the layout to container and returns container
        // itself, so containerRef refers to the passed group.
        ViewGroup view = (ViewGroup) LayoutInflater.from(activity).
                inflate(R.layout.simple_360_player_view, container);
        containerRef = new WeakReference<ViewGroup>(view);
        listenerRef = new WeakReference<ControlListener>(null);
        initViews();

        this.url = url;
        loadVideo();

        // Shows the controls and schedules them to hide after 5 seconds.
        showControls(true);
    }

    /**
     * A soft pause (strong false) records PAUSED only if the asset was actually playing. A strong
     * pause records PAUSED regardless, so onParentResume will not restart playback. Either way
     * pauseRequested is set, so a PLAYING message arriving later pauses again.
     */
    public void pause(Boolean strong) {
        if (player != null) {
            if (player.getStatus() == PFAssetStatus.PLAYING) {
                playbackState = PFAssetStatus.PAUSED;
                player.pause();
            }
        }
        if (strong)
            playbackState = PFAssetStatus.PAUSED;
        pauseRequested = true;
    }

    /**
     * Clears pauseRequested even when there is no asset yet, so a later PLAYING message is allowed
     * to continue.
     */
    public void play() {
        pauseRequested = false;
        Log.d(LOG_TAG, "::play starting the play instanceNo: " + instanceNo);
        if (player != null) {
            if (player.getStatus() != PFAssetStatus.PLAYING) {
                playbackState = PFAssetStatus.PLAYING;
                player.play();
            }
        }
    }

    /**
     * The strong form records PLAYING even if the asset was already playing or does not exist yet,
     * so a later onParentResume will start playback.
     */
    public void resume(Boolean strong) {
        play();
        if (strong) {
            playbackState = PFAssetStatus.PLAYING;
        }
    }

    /**
     * The asset answers with a STOPPED message, which resets the seek bar, stops the timer and
     * clears the keep-screen-on flag.
     */
    public void stop() {
        if (player != null) {
            Log.d(LOG_TAG, "::stop");
            playbackState = PFAssetStatus.STOPPED;
            player.stop();
        }
    }

    /**
     * Chooses the action from the asset's real status rather than from playbackState, and keeps
     * both playbackState and pauseRequested in line with that choice.
     */
    public void togglePlayPause() {
        if (player != null) {
            if (player.getStatus() == PFAssetStatus.PLAYING) {
                playbackState = PFAssetStatus.PAUSED;
                player.pause();
                pauseRequested = true;
            } else {
                playbackState = PFAssetStatus.PLAYING;
                pauseRequested = false;
                player.play();
            }
        }
    }

    /**
     * Does nothing if loadVideo never created an asset; otherwise it stops the asset and releases
     * it at once without waiting for the STOPPED message.
     */
    public void release() {
        if (player != null) {
            Log.d(LOG_TAG, "::release");
            player.stop();
            releasePlayer();
        }
    }

    /**
     * Pauses the asset but deliberately leaves playbackState alone, so onParentResume can still
     * see PLAYING and resume. An asset that is only LOADED is paused too, and pauseRequested makes
     * a PLAYING message that arrives later pause again.
     */
    public void onParentPause() {
        Log.d(LOG_TAG, "::onParentPause instanceNo: " + instanceNo);
        if (player != null && (player.getStatus() == PFAssetStatus.PLAYING || player.getStatus() == PFAssetStatus.LOADED)) {
            // Pause player on parent's activity pause as we will try to resume on parent's
            // activity resume
            if (player.getStatus() == PFAssetStatus.LOADED) {
                Log.d(LOG_TAG, "::onParentPause plauer in loaded");
            }
            Log.d(LOG_TAG, "::onParentPause will pause instanceNo: " + instanceNo);
            player.pause();
        }
        pauseRequested = true;
    }

    /**
     * When playback was not meant to be running, this only refreshes the seek bar and time label
     * from the asset; a startValue of 0 disables the position guard in updateScrubber.
     */
    public void onParentResume() {
        Log.d(LOG_TAG, "::onParentResume instanceNo: " + instanceNo);
        if (player != null && playbackState == PFAssetStatus.PLAYING) {
            play();
        } else if (player != null) {
            updateScrubber(player, 0);
        }
    }

    /**
     * Both pending main-thread tasks are removed before release, so neither touches views after
     * the host is gone.
     */
    public void onParentDestroy() {
        Log.d(LOG_TAG, "::onParentDestroy instanceNo: " + instanceNo);
        handler.removeCallbacks(hideControlsTask);
        handler.removeCallbacks(listenerSetupTask);
        release();
    }

    /**
     * Reports the intended state, not the asset's live status; for example, it stays true after
     * onParentPause.
     */
    public boolean isPlaying() {
        return player != null && playbackState == PFAssetStatus.PLAYING;
    }

    public int getGlassesMode() {
        return glassesMode;
    }

    /**
     * Requires initViews to have found the glasses button; the panorama view is updated only if it
     * exists.
     */
    public void setGlassesMode(int glassesMode) {
        this.glassesMode = glassesMode;
        if (this.glassesMode == 0)
            glassesButton.setImageResource(R.drawable.glasses_off);
        else
            glassesButton.setImageResource(R.drawable.glasses_on);

        if (panoramaView != null)
            panoramaView.setMode(this.glassesMode, 1.0f);
    }

    /**
     * Returns -1 when there is no asset. A pending seek other than 0 or -1 wins over the asset's
     * clock: after seekTo(42.0f) while paused at 10, this returns 42.
     */
    public float getPosition() {
        float progress = -1;
        if (player != null) {
            progress = player.getPlaybackTime();
            if ((pendingSeekPosition != progress)
                    && (pendingSeekPosition != 0)
                    && (pendingSeekPosition != -1)) {
                progress = pendingSeekPosition;
            }

        }
        return progress;
    }

    /**
     * While playing, the seek happens now and the progress task is reseeded with the new position,
     * so the guard in updateScrubber does not hold back the thumb. Otherwise the position is
     * truncated and stored, for example 12.7 becomes 12, and applied on the next PLAYING message.
     * Nothing happens when there is no asset.
     */
    public void seekTo(float position) {
        Log.d(LOG_TAG, "::setProgress setting to:" + position + " instanceNo: " + instanceNo);
        if (player != null) {
            if (player.getStatus() == PFAssetStatus.PLAYING) {
                player.setPlaybackTime(position);
                pendingSeekPosition = -1;
                if (progressTask != null) {
                    progressTask.setPosition((int)position);
                }
            }else {
                pendingSeekPosition = (int)position;
            }
        }
    }

    public void setListener(ControlListener listener) {
        listenerRef = new WeakReference<ControlListener>(listener);
    }

    /**
     * Returns quietly if the container or the activity has already been collected.
     */
    public void loadVideo() {
        Log.d(LOG_TAG, "::loadVideo instanceNo: " + instanceNo);
        ViewGroup container = containerRef.get();
        Activity activity = activityRef.get();

        if (null == container || activity == null) {
            return;
        }

        ViewGroup moviePlaceholder = (ViewGroup)viewFinder.findView(R.id.simple_360_media_container);
        if (moviePlaceholder != null) {
            Log.d(LOG_TAG, "::loadVideo initializing pfView and pfAsset instanceNo: "
                    + instanceNo);
            panoramaView = PFObjectFactory.view(activity);
            // The manager registers itself as the asset observer, so all status changes arrive in
            // onStatusMessage.
            player = PFObjectFactory.assetFromUri(activity, Uri.parse(url), this);
            panoramaView.displayAsset(player);
            panoramaView.setNavigationMode(navigationMode);
            panoramaView.handleOrientationChange();
            View moviePlaceholderView = panoramaView.getView();
            // Inserted at index 0 so it sits below the other children of the placeholder.
            moviePlaceholder.addView(moviePlaceholderView, 0);
            // The touch listener is attached 300 ms later on the main thread rather than
            // immediately.
            handler.postDelayed(() -> moviePlaceholderView.setOnTouchListener(touchListener), 300);
        }
    }

    /**
     * Button click listeners are not set here; they are wired only after the asset reports LOADED.
     * The seek bar stays disabled until playback starts.
     */
    private void initViews() {
        ViewGroup container = containerRef.get();
        if (null == container) {
            return;
        }

        viewFinder = new ViewHelper(container);

        playButton = (ImageButton) viewFinder.findView(R.id.player_play);
        pauseButton = (ImageButton) viewFinder.findView(R.id.player_pause);
        ImageButton closeButton = (ImageButton) viewFinder.findView(R.id.player_close);
        ImageButton fullscreenButton = (ImageButton) viewFinder.findView(R.id.player_fullscreen);
        glassesButton = (ImageButton) viewFinder.findView(R.id.switch_glases_mode_btn);
        seekBar = (SeekBar) viewFinder.findView(R.id.media_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.setEnabled(false);

        remainingTimeText = (TextView) viewFinder.findView(R.id.media_remaining_duration);

        viewFinder.setVisibility(R.id.player_item_image_layout, View.GONE);
        viewFinder.setVisibility(R.id.player_item_details_placeholder, View.GONE);
        viewFinder.setVisibility(R.id.player_item_details, View.GONE);

        updatePlayPauseButtons();

    }

    /**
     * Releases the asset before the view and removes both the placeholder and the view from the
     * container. It then cancels the progress task and timer, because a cancelled TimerTask cannot
     * be reused and the next playback must create fresh ones. panoramaView is cleared only after
     * its view has been removed.
     */
    private void releasePlayer() {
        Log.d(LOG_TAG, "::releasePlayerAndView instanceNo: " + instanceNo);
        if (player != null) {
            synchronized(lock) {
                player.release();
                panoramaView.release();
                player = null;

                ViewGroup container = containerRef.get();
                if (container != null) {
                    ViewGroup moviePlaceholder =
                            (ViewGroup)viewFinder.findView(R.id.simple_360_media_container);
                    if (moviePlaceholder != null)
                        container.removeView(moviePlaceholder);
                    container.removeView(panoramaView.getView());
                }
                panoramaView = null;

                if (progressTask != null) {
                    progressTask.detach();
                    progressTask = null;
                }
                if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer.purge();
                    progressTimer = null;
                }
                released = true;
            }
        }
    }

    /**
     * Shows whichever button performs the opposite action to the current status; with no asset, it
     * leaves both buttons as they are.
     */
    private void updatePlayPauseButtons() {
        if (player != null) {
            PFAssetStatus playState = player.getStatus();
            if (playState == PFAssetStatus.PLAYING) {
                playButton.setVisibility(View.INVISIBLE);
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                playButton.setVisibility(View.VISIBLE);
                pauseButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Showing also schedules hideControlsTask after 5 seconds, while hiding cancels any pending
     * hide. The listener is told about each change.
     */
    private void showControls(boolean show) {
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        viewFinder.setVisibility(R.id.player_controls, visibility);
        viewFinder.setVisibility(R.id.switch_glases_mode_btn, visibility);

        updatePlayPauseButtons();
        notifyControlsVisibility(show);
        if (show) {
            handler.postDelayed(hideControlsTask, 5000);
        } else {
            handler.removeCallbacks(hideControlsTask);
        }
    }

    /**
     * Uses the visibility of the controls panel as the current state.
     */
    private void toggleControls() {
        View v = viewFinder.findView(R.id.player_controls);
        if (v != null) {
            boolean isVisible = (v.getVisibility() == View.VISIBLE);
            showControls(!isVisible);
        }
    }

    private Runnable hideControlsTask = () -> showControls(false);

    /**
     * Runs on the main thread from onStatusMessage. The Timer is created only once per playback
     * and runs the task immediately, then every 500 ms on the timer's own thread.
     */
    private void startProgressUpdates(PFAsset player, int progressStart) {
        seekBar.setEnabled(true);
        // A new task is needed after STOPPED, COMPLETE or release, because those paths detach and
        // null the old one.
        if (progressTask == null) {
            progressTask = new ProgressUpdateTask(this);
        }
        // The task is seeded with the start position captured before the pending seek was cleared.
        progressTask.setPosition(progressStart);
        if (progressTimer == null) {
            progressTimer = new Timer();
            progressTimer.schedule(progressTask, 0, 500);
        }
    }

    /**
     * Called from the timer thread and from onParentResume. The startValue guard skips updates
     * while the asset still reports a position below a just-requested seek target. For example,
     * with a seek to 120, a reading of 3 is ignored and a reading of 121 goes through. Once a
     * reading goes through, the task's position is replaced with the real one, so later ticks
     * compare against the current position.
     */
    private void updateScrubber(PFAsset player, int startValue) {
        int duration = (int)player.getDuration();
        int position = (int)player.getPlaybackTime();
        if ((startValue > 0) && ((position < startValue))) {
            Log.d(LOG_TAG, "::updateScrubber not updating because the position is to low instanceNo: "
                    + instanceNo);
        } else {
            if (progressTask != null)
                progressTask.setPosition(position);
            seekBar.setMax(duration);
            seekBar.setProgress(position);
            // Controls must be only updated on main thread.
            handler.post(() -> remainingTimeText.setText(formatRemaining(duration, position)));
        }

    }

    /**
     * Treats the values as seconds and prefixes a minus sign. For example, 3725 seconds remaining
     * gives 1 h, 2 min, 5 s, shown as "-1:02:05", while 125 remaining gives "-02:05" without an
     * hours field.
     */
    private String formatRemaining(int duration, int position) {
        long remaining = (long) duration - position;
        int seconds = (int) (remaining % 60);
        int minutes = (int) ((remaining / 60) % 60);
        int hours = (int) (remaining / 60 / 60);
        String formatted = "-";
        if (hours > 0) {
            formatted += String.format(Locale.getDefault(), "%1d:%02d:%02d", hours, minutes, seconds);
        } else {
            formatted += String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
        return formatted;
    }

    /**
     * Ticks that arrive after the asset has been released are ignored.
     */
    public void onProgressTick(int startPosition) {
        if (player != null) {
            updateScrubber(player, startPosition);
        }
    }

    /**
     * The listener is told which button was pressed, but the actual action follows the asset's
     * real status in togglePlayPause, not the button that was pressed.
     */
    private View.OnClickListener controlsClickListener = view -> {
        if (view.getId() == R.id.player_play) {
            firePlayClicked();
        } else if (view.getId() == R.id.player_pause) {
            firePauseClicked();
        }
        togglePlayPause();
    };

    private View.OnClickListener closeClickListener = view -> {
        fireCloseClicked();
    };

    private View.OnClickListener glassesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (glassesMode == 0) {
                glassesMode = 2;
                glassesButton.setImageResource(R.drawable.glasses_on);
            } else {
                glassesMode = 0;
                glassesButton.setImageResource(R.drawable.glasses_off);
            }

            // Assumes the panorama view still exists; this listener is set only after LOADED.
            panoramaView.setMode(glassesMode, 1.0f);
        }
    };
    /**
     * Toggles the controls when a touch ends and returns false, so the event is not consumed and
     * the view's own touch handling still runs.
     */
    private View.OnTouchListener touchListener = (view, event) -> {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            toggleControls();
        }
        return false;
    };

    private View.OnClickListener fullscreenClickListener = view -> fireFullscreenClicked();

    private void fireFullscreenClicked() {
        ControlListener listener = listenerRef.get();
        if (listener != null) listener.onFullscreenClicked();
    }

    private void firePlayClicked() {
        ControlListener listener = listenerRef.get();
        if (listener != null) listener.onPlayClicked();
    }

    private void firePauseClicked() {
        ControlListener listener = listenerRef.get();
        if (listener != null) listener.onPauseClicked();
    }

    private void fireCloseClicked() {
        ControlListener listener = listenerRef.get();
        if (listener != null) listener.onCloseClicked();
    }

    private void notifyControlsVisibility(Boolean visibility) {
        ControlListener listener = listenerRef.get();
        if (listener != null) listener.setControlsVisible(visibility);
    }

    private void firePlaybackComplete() {
        ControlListener listener = listenerRef.get();
        if (listener != null) listener.onPlaybackComplete();
    }

    private void fireError() {
        ControlListener listener = listenerRef.get();
        if (listener != null) listener.onPlaybackError();
    }

    /**
     * Only user drags seek the player; the calls to setProgress in updateScrubber arrive with
     * fromUser false, so they cause no seek loop.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        progressUpdatesEnabled = false;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        progressUpdatesEnabled = true;
    }

    public boolean isProgressUpdatesEnabled() {
        return progressUpdatesEnabled;
    }

    public Boolean isPauseRequested() {
        return pauseRequested;
    }

    /**
     * The first switch updates the player state and the UI for each status; the second switch then
     * takes or gives up audio focus based on the same status.
     */
    @Override
    public void onStatusMessage(PFAsset streamer, PFAssetStatus msg) {
        switch (msg) {
            case LOADED:
                Log.d(LOG_TAG, "::onStatusMessage Loaded instanceNo: " + instanceNo);
                if (released) {
                    Log.d(LOG_TAG, "::onStatusMessage Releasing after loaded because released flag was set instanceNo: " + instanceNo);
                    releasePlayer();
                } else {
                    Log.d(LOG_TAG, "::onStatusMessage player not released will set the listeners instanceNo: " + instanceNo);
                    Log.d(LOG_TAG, "::onStatusMessage player Loaded status is:" + player.getStatus() + " instanceNo: " + instanceNo);
                    // Stored and posted 100 ms later on the main thread, so onParentDestroy can
                    // cancel it before it touches the buttons.
                    listenerSetupTask = () -> {
                        ImageButton closeButton = (ImageButton)viewFinder.findView(R.id.player_close);
                        ImageButton fullscreenButton = (ImageButton)viewFinder.findView(R.id.player_fullscreen);
                        ImageButton newFullscreenButton = (ImageButton)viewFinder.findView(R.id.player_minimize);

                        playButton.setOnClickListener(controlsClickListener);
                        pauseButton.setOnClickListener(controlsClickListener);
                        closeButton.setOnClickListener(closeClickListener);
                        glassesButton.setOnClickListener(glassesClickListener);
                        fullscreenButton.setOnClickListener(fullscreenClickListener);
                        newFullscreenButton.setOnClickListener(fullscreenClickListener);
                    };
                    handler.postDelayed(listenerSetupTask, 100);
                }
                break;
            case DOWNLOADING:
                Log.d(LOG_TAG, "::onStatusMessage Downloading 360 movie: " + streamer.getDownloadProgress() + " percent complete instanceNo: " + instanceNo);
                break;
            case DOWNLOADED:
                Log.d(LOG_TAG, "::onStatusMessage Downloaded to " + streamer.getUrl() + " instanceNo: " + instanceNo);
                break;
            case DOWNLOADCANCELLED:
                Log.d(LOG_TAG, "::onStatusMessage Download cancelled instanceNo: " + instanceNo);
                break;
            case PLAYING:
                Log.d(LOG_TAG, "::onStatusMessage Playing instanceNo: " + instanceNo);
                if (released) {
                    Log.d(LOG_TAG, "::onStatusMessage Playing will stop after playing because released flag was set instanceNo: " + instanceNo);
                    stopAfterPlaying = true;
                    stop();
                } else if (pauseRequested) {
                    Log.d(LOG_TAG, "::onStatusMessage changed to palying but paused is set to true so will pause it");
                    pause(true);
                } else {
                    Activity activity = activityRef.get();
                    if (activity != null) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }

                    // Captured before the pending seek is cleared, so the progress guard knows
                    // which target to wait for.
                    int startPosition = pendingSeekPosition;
                    if (pendingSeekPosition != -1) {
                        // The asset is in PLAYING here, so seekTo normally applies the seek at
                        // once; resetting the field again covers the case where seekTo stored it
                        // instead.
                        seekTo(pendingSeekPosition);
                        pendingSeekPosition = -1;
                    }
                    startProgressUpdates(streamer, startPosition);
                    updatePlayPauseButtons();
                }

                break;
            case PAUSED:
                Log.d(LOG_TAG, "::onStatusMessage Paused instanceNo: " + instanceNo);
                updatePlayPauseButtons();
                break;
            case STOPPED:
                Log.d(LOG_TAG, "::onStatusMessage Stopped instanceNo: " + instanceNo);
                updatePlayPauseButtons();

                if (progressTask != null) {
                    progressTask.detach();
                    progressTask = null;
                }
                if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer.purge();
                    progressTimer = null;
                }
                // Resets the seek bar to the start and locks it until the next PLAYING message.
                seekBar.setProgress(0);
                seekBar.setEnabled(false);

                Activity activity = activityRef.get();
                if (activity != null) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }

                // Completes the deferred release requested by a PLAYING message that arrived after
                // release.
                if (stopAfterPlaying) {
                    releasePlayer();
                    stopAfterPlaying = false;
                }
                break;
            case COMPLETE:
                Log.d(LOG_TAG, "::onStatusMessage Complete instanceNo: " + instanceNo);
                updatePlayPauseButtons();

                if (progressTask != null) {
                    progressTask.detach();
                    progressTask = null;
                }
                if (progressTimer != null) {
                    progressTimer.cancel();
                    progressTimer.purge();
                    progressTimer = null;
                }

                Activity hostActivity = activityRef.get();
                if (hostActivity != null) {
                    hostActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                // With this state recorded, isPlaying returns false and onParentResume only
                // refreshes the scrubber.
                playbackState = PFAssetStatus.COMPLETE;

                firePlaybackComplete();
                break;
            case ERROR:
                Log.d(LOG_TAG, "::onStatusMessage Error instanceNo: " + instanceNo);
                fireError();
                break;
        }

        switch (msg) {
            case PLAYING:
                requestAudioFocus();
                break;
            case PAUSED:
            case STOPPED:
            case COMPLETE:
            case ERROR:
                abandonAudioFocus();
                break;
        }
    }

    private void requestAudioFocus() {
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
            } else {
                audioManager.requestAudioFocus(audioFocusRequest);
            }
        }
    }

    private void abandonAudioFocus() {
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocus(this);
            } else {
                audioManager.abandonAudioFocusRequest(audioFocusRequest);
            }
        }
    }

    /**
     * Both kinds of loss give up focus and pause softly, which records PAUSED if the asset was
     * playing. Other focus changes, including regaining focus, are ignored, so playback does not
     * resume on its own.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
                abandonAudioFocus();
                pause(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                abandonAudioFocus();
                pause(false);
                break;
        }
    }
}
