/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.source;

import android.net.Uri;
import android.os.Handler;

import com.obmelia.android.exoplayer.C;
import com.obmelia.android.exoplayer.Format;
import com.obmelia.android.exoplayer.ParserException;
import com.obmelia.android.exoplayer.Timeline;
import com.obmelia.android.exoplayer.extractor.ExtractorsFactory;
import com.obmelia.android.exoplayer.upstream.DataSource;
import com.obmelia.android.exoplayer.upstream.DataSourceInputStream;
import com.obmelia.android.exoplayer.upstream.DataSpec;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * An MP4 file: reads the boxes up to 'moov' and takes from it the duration ('mvhd', or 'mehd' when
 * fragmented) and one track group per 'trak' (type from 'hdlr', codec from 'stsd', size from 'tkhd').
 */
public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final List<TrackGroup>[] groupsByType;
    private IOException error;

    /**
     * The extractors factory is ignored here, while ExoPlayer's ExtractorMediaSource hands it to
     * its media period to build the extractors that read samples.
     */
    @SuppressWarnings("unchecked")
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, ExtractorsFactory extractorsFactory,
            Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        groupsByType = new List[C.TRACK_TYPE_METADATA + 1];
    }

    /**
     * Reads the file synchronously on the calling thread and reports the timeline only after the
     * movie box is parsed, while ExoPlayer's source reports a timeline at once and loads on a
     * loader thread; on a read failure this stub never calls the listener.
     */
    @Override
    public void prepareSource(Listener listener) {
        DataSourceInputStream stream = new DataSourceInputStream(dataSourceFactory.createDataSource(), new DataSpec(uri));
        try {
            long durationUs = readMovie(new DataInputStream(stream));
            listener.onSourceInfoRefreshed(new Timeline(durationUs, false), null);
        } catch (final IOException e) {
            error = e;
            if (eventHandler != null && eventListener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(e);
                    }
                });
            }
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
                // The movie box has been read already.
            }
        }
    }

    /**
     * ExoPlayer's ExtractorMediaSource does nothing here, while this stub rethrows the error kept
     * by prepareSource.
     */
    @Override
    public void maybeThrowSourceInfoRefreshError() throws IOException {
        if (error != null) {
            throw error;
        }
    }

    /**
     * ExoPlayer's MediaSource has no such method; there the track groups come from a prepared
     * media period.
     */
    @Override
    public TrackGroupArray getTrackGroups(int trackType) {
        List<TrackGroup> groups = trackType >= 0 && trackType < groupsByType.length ? groupsByType[trackType] : null;
        return groups == null ? new TrackGroupArray() : new TrackGroupArray(groups.toArray(new TrackGroup[0]));
    }

    /**
     * Does nothing, whereas ExoPlayer's source drops its listener here.
     */
    @Override
    public void releaseSource() {
    }

    private long readMovie(DataInputStream in) throws IOException {
        while (true) {
            long size = in.readInt() & 0xFFFFFFFFL;
            int type = in.readInt();
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            }
            if (type == fourCc("moov")) {
                byte[] moov = new byte[(int) (size - header)];
                in.readFully(moov);
                return parseMoov(ByteBuffer.wrap(moov));
            }
            if (size < header) {
                throw new ParserException("No movie box in " + uri);
            }
            for (long skip = size - header; skip > 0; ) {
                int skipped = in.skipBytes((int) Math.min(skip, 1 << 20));
                if (skipped <= 0 && in.read() < 0) {
                    throw new ParserException("No movie box in " + uri);
                }
                skip -= Math.max(skipped, 1);
            }
        }
    }

    private long parseMoov(ByteBuffer moov) {
        int mvhd = findBox(moov, 0, moov.limit(), "mvhd");
        int version = moov.get(mvhd);
        long timescale = moov.getInt(mvhd + (version == 1 ? 20 : 12)) & 0xFFFFFFFFL;
        long duration = version == 1 ? moov.getLong(mvhd + 24) : moov.getInt(mvhd + 16) & 0xFFFFFFFFL;
        int mvex = findBox(moov, 0, moov.limit(), "mvex");
        int mehd = mvex < 0 ? -1 : findBox(moov, mvex, boxEnd(moov, mvex), "mehd");
        if (mehd >= 0) {
            duration = moov.get(mehd) == 1 ? moov.getLong(mehd + 4) : moov.getInt(mehd + 4) & 0xFFFFFFFFL;
        }
        for (int trak = 0; (trak = findBox(moov, trak, moov.limit(), "trak")) >= 0; trak = boxEnd(moov, trak)) {
            addTrack(moov, trak, boxEnd(moov, trak));
        }
        // A duration that is zero or less or equals the all-ones 32-bit value, or a zero
        // timescale, gives C.TIME_UNSET; otherwise ticks become microseconds, so 90000 ticks at
        // timescale 1000 give 90,000,000.
        return duration <= 0 || duration == 0xFFFFFFFFL || timescale == 0 ? C.TIME_UNSET : duration * 1000000 / timescale;
    }

    private void addTrack(ByteBuffer b, int trak, int trakEnd) {
        int tkhd = findBox(b, trak, trakEnd, "tkhd");
        int tkhdVersion = b.get(tkhd);
        int id = b.getInt(tkhd + (tkhdVersion == 1 ? 20 : 12));
        int sizeAt = tkhd + (tkhdVersion == 1 ? 88 : 76);
        int mdia = findBox(b, trak, trakEnd, "mdia");
        int handler = b.getInt(findBox(b, mdia, boxEnd(b, mdia), "hdlr") + 8);
        int mdhd = findBox(b, mdia, boxEnd(b, mdia), "mdhd");
        int packed = b.getShort(mdhd + (b.get(mdhd) == 1 ? 32 : 20)) & 0x7FFF;
        String language = packed == 0 ? null : new String(new char[] {(char) ((packed >> 10) + 0x60),
                (char) (((packed >> 5) & 0x1F) + 0x60), (char) ((packed & 0x1F) + 0x60)});
        int minf = findBox(b, mdia, boxEnd(b, mdia), "minf");
        int stbl = findBox(b, minf, boxEnd(b, minf), "stbl");
        int stsd = findBox(b, stbl, boxEnd(b, stbl), "stsd");
        int entry = stsd + 8;
        String codec = new String(new byte[] {b.get(entry + 4), b.get(entry + 5), b.get(entry + 6), b.get(entry + 7)});
        String trackId = Integer.toString(id);
        Format format;
        int trackType;
        if (handler == fourCc("vide")) {
            trackType = C.TRACK_TYPE_VIDEO;
            format = Format.createVideoSampleFormat(trackId, mimeType(codec), null, Format.NO_VALUE, Format.NO_VALUE,
                    b.getInt(sizeAt) >> 16, b.getInt(sizeAt + 4) >> 16, Format.NO_VALUE, null, null);
        } else if (handler == fourCc("soun")) {
            trackType = C.TRACK_TYPE_AUDIO;
            format = Format.createAudioSampleFormat(trackId, mimeType(codec), null, Format.NO_VALUE, Format.NO_VALUE,
                    b.getShort(entry + 24), (b.getInt(entry + 32) >>> 16), null, null, 0, language);
        } else if (handler == fourCc("text") || handler == fourCc("sbtl") || handler == fourCc("subt")) {
            trackType = C.TRACK_TYPE_TEXT;
            format = Format.createTextSampleFormat(trackId, mimeType(codec), null, Format.NO_VALUE, 0, language, null);
        } else {
            return;
        }
        if (groupsByType[trackType] == null) {
            groupsByType[trackType] = new ArrayList<>();
        }
        groupsByType[trackType].add(new TrackGroup(format));
    }

    private static String mimeType(String codec) {
        switch (codec) {
            case "avc1": case "avc3": return "video/avc";
            case "hvc1": case "hev1": return "video/hevc";
            case "mp4a": return "audio/mp4a-latm";
            case "ac-3": return "audio/ac3";
            case "ec-3": return "audio/eac3";
            case "wvtt": return "text/vtt";
            case "stpp": return "application/ttml+xml";
            case "tx3g": return "application/x-quicktime-tx3g";
            default: return null;
        }
    }

    /** The payload offset of the first box of the given type between start and end, or -1. */
    private static int findBox(ByteBuffer b, int start, int end, String type) {
        int wanted = fourCc(type);
        for (int at = start; at >= 0 && at + 8 <= end; at += Math.max(8, b.getInt(at))) {
            if (b.getInt(at + 4) == wanted) {
                return at + 8;
            }
        }
        return -1;
    }

    /** The offset just past the box whose payload starts at the given offset. */
    private static int boxEnd(ByteBuffer b, int payload) {
        return payload - 8 + b.getInt(payload - 8);
    }

    private static int fourCc(String type) {
        return (type.charAt(0) << 24) | (type.charAt(1) << 16) | (type.charAt(2) << 8) | type.charAt(3);
    }
}
