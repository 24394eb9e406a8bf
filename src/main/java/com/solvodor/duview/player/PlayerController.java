/*
 * Drives playback of one video at a time through a DRM media player. playItem requests a SMIL
 * document, and a good result starts a license task. The license result starts the DRM player. The
 * player's prepared callback then attaches the surface, restores any bookmark and starts a
 * one-second progress timer. That timer also renews a server concurrency lock at the heartbeat
 * interval, and cancelTasks sends the matching unlock. One lazily created instance receives every
 * player, task, bookmark and audio-focus callback. Fields such as prepared, seekPosition,
 * bufferState and renderState carry a deferred action from a failed call to a later player event.
 */
package com.solvodor.duview.player;

import android.content.Context;
import android.content.IntentFilter;
import android.drm.DrmErrorEvent;
import android.drm.DrmManagerClient;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Surface;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.app.AppNavigator;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.gamification.GamificationTasks;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.player.bookmark.BookmarkManager;
import com.solvodor.duview.player.bookmark.BookmarkObject;
import com.solvodor.duview.player.drm.DRMContentInfo;
import com.solvodor.duview.player.drm.DrmLicenseTask;
import com.solvodor.duview.player.lock.LockInfo;
import com.solvodor.duview.player.lock.SmilParser;
import com.solvodor.duview.player.lock.UnlockResponse;
import com.solvodor.duview.player.lock.UpdateResponse;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.utils.DebugLog;
import com.obmelia.android.exoplayer.source.BehindLiveWindowException;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements every listener it registers, so callbacks from the player, the HTTP tasks, bookmark
 * lookups, dialogs and audio focus all arrive on the one shared instance.
 */
