/*
 * Marks a range of a byte array without copying it; toArray makes the copy of length bytes from
 * offset.
 */
package com.estimote.coresdk.ble.util.bytes;

import java.util.Arrays;

public class ByteSlice {

    /**
     * This is the caller's array, so writes made before toArray show in its result.
     */
    private final byte[] bytes;
    private final int offset;
    private final int length;

    private ByteSlice(byte[] bytes, int offset, int length) {
        this.bytes = bytes;
        this.offset = offset;
        this.length = length;
    }

    public static ByteSlice of(byte[] bytes, int offset, int length) {
        return new ByteSlice(bytes, offset, length);
    }

    public byte[] toArray() {
        // A negative offset throws; a range running past the end comes back padded with zeros by
        // copyOfRange.
        return Arrays.copyOfRange(bytes, offset, offset + length);
    }
}
