/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source.smoothstreaming.manifest;

import android.net.Uri;
import android.util.Base64;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.ParserException;
import com.obmelia.android.exoplayer.upstream.ParsingLoadable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses a SmoothStreamingMedia document: timescale, duration, live flag, protection header, and
 * per StreamIndex its quality levels (formats) and chunk ('c') start times.
 */
public class SsManifestParser implements ParsingLoadable.Parser<SsManifest> {

    @Override
    public SsManifest parse(Uri uri, InputStream inputStream) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream).getDocumentElement();
        } catch (Exception e) {
            throw new ParserException("Not a Smooth Streaming manifest: " + uri, e);
        }
        long timescale = number(root, "TimeScale", 10000000);
        SsManifest.ProtectionElement protection = null;
        NodeList headers = root.getElementsByTagName("ProtectionHeader");
        if (headers.getLength() > 0) {
            Element header = (Element) headers.item(0);
            String systemId = header.getAttribute("SystemID").replace("{", "").replace("}", "");
            // The decoded header bytes are stored as they are, whereas ExoPlayer's parser first
            // wraps them in a PSSH box with PsshAtomUtil.buildPsshAtom before building the
            // ProtectionElement.
            protection = new SsManifest.ProtectionElement(UUID.fromString(systemId),
                    Base64.decode(header.getTextContent().trim(), Base64.DEFAULT));
        }
        List<SsManifest.StreamElement> elements = new ArrayList<>();
        NodeList streams = root.getElementsByTagName("StreamIndex");
        for (int i = 0; i < streams.getLength(); i++) {
            elements.add(streamElement(uri, (Element) streams.item(i), timescale));
        }
        // A missing MajorVersion, MinorVersion or Duration falls back to 2, 0 or 0 here (Duration
        // 0 becoming C.TIME_UNSET), whereas ExoPlayer's parser treats these attributes as required
        // and throws a ParserException without them.
        return new SsManifest((int) number(root, "MajorVersion", 2), (int) number(root, "MinorVersion", 0), timescale,
                number(root, "Duration", 0), number(root, "DVRWindowLength", 0), (int) number(root, "LookaheadCount", -1),
                "true".equalsIgnoreCase(root.getAttribute("IsLive")), protection,
                elements.toArray(new SsManifest.StreamElement[0]));
    }

    private static SsManifest.StreamElement streamElement(Uri uri, Element stream, long timescale) {
        String typeName = stream.getAttribute("Type");
        int type = "video".equals(typeName) ? C.TRACK_TYPE_VIDEO : "audio".equals(typeName) ? C.TRACK_TYPE_AUDIO
                : "text".equals(typeName) ? C.TRACK_TYPE_TEXT : C.TRACK_TYPE_UNKNOWN;
        String language = stream.hasAttribute("Language") ? stream.getAttribute("Language") : null;
        List<Format> formats = new ArrayList<>();
        NodeList levels = stream.getElementsByTagName("QualityLevel");
        for (int i = 0; i < levels.getLength(); i++) {
            Element level = (Element) levels.item(i);
            String id = level.hasAttribute("Index") ? level.getAttribute("Index") : Integer.toString(i);
            String mimeType = mimeType(level.getAttribute("FourCC"), type);
            int bitrate = (int) number(level, "Bitrate", Format.NO_VALUE);
            String codecData = level.getAttribute("CodecPrivateData");
            List<byte[]> initData = codecData.isEmpty() ? null : Collections.singletonList(hexToBytes(codecData));
            if (type == C.TRACK_TYPE_VIDEO) {
                formats.add(Format.createVideoSampleFormat(id, mimeType, null, bitrate, Format.NO_VALUE,
                        (int) number(level, "MaxWidth", Format.NO_VALUE), (int) number(level, "MaxHeight", Format.NO_VALUE),
                        Format.NO_VALUE, initData, null));
            } else if (type == C.TRACK_TYPE_AUDIO) {
                formats.add(Format.createAudioSampleFormat(id, mimeType, null, bitrate, Format.NO_VALUE,
                        (int) number(level, "Channels", Format.NO_VALUE), (int) number(level, "SamplingRate", Format.NO_VALUE),
                        initData, null, 0, language));
            } else {
                formats.add(Format.createTextSampleFormat(id, mimeType, null, bitrate, 0, language, null));
            }
        }
        List<Long> startTimes = new ArrayList<>();
        long next = 0;
        long lastDuration = 0;
        NodeList chunks = stream.getElementsByTagName("c");
        for (int i = 0; i < chunks.getLength(); i++) {
            Element chunk = (Element) chunks.item(i);
            long start = number(chunk, "t", next);
            // A missing 'd' counts as 0 here, so the next chunk starts where this one did.
            // ExoPlayer's parser leaves it unset and throws a ParserException when such a chunk
            // repeats or a later start time must be inferred from it.
            lastDuration = number(chunk, "d", 0);
            for (long repeat = number(chunk, "r", 1); repeat > 0; repeat--) {
                startTimes.add(start);
                start += lastDuration;
            }
            next = start;
        }
        return new SsManifest.StreamElement(uri.toString(), stream.getAttribute("Url"), type,
                stream.getAttribute("Subtype"), number(stream, "TimeScale", timescale), stream.getAttribute("Name"),
                (int) number(stream, "MaxWidth", Format.NO_VALUE), (int) number(stream, "MaxHeight", Format.NO_VALUE),
                (int) number(stream, "DisplayWidth", Format.NO_VALUE), (int) number(stream, "DisplayHeight", Format.NO_VALUE),
                language, formats.toArray(new Format[0]), startTimes, lastDuration);
    }

    /**
     * ExoPlayer also maps the AC-3 and DTS FourCCs, which give null here. For a text stream, any
     * unknown FourCC gives TTML here, where ExoPlayer gives null.
     */
    private static String mimeType(String fourCc, int type) {
        switch (fourCc.toUpperCase()) {
            case "H264": case "X264": case "AVC1": case "DAVC": return "video/avc";
            case "AAC": case "AACL": case "AACH": case "AACP": return "audio/mp4a-latm";
            case "EC-3": return "audio/eac3";
            case "TTML": return "application/ttml+xml";
            default: return type == C.TRACK_TYPE_TEXT ? "application/ttml+xml" : null;
        }
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static long number(Element element, String name, long fallback) {
        String value = element.getAttribute(name);
        // A malformed value escapes as a NumberFormatException, whereas ExoPlayer's parser wraps
        // it in a ParserException.
        return value.isEmpty() ? fallback : Long.parseLong(value);
    }
}