public class PlayerController implements DrmManagerClient.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener, ResultListener, BookmarkObject.BookmarkListener,
        ResultCallback2,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        MediaPlayer.OnVideoSizeChangedListener {

    public static boolean debugLog = DebugLog.debugLogging;
    public static boolean traceLog = DebugLog.featureFlags;
    /**
     * Gates the writes of play, SMIL and lock events through MainApp.writeLog, separately from the
     * debug flags above.
     */
    public static boolean loggingEnabled = false;
    public static final String TAG = PlayerController.class.getSimpleName();
    public static boolean resumeEnabled = true;
    /**
     * Everything posted here runs on the main looper, so surface attachment, DRM player retrieval
     * and audio-focus callbacks all execute on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    static PlayerController instance;
    /**
     * Static although setActivity is an instance method, so the value is shared with any later
     * instance and survives removeInstance; it supplies resource strings and navigation.
     */
    private static FragmentActivity activity;
    private static PlayerInfo sharedConfig = new PlayerInfo();
    /**
     * Taken from the application context when the instance is built, so it does not depend on the
     * activity.
     */
    private final AudioManager audioManager = (AudioManager) MainApp.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    private Video currentItem;
    private boolean autoPlay;
    /**
     * Holds the player retrieved from the DRM content; mediaPlayer holds the one passed to
     * startPlayer, and every control method uses that one.
     */
    private MediaPlayer drmPlayer;
    private MediaPlayer mediaPlayer;
    private PlayerState state;
    /**
     * License result from DrmLicenseTask; release(true) hands it to ReleasePlayerTask, and destroy
     * clears it afterwards.
     */
    private DRMContentInfo drmLicense;
    private XmlRequestTask smilTask = null;
    private DrmLicenseTask licenseTask = null;
    private HttpTask updateLockTask = null;
    private HttpTask unlockTask = null;
    private SmilParser smilResponse;
    private Timer progressTimer;
    private ProgressTask progressTask;
    private boolean resumeOnSeek;
    /**
     * True from onPrepared until onCompletion or a new playItem or replay; most position and
     * bookmark logic checks it first.
     */
    private boolean prepared = false;
    /**
     * Set by onCompletion and cleared by startPlayer; saveBookmark uses it to delete the bookmark
     * once the player is no longer prepared.
     */
    private boolean completed = false;
    /**
     * Wall-clock time in ms of the next lock renewal; zero means no tick has scheduled one yet.
     * Only ProgressTask writes it and it lives on the controller, so restarting the timer keeps
     * the schedule.
     */
    private long nextUpdateTime = 0;
    /**
     * Position in ms captured by detachFromView; when it is above zero, onPrepared seeks there
     * instead of to a bookmark. playItem and replay reset it to 0.
     */
    private int resumePosition = 0;
    /**
     * Bookmark position in seconds. -2 means no bookmark answer has arrived yet, and -1 is set for
     * items that prefer the alternate media and is skipped by onDismiss and onBookmarkResult.
     * onPrepared and onBookmarkResult use the -2 check so the bookmark is restored whichever of
     * the two arrives last.
     */
    private int seekPosition = -2;
    /**
     * Set only by a manual pause and cleared by a manual startPlayback or by destroy; it keeps
     * attachToView from restarting playback the user paused.
     */
    private boolean pausedByUser = false;
    /**
     * While true, attachToView pauses the player instead of starting it; onDismiss(true) clears
     * it.
     */
    private boolean pauseForBookmark = false;
    private PlayerView playerView;
    /**
     * Action to replay at the next buffering-end event: PLAYING starts, PAUSED pauses and SEEKING
     * seeks to seekPosition, while IDLE means nothing is pending. It is set where a start, pause
     * or seek throws.
     */
    private PlayerState bufferState = PlayerState.IDLE;
    /**
     * Action to replay when video rendering starts: PAUSED pauses and SEEKING seeks. PLAYING, not
     * IDLE, is the resting value here.
     */
    private PlayerState renderState = PlayerState.PLAYING;
    /**
     * Latest lock payload (lock id, sequence token, encrypted lock) sent with renewals and
     * unlocks; each successful renewal replaces it, and performUnlockTask sets it to null after
     * sending.
     */
    private UpdateResponse concurrencyLock;
    /**
     * Lock parameters from the SMIL response, including the client id, the heartbeat in seconds
     * and the renewal and unlock URLs; cleared when an unlock result arrives.
     */
    private LockInfo concurrencyInfo;
    private AudioFocusRequest focusRequest;

    /**
     * Starts in DESTROYED. On API 26 and later it builds one focus request for movie playback that
     * accepts delayed gain and reports changes on the main handler. requestAudioFocus and
     * abandonAudioFocus reuse that same object, so the abandon matches the request.
     */
    private PlayerController() {
        state = PlayerState.DESTROYED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener(this, handler)
                    .build();
        }
    }

    /**
     * Builds the instance on the first call, or on the first call after removeInstance, and
     * returns that same object afterwards.
     */
    public static PlayerController getInstance() {
        if (debugLog) {
            DebugLog.logDebug(TAG, "getInstance");
        }


        if (instance == null) {
            setFastSwitchingMode();
            instance = new PlayerController();
        }
        return instance;
    }

    public void setActivity(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs before the first instance is built; the cast expects the cached "MvpAuthData" value to
     * be an AuthData.
     */
    public static void setFastSwitchingMode() {
        if (debugLog) {
            DebugLog.logDebug(TAG, "setFastSwitchingMode");
        }


        AuthData auth = (AuthData) MvpObject2.getCached("MvpAuthData").getValue();
    }

    /**
     * Only drops the static reference and does not stop the player, tasks or timer, which destroy
     * handles.
     */
    public static void removeInstance() {
        if (debugLog) {
            DebugLog.logDebug(TAG, "removeInstance");
        }

        instance = null;
    }

    public Video getCurrentItem() {
        return currentItem;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    /**
     * Replaces any running timer and its task, so at most one ProgressTask ticks: first
     * immediately, then every 1000 ms on the Timer's own thread. Each new task starts its elapsed
     * count from zero, so every prepare and every seek completion resets the watched time.
     */
    private void startTimer() {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "startTimer");
        }


        if (progressTimer != null) {
            stopTimer();
        }
        progressTimer = new Timer();
        progressTask = new ProgressTask();

        progressTimer.schedule(progressTask, 0, 1000);
    }

    public PlayerView getPlayerView() {
        return playerView;
    }

    /**
     * Forwards an error type and its message or payload to the attached view's onPlayerError; an
     * exception in the fallback path is caught and printed.
     */
    private void showError(final ErrorType errorSource, Object data) {
        if (debugLog) {
            DebugLog.logDebug(TAG, "onError");
        }
        if (playerView != null) {
            playerView.onPlayerError(errorSource, data);
        } else {
            try {
                playerView = getPlayerView();
                playerView.onPlayerError(errorSource, data);

            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

        }
    }

    public PlayerState getState() {
        return state;
    }

    public void setPlayerView(PlayerView playerView) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "attachToView");
        }
        this.playerView = playerView;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Stores the view and, when a player exists, posts the surface hookup at the front of the main
     * queue. Nothing happens until the player is prepared; onPrepared and onBookmarkResult call
     * this method again then.
     */
    public void attachToView(final PlayerView playerView) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "attachToView");
        }
        setPlayerView(playerView);
        if (mediaPlayer != null) {
            final Runnable attachPlayerRunnable = new Runnable() {

                // Counts surface retries. repeat is incremented before the check, so the runnable
                // reposts itself at most 19 times, 800 ms apart, about 15 seconds in all, and then
                // stops silently.
                int repeat = 0;

                @Override
                public void run() {
                    if (debugLog) {
                        DebugLog.logDebugValue(TAG, PlayerController.this, "attachToView::run");
                    }

                    if (!prepared) {
                        if (debugLog) {
                            DebugLog.logDebug(TAG, "\t\t player not prepared");
                        }
                    } else {

                        // Reads the player and view through the singleton when the runnable runs,
                        // not from the captured argument, since the view can change before the
                        // posted runnable executes.
                        MediaPlayer mp = getInstance().getMediaPlayer();
                        if (debugLog) {
                            DebugLog.logDebug(TAG, "\t\t mediaplayer=" + mp);
                        }
                        if (mp != null) {
                            PlayerView playerView = getInstance().getPlayerView();
                            if (debugLog) {
                                DebugLog.logDebug(TAG, "\t\t playerView=" + playerView);
                            }
                            if (playerView != null) {
                                Surface surface = playerView.getSurfaceView();

                                if (surface == null) {
                                    repeat++;
                                    // retry while the surface is still being created
                                    if (repeat < 20) {
                                        if (debugLog) {
                                            DebugLog.logDebug(TAG, "\t\t no SurfaceHolder or SurfaceHolder is creating");
                                        }
                                        handler.postDelayed(this, 800);
                                    }
                                } else {
                                    // Hides the loading indicator before binding; if setSurface
                                    // throws, the runnable returns without starting playback.
                                    playerView.showPlayerLoading(false);
                                    try {
                                        mp.setSurface(surface);
                                    } catch (Throwable e) {
                                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                                        return;
                                    }
                                    mp.setScreenOnWhilePlaying(true);
                                    try {
                                        if (debugLog) {
                                            DebugLog.logDebugValue(TAG, this, "device model: " + Build.MODEL);
                                            DebugLog.logDebugValue(TAG, this, "device product: " + Build.PRODUCT);
                                            DebugLog.logDebugValue(TAG, this, "device device: " + Build.DEVICE);
                                            DebugLog.logDebugValue(TAG, this, "device brand: " + Build.BRAND);
                                            DebugLog.logDebug(TAG, "\t\t mediaplayer=" + mp);
                                        }
                                        if (mp != null) {
                                            // A pending bookmark prompt wins over autostart. If
                                            // that pause throws, renderState PAUSED makes onInfo
                                            // pause at the next rendering start.
                                            if (pauseForBookmark) {
                                                try {
                                                    DebugLog.logDebug(TAG, " pause player");
                                                    setState(PlayerState.PAUSED);
                                                    getInstance().getMediaPlayer().pause();
                                                } catch (Exception e) {
                                                    DebugLog.logDebug(TAG, " error while pausing for bookmark");
                                                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                                                    // will have to resume when player receive again render rendering state
                                                    renderState = PlayerState.PAUSED;
                                                }
                                            } else if (!pausedByUser) {
                                                setState(PlayerState.START);
                                                try {
                                                    getInstance().getMediaPlayer().start();
                                                } catch (Exception e) {
                                                    bufferState = PlayerState.PLAYING;
                                                    DebugLog.logDebug(TAG, "::attachToView exception caught trying to start the player");
                                                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                                                }
                                                DebugLog.logDebug(TAG, " start player");
                                            }

                                        }
                                    } catch (Exception exc) {
                                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(exc);
                                    }
                                }
                            }
                        }
                    }
                }
            };
            handler.postAtFrontOfQueue(attachPlayerRunnable);

        }
    }

    /**
     * True only while a player exists with no view attached, which is the state detachFromView
     * leaves behind.
     */
    public boolean isRunning() {

        if (debugLog) {
            DebugLog.logDebug(TAG, "isRunning");
        }

        return (playerView == null && mediaPlayer != null);
    }

    /**
     * Asks the player only in START, PLAYING, PAUSED or PREPARED. In any other state, or if the
     * player throws, it reports false.
     */
    public boolean isPlaying() {
        if (debugLog) {
            DebugLog.logDebug(TAG, "isPlaying");
        }

        boolean bRet = false;

        if (mediaPlayer != null) {
            try {
                if (getState() == PlayerState.START || getState() == PlayerState.PLAYING || getState() == PlayerState.PAUSED || getState() == PlayerState.PREPARED) {
                    try {
                        bRet = mediaPlayer.isPlaying();
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
        return bRet;
    }

    /**
     * Clears the view first so callbacks arriving meanwhile skip their view updates. It then saves
     * the current position into resumePosition, pauses without marking the pause as the user's,
     * and unbinds the display and the screen-on flag.
     */
    public void detachFromView() {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "detachFromView");
        }
        playerView = null;

        if (mediaPlayer != null && prepared) {
            try {
                // If reading the position throws, resumePosition keeps its earlier value.
                resumePosition = (int) mediaPlayer.getCurrentPosition();
            } catch (Exception ex) {

            }
            try {
                pause(false);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                // will have to resume when player receive again render rendering state
                bufferState = PlayerState.PAUSED;
            }
            getMediaPlayer().setDisplay(null);
            getMediaPlayer().setScreenOnWhilePlaying(false);

        }

    }

    public void clearCurrentItem() {
        currentItem = null;
    }

    /**
     * Stops the player and removes every listener so no later callback reaches this controller. It
     * then hands the player to ReleasePlayerTask, with the license only when keepLicense is true.
     * The first three calls are wrapped separately so one failure does not skip the rest. The
     * mediaPlayer field is left set; destroy clears it.
     */
    public void release(boolean keepLicense) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "release");
        }
        if (mediaPlayer != null) {

            try {
                mediaPlayer.stop();
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            try {
                mediaPlayer.setDisplay(null);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            try {
                mediaPlayer.setOnBufferingUpdateListener(null);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnSeekCompleteListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
            mediaPlayer.setOnInfoListener(null);

            ReleasePlayerTask releasePlayerTask = null;
            if (keepLicense) {
                releasePlayerTask = new ReleasePlayerTask(mediaPlayer, drmLicense, this);
            } else {
                releasePlayerTask = new ReleasePlayerTask(mediaPlayer, null, this);
            }
            releasePlayerTask.execute();
        }
    }

    /**
     * Watched time in ms from the current ProgressTask, or -1 when no progress task was ever
     * created.
     */
    public long getElapsedTime() {
        return progressTask != null
                ? progressTask.getElapsed()
                : (long) -1;
    }

    public void setElapsedTime(long ms) {
        if (progressTask != null) {
            progressTask.setElapsed(ms);
        }
    }

    /**
     * The state becomes START, or PLAYING when a user pause is recorded at the time of the call. A
     * manual call clears pausedByUser in the finally block, even if start throws.
     */
    protected void startPlayback(boolean manual) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "play");
        }
        try {
            mediaPlayer.start();
            if (!pausedByUser) {
                setState(PlayerState.START);
            } else {
                setState(PlayerState.PLAYING);
            }


        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        } finally {
            if (manual) {
                pausedByUser = false;
            }
        }
    }

    /**
     * A manual pause marks pausedByUser even when there is no player. The pause call is skipped
     * when the state is already PAUSED, but the state is set again. If pausing throws, bufferState
     * PAUSED makes the next buffering end pause.
     */
    protected void pause(boolean manual) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, " pause");
        }
        if (manual) {
            pausedByUser = true;
        }

        if (mediaPlayer != null) {

            try {
                DebugLog.logDebug(TAG, " player paused");
                try {
                    if (getState() != PlayerState.PAUSED) {
                        mediaPlayer.pause();
                    }
                    setState(PlayerState.PAUSED);
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    // will have to resume when player receive again buffer end state
                    bufferState = PlayerState.PAUSED;
                }
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

        }
    }

    /**
     * Passes the position straight to the player; elsewhere in this class positions passed to
     * seekTo are in ms. When the seek completes, onSeekComplete restarts the progress timer.
     */
    public void seekTo(int newPosition) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "seekTo");
        }
        if (mediaPlayer != null) {
            if (debugLog) {
                DebugLog.logDebug(TAG, "newPosition = " + newPosition);
            }
            try {
                mediaPlayer.seekTo(newPosition); // in case error occurres need
                // to catch it
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Heartbeat in seconds from the lock info, or 0 when no lock info is held; 0 turns off
     * renewals in ProgressTask.
     */
    public int getUpdateHeartbeat() {
        if (debugLog) {
            DebugLog.logDebug(TAG, "getUpdateHeartBeat");
        }
        return concurrencyInfo != null ? concurrencyInfo.getHeartbeat() : 0;
    }

    // ///////////////////// PLAYER COMMANDS ///////////////////
    public void setRenderPending(boolean render) {
        // resumeOnSeek makes restoreBookmark call onDismiss(true), which seeks to the bookmark, or
        // onDismiss(false), which starts from the current position.
        resumeOnSeek = render;
    }

    /**
     * Playing the same media id with the same URL again is a no-op. Any other current item is
     * destroyed first, so its bookmark, analytics and unlock are handled. Both the SMIL request
     * and the bookmark lookup are started here, and their results arrive in onResult and
     * onBookmarkResult.
     */
    public void playItem(Video item, boolean autoplay) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "play");
        }
        if (loggingEnabled) {
            final MainApp mainApp = MainApp.getInstance();
            mainApp.writeLog("play: " + item.getTitle() + " \n id: " + item.getMediaId());
        }
        if (currentItem != null) {
            if (currentItem.getMediaId().equals(item.getMediaId()) && currentItem.getPlayableMedia().getUrl().equals(item.getPlayableMedia().getUrl())) {
                return;
            }
            destroy();
        }
        setState(PlayerState.SMIL);
        currentItem = item;
        autoPlay = autoplay;
        String url = item.getPlayableMedia().getUrl();
        // With no playable URL, the last media file whose format is ISM supplies one; if none
        // matches, the empty URL is requested as is.
        if (url.equals("")) {
            for (int i = 0; i < item.getMediaList().size(); i++) {
                final MediaFile mediaFile = item.getMediaList().get(i);
                if (mediaFile.getFormat().equals("ISM")) {
                    url = mediaFile.getUrl();
                }

            }
        }

        smilTask = new XmlRequestTask(this, url);

        smilTask.execute();
        prepared = false;
        resumePosition = 0;
        // -2 marks the bookmark as not yet answered, so onPrepared will not restore a bookmark
        // left from the previous item.
        seekPosition = -2;
        BookmarkManager.INSTANCE.getBookmark(item.getMediaId(), this);
    }

    /**
     * Plays the current item again from the start. It reuses the parsed SMIL response and goes
     * straight to a new license task; without a SMIL response it does nothing. currentItem must be
     * set when logging is on.
     */
    public void replay() {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "replay");
        }
        if (loggingEnabled) {
            final MainApp mainApp = MainApp.getInstance();
            mainApp.writeLog("play: " + currentItem.getTitle() + " \n id: " + currentItem.getMediaId());
        }
        if (smilResponse != null) {
            prepared = false;
            resumePosition = 0;
            licenseTask = new DrmLicenseTask(this, MainApp.getAppContext(), smilResponse.getSrc(), currentItem.getPlayableMedia());
            licenseTask.execute();
        }
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Does nothing without a license. The posted runnable keeps the retrieved player across its
     * own reposts. It reposts every 500 ms until a view exists, and gives up once the state is
     * DESTROYED.
     */
    protected void startDrmPlayer() {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "startDRMPlayer");
        }
        if (drmLicense != null) {
            final DRMContent drmContent = drmLicense.getDrmContent(MainApp.getAppContext());
            handler.post(new Runnable() {
                private boolean retrieved = false;

                public void run() {
                    try {
                        if (debugLog) {
                            DebugLog.logDebug(TAG, "startDRMPlayer::run");
                        }
                        if (!retrieved) {
                            final AtomicReference<Exception> ref = new AtomicReference<Exception>();
                            // the media player is retrieved on a separate thread and awaited here
                            Thread th = new Thread(new Runnable() {

                                public void run() {
                                    try {
                                        drmPlayer = drmContent.retrieveMediaPlayer(MainApp.getAppContext());
                                    } catch (Exception e) {
                                        ref.set(e);
                                    }

                                }
                            });
                            th.start();
                            // A retrieval exception is carried out of the worker through the
                            // reference and rethrown here, so it is printed and the runnable stops
                            // without reposting; that is the only case in which retrieved stays
                            // false.
                            th.join();
                            if (ref.get() != null) {
                                throw ref.get();
                            }
                            retrieved = true;
                        }

                        PlayerView view = getInstance().getPlayerView();
                        if (view != null) {
                            view.startPlayer(drmPlayer);
                        } else if (getInstance().getState() != state.DESTROYED) {
                            if (debugLog) {
                                DebugLog.logDebug(TAG, "playerView not ready");
                            }
                            handler.postDelayed(this, 500);
                        }

                    } catch (Exception e) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    }
                }
            });
        }
    }

    /**
     * Takes over the given player, registers this controller for all its callbacks and starts
     * asynchronous preparation; onPrepared continues the flow. The state is PREPARED before
     * preparation finishes, and a failing prepareAsync is only logged.
     */
    public void startPlayer(MediaPlayer player) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "startPlayer");
        }

        mediaPlayer = player;

        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnVideoSizeChangedListener(this);
        mediaPlayer.setOnInfoListener(this);

        // filter for the events broadcast by the built-in Clock alarm
        IntentFilter filter = new IntentFilter("com.android.deskclock.ALARM_ALERT");
        filter.addAction("com.android.deskclock.ALARM_DISMISS");
        filter.addAction("com.android.deskclock.ALARM_SNOOZE");
        filter.addAction("com.android.deskclock.ALARM_DONE");


        setState(PlayerState.PREPARED);
        completed = false;
        try {
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            DebugLog.logError(TAG, e.toString());
        }
    }

    /**
     * Analytics depend on the item. Autoplayed main content saves a bookmark and reports whole
     * minutes watched when there is at least one; for example, 150000 ms elapsed gives 2. An
     * autoplayed alternate item reports a trailer, and anything else reports a channel stream.
     * Then tasks are cancelled, the player is released with its license, and the timer and audio
     * focus are dropped.
     */
    public void destroy() {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "destroy");
        }
        if (currentItem != null) {
            if (autoPlay && !currentItem.isPreferAlternate()) {

                // saveBookmark must run before release below, since it reads the player's position
                // and duration.
                saveBookmark();

                if (progressTask != null) {
                    if ((int) (progressTask.getElapsed() / 1000 / 60) >= 1) {
                        AnalyticsProfiler.PROFILER.trackMediaStreamedFor(currentItem, progressTask.getElapsed() / 1000 / 60);
                    } else {
                        AnalyticsProfiler.PROFILER.trackMediaStreamed(currentItem);
                    }
                } else {
                    // send general analytics
                    AnalyticsProfiler.PROFILER.trackMediaStreamed(currentItem);
                }
            } else if (autoPlay && currentItem.isPreferAlternate()) {
                AnalyticsProfiler.PROFILER.trackTrailer(currentItem);
            } else {
                AnalyticsProfiler.PROFILER.trackChannelStreamed(currentItem);
            }
        }

        pausedByUser = false;

        // cancelTasks may send an unlock, which sets the state to UNLOCK; DESTROYED is set after
        // it.
        cancelTasks();
        setState(PlayerState.DESTROYED);
        release(true);

        // These fields are cleared after release(true) has already handed the player and license
        // to the release task.
        mediaPlayer = null;
        drmLicense = null;

        stopTimer();
        abandonAudioFocus();
    }

    /**
     * Audio focus is requested only on a change into START or PLAYING, so repeated START calls do
     * not request it again.
     */
    public void setState(PlayerState state) {
        DebugLog.logDebug(TAG, "player state: " + state);

        if (state != this.state) {
            if (state == PlayerState.START || state == PlayerState.PLAYING) {
                requestAudioFocus();
            }
        }
        this.state = state;
    }

    /**
     * Stops the timer first so no heartbeat starts a new renewal, then cancels the pending tasks
     * and sends an unlock if a lock is held.
     */
    public void cancelTasks() {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "cancelTasks");
        }
        if (progressTimer != null) {
            stopTimer();
        }

        if (updateLockTask != null) {
            updateLockTask.cancel(true);
            updateLockTask = null;
        }

        if (smilTask != null) {
            smilTask.cancel(false);
            smilTask = null;
        }

        performUnlockTask();

        if (licenseTask != null) {
            licenseTask.cancel(true);
            licenseTask = null;
        }
    }

    /**
     * cancel stops future ticks, and purge removes the cancelled tasks from the queue. Setting the
     * field to null lets startTimer and cancelTasks tell whether a timer is running.
     */
    public void stopTimer() {
        if (debugLog) {
            DebugLog.logDebug(TAG, "stopTimer");
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }

    }

    /**
     * Dispatches by comparing the task with the stored task fields; the SMIL request is matched by
     * its type instead.
     */
    @Override
    public void onResult(Task task, boolean cancelled) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "onReturnFromTask " + task.getClass().getSimpleName());
        }

        if (task == updateLockTask) {
            DebugLog.logDebug(TAG, "  lock taskUpdateLock onreturnfromtask ");
            if (updateLockTask.hasError()) {
                DebugLog.logDebug(TAG, "  lock taskUpdateLock onreturnfromtask error ");

                if (loggingEnabled) {
                    final MainApp mainApp = MainApp.getInstance();
                    mainApp.writeLog("error UpdateLock: " + updateLockTask.getError().toString());
                }

                TypedValue2 value = updateLockTask.getError();
                // A failure that is not an HTTP response, or an HTTP response with status -1,
                // counts as no connection; any other status code shows the keepalive error.
                boolean noConnection = true;
                if (value instanceof HttpResponse) {
                    int code = ((HttpResponse) value).getStatusCode();
                    if (code != -1) {
                        noConnection = false;
                    }
                }

                if (noConnection) {
                    showError(ErrorType.NOCONNECTION, "Please check your internet connection !");
                } else {
                    showError(ErrorType.UPDATELOCK, "Connection keepalive error. (concurrency)");
                }
            } else {
                // The renewal response replaces the stored lock, so the next renewal and the final
                // unlock carry its sequence token.
                concurrencyLock = (UpdateResponse) updateLockTask.getResult();
            }
        } else if (task == unlockTask) {
            DebugLog.logDebug(TAG, "  unlock onReturnFromTask taskUnlock");
            // Lock info is dropped whatever the unlock outcome, so a later performUnlockTask falls
            // back to the SMIL response's lock info.
            concurrencyInfo = null;
            if (unlockTask.hasError()) {
                DebugLog.logDebug(TAG, "  unlock onReturnFromTask on error");

                if (loggingEnabled) {
                    final MainApp mainApp = MainApp.getInstance();
                    mainApp.writeLog("error Unlock: " + unlockTask.getError().toString());
                }
            }
        } else if (task instanceof XmlRequestTask) {

            DebugLog.logDebug(TAG, "::onReturnFromTask TaskSmilReqParse");
            if (loggingEnabled) {
                final MainApp mainApp = MainApp.getInstance();
                mainApp.writeLog("\n\nsmil Received ");
            }

            if (task.hasError()) {
                // Status -1 shows the error's own data text. Anything else shows the generic
                // player error, or the no-connection text when offline; that includes errors that
                // are not HTTP responses, where code stays 0.
                int code = 0;
                TypedValue2 value = task.getError();
                if (value instanceof HttpResponse) {
                    code = ((HttpResponse) value).getStatusCode();
                }
                if (code == -1) {
                    showError(ErrorType.SMIL, task.getError().getDataString());
                } else {
                    int stringId = R.string.no_media_player_error;
                    if (!MainApp.isNetworkConnected()) {
                        stringId = R.string.internet_no_connection;
                    }
                    showError(ErrorType.SMIL, activity.getResources().getString(stringId));
                }

            } else {
                SmilParser resp = (SmilParser) task.getResult();
                smilTask = null;
                if (resp == null) {
                    showError(ErrorType.SMIL, "Invalid media. (SMIL)");
                } else {
                    // A SMIL response with params is treated as a server error. An abstract
                    // mentioning "token" is reported as TOKEN, and known exception names map to
                    // fixed messages. The exception param is dereferenced, so it must be present
                    // whenever the abstract does not mention a token.
                    if (resp.hasParams()) {
                        if (loggingEnabled) {
                            final MainApp mainApp = MainApp.getInstance();
                            mainApp.writeLog("error: " + resp.getTitle() + "\n" + resp.getAbstractText());
                        }
                        String exception = resp.getParamValue("exception");
                        if (resp.getAbstractText().contains("token")) {
                            String text = "Your session has expired.";
                            showError(ErrorType.TOKEN, text);
                        } else if (exception.equals("ConcurrencyLimitViolation")) {
                            String text = "Number of active players reached. Please wait.";
                            showError(ErrorType.SMIL, text);
                        } else if (exception.equals("ConcurrencyLimitViolationAuth")) {
                            String text = "Number of active players reached. Please wait.";
                            showError(ErrorType.SMIL, text);
                        } else if (exception.equals("LicenseNotGranted")) {
                            String text = "Your current account privileges do not have permission to view this content. Kindly contact du customer care";
                            showError(ErrorType.SMIL, text);
                        } else if (exception.equals("GeoLocationBlocked")) {
                            String text = "This content is not available at your location. Kindly contact du customer care.";
                            showError(ErrorType.SMIL, text);
                        } else if (exception.equals("IpBlocked")) {
                            String text = "This content is not available to your IP address. Kindly contact du customer care.";
                            showError(ErrorType.SMIL, text);
                        } else {
                            showError(ErrorType.SMIL, resp.getAbstractText());
                        }

                    } else {
                        if (loggingEnabled) {
                            final MainApp mainApp = MainApp.getInstance();
                            mainApp.writeLog("smil OK: " + resp.getAbstractText());
                        }
                        smilResponse = resp;
                        concurrencyInfo = smilResponse.getLockInfo();
                        // The client id is the device id from MainApp and is sent with every
                        // renewal and unlock.
                        concurrencyInfo.setClientId(MainApp.getInstance().getPlayReadyDeviceId().toString());

                        // prepare a concurrency lock (to unlock)
                        concurrencyLock = new UpdateResponse();
                        // Seeding the lock from the SMIL lock info lets an unlock be sent before
                        // any renewal has succeeded.
                        UpdateResponse.LockPayload pay = concurrencyLock.getPayload();
                        pay.setEncryptedLock(concurrencyInfo.getLockEncr());
                        pay.setLockId(concurrencyInfo.getLockId());
                        pay.setSequenceToken(concurrencyInfo.getSequenceToken());
                        // If the task was cancelled after the lock was granted, the lock is
                        // released right away instead of going on to the license.
                        if (cancelled) {
                            performUnlockTask();
                        } else {
                            // fall back to the trailer when the main media has no content
                            if (currentItem.getPlayableMedia().getReleases().getItem(0) == null) {
                                // Example: the main media has no first release but the trailer has
                                // one. The item is then marked as preferring the alternate, which
                                // changes destroy's analytics and makes the bookmark code skip it.
                                if (currentItem.getTrailerMedia().getReleases().getItem(0) == null) {
                                    showError(ErrorType.SMIL, activity.getResources().getString(R.string.no_media_player_error));
                                    return;
                                }
                                currentItem.setPreferAlternate(true);
                            }

                            licenseTask = new DrmLicenseTask(this, MainApp.getAppContext(), smilResponse.getSrc(), currentItem.getPlayableMedia());
                            licenseTask.execute();
                        }
                    }
                }
            }
        } else if (task == licenseTask) {
            // On success the license is stored before startDrmPlayer reads it. The task field is
            // cleared in both branches, so cancelTasks will not cancel a finished task.
            DebugLog.logDebug(TAG, "  lock taskCheckLicense onreturnfromtask ");
            if (licenseTask.hasError()) {
                DebugLog.logDebug(TAG, "  lock taskCheckLicense onreturnfromtask error");

                if (loggingEnabled) {
                    final MainApp mainApp = MainApp.getInstance();
                    mainApp.writeLog("error: " + licenseTask.getError().toString());
                }
                showError(ErrorType.LICENSE, "License error: " + licenseTask.getError().toString());
                licenseTask = null;
            } else {
                drmLicense = (DRMContentInfo) licenseTask.getResult();
                startDrmPlayer();
                licenseTask = null;
            }
        }
    }

    /**
     * Renews only when a payload with a non-empty lock id exists. The request sends the client id,
     * lock id, sequence token and encrypted lock to the update URL, and onResult stores the
     * answer. concurrencyInfo is read without a check, so it must be set whenever concurrencyLock
     * is.
     */
    public void performUpdateLockTask() {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "  lock performUpdateLockTask");
        }

        if (loggingEnabled) {
            final MainApp mainApp = MainApp.getInstance();
            mainApp.writeLog("\n\nperform UpdateLockTask");
        }

        if (concurrencyLock != null && concurrencyLock.getPayload() != null &&
                !concurrencyLock.getPayload().getLockId().equals("")) {
            RequestParams params = new RequestParams("1.0",
                    "json");

            params.put("_clientId", concurrencyInfo.getClientId());

            params.put("_id", concurrencyLock.getPayload().getLockId());
            params.put("_sequenceToken", concurrencyLock.getPayload()
                    .getSequenceToken());
            params.put("_encryptedLock", concurrencyLock.getPayload()
                    .getEncryptedLock());
            if (debugLog) {
                DebugLog.logDebugValue(TAG, this, "player state: UPDATE LOCK");
            }
            updateLockTask = new HttpTask(this, UpdateResponse.class, concurrencyInfo.getUpdateUrl(), params);

            updateLockTask.execute();
        }
    }

    /**
     * Falls back to the SMIL response's lock info when the stored info was cleared. Without an
     * unlock URL or a held lock, nothing is sent; sending switches the state to UNLOCK.
     */
    public void performUnlockTask() {
        if (concurrencyInfo == null) {
            if (debugLog) {
                DebugLog.logDebugValue(TAG, this, "  Unlock error performUnlockTask smilConcurency = null ");
            }
            if (smilResponse == null) {
                if (debugLog) {
                    DebugLog.logDebugValue(TAG, this, "  Unlock error performUnlockTask smill = null ");
                }
                return;
            }
            concurrencyInfo = smilResponse.getLockInfo();

        }
        if (concurrencyInfo.getUnlockUrl() == null ||
                concurrencyInfo.getUnlockUrl().equals("")) {
            if (debugLog) {
                DebugLog.logDebugValue(TAG, this, "  Unlock error performUnlockTask unlock url is not received. Will do nothing ");
            }
        } else {
            if (debugLog) {
                DebugLog.logDebugValue(TAG, this, "  Unlock performUnlockTask");
            }

            if (loggingEnabled) {
                final MainApp mainApp = MainApp.getInstance();
                mainApp.writeLog("\n\nperform unLockTask");
            }

            // concurrencyLock is cleared after sending, so repeated calls send at most one unlock
            // per lock. The unlock request uses the latest lock values from concurrencyLock.
            if (concurrencyLock == null) {
                if (debugLog) {
                    DebugLog.logDebugValue(TAG, this, "  Unlock error performUnlockTask smilUpdateConcurency continues to be = null ");
                }

            } else {
                RequestParams params = new RequestParams("1.0",
                        "json");
                params.put("_clientId", concurrencyInfo.getClientId());
                params.put("_id", concurrencyLock.getPayload().getLockId());
                params.put("_sequenceToken", concurrencyLock.getPayload().getSequenceToken());
                params.put("_encryptedLock", concurrencyLock.getPayload().getEncryptedLock());
                setState(PlayerState.UNLOCK);
                unlockTask = new HttpTask(this, UnlockResponse.class, concurrencyInfo.getUnlockUrl(), params);
                unlockTask.execute();

                concurrencyLock = null;
            }

        }

    }

    /**
     * Only logs the percentage; buffering starts and ends are handled in onInfo.
     */
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "onBufferingUpdate");
        }
        if (debugLog) {
            DebugLog.logDebug(TAG, "percent: " + percent);
        }
    }

    /**
     * Replays deferred actions. At buffering end, bufferState PLAYING starts playback only with a
     * view attached, and PAUSED pauses. SEEKING, checked separately afterwards, seeks to the
     * bookmark. At rendering start, renderState PAUSED pauses. SEEKING seeks there and, if the
     * seek throws, hands it to the next buffering end.
     */
    public boolean onInfo(MediaPlayer mp, MediaPlayer.OnInfoEventType what, Object extra) {

        if (what == MediaPlayer.OnInfoEventType.MEDIA_INFO_BUFFERING_START) {
            DebugLog.logDebug(TAG, "::onInfo start buffering");

        } else if (what == MediaPlayer.OnInfoEventType.MEDIA_INFO_BUFFERING_END) {
            DebugLog.logDebug(TAG, "::onInfo end buffering");
            if (bufferState == PlayerState.PLAYING && playerView != null) {
                bufferState = PlayerState.IDLE;
                try {
                    DebugLog.logDebug(TAG, "::onInfo end buffering starting ");
                    playerView.showPlayerLoading(false);
                    getMediaPlayer().start();
                } catch (Exception e) {
                    DebugLog.logError(TAG, e.toString());
                }

                setState(PlayerState.START);
            } else if (bufferState == PlayerState.PAUSED) {
                bufferState = PlayerState.IDLE;
                try {
                    DebugLog.logDebug(TAG, "::onInfo end buffering pausing");
                    getMediaPlayer().pause();
                } catch (Exception e) {
                    DebugLog.logError(TAG, e.toString());
                }
                setState(PlayerState.PAUSED);
            }

            if (bufferState == PlayerState.SEEKING && playerView != null) {
                DebugLog.logDebug(TAG, "::onInfo end buffering so resume seeking");
                bufferState = PlayerState.IDLE;
                try {
                    // seekPosition is in seconds, so a bookmark of 1000 seeks to 1000000 ms.
                    getMediaPlayer().seekTo(seekPosition * 1000);
                    playerView.showPlayerLoading(false);
                } catch (Exception e) {
                    DebugLog.logDebug(TAG, "::onInfo end buffering error on seeking");
                    DebugLog.logError(TAG, e.toString());
                }
                setState(PlayerState.START);
            }

        } else if (what == MediaPlayer.OnInfoEventType.MEDIA_INFO_VIDEO_RENDERING_START) {
            DebugLog.logDebug(TAG, "onInfo start rendering");

            if (renderState == PlayerState.PAUSED) {
                DebugLog.logDebug(TAG, "onInfo start rendering pausing");
                renderState = PlayerState.PLAYING;
                try {
                    getMediaPlayer().pause();
                } catch (Exception e) {
                    DebugLog.logDebug(TAG, "onInfo start rendering error while pausing");
                    DebugLog.logError(TAG, e.toString());
                }
                setState(PlayerState.PAUSED);
            } else if (renderState == PlayerState.SEEKING && playerView != null) {
                DebugLog.logDebug(TAG, "::onInfo started rendering so resume seeking");
                renderState = PlayerState.PLAYING;
                try {
                    getMediaPlayer().seekTo(seekPosition * 1000);
                    playerView.showPlayerLoading(false);
                } catch (Exception e) {
                    DebugLog.logDebug(TAG, "::onInfo started rendering error on seeking");
                    DebugLog.logError(TAG, e.toString());
                    DebugLog.logDebug(TAG, "::onInfo will seek after buffering");
                    bufferState = PlayerState.SEEKING;
                }
                // getPlayerView() is not null here, because this branch requires playerView.
                getPlayerView().onPlaybackReady();
                setState(PlayerState.START);
            }
        }
        return false;
    }

    /**
     * Only a behind-live-window exception is passed on as data, which lets the view tell it apart
     * from other player errors that arrive with null data. With no view attached, the error is
     * dropped.
     */
    public boolean onError(MediaPlayer mp, MediaPlayer.OnErrorEventType what, Object extra) {
        DebugLog.logDebug(TAG, "::onError " + what.toString());
        if (playerView != null) {

            Object data = null;
            if (extra instanceof BehindLiveWindowException) {
                data = extra;
            }
            playerView.onPlayerError(ErrorType.MEDIAPLAYER, data);

        }

        return false;
    }

    /**
     * Sets the state to PLAYING on every size report, then lets the view resize.
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "onVideoSizeChanged");
        }
        if (debugLog) {
            DebugLog.logDebug(TAG, "width = " + width + "  height = " + height);
        }
        setState(PlayerState.PLAYING);
        if (playerView != null) {
            playerView.onVideoSizeChanged(mp, width, height);
        }
    }

    /**
     * Restarting the timer after each seek also resets the elapsed watched time to zero.
     */
    public void onSeekComplete(MediaPlayer mp) {

        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "onSeekComplete ");
        }

        startTimer();
    }

    /**
     * Marks the player prepared, then positions it. A position saved by detachFromView wins.
     * Otherwise a bookmark is restored only if its answer already arrived (seekPosition not -2); a
     * later answer is handled by onBookmarkResult. Media without a positive duration is not
     * positioned. Finally the method attaches the surface and starts the timer.
     */
    public void onPrepared(final MediaPlayer mp) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "onPrepared");
        }

        prepared = true;
        try {
            if ((int) mp.getDuration() > 0) {
                if (resumePosition > 0) {
                    mp.seekTo(resumePosition);
                } else {
                    if (seekPosition != -2) {
                        restoreBookmark();
                    }
                }
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

        try {
            attachToView(playerView);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
        startTimer();
    }

    public void onCompletion(MediaPlayer mp) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "::onCompletion ");
        }

        completed = true;
        prepared = false;
        // percent is 0, so the test reduces to counted elapsed ms above the duration in ms. For
        // example, a 3600000 ms video needs more than 3600000 ms of counted playing time, and then
        // reports 60 minutes as completed. The count restarts on each seek, and currentItem must
        // be set.
        final int percent = 0;
        int duration = (int) getMediaPlayer().getDuration();
        long currPos = getElapsedTime();

        if (currPos > 0 && currPos > (duration - (duration * percent))) {
            new GamificationTasks(null).sendCompleted(currentItem.getMediaId(), (int) getMediaPlayer().getDuration() / 1000 / 60);
        }
        if (playerView == null) {
            DebugLog.logDebug(TAG, "::onCompletion no player view ");
        } else {
            playerView.onCompletion(mp);
        }
    }

    /**
     * True only for a prepared player with a positive duration whose position has reached that
     * duration.
     */
    public boolean isCompleted() {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "isCompleted");
        }
        if (mediaPlayer != null && prepared && mediaPlayer.getCurrentPosition() >= mediaPlayer.getDuration()
                && mediaPlayer.getDuration() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Static, so it is shared by every instance and survives removeInstance.
     */
    public static PlayerInfo getSharedConfig() {
        return sharedConfig;
    }

    /**
     * DRM client errors are only logged.
     */
    public void onError(DrmManagerClient client, DrmErrorEvent event) {
        DebugLog.logDebug(TAG, "::onError " + event.getMessage());
    }

    /**
     * Runs on the Timer thread once a second. It renews the lock when a heartbeat is set, then
     * updates the view's progress. It adds the wall time since the previous tick to the elapsed
     * count only while the player is prepared and playing.
     */
    class ProgressTask extends TimerTask {
        private long lastTickMillis = System.currentTimeMillis();
        private long elapsedMillis = 0;

        public ProgressTask() {

        }

        @Override
        public void run() {
            if (debugLog) {
                DebugLog.logDebug(TAG, "ProgressTask::run ");
            }
            // Example with a 30 s heartbeat: the first tick schedules the renewal 30000 ms ahead
            // and returns without a progress update. Each later tick renews once that time has
            // passed and schedules the next renewal 30000 ms on. With no lock info the heartbeat
            // is 0 and renewals stop.
            int heartbeat = getUpdateHeartbeat();
            if (heartbeat > 0) {
                long currentTime = System.currentTimeMillis();
                if (nextUpdateTime == 0) {
                    nextUpdateTime = currentTime + (heartbeat * 1000);
                    return;
                } else {
                    if (currentTime >= nextUpdateTime) {
                        performUpdateLockTask();
                        nextUpdateTime = currentTime + (heartbeat * 1000);
                    }
                }
            }
            PlayerView pv = getPlayerView();
            MediaPlayer mp = mediaPlayer;
            final long current = System.currentTimeMillis();
            if (pv != null && mp != null) {
                if (isPlaying() && prepared) {
                    int currentPos = (int) mp.getCurrentPosition();
                    pv.updateProgress(currentPos, (int) mp.getDuration());
                    // update the elapsed time when the media is playing
                    // Elapsed time counts only ticks where the player is prepared and playing; it
                    // feeds analytics and the completion check.
                    this.elapsedMillis += current - lastTickMillis;
                }
            }
            // Advances on every tick that reaches this point, so paused or buffering periods are
            // skipped rather than added later. The early return on the first heartbeat tick does
            // not advance it, so that gap is counted on the next playing tick.
            lastTickMillis = current;

        }

        public long getElapsed() {
            return elapsedMillis;
        }

        public void setElapsed(long ms) {
            elapsedMillis = ms;
        }
    }// End TimerTask

    /**
     * This class passes only SMIL, PREPARED, START, PLAYING, PAUSED, UNLOCK and DESTROYED to
     * setState; LOCK, LICENSE, IDLE and SEEKING never reach it from here. IDLE, PLAYING, PAUSED
     * and SEEKING also serve as the deferred-action values of bufferState and renderState.
     */
    public enum PlayerState {
        DESTROYED, UNLOCK, SMIL, LOCK, LICENSE, PREPARED, START, PLAYING, PAUSED, IDLE, SEEKING
    }

    /**
     * Tells the view which stage failed. TOKEN is raised for a SMIL error whose abstract mentions
     * a token, and NOCONNECTION for a renewal failure without an HTTP status.
     */
    public enum ErrorType {
        TOKEN, LOCK, UPDATELOCK, UNLOCK, SMIL, LICENSE, MEDIAPLAYER, NOCONNECTION
    }

    /**
     * Saves a bookmark only for positions outside both edge windows, each 20% of the duration and
     * capped at 600000 ms. Example: 2400000 ms gives a 480000 ms window, so position 1000000 saves
     * 1000 s, while 100000 saves nothing. For 7200000 ms the window is capped at 600000, and
     * position 6700000 deletes the bookmark. Media of 5 minutes or less is never bookmarked, and a
     * completed, unprepared player deletes the bookmark.
     */
    private void saveBookmark() {

        long MAX_SAVED_AT_END = 600 * 1000;

        if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "::saveBookmark");
        }
        if (!prepared) {
            if (DebugLog.debugLogging) {
                DebugLog.logDebug(TAG, "saveBookmark::Cannot save bookmark, the player is not prepared");
            }
            if (completed) {

                if (DebugLog.debugLogging) {
                    DebugLog.logDebug(TAG, "saveBookmark::player completed, deleting any bookmark");
                }

                BookmarkManager.INSTANCE.deleteBookmark(currentItem.getMediaId(), null);
            }
        } else {
            if (mediaPlayer != null) {
                if (DebugLog.debugLogging) {
                    DebugLog.logDebug(TAG, "saveBookmark::save the bookmark" + mediaPlayer.getDuration() + " current pos: " + mediaPlayer.getCurrentPosition() + " threshold:" + MAX_SAVED_AT_END);
                }

                double maxSaved = 0.2 * mediaPlayer.getDuration();
                if (maxSaved > MAX_SAVED_AT_END) {
                    maxSaved = MAX_SAVED_AT_END;
                }
                if ((mediaPlayer == null || mediaPlayer.getCurrentPosition() >= (mediaPlayer.getDuration() - maxSaved))
                        || mediaPlayer.getCurrentPosition() <= maxSaved) {
                    // Inside either window, the bookmark is deleted when the position is within
                    // 600000 ms of the end or playback is complete. Otherwise, as near the start
                    // of a long video, the existing bookmark is left alone.
                    if ((mediaPlayer != null && mediaPlayer.getCurrentPosition() > (mediaPlayer.getDuration() - (MAX_SAVED_AT_END)) || isCompleted())) {
                        if (DebugLog.debugLogging) {
                            DebugLog.logDebug(TAG, "::saveBookmark deleting the bookmark");
                        }
                        BookmarkManager.INSTANCE.deleteBookmark(currentItem.getMediaId(), null);
                    } else {
                        if (DebugLog.debugLogging) {
                            DebugLog.logDebug(TAG, "::saveBookmark no boomark to set");
                        }
                    }
                } else {

                    if (DebugLog.debugLogging) {
                        DebugLog.logDebug(TAG, "::saveBookmark saving the bookmark + mediaID: " + currentItem.getMediaId());
                    }
                    // The cast happens before the division, so positions are stored in whole
                    // seconds, truncated; 1000999 ms becomes 1000.
                    Integer currentPosSecs = (int) mediaPlayer.getCurrentPosition() / 1000;

                    // Skip bookmark for media not longer than 5 minutes
                    if (TimeUnit.MILLISECONDS.toMinutes(mediaPlayer.getDuration()) > 5) {
                        BookmarkManager.INSTANCE.setBookmark(currentItem.getMediaId(), currentPosSecs);
                    }
                }


            } else {
                if (DebugLog.debugLogging) {
                    DebugLog.logDebug(TAG, "saveBookmark:: there is not media player so will not set any bookmark");
                }
            }

        }
    }

    /**
     * Applies the choice of resuming from the bookmark or not. With resume, it seeks to the
     * bookmark when one exists and lies before the end window, and leaves bufferState PLAYING so
     * the next buffering end starts playback; a failing seek is retried at the next rendering
     * start. Without resume, it starts from the current position if the view's surface is valid,
     * and a DRM agent failure defers the start to the next buffering end. mediaPlayer must be set
     * when resume is true.
     */
    public void onDismiss(Boolean resume) {

        long MAX_SAVED_AT_END = 600 * 1000;
        if (resume) {
            pauseForBookmark = false;
            double maxSaved = 0.2 * mediaPlayer.getDuration();
            if (maxSaved > MAX_SAVED_AT_END) {
                maxSaved = MAX_SAVED_AT_END;
            }
            try {
                // Example: a 2400000 ms duration gives a 480000 ms window, so a 1000 s bookmark
                // (1000000 ms) seeks, while a 2000 s bookmark (2000000 ms) does not.
                if (seekPosition != -1 && (seekPosition * 1000) < (mediaPlayer.getDuration() - maxSaved)) {

                    bufferState = PlayerState.PLAYING;
                    mediaPlayer.seekTo(seekPosition * 1000);
                }
            } catch (Exception e) {
                DebugLog.logDebug(TAG, "::onDismiss error while seeking. Will seek after");
                renderState = PlayerState.SEEKING;
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }


        } else {
            PlayerView playerView = getInstance().getPlayerView();
            if (playerView != null) {
                Surface surface = playerView.getSurfaceView();
                MediaPlayer mp = getMediaPlayer();
                if (surface != null && surface.isValid()) {
                    try {
                        setState(PlayerState.START);
                        mp.start();
                    } catch (DRMAgentException e) {
                        bufferState = PlayerState.PLAYING;
                    }
                }
            }
        }

    }

    /**
     * Acts only for main content with an activity and a player, and only for bookmarks strictly
     * between the two edge windows; for 2400000 ms that is between 480000 and 1920000 ms.
     * resumeOnSeek then picks onDismiss(true) or onDismiss(false). It returns false on every path,
     * so onBookmarkResult always goes on to attach the view and start the timer.
     */
    private boolean restoreBookmark() {


        long MAX_SAVED_AT_END = 600 * 1000;
        Boolean prepare = false;
        if (!currentItem.isPreferAlternate()) {

            if ((activity != null) && (mediaPlayer != null)) {

                double maxSaved = 0.2 * mediaPlayer.getDuration();
                if (maxSaved > MAX_SAVED_AT_END) {
                    maxSaved = MAX_SAVED_AT_END;
                }

                if ((seekPosition * 1000) > maxSaved && (seekPosition * 1000) < (mediaPlayer.getDuration() - maxSaved)) {
                    if (resumeOnSeek) {
                        onDismiss(true);
                    } else {
                        onDismiss(false);
                    }
                }
            }
        }
        return prepare;
    }

    /**
     * Receives the bookmark position in seconds. Alternate items record -1 and stop. Otherwise the
     * position is stored. If the player is already prepared, onPrepared ran without the bookmark,
     * so it is restored here and the surface and timer are set up again. If not, onPrepared picks
     * the bookmark up later.
     */
    public void onBookmarkResult(int position, String id) {

        Boolean prepare = true;
        if (currentItem != null) {
            try {
                if (currentItem.isPreferAlternate()) {
                    seekPosition = -1;
                    return;
                }
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

            seekPosition = position;
            if (prepared) {
                if (seekPosition != -1) {
                    if (restoreBookmark()) {
                        prepare = false;
                    }
                }
                if (prepare) {
                    try {
                        attachToView(playerView);
                    } catch (Exception e) {
                        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                    }

                    startTimer();
                }
            }
        }

    }

    /**
     * The positive button opens the authentication screen through the activity, which must be an
     * AppNavigator; any other result does nothing.
     */
    @Override
    public void onResult(String action, Bundle results) {
        if (debugLog) {
            DebugLog.logDebugValue(TAG, this, "onMvpDlgClose");
        }
        int state = results.getInt("RETURN_STATE");
        switch (state) {
            case R.id.item_button_pozitive:
                ((AppNavigator) activity)
                        .startActivityAnimated(AuthFragment.class, "AuthFragment", new Bundle(), false);
                break;
            default:
                break;
        }
    }

    /**
     * Before API 26 the listener-based call is used with the music stream; from API 26 the request
     * built in the constructor is used.
     */
    private void requestAudioFocus() {
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);

            } else {
                audioManager.requestAudioFocus(focusRequest);
            }
        }
    }

    /**
     * Gives up focus with the same listener or request object it was gained with.
     */
    private void abandonAudioFocus() {
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                audioManager.abandonAudioFocus(this);
            } else {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }

        }
    }

    /**
     * Permanent or transient loss gives up focus and pauses, without marking the pause as the
     * user's. Regaining focus does not restart playback, and other changes such as ducking are
     * ignored.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                abandonAudioFocus();
                pause(false);
                break;
        }
    }
}// End PlayerController
