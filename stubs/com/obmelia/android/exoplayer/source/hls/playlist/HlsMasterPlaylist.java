/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source.hls.playlist;

import com.obmelia.android.exoplayer.Format;

import java.util.Collections;
import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

    public static final class HlsUrl {
        public final String name;
        public final String url;
        public final Format format;
        public final Format videoFormat;
        public final Format audioFormat;
        public final Format textFormat;

        public HlsUrl(String name, String url, Format format, Format videoFormat, Format audioFormat,
                Format textFormat) {
            this.name = name;
            this.url = url;
            this.format = format;
            this.videoFormat = videoFormat;
            this.audioFormat = audioFormat;
            this.textFormat = textFormat;
        }
    }

    public final List<HlsUrl> variants;
    public final List<HlsUrl> audios;
    public final List<HlsUrl> subtitles;
    public final Format muxedAudioFormat;
    public final Format muxedCaptionFormat;

    public HlsMasterPlaylist(String baseUri, List<HlsUrl> variants, List<HlsUrl> audios, List<HlsUrl> subtitles,
            Format muxedAudioFormat, Format muxedCaptionFormat) {
        super(baseUri);
        this.variants = Collections.unmodifiableList(variants);
        this.audios = Collections.unmodifiableList(audios);
        this.subtitles = Collections.unmodifiableList(subtitles);
        this.muxedAudioFormat = muxedAudioFormat;
        this.muxedCaptionFormat = muxedCaptionFormat;
    }
}
