/*
 * Converts a ClientManifest, together with the chosen video quality levels, into an ExoPlayer
 * SsManifest. buildManifest derives the optional protection element. buildStreamElements then
 * makes a video element unless the content is audio-only, one element per audio stream whose track
 * name MediaPlayerHelper allows, and one per text stream. For each stream, selectBitrates picks
 * the bitrates to keep, and buildFormats turns only the formats with those bitrates into Format
 * objects. When protection exists, applyProtection runs after every element is built and attaches
 * the same DRM init data to their formats.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.drm.DrmInitData;
import com.obmelia.android.exoplayer.source.smoothstreaming.manifest.SsManifest;
import com.obmelia.android.exoplayer.source.smoothstreaming.manifest.SsManifest.ProtectionElement;
import com.obmelia.android.exoplayer.source.smoothstreaming.manifest.SsManifest.StreamElement;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContent.VideoQualityLevel;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaPlayerHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.manifest.ClientManifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.manifest.CodecMapper;
import com.obmelia.drmagent.v2.internal.util.UrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Manifest builder for Smooth Streaming.
 */
public final class SmoothManifestBuilder {

    /**
     * The dynamic flag only decides how the stream base URL is formed (see buildStreamElements). A
     * null DVR window length or lookahead count becomes 0. The protection element is both stored
     * in the manifest and passed down, so its data reaches the formats.
     */
    public static SsManifest buildManifest(boolean dynamic, ClientManifest clientManifest,
                                           List<DRMContent.VideoQualityLevel> qualityLevels) {
        ProtectionElement protectionElement = null;
        if (clientManifest.hasProtection()) {
            // strip the braces around the system id.
            final String systemId = clientManifest.getProtection().getSystemId().getValue();
            // Braces are removed only when both are present, so "{X}" becomes "X" and an id
            // lacking either brace is parsed unchanged. UUID.fromString throws
            // IllegalArgumentException if what remains is not a UUID.
            final String uuidString = (systemId.startsWith("{") && systemId.endsWith("}")) ?
                    systemId.substring(1, systemId.length() - 1) : systemId;
            protectionElement = new ProtectionElement(UUID.fromString(uuidString), clientManifest.getProtectionData());
        }


        final Long dvrWindowLength = clientManifest.getDvrWindowLength();
        return new SsManifest(
                1, // major version
                1, // minor version
                clientManifest.getTimescale(),
                clientManifest.getDuration(),
                dvrWindowLength == null ? 0L : dvrWindowLength.longValue(),
                unboxOrZero(clientManifest.getLookAheadCount()),
                clientManifest.isLive(),
                protectionElement,
                buildStreamElements(dynamic, clientManifest, qualityLevels, protectionElement)
        );
    }

    /**
     * Builds one DrmInitData with a single scheme entry (the protection UUID, mime type video/mp4
     * and the raw protection data). Each format in each element is replaced by a copy carrying it,
     * written back into that element's own formats array.
     */
    private static void applyProtection(final StreamElement[] streamElements, final ProtectionElement protection) {
        final DrmInitData drmInitData = new DrmInitData(new DrmInitData.SchemeData(protection.uuid, "video/mp4", protection.data));
        for (final StreamElement streamElement : streamElements) {
            for (int i = 0; i < streamElement.formats.length; i++) {
                streamElement.formats[i] = streamElement.formats[i].copyWithDrmInitData(drmInitData);
            }
        }
    }

