/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source.smoothstreaming;

import android.net.Uri;
import android.os.Handler;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.Timeline;
import com.obmelia.android.exoplayer.source.AdaptiveMediaSourceEventListener;
import com.obmelia.android.exoplayer.source.MediaSource;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.TrackGroupArray;
import com.obmelia.android.exoplayer.source.smoothstreaming.manifest.SsManifest;
import com.obmelia.android.exoplayer.source.smoothstreaming.manifest.SsManifestParser;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.ParsingLoadable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Smooth Streaming: takes the manifest it is given or loads it, and offers each stream element as
 * one track group of its type. A live manifest has no known duration.
 */
public final class SsMediaSource implements MediaSource {
    private final Uri manifestUri;
    private final DataSource.Factory manifestDataSourceFactory;
    private final SsChunkSource.Factory chunkSourceFactory;
    private SsManifestParser manifestParser = new SsManifestParser();
    private SsManifest manifest;
    private IOException error;

    public SsMediaSource(Uri manifestUri, DataSource.Factory manifestDataSourceFactory,
            SsChunkSource.Factory chunkSourceFactory, Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
        this.chunkSourceFactory = chunkSourceFactory;
    }

    /** The fork's hook: the parser for the manifest this source loads. */
    public void setManifestParser(SsManifestParser manifestParser) {
        this.manifestParser = manifestParser;
    }

    /** The fork's hook: a manifest already at hand, so none is loaded (null: load it). */
    public void setManifest(SsManifest manifest) {
        this.manifest = manifest;
    }

    @Override
    public void prepareSource(Listener listener) {
        try {
            if (manifest == null) {
                ParsingLoadable<SsManifest> loadable = new ParsingLoadable<>(
                        manifestDataSourceFactory.createDataSource(), manifestUri, manifestParser);
                loadable.load();
                manifest = loadable.getResult();
            }
            listener.onSourceInfoRefreshed(new Timeline(manifest.isLive ? C.TIME_UNSET : manifest.durationUs,
                    manifest.isLive), manifest);
        } catch (IOException e) {
            error = e;
        }
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (error != null) {
            throw error;
        }
    }

    @Override
    public TrackGroupArray getTrackGroups(int trackType) {
        List<TrackGroup> groups = new ArrayList<>();
        for (SsManifest.StreamElement element : manifest == null ? new SsManifest.StreamElement[0] : manifest.streamElements) {
            if (element.type == trackType && element.formats.length > 0) {
                groups.add(new TrackGroup(element.formats.clone()));
            }
        }
        return new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    @Override
    public void releaseSource() {
    }
}
