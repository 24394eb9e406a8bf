package com.obmelia.drmagent.v2.internal.nativeplayer.mp4;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;

/**
 * Reads one fragment of an MP4 manifest's file: the chunk path is resolved against the manifest's
 * address and fetched whole. The buffer is direct, as the player's native side reads it.
 */
public final class MP4NativeBridge {

    private MP4NativeBridge() {
    }

    public static Pair<ByteBuffer, Integer> readFragment(MP4Manifest manifest, String path, boolean useCache)
            throws IOException {
        URL url = new URL(manifest.getClientManifest().getUrl(), path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = url.openStream()) {
            byte[] chunk = new byte[16384];
            for (int n; (n = in.read(chunk)) != -1; ) {
                out.write(chunk, 0, n);
            }
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(out.size());
        buffer.put(out.toByteArray());
        return Pair.create(buffer, out.size());
    }
}
