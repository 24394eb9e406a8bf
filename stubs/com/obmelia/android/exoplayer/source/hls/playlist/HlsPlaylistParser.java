/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source.hls.playlist;

import android.net.Uri;

import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.ParserException;
import com.obmelia.android.exoplayer.upstream.ParsingLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an M3U8 playlist: a master playlist's variants (EXT-X-STREAM-INF) and audio and subtitle
 * renditions (EXT-X-MEDIA), or a media playlist's segments with their durations, keys and ranges.
 */
public class HlsPlaylistParser implements ParsingLoadable.Parser<HlsPlaylist> {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    @Override
    public HlsPlaylist parse(Uri uri, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        List<String> lines = new ArrayList<>();
        boolean master = false;
        for (String line; (line = reader.readLine()) != null; ) {
            line = line.trim();
            if (!line.isEmpty()) {
                lines.add(line);
                master |= line.startsWith("#EXT-X-STREAM-INF") || line.startsWith("#EXT-X-MEDIA:");
            }
        }
        if (lines.isEmpty() || !lines.get(0).startsWith("#EXTM3U")) {
            throw new ParserException("Not an M3U8 playlist: " + uri);
        }
        return master ? parseMaster(uri.toString(), lines) : parseMedia(uri.toString(), lines);
    }

    private static HlsMasterPlaylist parseMaster(String baseUri, List<String> lines) {
        List<HlsMasterPlaylist.HlsUrl> variants = new ArrayList<>();
        List<HlsMasterPlaylist.HlsUrl> audios = new ArrayList<>();
        List<HlsMasterPlaylist.HlsUrl> subtitles = new ArrayList<>();
        Map<String, String> streamInf = null;
        for (String line : lines) {
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                streamInf = attributes(line);
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = attributes(line);
                String name = media.get("NAME");
                String language = media.get("LANGUAGE");
                // An EXT-X-MEDIA entry without a URI is dropped here, unlike in ExoPlayer's
                // parser, which keeps an audio entry without a URI as the muxed audio format.
                if (media.get("URI") == null) {
                    continue;
                }
                if ("AUDIO".equals(media.get("TYPE"))) {
                    audios.add(new HlsMasterPlaylist.HlsUrl(name, media.get("URI"), Format.createAudioContainerFormat(
                            Integer.toString(audios.size()), "application/x-mpegURL", null, null, Format.NO_VALUE,
                            Format.NO_VALUE, Format.NO_VALUE, null, 0, language), null, null, null));
                } else if ("SUBTITLES".equals(media.get("TYPE"))) {
                    subtitles.add(new HlsMasterPlaylist.HlsUrl(name, media.get("URI"), Format.createTextContainerFormat(
                            Integer.toString(subtitles.size()), "application/x-mpegURL", "text/vtt", null,
                            Format.NO_VALUE, 0, language), null, null, null));
                }
            } else if (!line.startsWith("#") && streamInf != null) {
                String resolution = streamInf.get("RESOLUTION");
                String[] size = resolution == null ? null : resolution.split("x");
                String frameRate = streamInf.get("FRAME-RATE");
                variants.add(new HlsMasterPlaylist.HlsUrl(null, line, Format.createVideoContainerFormat(
                        Integer.toString(variants.size()), "application/x-mpegURL", null, streamInf.get("CODECS"),
                        Integer.parseInt(streamInf.get("BANDWIDTH")),
                        size == null ? Format.NO_VALUE : Integer.parseInt(size[0]),
                        size == null ? Format.NO_VALUE : Integer.parseInt(size[1]),
                        frameRate == null ? Format.NO_VALUE : Float.parseFloat(frameRate), null), null, null, null));
                streamInf = null;
            }
        }
        // Both muxed formats are always null in this stub, and CLOSED-CAPTIONS entries are never
        // read, while ExoPlayer's parser fills these formats from such entries.
        return new HlsMasterPlaylist(baseUri, variants, audios, subtitles, null, null);
    }

    private static HlsMediaPlaylist parseMedia(String baseUri, List<String> lines) {
        int mediaSequence = 0;
        int targetDuration = 0;
        int version = 1;
        boolean hasEndTag = false;
        int discontinuity = 0;
        double duration = 0;
        long startTimeUs = 0;
        String keyUri = null;
        String iv = null;
        long rangeOffset = 0;
        long rangeLength = -1;
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                targetDuration = Integer.parseInt(line.substring(22));
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                mediaSequence = Integer.parseInt(line.substring(22));
            } else if (line.startsWith("#EXT-X-VERSION:")) {
                version = Integer.parseInt(line.substring(15));
            } else if (line.startsWith("#EXTINF:")) {
                duration = Double.parseDouble(line.substring(8).split(",")[0]);
            } else if (line.startsWith("#EXT-X-DISCONTINUITY")) {
                discontinuity++;
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, String> key = attributes(line);
                boolean none = "NONE".equals(key.get("METHOD"));
                keyUri = none ? null : key.get("URI");
                iv = none ? null : key.get("IV");
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String[] range = line.substring(17).split("@");
                rangeLength = Long.parseLong(range[0]);
                if (range.length > 1) {
                    rangeOffset = Long.parseLong(range[1]);
                }
            } else if (line.startsWith("#EXT-X-ENDLIST")) {
                hasEndTag = true;
            } else if (!line.startsWith("#")) {
                segments.add(new HlsMediaPlaylist.Segment(line, duration, discontinuity, startTimeUs, keyUri != null,
                        keyUri, iv, rangeOffset, rangeLength));
                startTimeUs += (long) (duration * 1000000);
                if (rangeLength != -1) {
                    rangeOffset += rangeLength;
                }
                rangeLength = -1;
            }
        }
        // This stub reads no EXT-X-MAP tag, so the initialization segment is always null, unlike
        // ExoPlayer's parser, which builds that segment from the tag.
        return new HlsMediaPlaylist(baseUri, mediaSequence, targetDuration, version, hasEndTag, null, segments);
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            attributes.put(matcher.group(1), value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
        }
        return attributes;
    }
}
