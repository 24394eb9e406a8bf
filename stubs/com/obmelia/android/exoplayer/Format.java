/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer;

import com.obmelia.android.exoplayer.drm.DrmInitData;

import java.util.Collections;
import java.util.List;

/** One track's format, as a manifest describes it. */
public final class Format {
    /**
     * This stub defines no equals or hashCode, so two Formats match only when they are the same
     * object, as in the player's Arrays.equals check; ExoPlayer's Format compares its fields
     * instead.
     */
    public static final int NO_VALUE = -1;

    public final String id;
    public final String containerMimeType;
    public final String sampleMimeType;
    public final String codecs;
    public final int bitrate;
    public final int width;
    public final int height;
    public final float frameRate;
    public final int channelCount;
    public final int sampleRate;
    public final String language;
    public final List<byte[]> initializationData;
    public final DrmInitData drmInitData;

    private Format(String id, String containerMimeType, String sampleMimeType, String codecs, int bitrate,
            int width, int height, float frameRate, int channelCount, int sampleRate, String language,
            List<byte[]> initializationData, DrmInitData drmInitData) {
        this.id = id;
        this.containerMimeType = containerMimeType;
        this.sampleMimeType = sampleMimeType;
        this.codecs = codecs;
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.language = language;
        this.initializationData = initializationData == null ? Collections.<byte[]>emptyList() : initializationData;
        this.drmInitData = drmInitData;
    }

    public static Format createVideoContainerFormat(String id, String containerMimeType, String sampleMimeType,
            String codecs, int bitrate, int width, int height, float frameRate, List<byte[]> initializationData) {
        return new Format(id, containerMimeType, sampleMimeType, codecs, bitrate, width, height, frameRate,
                NO_VALUE, NO_VALUE, null, initializationData, null);
    }

    /**
     * maxInputSize is dropped here, whereas ExoPlayer's Format keeps it in a field.
     */
    public static Format createVideoSampleFormat(String id, String sampleMimeType, String codecs, int bitrate,
            int maxInputSize, int width, int height, float frameRate, List<byte[]> initializationData,
            DrmInitData drmInitData) {
        return new Format(id, null, sampleMimeType, codecs, bitrate, width, height, frameRate,
                NO_VALUE, NO_VALUE, null, initializationData, drmInitData);
    }

    /**
     * selectionFlags is dropped by this and the other audio and text factories, whereas
     * ExoPlayer's Format keeps it in a field.
     */
    public static Format createAudioContainerFormat(String id, String containerMimeType, String sampleMimeType,
            String codecs, int bitrate, int channelCount, int sampleRate, List<byte[]> initializationData,
            int selectionFlags, String language) {
        return new Format(id, containerMimeType, sampleMimeType, codecs, bitrate, NO_VALUE, NO_VALUE, NO_VALUE,
                channelCount, sampleRate, language, initializationData, null);
    }

    public static Format createAudioSampleFormat(String id, String sampleMimeType, String codecs, int bitrate,
            int maxInputSize, int channelCount, int sampleRate, List<byte[]> initializationData,
            DrmInitData drmInitData, int selectionFlags, String language) {
        return new Format(id, null, sampleMimeType, codecs, bitrate, NO_VALUE, NO_VALUE, NO_VALUE,
                channelCount, sampleRate, language, initializationData, drmInitData);
    }

    public static Format createTextContainerFormat(String id, String containerMimeType, String sampleMimeType,
            String codecs, int bitrate, int selectionFlags, String language) {
        return new Format(id, containerMimeType, sampleMimeType, codecs, bitrate, NO_VALUE, NO_VALUE, NO_VALUE,
                NO_VALUE, NO_VALUE, language, null, null);
    }

    public static Format createTextSampleFormat(String id, String sampleMimeType, String codecs, int bitrate,
            int selectionFlags, String language, DrmInitData drmInitData) {
        return new Format(id, null, sampleMimeType, codecs, bitrate, NO_VALUE, NO_VALUE, NO_VALUE,
                NO_VALUE, NO_VALUE, language, null, drmInitData);
    }

    public Format copyWithDrmInitData(DrmInitData drmInitData) {
        return new Format(id, containerMimeType, sampleMimeType, codecs, bitrate, width, height, frameRate,
                channelCount, sampleRate, language, initializationData, drmInitData);
    }

    @Override
    public String toString() {
        return "Format(" + id + ", " + (sampleMimeType != null ? sampleMimeType : containerMimeType) + ", "
                + bitrate + ", " + width + "x" + height + ", " + language + ")";
    }
}
