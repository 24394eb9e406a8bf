/*
 * Holds one media segment as an immutable value. It keeps the resolved URI, the duration and start
 * time in seconds, and the key in force. It also keeps an optional byte range, whose negative
 * length marks its absence.
 */
package com.obmelia.drmagent.v2.internal.manifest;

import java.net.URI;

/** One media segment of an HLS media playlist, with its start time, key and byte range. */
public final class PlaylistSegment {

    /** The EXT-X-KEY in force for a segment. */
    public static final class EncryptionKey {
        private final URI uri;
        /**
         * The IV attribute as written in the tag, quotes included, or null when the tag has none.
         */
        private final String iv;

        public EncryptionKey(URI uri, String iv) {
            this.uri = uri;
            this.iv = iv;
        }

        public URI getUri() {
            return uri;
        }

        public String getIV() {
            return iv;
        }
    }

    private final URI uri;
    private final double duration;
    private final double startTime;
    /**
     * Null means the segment is clear; isEncrypted reads only this field.
     */
    private final EncryptionKey encryptionKey;
    /**
     * When the playlist gives a length without an offset, the range follows on from the previous
     * ranged segment: 1000@0 followed by 500 gives offset 1000.
     */
    private final long byteRangeOffset;
    /**
     * Negative (the playlist reader passes -1) when the segment has no EXT-X-BYTERANGE.
     */
    private final long byteRangeLength;

    public PlaylistSegment(URI uri, double duration, double startTime, EncryptionKey encryptionKey,
            long byteRangeOffset, long byteRangeLength) {
        this.uri = uri;
        this.duration = duration;
        this.startTime = startTime;
        this.encryptionKey = encryptionKey;
        this.byteRangeOffset = byteRangeOffset;
        this.byteRangeLength = byteRangeLength;
    }

    public URI getUri() {
        return uri;
    }

    /** In seconds. */
    public double getDuration() {
        return duration;
    }

    /** In seconds from the start of the playlist. */
    public double getStartTime() {
        return startTime;
    }

    public boolean isEncrypted() {
        return encryptionKey != null;
    }

    public EncryptionKey getEncryptionKey() {
        return encryptionKey;
    }

    public boolean hasByteRange() {
        // A zero length still counts as a range; only a negative length means none.
        return byteRangeLength >= 0;
    }

    public long getByteRangeOffset() {
        return byteRangeOffset;
    }

    public long getByteRangeLength() {
        return byteRangeLength;
    }
}
