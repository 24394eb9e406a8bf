/*
 * Part of the backend stand-in (see BackendServer): the clear HLS stream of a media item or
 * channel, at the address its SMIL names (/streams/<id>/manifest.m3u8 or .mp4): a master playlist of two
 * bit rates, their media playlists of 10 s segments over the item's duration (a channel: live, no
 * end tag), and the segments as MPEG-TS null packets; an MP4 is its movie header alone, with one
 * video track (the player stand-in decodes nothing); a protected item's movie header also holds its
 * PlayReady header (a 'pssh' box: the item's KID and the licence address of this server, taken from
 * the request's own host).
 */
package com.solvodor.duview.backend;

import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

final class MediaStreamHandler {
    private static final int[] BITRATES = {800000, 2000000};
    private static final int SEGMENT_SECONDS = 10;

    /** path: /streams/<id>/<file>; item: the media item or channel of the id. */
    static void serve(Request request, String path, JSONObject item) throws Exception {
        String file = path.substring(path.lastIndexOf('/') + 1);
        boolean live = item.has("package");
        int seconds = live ? 60 : item.getJSONArray("content").getJSONObject(0).getInt("duration");
        StringBuilder text = new StringBuilder("#EXTM3U\n");
        if (file.equals("manifest.m3u8")) {
            for (int bitrate : BITRATES) {
                text.append("#EXT-X-STREAM-INF:BANDWIDTH=").append(bitrate).append(",RESOLUTION=")
                        .append(bitrate > 1000000 ? "1280x720" : "640x360").append('\n').append(bitrate).append(".m3u8\n");
            }
        } else if (file.endsWith(".m3u8")) {
            String bitrate = file.substring(0, file.length() - 5);
            text.append("#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:").append(SEGMENT_SECONDS).append('\n');
            for (int start = 0, n = 0; start < seconds; start += SEGMENT_SECONDS, n++) {
                text.append("#EXTINF:").append(Math.min(SEGMENT_SECONDS, seconds - start)).append(".0,\n")
                        .append(bitrate).append('-').append(n).append(".ts\n");
            }
            text.append(live ? "" : "#EXT-X-ENDLIST\n");
        } else if (file.equals("manifest.mp4")) {
            boolean protectedItem = !live && item.getJSONArray("content").getJSONObject(0).optBoolean("isProtected");
            send(request, "video/mp4", mp4(seconds, protectedItem ? pssh(request, path.split("/")[2]) : new byte[0]));
            return;
        } else if (file.endsWith(".ts")) {
            byte[] packets = new byte[188 * 8];
            for (int i = 0; i < packets.length; i += 188) {
                packets[i] = 0x47;
                packets[i + 1] = 0x1f;
                packets[i + 2] = (byte) 0xff;
                Arrays.fill(packets, i + 4, i + 188, (byte) 0xff);
            }
            send(request, "video/mp2t", packets);
            return;
        } else {
            request.error(404, "ObjectNotFoundException", "no stream file " + file);
            return;
        }
        send(request, "application/vnd.apple.mpegurl", text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * An MP4 file's head: 'ftyp' and a 'moov' whose 'mvhd' gives the duration (timescale 1000) and
     * whose one 'trak' is an AVC video track of 1280x720 ('tkhd', 'mdhd', 'hdlr' and 'stsd'), after the
     * protection boxes given.
     */
    private static byte[] mp4(int seconds, byte[] protection) {
        ByteBuffer mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000)
                .putInt(0x00010000).putShort((short) 0x0100);
        ByteBuffer tkhd = ByteBuffer.allocate(84).putInt(0).putInt(0).putInt(0).putInt(1).putInt(0).putInt(seconds * 1000);
        tkhd.putInt(76, 1280 << 16).putInt(80, 720 << 16);
        ByteBuffer mdhd = ByteBuffer.allocate(24).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000);
        ByteBuffer hdlr = ByteBuffer.allocate(25).putInt(0).putInt(0).put(ascii("vide"));
        ByteBuffer stsd = ByteBuffer.allocate(24).putInt(0).putInt(1).putInt(16).put(ascii("avc1"));
        byte[] trak = box("trak", box("tkhd", tkhd.array()), box("mdia", box("mdhd", mdhd.array()), box("hdlr", hdlr.array()),
                box("minf", box("stbl", box("stsd", stsd.array())))));
        return box("", box("ftyp", ascii("isom"), ByteBuffer.allocate(4).putInt(512).array(), ascii("isommp41")),
                box("moov", box("mvhd", mvhd.array()), protection, trak));
    }

    /**
     * A PlayReady 'pssh' box (version 0, PlayReady's system id) whose data is a PlayReady header
     * object: one record of type 1, the WRMHEADER in UTF-16LE with the item's KID (derived from its
     * id) and the licence server of this stand-in at the host the request was sent to.
     */
    private static byte[] pssh(Request request, String id) {
        UUID kid = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));
        String header = "<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\"><DATA>"
                + "<PROTECTINFO><KEYLEN>16</KEYLEN><ALGID>AESCTR</ALGID></PROTECTINFO><KID>" + Base64.getEncoder().encodeToString(
                ByteBuffer.allocate(16).putLong(kid.getMostSignificantBits()).putLong(kid.getLeastSignificantBits()).array())
                + "</KID><LA_URL>http://" + request.exchange.getRequestHeaders().getFirst("Host")
                + "/playready/rightsmanager.asmx</LA_URL></DATA></WRMHEADER>";
        byte[] record = header.getBytes(StandardCharsets.UTF_16LE);
        byte[] object = ByteBuffer.allocate(10 + record.length).order(ByteOrder.LITTLE_ENDIAN).putInt(10 + record.length)
                .putShort((short) 1).putShort((short) 1).putShort((short) record.length).put(record).array();
        return box("pssh", ByteBuffer.allocate(24).putInt(0).putLong(0x9A04F07998404286L).putLong(0xAB92E65BE0885F95L)
                .putInt(object.length).array(), object);
    }

    /** A box of the given type holding the parts; with no type, the parts alone. */
    private static byte[] box(String type, byte[]... parts) {
        int size = type.isEmpty() ? 0 : 8;
        for (byte[] part : parts) {
            size += part.length;
        }
        ByteBuffer b = ByteBuffer.allocate(size);
        if (!type.isEmpty()) {
            b.putInt(size).put(ascii(type));
        }
        for (byte[] part : parts) {
            b.put(part);
        }
        return b.array();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static void send(Request request, String type, byte[] body) throws Exception {
        request.exchange.getResponseHeaders().set("Content-Type", type);
        request.exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = request.exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
