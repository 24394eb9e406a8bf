/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source.hls.playlist;

import java.util.Collections;
import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {

    public static final class Segment {
        public final String url;
        public final double durationSecs;
        public final int discontinuitySequenceNumber;
        public final long startTimeUs;
        public final boolean isEncrypted;
        public final String encryptionKeyUri;
        public final String encryptionIV;
        public final long byterangeOffset;
        public final long byterangeLength;

        public Segment(String url, double durationSecs, int discontinuitySequenceNumber, long startTimeUs,
                boolean isEncrypted, String encryptionKeyUri, String encryptionIV, long byterangeOffset,
                long byterangeLength) {
            this.url = url;
            this.durationSecs = durationSecs;
            this.discontinuitySequenceNumber = discontinuitySequenceNumber;
            this.startTimeUs = startTimeUs;
            this.isEncrypted = isEncrypted;
            this.encryptionKeyUri = encryptionKeyUri;
            this.encryptionIV = encryptionIV;
            this.byterangeOffset = byterangeOffset;
            this.byterangeLength = byterangeLength;
        }
    }

    public final int mediaSequence;
    public final int targetDurationSecs;
    public final int version;
    public final boolean hasEndTag;
    public final Segment initializationSegment;
    public final List<Segment> segments;
    public final long durationUs;

    public HlsMediaPlaylist(String baseUri, int mediaSequence, int targetDurationSecs, int version, boolean hasEndTag,
            Segment initializationSegment, List<Segment> segments) {
        super(baseUri);
        this.mediaSequence = mediaSequence;
        this.targetDurationSecs = targetDurationSecs;
        this.version = version;
        this.hasEndTag = hasEndTag;
        this.initializationSegment = initializationSegment;
        this.segments = Collections.unmodifiableList(segments);
        // This stub sums the segment durations, truncating each to whole microseconds, and never
        // reads startTimeUs; ExoPlayer instead takes the last segment's start time plus that
        // segment's duration, and 0 for an empty list.
        long duration = 0;
        for (Segment segment : segments) {
            duration += (long) (segment.durationSecs * 1000000);
        }
        this.durationUs = duration;
    }
}
