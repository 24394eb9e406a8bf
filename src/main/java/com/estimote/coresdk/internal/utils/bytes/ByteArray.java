/*
 * Keeps its own copy of the bytes, so later changes to the source array affect neither equality,
 * hashing nor output.
 */
package com.estimote.coresdk.internal.utils.bytes;

import android.util.Base64;

import java.util.Arrays;

/**
 * A copy of a range of bytes, readable as hex or base64.
 */
public class ByteArray {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final byte[] bytes;

    private ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteArray wrap(byte[] bytes) {
        // clone means the caller may reuse or change the array afterwards.
        return new ByteArray(bytes.clone());
    }

    public static ByteArray wrap(byte[] bytes, int offset, int length) {
        return new ByteArray(Arrays.copyOfRange(bytes, offset, offset + length));
    }

    public String toHexString() {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // High nibble first. The & 0x0f removes sign extension, so byte -1 gives "ff" rather
            // than a negative index.
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            out[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(out);
    }

    /** Base64, as the proximity lookup takes advertised ids. */
    public String asString() {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    @Override
    public boolean equals(Object o) {
        // Compares content through Arrays.equals, so separate wraps of equal bytes match, as
        // EddystonePacket equality needs.
        return o instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
