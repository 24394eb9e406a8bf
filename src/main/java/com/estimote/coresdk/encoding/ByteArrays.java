/*
 * Copies length bytes from offset into a new array; a range past the end pads with zeros, and a
 * negative offset throws.
 */
package com.estimote.coresdk.encoding;

import java.util.Arrays;

public class ByteArrays {

    public static byte[] slice(byte[] bytes, int offset, int length) {
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }
}
