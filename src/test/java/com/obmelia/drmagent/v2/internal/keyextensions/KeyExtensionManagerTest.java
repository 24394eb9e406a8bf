/*
 * Checks how key tags in a media playlist are tied to the segments that follow them. Each test
 * registers the playlist address under a fresh session id with an empty key list. It then feeds a
 * playlist text to processPlaylist and looks key information up by a segment address resolved
 * against the playlist's directory.
 */
package com.obmelia.drmagent.v2.internal.keyextensions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class KeyExtensionManagerTest {

    @Test
    public void playlistKeyLinesAreRegisteredForTheirSegments() {
        KeyExtensionManager manager = new KeyExtensionManager();
        UUID uuid = UUID.randomUUID();
        String url = "http://127.0.0.1/streams/vod-1/800000.m3u8";
        manager.replaceKeyExtensions(uuid, new ArrayList<KeyExtensionInformation>(), url);
        // The header attribute carries UTF-16LE text, Base64-encoded with NO_WRAP so that no
        // newline splits the playlist tag line.
        String header = Base64.encodeToString("<WRMHEADER/>".getBytes(StandardCharsets.UTF_16LE), Base64.NO_WRAP);

        manager.processPlaylist(uuid.toString(), url, "800000.m3u8", "#EXTM3U\n"
                + "#EXT-X-CISCO-PROT-HEADER:DRM-TYPE=PLAYREADY,KID=k1,DRM=\"" + header + "\"\n"
                + "#EXT-X-CISCO-KEY:METHOD=AES-128,URI=\"http://127.0.0.1/key\",KID=k1\n"
                + "#EXTINF:10.0,\nseg0.ts\n#EXTINF:10.0,\nseg1.ts\n", false);

        // seg1.ts follows the key tag for k1, whose header line came before it, so key information
        // is expected; a segment the playlist never names gives null.
        KeyExtensionManager.KeyInformation info = manager.getKeyInformation("http://127.0.0.1/streams/vod-1/seg1.ts");
        assertEquals(KeyExtensionManager.HeadlessType.CISCO, info.headlessType);
        assertEquals("AES-128", info.encryptionMethod);
        assertNull(manager.getKeyInformation("http://127.0.0.1/streams/vod-1/other.ts"));
    }

    @Test
    public void segmentsAfterAKeyWithALateHeaderAreNotGivenTheEarlierKey() {
        KeyExtensionManager manager = new KeyExtensionManager();
        UUID uuid = UUID.randomUUID();
        String url = "http://127.0.0.1/streams/vod-1/800000.m3u8";
        manager.replaceKeyExtensions(uuid, new ArrayList<KeyExtensionInformation>(), url);
        String header = Base64.encodeToString("<WRMHEADER/>".getBytes(StandardCharsets.UTF_16LE), Base64.NO_WRAP);

        manager.processPlaylist(uuid.toString(), url, "800000.m3u8", "#EXTM3U\n"
                + "#EXT-X-CISCO-PROT-HEADER:DRM-TYPE=PLAYREADY,KID=k1,DRM=\"" + header + "\"\n"
                + "#EXT-X-CISCO-KEY:METHOD=AES-128,URI=\"http://127.0.0.1/key\",KID=k1\n"
                + "#EXTINF:10.0,\nseg0.ts\n"
                + "#EXT-X-CISCO-KEY:METHOD=AES-128,URI=\"http://127.0.0.1/key\",KID=k2\n"
                + "#EXT-X-CISCO-PROT-HEADER:DRM-TYPE=PLAYREADY,KID=k2,DRM=\"" + header + "\"\n"
                + "#EXTINF:10.0,\nseg1.ts\n", false);

        // Here the k2 key tag comes before its own header line, and seg1 is expected to get no key
        // at all rather than k1's from earlier.
        assertNull(manager.getKeyInformation("http://127.0.0.1/streams/vod-1/seg1.ts"));
    }
}
