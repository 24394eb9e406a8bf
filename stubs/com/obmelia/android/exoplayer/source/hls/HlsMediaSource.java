/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.Timeline;
import com.obmelia.android.exoplayer.source.AdaptiveMediaSourceEventListener;
import com.obmelia.android.exoplayer.source.MediaSource;
import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.source.TrackGroupArray;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsMasterPlaylist;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsMediaPlaylist;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsPlaylist;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsPlaylistParser;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.ParsingLoadable;
import com.obmelia.android.exoplayer.util.UriUtil;

import java.io.IOException;
import java.util.List;

/**
 * HLS: loads the playlist; for a master playlist the variants are the video tracks, the
 * renditions the audio and text tracks, and the duration comes from the first variant's media
 * playlist. Without EXT-X-ENDLIST the stream is live and its duration unknown.
 */
public final class HlsMediaSource implements MediaSource {
    private final Uri manifestUri;
    private final DataSource.Factory dataSourceFactory;
    private HlsPlaylistParser manifestParser = new HlsPlaylistParser();
    private final TrackGroupArray[] groupsByType = new TrackGroupArray[C.TRACK_TYPE_METADATA + 1];
    private IOException error;

    public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory,
            Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
        this.manifestUri = manifestUri;
        this.dataSourceFactory = dataSourceFactory;
    }

    /** The fork's hook: the parser for the manifest (the first playlist) this source loads. */
    public void setManifestParser(HlsPlaylistParser manifestParser) {
        this.manifestParser = manifestParser;
    }

    @Override
    public void prepareSource(Listener listener) {
        try {
            // This stub loads the playlist at once on the calling thread, and for a master
            // playlist it also fetches the first variant's media playlist; ExoPlayer's own HLS
            // source loads playlists on a background Loader thread instead.
            HlsPlaylist playlist = load(manifestUri, manifestParser);
            HlsPlaylist media = playlist;
            if (playlist instanceof HlsMasterPlaylist) {
                HlsMasterPlaylist master = (HlsMasterPlaylist) playlist;
                groupsByType[C.TRACK_TYPE_VIDEO] = groupOf(master.variants);
                groupsByType[C.TRACK_TYPE_AUDIO] = groupOf(master.audios);
                groupsByType[C.TRACK_TYPE_TEXT] = groupOf(master.subtitles);
                media = master.variants.isEmpty() ? null
                        : load(Uri.parse(UriUtil.resolve(master.baseUri, master.variants.get(0).url)),
                        new HlsPlaylistParser());
            } else {
                groupsByType[C.TRACK_TYPE_VIDEO] = new TrackGroupArray(new TrackGroup(Format.createVideoContainerFormat(
                        "0", "application/x-mpegURL", null, null, Format.NO_VALUE, Format.NO_VALUE, Format.NO_VALUE,
                        Format.NO_VALUE, null)));
            }
            boolean live = !(media instanceof HlsMediaPlaylist) || !((HlsMediaPlaylist) media).hasEndTag;
            listener.onSourceInfoRefreshed(new Timeline(live ? C.TIME_UNSET : ((HlsMediaPlaylist) media).durationUs, live),
                    playlist);
        } catch (IOException e) {
            error = e;
        }
    }

    private HlsPlaylist load(Uri uri, HlsPlaylistParser parser) throws IOException {
        ParsingLoadable<HlsPlaylist> loadable = new ParsingLoadable<>(dataSourceFactory.createDataSource(), uri, parser);
        loadable.load();
        return loadable.getResult();
    }

    private static TrackGroupArray groupOf(List<HlsMasterPlaylist.HlsUrl> urls) {
        if (urls.isEmpty()) {
            return new TrackGroupArray();
        }
        Format[] formats = new Format[urls.size()];
        for (int i = 0; i < formats.length; i++) {
            formats[i] = urls.get(i).format;
        }
        return new TrackGroupArray(new TrackGroup(formats));
    }

    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (error != null) {
            throw error;
        }
    }

    @Override
    public TrackGroupArray getTrackGroups(int trackType) {
        TrackGroupArray groups = trackType >= 0 && trackType < groupsByType.length ? groupsByType[trackType] : null;
        return groups == null ? new TrackGroupArray() : groups;
    }

    @Override
    public void releaseSource() {
    }
}
