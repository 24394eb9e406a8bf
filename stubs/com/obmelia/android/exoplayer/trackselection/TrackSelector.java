/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.trackselection;

import android.os.Handler;

import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.Renderer;
import com.obmelia.android.exoplayer.source.TrackGroupArray;

import java.util.concurrent.CopyOnWriteArraySet;

public abstract class TrackSelector<T> {

    public interface EventListener<T> {
        void onTrackSelectionsChanged(TrackSelections<? extends T> trackSelections);
    }

    /** The player, told when the selection must be made again. */
    public interface InvalidationListener {
        void onTrackSelectionsInvalidated();
    }

    private final Handler eventHandler;
    private final CopyOnWriteArraySet<EventListener<? super T>> listeners = new CopyOnWriteArraySet<>();
    private InvalidationListener invalidationListener;
    private volatile TrackSelections<T> activeSelections;

    public TrackSelector(Handler eventHandler) {
        this.eventHandler = eventHandler;
    }

    public final void addListener(EventListener<? super T> listener) {
        listeners.add(listener);
    }

    public final void init(InvalidationListener invalidationListener) {
        this.invalidationListener = invalidationListener;
    }

    /** Selects, for each renderer, tracks from the groups the source offers it. */
    public abstract TrackSelections<T> selectTracks(Renderer[] renderers, TrackGroupArray[] rendererTrackGroups)
            throws ExoPlaybackException;

    public final void onSelectionActivated(final TrackSelections<T> trackSelections) {
        activeSelections = trackSelections;
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener<? super T> listener : listeners) {
                    listener.onTrackSelectionsChanged(trackSelections);
                }
            }
        });
    }

    public final TrackSelections<T> getCurrentSelections() {
        return activeSelections;
    }

    protected final void invalidate() {
        if (invalidationListener != null) {
            invalidationListener.onTrackSelectionsInvalidated();
        }
    }
}
