/*
 * Parses a Smooth Streaming client manifest into a DOM tree and keeps the root element, the first
 * protection header, and the StreamIndex elements sorted into video, audio and text lists. Most
 * getters read attributes from the kept elements on each call, so a malformed numeric attribute
 * throws only when its getter runs. Chunk timelines are the exception: each Stream computes its
 * chunk start times once, when built. parseFrom rebuilds all of this state, clearing and refilling
 * the same lists the stream getters hand out.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.manifest;

import android.util.Base64;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A Smooth Streaming client manifest (SmoothStreamingMedia): its timing, protection header and
 * stream indexes with their quality levels and chunks. parseFrom reads (or re-reads) it in place.
 */
public final class ClientManifest {

    /** An attribute value as written in the manifest. */
    public static final class Attribute {
        private final String value;

        Attribute(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static final class Protection {
        private final Attribute systemId;

        Protection(String systemId) {
            this.systemId = new Attribute(systemId);
        }

        public Attribute getSystemId() {
            return systemId;
        }
    }

    public static final class Chunk {
        /**
         * Boxed, but the Stream constructor fills both from long values, so neither is null for
         * chunks built there.
         */
        private final Long startTime;
        private final Long duration;

        Chunk(Long startTime, Long duration) {
            this.startTime = startTime;
            this.duration = duration;
        }

        public Long getStartTime() {
            return startTime;
        }

        public Long getDuration() {
            return duration;
        }
    }

    public static final class StreamFormat {
        private final Element element;

        StreamFormat(Element element) {
            this.element = element;
        }

        public Integer getId() {
            return integer(element, "Index");
        }

        public Integer getBitrate() {
            return integer(element, "Bitrate");
        }

        public String getCodec() {
            return text(element, "FourCC");
        }

        public Integer getWidth() {
            // MaxWidth wins over Width when both are present; with neither, the result is null.
            return integer(element, element.hasAttribute("MaxWidth") ? "MaxWidth" : "Width");
        }

        public Integer getHeight() {
            return integer(element, element.hasAttribute("MaxHeight") ? "MaxHeight" : "Height");
        }

        public Integer getChannels() {
            return integer(element, "Channels");
        }

        public Integer getSamplingRate() {
            return integer(element, "SamplingRate");
        }

        public byte[] getCodecPrivateData() {
            String hex = text(element, "CodecPrivateData");
            if (hex == null || hex.isEmpty()) {
                return null;
            }
            // Each pair of hex digits becomes one byte, so "0A1B" gives {0x0A, 0x1B}; with an odd
            // digit count the last digit is left out, and a non-hex pair throws
            // NumberFormatException.
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return data;
        }
    }

    public static final class Stream {
        private final Element element;
        private final List<StreamFormat> formats = new ArrayList<>();
        private final List<Chunk> chunks = new ArrayList<>();

        Stream(Element element) {
            this.element = element;
            // getElementsByTagName searches all descendants in document order, so QualityLevel
            // elements at any depth under this StreamIndex are collected.
            NodeList levels = element.getElementsByTagName("QualityLevel");
            for (int i = 0; i < levels.getLength(); i++) {
                formats.add(new StreamFormat((Element) levels.item(i)));
            }
            NodeList cs = element.getElementsByTagName("c");
            long next = 0;
            for (int i = 0; i < cs.getLength(); i++) {
                Element c = (Element) cs.item(i);
                // A chunk without t starts where the previous one ended, and one without d gets
                // duration 0. Example: t=0 d=20, then d=20, then d=5 gives starts 0, 20 and 40,
                // leaving next at 45. Non-numeric t or d throws NumberFormatException while the
                // stream is built.
                long start = c.hasAttribute("t") ? Long.parseLong(c.getAttribute("t")) : next;
                long duration = c.hasAttribute("d") ? Long.parseLong(c.getAttribute("d")) : 0L;
                chunks.add(new Chunk(start, duration));
                next = start + duration;
            }
        }

        public String getType() {
            return text(element, "Type");
        }

        public String getChunkTemplate() {
            return text(element, "Url");
        }

        public Integer getChunkCount() {
            Integer count = integer(element, "Chunks");
            // Prefers the declared Chunks attribute, which may differ from the number of c
            // elements; getChunkTotal counts only the parsed chunks.
            return count == null ? chunks.size() : count;
        }

        public Integer getChunkTotal() {
            return chunks.size();
        }

        public String getDisplayName() {
            return text(element, "Name");
        }

        public String getTrackName() {
            // Reads the same Name attribute as getDisplayName.
            return text(element, "Name");
        }

        public String getLanguage() {
            return text(element, "Language");
        }

        public Integer getMaxWidth() {
            return integer(element, "MaxWidth");
        }

        public Integer getMaxHeight() {
            return integer(element, "MaxHeight");
        }

        public Integer getDisplayWidth() {
            return integer(element, "DisplayWidth");
        }

        public Integer getDisplayHeight() {
            return integer(element, "DisplayHeight");
        }

        public Integer getSamplingRate() {
            Integer rate = integer(element, "SamplingRate");
            // The stream's own SamplingRate wins, then the first QualityLevel's, then 0. Example:
            // no stream attribute and a first format with SamplingRate=48000 gives 48000.
            return rate != null || formats.isEmpty() ? (rate == null ? 0 : rate) : unboxed(formats.get(0).getSamplingRate());
        }

        public List<StreamFormat> getFormats() {
            return formats;
        }

        public List<Chunk> getChunks() {
            return chunks;
        }
    }

    private final URL url;
    private Element root;
    private Protection protection;
    private byte[] protectionData;
    /**
     * These lists keep their identity across parseFrom, which clears and refills them, so a list
     * taken from getAudioStreams or getTextStreams shows the new content after a re-read.
     */
    private final List<Stream> video = new ArrayList<>();
    private final List<Stream> audio = new ArrayList<>();
    private final List<Stream> text = new ArrayList<>();

    public ClientManifest(URL url, InputStream in) throws Exception {
        this.url = url;
        parseFrom(in);
    }

    /** Re-reads the manifest from the stream, replacing what this object held. */
    public synchronized void parseFrom(InputStream in) throws Exception {
        // The whole document is parsed before anything is cleared, so input that fails XML parsing
        // leaves the previous state in place.
        root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        video.clear();
        audio.clear();
        text.clear();
        protection = null;
        protectionData = null;
        // Only the first ProtectionHeader anywhere in the tree is used; with none, both protection
        // fields stay null and hasProtection() returns false.
        NodeList headers = root.getElementsByTagName("ProtectionHeader");
        if (headers.getLength() > 0) {
            Element header = (Element) headers.item(0);
            // getAttribute gives an empty string, not null, when SystemID is absent.
            protection = new Protection(header.getAttribute("SystemID"));
            // trim() removes the whitespace around the Base64 text in the XML before decoding.
            protectionData = Base64.decode(header.getTextContent().trim(), Base64.DEFAULT);
        }
        NodeList indexes = root.getElementsByTagName("StreamIndex");
        for (int i = 0; i < indexes.getLength(); i++) {
            Stream stream = new Stream((Element) indexes.item(i));
            // Matching is exact and case-sensitive: only "video" and "audio" are recognised, and
            // any other or missing Type, null included, goes to the text list.
            String type = stream.getType();
            ("video".equals(type) ? video : "audio".equals(type) ? audio : text).add(stream);
        }
    }

    public URL getUrl() {
        return url;
    }

    public long getTimescale() {
        Long timescale = longValue(root, "TimeScale");
        // Defaults to 10000000 ticks per second when TimeScale is absent or empty.
        return timescale == null ? 10000000L : timescale;
    }

    public long getDuration() {
        Long duration = longValue(root, "Duration");
        return duration == null ? 0L : duration;
    }

    public Long getDvrWindowLength() {
        return longValue(root, "DVRWindowLength");
    }

    public Integer getLookAheadCount() {
        return integer(root, "LookAheadFragmentCount");
    }

    public boolean isLive() {
        // Case-insensitive, so "true" counts; a missing attribute gives an empty string and false.
        return "TRUE".equalsIgnoreCase(root.getAttribute("IsLive"));
    }

    public boolean hasProtection() {
        return protection != null;
    }

    public Protection getProtection() {
        return protection;
    }

    public byte[] getProtectionData() {
        return protectionData;
    }

    public boolean isAudioOnly() {
        // True whenever no StreamIndex has Type video, even when there is no audio either.
        return video.isEmpty();
    }

    public Stream getVideoStream() {
        // Only the first video StreamIndex is returned; later ones stay in the list.
        return video.isEmpty() ? null : video.get(0);
    }

    public List<Stream> getAudioStreams() {
        return audio;
    }

    public List<Stream> getTextStreams() {
        return text;
    }

    static String text(Element element, String name) {
        // Gives null, not DOM's empty string, for a missing attribute, so callers can tell absent
        // from empty.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }

    static Integer integer(Element element, String name) {
        String value = text(element, name);
        // Absent and empty both give null; any other non-integer text throws
        // NumberFormatException.
        return value == null || value.isEmpty() ? null : Integer.valueOf(value);
    }

    private static Long longValue(Node element, String name) {
        // Only ever called with root, so the cast to Element holds.
        String value = text((Element) element, name);
        return value == null || value.isEmpty() ? null : Long.valueOf(value);
    }

    private static int unboxed(Integer value) {
        return value == null ? 0 : value;
    }
}
