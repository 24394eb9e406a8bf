/*
 * Converts the agent's own parsed HLS playlist into the player library's playlist objects.
 * buildPlaylist refreshes the playlist as static content and maps each segment to a library
 * segment; a media playlist becomes an HlsMediaPlaylist, while a master playlist goes to
 * buildMasterPlaylist. That method turns audio and subtitle renditions into URLs, filtered by the
 * download-and-play request, and selectVideoVariants keeps only the variants whose bandwidth
 * matches a selected video quality level.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.hls;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsMasterPlaylist;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsMediaPlaylist;
import com.obmelia.android.exoplayer.source.hls.playlist.HlsPlaylist;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.manifest.PlaylistSegment;
import com.obmelia.drmagent.v2.internal.media.hls.HlsPlaylist2;
import com.obmelia.drmagent.v2.internal.media.hls.MediaType;
import com.obmelia.drmagent.v2.utils.AudioTrackHelper;
import com.obmelia.drmagent.v2.utils.SubtitleTrackHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class HlsPlaylistBuilder {

    /**
     * Throws whatever refresh or the segment accessors throw; the caller gets a media playlist or
     * a master playlist depending on the parsed type.
     */
    public static HlsPlaylist buildPlaylist(final DRMContentImpl content, final HlsPlaylist2 playlist) throws Exception {

        playlist.staticContent = true;
        playlist.refresh();
        final List<HlsMediaPlaylist.Segment> segments = new ArrayList<HlsMediaPlaylist.Segment>();
        for (PlaylistSegment segment : playlist.getSegments()) {
            String segmentEncryptionKeyUri = null;
            String segmentEncryptionIV = null;

            // Key URI and IV are filled only for encrypted segments and stay null otherwise.
            if (segment.isEncrypted()) {
                segmentEncryptionKeyUri = segment.getEncryptionKey().getUri().toString();
                segmentEncryptionIV = segment.getEncryptionKey().getIV();
            }
            // create segment for each item in the playlist

            final HlsMediaPlaylist.Segment s = new HlsMediaPlaylist.Segment(segment.getUri().toString(), segment.getDuration(), 0,
                    // multiply by 1000000 (convert from seconds to us)
                    (long) (segment.getStartTime() * 1000000), segment.isEncrypted(), segmentEncryptionKeyUri,
                    segmentEncryptionIV, (int) segment.getByteRangeOffset(),
                    segment.hasByteRange() ? (int) segment.getByteRangeLength() : -1);

            segments.add(s);
        }

        // create a media playlist if the playlist is a media playlist
        HlsPlaylist result;
        if (playlist.mediaPlaylist) {
            // The last segment is read from the list when the list has one.
            result = new HlsMediaPlaylist(playlist.getUri().toString(), 0, playlist
                    .getTargetDuration(), 3, playlist.hasEndTag(),
                    segments.isEmpty() ? null : segments.get(segments.size() - 1), segments);
        } else {
            result = buildMasterPlaylist(playlist, content);
        }
        return result;
    }

    private static HlsMasterPlaylist buildMasterPlaylist(final HlsPlaylist2 masterPlaylist, final DRMContentImpl drmContent) {

        // create a list of audio tracks and subtitle tracks
        final List<HlsMasterPlaylist.HlsUrl> audioTracks = new ArrayList<>();
        final List<HlsMasterPlaylist.HlsUrl> subtitleTracks = new ArrayList<>();
        // Audio IDs count only kept renditions, so they stay contiguous: if the first rendition is
        // dropped, the second gets ID "0".
        int trackIndex = 0;

        // The request's lists are consulted only in download-and-play mode; otherwise an empty
        // list stands in and every rendition is kept.
        final List<DRMContent.AudioTrack> selectedAudio = drmContent.isDownloadAndPlay()
                ? drmContent.getDownloadAndPlayRequest().mAudioTracks
                : Collections.<DRMContent.AudioTrack>emptyList();

        final List<DRMContent.SubtitleTrack> selectedSubtitles = drmContent.isDownloadAndPlay()
                ? drmContent.getDownloadAndPlayRequest().mSubtitleTracks
                : Collections.<DRMContent.SubtitleTrack>emptyList();

        // create a Format object for each track; audio and subtitle tracks are numbered separately
        int subtitleTrackIndex = 0;

        for (HlsPlaylist2 playlist : masterPlaylist.getMediaTracks()) {
            if (playlist.getMediaType() == MediaType.AUDIO) {
                final Map<String, HlsPlaylist2.PlaylistAttribute> attributes = playlist.getAttributes();
                // A missing attribute gives null instead of throwing.
                final String name = attributes.get("NAME") != null
                        ? attributes.get("NAME").value
                        : null;
                final String mimeType = attributes.get("CODECS") != null
                        ? attributes.get("CODECS").value
                        : null;
                final String language = attributes.get("LANGUAGE") != null
                        ? attributes.get("LANGUAGE").value
                        : null;

                // Inside download-and-play a rendition is kept only if it matches one of the
                // requested audio tracks.
                boolean selected = true;
                if (drmContent.isDownloadAndPlay()) {
                    selected = false;
                    for (DRMContent.AudioTrack audio : selectedAudio) {
                        if (AudioTrackHelper.isSame(playlist.getAudioTrack(), audio)) {
                            selected = true;
                            break;
                        }
                    }
                }

                // The ID is assigned before the selection check, but the counter only advances for
                // kept tracks; the CODECS value goes in as the codecs argument.
                final Format format = Format.createAudioContainerFormat(Integer.toString(trackIndex),
                        "audio/mp4a-latm", "audio/mp4a-latm", mimeType, playlist.getBandwidth(), -1, -1,
                        null, -1, language);

                // don't add this audio track if it is not selected in the DownloadAndPlay request
                if (selected) {
                    audioTracks.add(new HlsMasterPlaylist.HlsUrl(name, playlist.getUri().toString(), format, null, null, null));
                    trackIndex++;
                }
            } else if (playlist.getMediaType() == MediaType.SUBTITLES) {
                final Map<String, HlsPlaylist2.PlaylistAttribute> attributes = playlist.getAttributes();
                final String name = attributes.get("NAME") != null
                        ? attributes.get("NAME").value
                        : null;
                final String mimeType = attributes.get("CODECS") != null
                        ? attributes.get("CODECS").value
                        : null;
                final String language = attributes.get("LANGUAGE") != null
                        ? attributes.get("LANGUAGE").value
                        : null;

                // Subtitles follow the same selection rule as audio, using the requested subtitle
                // tracks and their own counter.
                boolean selected = true;
                if (drmContent.isDownloadAndPlay()) {
                    selected = false;
                    for (DRMContent.SubtitleTrack subtitle : selectedSubtitles) {
                        if (SubtitleTrackHelper.isSame(playlist.getSubtitleTrack(), subtitle)) {
                            selected = true;
                            break;
                        }
                    }
                }

                final Format format = Format.createTextContainerFormat(Integer.toString(subtitleTrackIndex),
                        "text/vtt", "text/vtt", mimeType, playlist.getBandwidth(), -1, language);

                // don't add this subtitle track if it is not selected in the DownloadAndPlay request
                if (selected) {
                    subtitleTracks.add(new HlsMasterPlaylist.HlsUrl(name, playlist.getUri().toString(), format, null, null, null));
                    subtitleTrackIndex++;
                }
            }
        }

        // Video variants are filtered separately; audio and subtitle lists are already filtered.
        return new HlsMasterPlaylist(masterPlaylist.getUri().toString(), selectVideoVariants(drmContent, masterPlaylist), audioTracks,
                subtitleTracks, null, null);

    }

    /**
     * Returns the variants whose bitrate equals a selected level's bitrate, adding a variant once
     * per matching level. An empty selection gives an empty list, as does a multi-entry selection
     * starting with SINGLE_VIDEO_QUALITY_LEVEL; a one-entry selection always goes through
     * matching.
     */
    private static List<HlsMasterPlaylist.HlsUrl> selectVideoVariants(final DRMContentImpl drmContent,
            final HlsPlaylist2 playlist) {

        final List<DRMContent.VideoQualityLevel> tracks = drmContent.getSelectedVideoQualityLevels();
        final List<HlsMasterPlaylist.HlsUrl> urls = new ArrayList<>();
        if (tracks.isEmpty()) {
            // do nothing (defaults to no video)
        } else if (tracks.size() != 1 && tracks.get(0) == DRMContent.SINGLE_VIDEO_QUALITY_LEVEL) {
            // no video variant is added
        } else {
            // build a list with the collected variants that match the selected variants
            final List<HlsMasterPlaylist.HlsUrl> availableVideoVariants = collectVideoVariants(playlist);
            for (HlsMasterPlaylist.HlsUrl variant : availableVideoVariants) {
                for (DRMContent.VideoQualityLevel selectedLevel : tracks) {
                    // The variant bitrate comes from its bandwidth attribute in
                    // collectVideoVariants.
                    if (variant.format.bitrate == selectedLevel.mBitRate) {
                        urls.add(variant);
                    }
                }

            }
        }

        return urls;
    }

    /**
     * Builds one URL per variant, with IDs numbered by position, dimensions from the quality
     * level, and codecs and frame rate from the attributes.
     */
    private static List<HlsMasterPlaylist.HlsUrl> collectVideoVariants(final HlsPlaylist2 playlist) {

        final List<HlsMasterPlaylist.HlsUrl> availableVideoVariants = new ArrayList<>();
        final List<HlsPlaylist2> variants = playlist.getVariants();
        int trackIndex = 0;
        for (HlsPlaylist2 variant : variants) {

            final DRMContent.VideoQualityLevel level = variant.getVideoQualityLevel();
            int width = 0;
            int height = 0;
            // Missing levels and audio-only variants keep a 0x0 size.
            if (level != null && level != DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL) {
                height = level.mHeight;
                width = level.mWidth;
            }

            final Map<String, HlsPlaylist2.PlaylistAttribute> attributes = variant.getAttributes();
            final String mimeType = attributes.get("CODECS") != null
                    ? attributes.get("CODECS").value
                    : null;
            // Float.valueOf throws NumberFormatException on a non-numeric FRAME-RATE; a missing
            // one gives -1.
            final float framerate = attributes.get("FRAME-RATE") != null
                    ? Float.valueOf(attributes.get("FRAME-RATE").value)
                    : -1;

            // build a format containing all the video attributes
            final Format format = Format.createVideoContainerFormat(Integer.toString(trackIndex),
                    "application/x-mpegURL", null, mimeType, variant.getBandwidth(), width, height, framerate, null);

            // build an url for each variant
            availableVideoVariants.add(new HlsMasterPlaylist.HlsUrl(null, variant.getUri().toString(), format, null, null, null));
            trackIndex++;
        }
        return availableVideoVariants;
    }
}
