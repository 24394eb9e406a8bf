/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source;

import com.obmelia.android.exoplayer.Timeline;

import java.io.IOException;

/** A source loads its manifest when prepared and offers the tracks it lists. */
public interface MediaSource {

    interface Listener {
        void onSourceInfoRefreshed(Timeline timeline, Object manifest);
    }

    /** Loads the manifest on the calling thread, then tells the listener; a failure is kept for the next method. */
    void prepareSource(Listener listener);

    void maybeThrowSourceInfoRefreshError() throws IOException;

    /** The track groups of the given C.TRACK_TYPE_* that the loaded manifest lists. */
    TrackGroupArray getTrackGroups(int trackType);

    void releaseSource();
}
