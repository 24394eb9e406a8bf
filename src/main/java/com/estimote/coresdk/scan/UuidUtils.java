/*
 * Expands advertised service UUID bytes into full UUIDs, reading a 16-byte value directly and
 * placing shorter ones on the Bluetooth base UUID.
 */
package com.estimote.coresdk.scan;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Bluetooth service UUIDs from their advertised bytes (little endian): 2, 4 or 16 bytes.
 */
public class UuidUtils {

    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805f9b34fb");

    public static ParcelUuid fromBytes(byte[] bytes) {
        if (bytes.length == 16) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            long lsb = buffer.getLong();
            // Little endian means the first eight bytes are the low half.
            long msb = buffer.getLong();
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long shortUuid = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            shortUuid = (shortUuid << 8) | (bytes[i] & 0xff);
        }
        // Example: 34 12 gives 0x1234, shifted 32 bits into the base's high half, giving
        // 00001234-0000-1000-8000-00805f9b34fb.
        return new ParcelUuid(new UUID(BASE_UUID.getMostSignificantBits() + (shortUuid << 32),
                BASE_UUID.getLeastSignificantBits()));
    }
}