    /**
     * replaceLookAhead carries buildManifest's dynamic flag. When it is true, the base URL is the
     * full manifest URL string. When it is false, the base URL is UrlUtils.toBaseString of the
     * URL's URI plus "/", and any failure there is rethrown as DRMAgentException with
     * INVALID_STATE. Elements come out as video first, then audio, then text, each in input order.
     */
    private static StreamElement[] buildStreamElements(boolean replaceLookAhead, ClientManifest clientManifest,
                                                       List<VideoQualityLevel> qualityLevels,
                                                       ProtectionElement protection) {
        final List<StreamElement> streamElements = new ArrayList<>();

        String baseUrl = clientManifest.getUrl().toString();
        if (!replaceLookAhead) {
            // use the base of the manifest URL
            try {
                baseUrl = UrlUtils.toBaseString(clientManifest.getUrl().toURI()) + "/";
            } catch (Exception e) {
                final String msg = "Could not convert URL to URI";
                throw new DRMAgentException(msg, DRMError.INVALID_STATE);
            }
        }
        // video stream. Can be missing for audio-only content.
        if (!clientManifest.isAudioOnly()) {
            final ClientManifest.Stream video = clientManifest.getVideoStream();
            // The last entry supplies the final chunk duration, so the video chunk list must not
            // be empty.
            final List<ClientManifest.Chunk> videoChunks = video.getChunks();
            final StreamElement videoStreamElement = new StreamElement(
                    baseUrl,
                    video.getChunkTemplate(),
                    C.TRACK_TYPE_VIDEO,
                    null,
                    video.getChunkCount().intValue(),
                    video.getDisplayName(),
                    unboxOrZero(video.getMaxWidth()),
                    unboxOrZero(video.getMaxHeight()),
                    unboxOrZero(video.getDisplayWidth()),
                    unboxOrZero(video.getDisplayHeight()),
                    video.getLanguage(),
                    buildFormats(C.TRACK_TYPE_VIDEO, video, selectBitrates(video, qualityLevels)),
                    getChunkStartTimes(video),
                    videoChunks.get(videoChunks.size() - 1).getDuration().longValue()
            );
            streamElements.add(videoStreamElement);
        }

        // audio streams
        final List<ClientManifest.Stream> audios = clientManifest.getAudioStreams();
        for (final ClientManifest.Stream audio : audios) {
            // Audio streams rejected by isAllowedTrackName get no element at all.
            if (!MediaPlayerHelper.isAllowedTrackName(audio.getTrackName())) {
                continue;
            }
            final List<ClientManifest.Chunk> audioChunks = audio.getChunks();
            // The sampling rate goes where the video element puts its max width, and the three
            // remaining size values are 0. Because selectBitrates gets an empty level list here,
            // every audio format is kept.
            final StreamElement audioStreamElement = new StreamElement(
                    baseUrl,
                    audio.getChunkTemplate(),
                    C.TRACK_TYPE_AUDIO,
                    null,
                    audio.getChunkCount().intValue(),
                    audio.getDisplayName(),
                    audio.getSamplingRate().intValue(),
                    0,
                    0,
                    0,
                    audio.getLanguage(),
                    buildFormats(C.TRACK_TYPE_AUDIO, audio, selectBitrates(audio, Collections.<VideoQualityLevel>emptyList())),
                    getChunkStartTimes(audio),
                    audioChunks.get(audioChunks.size() - 1).getDuration().longValue()
            );
            streamElements.add(audioStreamElement);
        }

        // text streams
        final List<ClientManifest.Stream> texts = clientManifest.getTextStreams();
        for (final ClientManifest.Stream text : texts) {
            // Text elements follow the audio layout but pass 0 as the last duration instead of
            // reading the last chunk.
            final StreamElement textStreamElement = new StreamElement(
                    baseUrl,
                    text.getChunkTemplate(),
                    C.TRACK_TYPE_TEXT,
                    null,
                    text.getChunkCount().intValue(),
                    text.getDisplayName(),
                    text.getSamplingRate().intValue(),
                    0,
                    0,
                    0,
                    text.getLanguage(),
                    buildFormats(C.TRACK_TYPE_TEXT, text, selectBitrates(text, Collections.<VideoQualityLevel>emptyList())),
                    getChunkStartTimes(text),
                    0L
            );
            streamElements.add(textStreamElement);
        }

        // Protection is applied only after all elements exist, so text formats receive the DRM
        // init data too.
        final StreamElement[] streamArray = streamElements.toArray(new StreamElement[streamElements.size()]);
        if (protection != null) {
            applyProtection(streamArray, protection);
        }
        return streamArray;
    }

