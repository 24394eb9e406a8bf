/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source.smoothstreaming.manifest;

import android.net.Uri;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.util.UriUtil;

import java.util.List;
import java.util.UUID;

/** A Smooth Streaming manifest: times are in the manifest's or the stream's timescale. */
public class SsManifest {

    public static class ProtectionElement {
        public final UUID uuid;
        public final byte[] data;

        public ProtectionElement(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }
    }

    public static class StreamElement {
        public final int type;
        public final String subType;
        public final long timescale;
        public final String name;
        public final int maxWidth;
        public final int maxHeight;
        public final int displayWidth;
        public final int displayHeight;
        public final String language;
        public final Format[] formats;
        public final int chunkCount;
        private final String baseUri;
        private final String chunkTemplate;
        private final List<Long> chunkStartTimes;
        private final long lastChunkDuration;

        public StreamElement(String baseUri, String chunkTemplate, int type, String subType, long timescale,
                String name, int maxWidth, int maxHeight, int displayWidth, int displayHeight, String language,
                Format[] formats, List<Long> chunkStartTimes, long lastChunkDuration) {
            this.baseUri = baseUri;
            this.chunkTemplate = chunkTemplate;
            this.type = type;
            this.subType = subType;
            this.timescale = timescale;
            this.name = name;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.displayWidth = displayWidth;
            this.displayHeight = displayHeight;
            this.language = language;
            this.formats = formats;
            this.chunkStartTimes = chunkStartTimes;
            this.lastChunkDuration = lastChunkDuration;
            this.chunkCount = chunkStartTimes.size();
        }

        /** The last chunk that starts at or before the given time (the first chunk before them all). */
        public int getChunkIndex(long timeUs) {
            int index = 0;
            while (index + 1 < chunkCount && getStartTimeUs(index + 1) <= timeUs) {
                index++;
            }
            return index;
        }

        public long getStartTimeUs(int chunkIndex) {
            // Converts by multiplying the stored start time by 1,000,000 and then dividing by the
            // timescale on each call, whereas ExoPlayer's StreamElement precomputes these times
            // once with Util.scaleLargeTimestamps; for example a start of 20,000,000 at timescale
            // 10,000,000 gives 2,000,000 µs.
            return chunkStartTimes.get(chunkIndex) * 1000000 / timescale;
        }

        public long getChunkDurationUs(int chunkIndex) {
            long end = chunkIndex == chunkCount - 1 ? chunkStartTimes.get(chunkIndex) + lastChunkDuration
                    : chunkStartTimes.get(chunkIndex + 1);
            return end * 1000000 / timescale - getStartTimeUs(chunkIndex);
        }

        public Uri buildRequestUri(int track, int chunkIndex) {
            String bitrate = Integer.toString(formats[track].bitrate);
            String startTime = chunkStartTimes.get(chunkIndex).toString();
            String chunkUrl = chunkTemplate.replace("{bitrate}", bitrate).replace("{Bitrate}", bitrate)
                    .replace("{start time}", startTime).replace("{start_time}", startTime);
            return Uri.parse(UriUtil.resolve(baseUri, chunkUrl));
        }
    }

    public final int majorVersion;
    public final int minorVersion;
    public final int lookAheadCount;
    public final boolean isLive;
    public final ProtectionElement protectionElement;
    public final StreamElement[] streamElements;
    public final long durationUs;
    public final long dvrWindowLengthUs;

    public SsManifest(int majorVersion, int minorVersion, long timescale, long duration, long dvrWindowLength,
            int lookAheadCount, boolean isLive, ProtectionElement protectionElement, StreamElement[] streamElements) {
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
        this.lookAheadCount = lookAheadCount;
        this.isLive = isLive;
        this.protectionElement = protectionElement;
        this.streamElements = streamElements;
        this.durationUs = duration == 0 ? C.TIME_UNSET : duration * 1000000 / timescale;
        this.dvrWindowLengthUs = dvrWindowLength == 0 ? C.TIME_UNSET : dvrWindowLength * 1000000 / timescale;
    }
}
