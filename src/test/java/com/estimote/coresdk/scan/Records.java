/*
 * Test helpers that assemble raw advertisement bytes and wrap them as ScanResults from one fixed
 * device. field and join are the building blocks. iBeacon and eddystone stack those blocks after
 * the flags structure, and scan parses the bytes with ScanRecord.parseFromBytes.
 */
package com.estimote.coresdk.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.estimote.coresdk.parser.ScanResult;

import java.io.ByteArrayOutputStream;

/** Builds advertisements for the tests, one length-type-value structure at a time. */
public class Records {
    public static final byte[] FLAGS = {0x02, 0x01, 0x06};
    public static final byte[] EDDYSTONE_UUID = {0x03, 0x03, (byte) 0xAA, (byte) 0xFE};

    public static byte[] field(int type, int... data) {
        byte[] field = new byte[data.length + 2];
        // The length byte counts the type byte plus the data, so field(0x16, 1, 2) gives {3, 0x16,
        // 1, 2}. Each int is cut to its low byte, so -59 is stored as 0xC5.
        field[0] = (byte) (data.length + 1);
        field[1] = (byte) type;
        for (int i = 0; i < data.length; i++) {
            field[i + 2] = (byte) data[i];
        }
        return field;
    }

    public static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** An iBeacon with UUID 3b9c1a2e-5d4f-4e6a-9b7c-2d1e0f3a4b5c, measured power -59. */
    public static byte[] iBeacon(int major, int minor) {
        return join(FLAGS, field(0xFF, 0x4C, 0x00, 0x02, 0x15,
                0x3b, 0x9c, 0x1a, 0x2e, 0x5d, 0x4f, 0x4e, 0x6a, 0x9b, 0x7c, 0x2d, 0x1e, 0x0f, 0x3a, 0x4b, 0x5c,
                major >> 8, major & 0xff, minor >> 8, minor & 0xff, -59));
    }

    public static byte[] eddystone(int... frame) {
        int[] data = new int[frame.length + 2];
        data[0] = 0xAA;
        data[1] = 0xFE;
        // The service data starts with the 0xAA 0xFE bytes and the frame follows them. The service
        // UUID list structure is added alongside it.
        System.arraycopy(frame, 0, data, 2, frame.length);
        return join(FLAGS, EDDYSTONE_UUID, field(0x16, data));
    }

    public static BluetoothDevice device(String address) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    public static ScanResult scan(byte[] record, int rssi, long timestamp) {
        // Every scan comes from this same address, which the tests that rely on per-device state
        // use.
        return new ScanResult(device("C0:00:00:00:00:02"), rssi, ScanRecord.parseFromBytes(record), timestamp);
    }
}
