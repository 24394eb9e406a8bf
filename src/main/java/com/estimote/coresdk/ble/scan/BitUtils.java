package com.estimote.coresdk.ble.scan;

public class BitUtils {

    /** Reads the low bits of value as a two's complement number: toSigned(0xFF00, 16) is -256. */
    public static int toSigned(int value, int bits) {
        int shift = 32 - bits;
        return (value << shift) >> shift;
    }
}
