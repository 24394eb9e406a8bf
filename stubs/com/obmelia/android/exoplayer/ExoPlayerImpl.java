/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.obmelia.android.exoplayer.source.MediaSource;
import com.obmelia.android.exoplayer.source.TrackGroupArray;
import com.obmelia.android.exoplayer.trackselection.TrackSelection;
import com.obmelia.android.exoplayer.trackselection.TrackSelections;
import com.obmelia.android.exoplayer.trackselection.TrackSelector;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

/**
 * The player: it loads the source's manifest on a loader thread, hands the tracks to the track
 * selector and the selected formats to the renderers, then moves from BUFFERING to READY. While
 * playing, the position follows the clock up to the duration (then ENDED); seek, pause and stop
 * are honoured. Events reach the listeners on the looper the player was created on.
 */
final class ExoPlayerImpl implements ExoPlayer, TrackSelector.InvalidationListener {

    private final TrackSelector<?> trackSelector;
    private final LoadControl loadControl;
    private final Handler eventHandler;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            checkEnded();
        }
    };

    private Renderer[] renderers;
    private MediaSource mediaSource;
    private TrackGroupArray[] rendererTrackGroups;
    private Format[][] enabledFormats;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long durationMs = C.TIME_UNSET;
    private boolean dynamic;
    private long positionMs;
    private long clockBaseMs;
    private int generation;
    private boolean reselectPending;

    ExoPlayerImpl(Renderer[] renderers, TrackSelector<?> trackSelector, LoadControl loadControl) {
        this.renderers = renderers;
        this.trackSelector = trackSelector;
        this.loadControl = loadControl;
        Looper looper = Looper.myLooper();
        eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        trackSelector.init(this);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public synchronized void prepare(Renderer[] renderers, final MediaSource mediaSource) {
        stopInternal();
        this.renderers = renderers;
        this.mediaSource = mediaSource;
        positionMs = 0;
        clockBaseMs = SystemClock.elapsedRealtime();
        durationMs = C.TIME_UNSET;
        setState(STATE_BUFFERING);
        final int preparing = generation;
        new Thread("ExoPlayerImpl:Loader") {
            @Override
            public void run() {
                mediaSource.prepareSource(new MediaSource.Listener() {
                    @Override
                    public void onSourceInfoRefreshed(final Timeline timeline, final Object manifest) {
                        eventHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onSourcePrepared(preparing, timeline, manifest);
                            }
                        });
                    }
                });
                try {
                    mediaSource.maybeThrowSourceInfoRefreshError();
                } catch (final IOException e) {
                    eventHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (ExoPlayerImpl.this) {
                                if (preparing == generation) {
                                    fail(ExoPlaybackException.createForSource(e));
                                }
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private synchronized void onSourcePrepared(int preparing, Timeline timeline, Object manifest) {
        if (preparing != generation) {
            return;
        }
        dynamic = timeline.isDynamic;
        durationMs = timeline.durationUs == C.TIME_UNSET ? C.TIME_UNSET : timeline.durationUs / 1000;
        for (EventListener listener : listeners) {
            listener.onTimelineChanged(timeline, manifest);
        }
        rendererTrackGroups = new TrackGroupArray[renderers.length];
        enabledFormats = new Format[renderers.length][];
        for (int i = 0; i < renderers.length; i++) {
            rendererTrackGroups[i] = new TrackGroupArray();
            if (renderers[i] != null) {
                renderers[i].setIndex(i);
                rendererTrackGroups[i] = mediaSource.getTrackGroups(renderers[i].getTrackType());
            }
        }
        if (selectTracks()) {
            setState(STATE_READY);
        }
    }

    /** Selects the tracks again and enables the renderers whose formats changed. */
    private boolean selectTracks() {
        try {
            TrackSelections<?> selections = activate(trackSelector, renderers, rendererTrackGroups);
            for (int i = 0; i < renderers.length; i++) {
                TrackSelection selection = selections.get(i);
                Format[] formats = null;
                if (selection != null) {
                    formats = new Format[selection.length()];
                    for (int j = 0; j < formats.length; j++) {
                        formats[j] = selection.getFormat(j);
                    }
                }
                if (renderers[i] == null || Arrays.equals(formats, enabledFormats[i])) {
                    continue;
                }
                enabledFormats[i] = formats;
                if (formats == null) {
                    renderers[i].disable();
                } else {
                    renderers[i].enable(formats, eventHandler.getLooper());
                }
            }
            return true;
        } catch (ExoPlaybackException e) {
            fail(e);
            return false;
        } catch (RuntimeException e) {
            fail(ExoPlaybackException.createForUnexpected(e));
            return false;
        }
    }

    private static <T> TrackSelections<T> activate(TrackSelector<T> selector, Renderer[] renderers,
            TrackGroupArray[] rendererTrackGroups) throws ExoPlaybackException {
        TrackSelections<T> selections = selector.selectTracks(renderers, rendererTrackGroups);
        selector.onSelectionActivated(selections);
        return selections;
    }

    @Override
    public synchronized void onTrackSelectionsInvalidated() {
        if (rendererTrackGroups == null || reselectPending) {
            return;
        }
        reselectPending = true;
        final int selecting = generation;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (ExoPlayerImpl.this) {
                    reselectPending = false;
                    if (selecting == generation && rendererTrackGroups != null) {
                        selectTracks();
                    }
                }
            }
        });
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            positionMs = getCurrentPosition();
            clockBaseMs = SystemClock.elapsedRealtime();
            this.playWhenReady = playWhenReady;
            notifyState();
            scheduleEndCheck();
        }
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized int getPlaybackState() {
        return state;
    }

    @Override
    public synchronized void seekTo(long positionMs) {
        this.positionMs = Math.max(0, durationMs == C.TIME_UNSET || dynamic ? positionMs : Math.min(positionMs, durationMs));
        clockBaseMs = SystemClock.elapsedRealtime();
        for (EventListener listener : listeners) {
            listener.onPositionDiscontinuity();
        }
        if (state == STATE_READY || state == STATE_ENDED) {
            // Nothing is loaded, so the rebuffering after a seek ends at once.
            setState(STATE_BUFFERING);
            final int seeking = generation;
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (ExoPlayerImpl.this) {
                        if (seeking == generation && state == STATE_BUFFERING) {
                            setState(STATE_READY);
                        }
                    }
                }
            });
        }
    }

    @Override
    public synchronized void stop() {
        stopInternal();
        setState(STATE_IDLE);
    }

    private void stopInternal() {
        positionMs = getCurrentPosition();
        generation++;
        eventHandler.removeCallbacks(endCheck);
        if (renderers != null) {
            for (Renderer renderer : renderers) {
                if (renderer != null) {
                    renderer.disable();
                }
            }
        }
        if (mediaSource != null) {
            mediaSource.releaseSource();
            mediaSource = null;
        }
        rendererTrackGroups = null;
    }

    @Override
    public synchronized void release() {
        stop();
        listeners.clear();
    }

    @Override
    public void sendMessages(final ExoPlayerMessage... messages) {
        // Messages are handled on the looper the player was created on, whereas ExoPlayer passes
        // them to its own internal playback thread, so a renderer's handleMessage runs on the
        // event thread here.
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(messages);
            }
        });
    }

    @Override
    public void blockingSendMessages(final ExoPlayerMessage... messages) {
        if (Looper.myLooper() == eventHandler.getLooper()) {
            deliver(messages);
            return;
        }
        final CountDownLatch delivered = new CountDownLatch(1);
        boolean posted = eventHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(messages);
                delivered.countDown();
            }
        });
        try {
            // A device's playback thread answers at once; one that has stopped answering is not waited on for ever.
            if (posted) {
                // ExoPlayer blocks until the messages are handled; here the call returns after two
                // seconds even if the messages are still queued on the looper.
                delivered.await(2, java.util.concurrent.TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private synchronized void deliver(ExoPlayerMessage[] messages) {
        try {
            for (ExoPlayerMessage message : messages) {
                message.target.handleMessage(message.messageType, message.message);
            }
        } catch (ExoPlaybackException e) {
            fail(e);
        }
    }

    @Override
    public synchronized long getCurrentPosition() {
        long position = positionMs;
        if (playWhenReady && state == STATE_READY) {
            position += SystemClock.elapsedRealtime() - clockBaseMs;
        }
        return durationMs == C.TIME_UNSET || dynamic ? position : Math.min(position, durationMs);
    }

    @Override
    public synchronized long getDuration() {
        return durationMs;
    }

    @Override
    public synchronized int getBufferedPercentage() {
        if (state == STATE_ENDED) {
            return 100;
        }
        if (state == STATE_IDLE || durationMs == C.TIME_UNSET || durationMs == 0 || dynamic) {
            return 0;
        }
        // ExoPlayer derives this from how much data was really loaded; here it is the playback
        // position plus the load control's maximum buffer, capped at the duration, e.g. 10000 ms
        // played, a 30000 ms buffer and a 120000 ms duration give 40000 * 100 / 120000 = 33.
        long buffered = Math.min(durationMs, getCurrentPosition() + loadControl.getMaxBufferMs());
        return (int) (buffered * 100 / durationMs);
    }

    private void setState(int newState) {
        if (state != newState) {
            positionMs = getCurrentPosition();
            clockBaseMs = SystemClock.elapsedRealtime();
            state = newState;
            notifyState();
            scheduleEndCheck();
        }
    }

    private void notifyState() {
        final boolean notifiedPlayWhenReady = playWhenReady;
        final int notifiedState = state;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(notifiedPlayWhenReady, notifiedState);
                }
            }
        });
    }

    private void scheduleEndCheck() {
        eventHandler.removeCallbacks(endCheck);
        if (playWhenReady && state == STATE_READY && durationMs != C.TIME_UNSET && !dynamic) {
            eventHandler.postDelayed(endCheck, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private synchronized void checkEnded() {
        if (playWhenReady && state == STATE_READY && durationMs != C.TIME_UNSET && !dynamic) {
            if (getCurrentPosition() >= durationMs) {
                setState(STATE_ENDED);
            } else {
                scheduleEndCheck();
            }
        }
    }

    private void fail(final ExoPlaybackException error) {
        stopInternal();
        state = STATE_IDLE;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
        notifyState();
    }
}