    /**
     * An empty level list, or one whose only entry has the AUDIO_ONLY profile, keeps every
     * format's bitrate. Otherwise a bitrate is added for each matching level and format pair. For
     * example, levels 500000 and 1000000 against formats 500000 and 2000000 give [500000].
     * buildFormats only checks membership, so repeated values change nothing.
     */
    private static List<Integer> selectBitrates(final ClientManifest.Stream stream,
                                                final List<DRMContent.VideoQualityLevel> qualityLevels) {
        final List<Integer> bitrates = new ArrayList<>();
        if (qualityLevels.isEmpty() || (qualityLevels.size() == 1 && (qualityLevels.get(0).mVideoProfile == DRMContent.VideoProfile.AUDIO_ONLY))) {
            // provided none or only audio quality, select all bitrates
            for (final ClientManifest.StreamFormat format : stream.getFormats()) {
                bitrates.add(format.getBitrate());
            }
        } else {
            // only select the matching formats.
            for (final VideoQualityLevel level : qualityLevels) {
                for (final ClientManifest.StreamFormat format : stream.getFormats()) {
                    if (level.mBitRate == format.getBitrate().intValue()) {
                        bitrates.add(level.mBitRate);
                    }
                }
            }
        }
        return bitrates;
    }

    /**
     * Optional manifest fields default to 0: null gives 0 and 720 gives 720.
     */
    private static int unboxOrZero(final Integer value) {
        return value == null ? 0 : value.intValue();
    }

    /**
     * A null array becomes an empty list. Otherwise Arrays.asList gives a fixed-size view over the
     * same array.
     */
    private static List<byte[]> toByteList(final byte[][] byteArray) {
        return byteArray == null ? Collections.<byte[]>emptyList() : Arrays.asList(byteArray);
    }

    /**
     * Makes one Format per stream format whose bitrate is in bitrates, keeping the stream's order.
     * contains compares Integer values with equals, so 500000 matches 500000. A null id becomes
     * "0", the mime type comes from CodecMapper.toMimeType, and unknown numbers are
     * Format.NO_VALUE.
     */
    private static Format[] buildFormats(final int trackType, ClientManifest.Stream stream, List<Integer> bitrates) {
        final List<Format> formats = new ArrayList<>();
        for (final ClientManifest.StreamFormat format : stream.getFormats()) {
            if (!bitrates.contains(format.getBitrate())) {
                continue;
            }

            // Codec private data, when present, becomes the single initialization data entry. When
            // it is absent, toByteList yields an empty list.
            final byte[][] csds = format.getCodecPrivateData() == null ? null : new byte[][]{format.getCodecPrivateData()};
            final Format transformedFormat;
            final String codec = format.getCodec();
            switch (trackType) {
                case C.TRACK_TYPE_VIDEO:
                    transformedFormat = Format.createVideoSampleFormat(
                            String.valueOf(unboxOrZero(format.getId())),
                            CodecMapper.toMimeType(codec),
                            null,
                            unboxOrZero(format.getBitrate()),
                            Format.NO_VALUE,
                            unboxOrZero(format.getWidth()),
                            unboxOrZero(format.getHeight()),
                            Format.NO_VALUE,
                            toByteList(csds),
                            null);
                    break;
                case C.TRACK_TYPE_AUDIO:
                    transformedFormat = Format.createAudioSampleFormat(
                            String.valueOf(unboxOrZero(format.getId())),
                            CodecMapper.toMimeType(codec),
                            null,
                            unboxOrZero(format.getBitrate()),
                            Format.NO_VALUE,
                            unboxOrZero(format.getChannels()),
                            unboxOrZero(format.getSamplingRate()),
                            toByteList(csds),
                            null,
                            Format.NO_VALUE,
                            null);
                    break;
                case C.TRACK_TYPE_TEXT:
                    transformedFormat = Format.createTextSampleFormat(
                            String.valueOf(unboxOrZero(format.getId())),
                            CodecMapper.toMimeType(codec),
                            null,
                            unboxOrZero(format.getBitrate()),
                            Format.NO_VALUE,
                            null,
                            null);
                    break;
                default:
                    transformedFormat = null;
                    break;
            }
            formats.add(transformedFormat);
        }
        return formats.toArray(new Format[formats.size()]);
    }

    /**
     * Start times are collected in chunk order. getChunkTotal only sets the list's initial
     * capacity, so it does not change the result.
     */
    private static List<Long> getChunkStartTimes(final ClientManifest.Stream stream) {
        final List<Long> startTimes = new ArrayList<>(stream.getChunkTotal().intValue());
        for (final ClientManifest.Chunk chunk : stream.getChunks()) {
            startTimes.add(chunk.getStartTime());
        }
        return startTimes;
    }

}
