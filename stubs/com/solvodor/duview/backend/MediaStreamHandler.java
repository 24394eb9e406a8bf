/*
 * Part of the backend stand-in (see BackendServer): the clear HLS stream of a media item or
 * channel, at the address its SMIL names (/streams/<id>/manifest.m3u8 or .mp4): a master playlist of two
 * bit rates, their media playlists of 10 s segments over the item's duration (a channel: live, no
 * end tag), and the segments as MPEG-TS null packets; an MP4 is its movie header alone (the player
 * stand-in decodes nothing).
 */
package com.solvodor.duview.backend;

import org.json.JSONObject;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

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
            send(request, "video/mp4", mp4(seconds));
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

    /** An MP4 file's head: 'ftyp' and a 'moov' whose 'mvhd' gives the duration (timescale 1000). */
    private static byte[] mp4(int seconds) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(24 + 8 + 108);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(512)
                .put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8 + 108).put("moov".getBytes(StandardCharsets.US_ASCII));
        b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(seconds * 1000).putInt(0x00010000).putShort((short) 0x0100);
        return b.array();
    }

    private static void send(Request request, String type, byte[] body) throws Exception {
        request.exchange.getResponseHeaders().set("Content-Type", type);
        request.exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = request.exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
