/*
 * Static, stateless conversions for the Smooth Streaming path. toMimeType looks up a FourCC by its
 * upper-cased form and returns null for null or unknown codes; toVideoQualityLevel reads each
 * QualityLevel of the first video stream, turning missing numbers into 0.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.manifest;

import com.obmelia.drmagent.v2.DRMContent;

import java.util.ArrayList;
import java.util.List;

/** Maps a client manifest's FourCC codes to MIME types and its video levels to quality levels. */
public final class CodecMapper {

    private CodecMapper() {
    }

    public static String toMimeType(String fourCC) {
        if (fourCC == null) {
            return null;
        }
        // Upper-casing first makes lookup case-insensitive: "avc1" and "AVC1" both give video/avc.
        switch (fourCC.toUpperCase()) {
            case "H264": case "AVC1": case "DAVC":
                return "video/avc";
            case "HEVC": case "HVC1": case "HEV1":
                return "video/hevc";
            case "AAC": case "AACL": case "AACH": case "AACP":
                return "audio/mp4a-latm";
            case "EC-3": case "EC3":
                return "audio/eac3";
            case "AC-3": case "AC3":
                return "audio/ac3";
            case "TTML": case "DFXP":
                return "application/ttml+xml";
            // Unrecognised codes, the empty code included, give null rather than throwing, so
            // callers must handle a null type.
            default:
                return null;
        }
    }

    /** One level per video format, or the audio-only level when the manifest has no video. */
    public static DRMContent.VideoQualityLevel[] toVideoQualityLevel(ClientManifest manifest) {
        if (manifest.isAudioOnly()) {
            // The shared DRMContent constant is the only element; no stream data goes into it.
            return new DRMContent.VideoQualityLevel[] {DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL};
        }
        List<DRMContent.VideoQualityLevel> levels = new ArrayList<>();
        // The isAudioOnly check above means getVideoStream is non-null here; only the first video
        // stream's formats are read.
        for (ClientManifest.StreamFormat format : manifest.getVideoStream().getFormats()) {
            // Missing attributes become 0: a QualityLevel with Bitrate=1500000, MaxWidth=1280 and
            // no height gives (1500000, 1280, 0).
            levels.add(new DRMContent.VideoQualityLevel(value(format.getBitrate()), value(format.getWidth()),
                    value(format.getHeight()), DRMContent.VideoProfile.VIDEO));
        }
        return levels.toArray(new DRMContent.VideoQualityLevel[levels.size()]);
    }

    private static int value(Integer value) {
        return value == null ? 0 : value;
    }
}
