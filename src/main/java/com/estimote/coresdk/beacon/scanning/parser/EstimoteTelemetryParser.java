/*
 * Assembles one EstimoteTelemetryPacket per beacon from three separate advertisements: an identity
 * frame, telemetry subframe A and subframe B. Each frame is keyed by an 8-byte short id, and
 * pendingFor keeps one PendingBeacon per key in the instance's pending map, so frames may arrive
 * across calls in any order. parseScanResult returns null until complete finds all three flags
 * set. At that point complete removes the entry, registers the full id with DeviceIdRegistry and
 * returns the accumulated packet. The fields read from subframes A and B depend on the protocol
 * version taken from the header's high nibble.
 */
package com.estimote.coresdk.beacon.scanning.parser;

import android.os.ParcelUuid;
import android.os.SystemClock;

import com.estimote.coresdk.identifier.BeaconId;
import com.estimote.coresdk.beacon.data.Duration;
import com.estimote.coresdk.beacon.data.Vector;
import com.estimote.coresdk.beacon.packet.EstimoteTelemetryPacket;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;
import com.estimote.coresdk.parser.BeaconParser;
import com.estimote.coresdk.parser.ScanResult;
import com.estimote.coresdk.common.internal.registry.DeviceIdRegistry;

import java.nio.ByteBuffer;
import java.sql.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class EstimoteTelemetryParser extends BeaconParser {

    //--------------------------------------------------------------------
    // ESTIMOTE TELEMETRY CONSTANT PARAMETERS
    //--------------------------------------------------------------------
    private static final ParcelUuid SERVICE_UUID = new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    /**
     * Partially received beacons, keyed by the first 8 bytes of their id; complete is the only
     * place entries are removed.
     */
    private HashMap<BeaconId, PendingBeacon> pending = new HashMap<BeaconId, PendingBeacon>();

    /**
     * Accumulates fields in one packet object, and the three flags record which frame kinds have
     * been seen. A repeated frame kind overwrites its own fields without resetting the others.
     */
    private static class PendingBeacon {
        public EstimoteTelemetryPacket info = new EstimoteTelemetryPacket();
        public boolean hasIdentity;
        public boolean hasPrimary;
        public boolean hasSecondary;

        public PendingBeacon() {}
    }

    //--------------------------------------------------------------------
    // ESTIMOTE TELEMETRY PARSING
    //--------------------------------------------------------------------
    @Override
    public Object parse(ScanResult scanResult) {
        return parseScanResult(scanResult);
    }

    public EstimoteTelemetryParser(DeviceRssiFilter filter, BeaconParser.Callback callback) {
        super(filter, callback);
    }

    public EstimoteTelemetryPacket parseScanResult(ScanResult scanResult) {
        // Check if record has content
        if (scanResult.scanRecord == null
                || scanResult.scanRecord.getServiceDataMap() == null
                || scanResult.scanRecord.getServiceDataMap().size() == 0
                || scanResult.scanRecord.getServiceData(SERVICE_UUID) == null) {
            return null;
        }

        // Get service data or return
        byte[] serviceData = scanResult.scanRecord.getServiceData(SERVICE_UUID);
        if (serviceData == null || serviceData.length == 0) {
            return null;
        }

        // Wrap service data
        ByteBuffer buffer = ByteBuffer.wrap(serviceData);
        // The low nibble is the frame type and the high nibble the protocol version; for example,
        // 0x22 means type 2, version 2.
        byte serviceDataFlag = buffer.get();
        int frameType = serviceDataFlag & 0x0F;
        int protocolVersion = (serviceDataFlag >> 4) & 0x0F;

        // Handle different type of partial frames
        if ((frameType == 0) || (frameType == 1 && protocolVersion > 0)) {
            // Identity frame: full 16-byte ID, tracked under its first 8 bytes
            if (buffer.remaining() < 16) {
                return null;
            }

            byte[] nId = new byte[16];
            buffer.get(nId);
            // The key is the first 8 id bytes, so telemetry frames must carry those same 8 bytes
            // to land in the same entry.
            BeaconId nid = BeaconId.fromByteRange(nId, 0, 8);
            PendingBeacon beacon = pendingFor(nid);

            beacon.info.deviceId = BeaconId.fromBytes(nId); // full 16b id

            beacon.hasIdentity = true;

            return complete(nid, beacon);

        } else if (frameType == 2) {
            // Needs the 8-byte short id plus the subframe selector byte.
            if (buffer.remaining() < 9) {
                return null;
            }

            byte[] buf = new byte[8];
            buffer.get(buf);
            BeaconId nid = BeaconId.fromBytes(buf);

            // Only the low two bits choose the subframe. Codes 2 and 3 pass the length check and
            // create a pending entry, but they update only RSSI, timestamp and version before
            // falling through to null.
            int packetId = buffer.get() & 0x3; // Selects frame A or B
            // The length of subframe A depends on the version through frameALength. Subframe B
            // always reads 10 bytes, although version 0 uses its last byte for error flags instead
            // of battery level.
            if ((packetId == 0 && buffer.remaining() < frameALength(protocolVersion))
                    || (packetId == 1 && buffer.remaining() < 10)) {
                return null;
            }

            PendingBeacon beacon = pendingFor(nid);

            EstimoteTelemetryPacket info = beacon.info; // telemetry collected so far for this beacon
            info.protocolVersion = protocolVersion;
            info.rssi = scanResult.rssi;
            // Treats scanResult.timestamp as elapsed-realtime milliseconds and shifts it to
            // wall-clock time. For example, now 1,000,000, uptime 50,000 and scan at 49,000 give
            // 999,000.
            info.timestamp = new Date(System.currentTimeMillis() - SystemClock.elapsedRealtime() + scanResult.timestamp);

            if (packetId == 0) { // Frame A
                readFrameA(info, buffer);

                beacon.hasPrimary = true;

                return complete(nid, beacon);
            } else if (packetId == 1) { // Frame B
                readFrameB(info, buffer);

                beacon.hasSecondary = true;

                return complete(nid, beacon);
            }
        }

        // Unsupported frame or only part of the telemetry received
        return null;
    }

    public EstimoteTelemetryPacket complete(BeaconId nid, PendingBeacon beacon) {
        // All three frame kinds must have been seen; removing the entry makes the next cycle start
        // from a fresh PendingBeacon.
        if (beacon.hasIdentity && beacon.hasPrimary && beacon.hasSecondary) {
            pending.remove(nid);
            DeviceIdRegistry.register(beacon.info.deviceId);
            return beacon.info;
        }

        return null;
    }

    //--------------------------------------------------------------------
    // FRAME A
    //--------------------------------------------------------------------
    private static int frameALength(int protocolVersion) {
        // Subframe A is 6 bytes for version 0, 7 for version 1 (an extra error-flags byte) and 10
        // from version 2 on (a 4-byte pressure value).
        if (protocolVersion == 1) {
            return 7;
        }
        return protocolVersion >= 2 ? 10 : 6;
    }

    private void readFrameA(EstimoteTelemetryPacket info, ByteBuffer buffer) {
        // Acceleration axes are signed bytes scaled so that 127 maps to 2.0 and -127 to -2.0; for
        // example, 64 gives about 1.008.
        double x = (buffer.get() * 2.0) / 127.0;
        double y = (buffer.get() * 2.0) / 127.0;
        double z = (buffer.get() * 2.0) / 127.0;
        info.acceleration = new Vector(x, y, z);
        info.currentMotionDuration = decodeDuration(buffer.get());
        info.previousMotionDuration = decodeDuration(buffer.get());
        // Bits 0-1 of this byte flag motion and bits 4-7 are four GPIO states; from version 2 on,
        // bits 2 and 3 also carry the error flags.
        byte b = buffer.get();
        info.moving = (b & 0x03) > 0;
        info.gpio = new boolean[] {
                (b & 0x10) > 0,
                (b & 0x20) > 0,
                (b & 0x40) > 0,
                (b & 0x80) > 0,
        };

        // Version 1 keeps the error flags in a separate trailing byte instead.
        if (info.protocolVersion == 1) {
            byte flags = buffer.get();
            info.firmwareError = (flags & 0x01) > 0;
            info.clockError = (flags & 0x02) > 0;
        }
        if (info.protocolVersion >= 2) {
            info.firmwareError = ((b & 0x04) >> 2) > 0;
            info.clockError = ((b & 0x08) >> 3) > 0;

            byte[] buf = new byte[4];
            buffer.get(buf);
            // Pressure is a little-endian 32-bit value in 1/256 units; for example, bytes 00 01 00
            // 00 give 256, which becomes 1.0.
            int lower = ((buf[0] & 0xFF) + ((buf[1] & 0xFF) << 8) + ((buf[2] & 0xFF) << 16));
            int upper = ((buf[3] & 0xFF) << 24) + lower;
            info.pressure = ((long) upper) / 256.0;
        } else {
            info.pressure = 0.0;
        }
    }

    //--------------------------------------------------------------------
    // FRAME B
    //--------------------------------------------------------------------
    private void readFrameB(EstimoteTelemetryPacket info, ByteBuffer buffer) {
        // Magnetic field axes are signed bytes divided by 128, so -128 gives -1.0 and 64 gives
        // 0.5.
        double x = buffer.get() / 128.0;
        double y = buffer.get() / 128.0;
        double z = buffer.get() / 128.0;
        info.magneticField = new Vector(x, y, z);

        byte energy = buffer.get();
        // Light uses a 4-bit mantissa and a 4-bit power-of-two exponent: 0x23 gives 3 * 2^2 * 0.72
        // = 8.64.
        double power = ((energy & 0x0F)) * Math.pow(2.0, (energy & 0xF0) >>> 4) * 0.72;
        info.ambientLight = power;

        byte[] twoBytes = new byte[2];
        buffer.get(twoBytes, 0, 2);
        // Little-endian 16 bits: the low 12 bits hold an uptime value, bits 12-13 its unit and
        // bits 14-15 the lowest two temperature bits.
        short flags = (short) ((twoBytes[1] << 8) + (twoBytes[0] & 0xFF));

        short mask = (short) (flags & 0x3FFF);

        // Uptime uses toDuration without the weeks adjustment, so unit 3 always means days.
        info.uptime = toDuration((byte) ((mask & 0x3000) >> 12), mask & 0xFFF, false);

        int lower6 = (buffer.get() & 0xFF);
        int upper2 = (buffer.get() & 0xFF);

        // Temperature is a 12-bit value in 1/16 units. Two bits come from the flags, all eight
        // bits of the next byte sit above them, and the low two bits of the byte after form the
        // top. Results of 128.0 or more wrap to negative: raw 0xFF0 gives 255.0, then -1.0.
        double temperature = (
                ((flags & 0xC000) >>> 14) |
                        ((lower6 << 2)) |
                        ((upper2 & 0x03) << 10)
        ) / 16.0;

        if (temperature >= 128.0) {
            temperature -= 256.0;
        }

        info.temperature = temperature;
        // The next byte supplies the upper bits and bits 6-7 of the previous byte the lowest two;
        // for example, 0x2E and 0xC0 give 46 << 6 | 3 = 2947.
        info.batteryVoltage = (short) (((buffer.get()) << 6) | ((upper2 & 0xC0) >> 6));

        // From version 1 on, the last byte is a battery level, with 255 meaning unknown (null);
        // version 0 uses that byte for error flags.
        if (info.protocolVersion > 0) {
            byte flag = buffer.get();
            if (flag != (byte) 255) {
                info.batteryLevel = (int) flag;
            } else {
                info.batteryLevel = null;
            }
        } else {
            byte flags1 = buffer.get();
            info.firmwareError = (flags1 & 0x01) > 0;
            info.clockError = (flags1 & 0x02) > 0;
        }
    }

    //--------------------------------------------------------------------
    // DURATION ENCODING
    //--------------------------------------------------------------------
    public Duration decodeDuration(byte encoded) {
        // The top two bits give the unit and the low six the value; for example, 0x45 is unit 1,
        // value 5, meaning five minutes.
        return toDuration((byte) ((encoded & 0xC0) >> 6), encoded & 0x3F, true);
    }

    public Duration toDuration(byte unit, int value, boolean weeksFix) {
        Duration result = null;
        // Both callers pass a two-bit unit of 0-3, so every call from this class gets a non-null
        // result.
        switch (unit) {
            case 0: result = new Duration(TimeUnit.SECONDS, value); break;
            case 1: result = new Duration(TimeUnit.MINUTES, value); break;
            case 2: result = new Duration(TimeUnit.HOURS, value); break;
            case 3:
                // With the weeks adjustment, unit-3 value 31 stays 31 days, while 40 becomes 280
                // days.
                if (weeksFix) {
                    if (value < 32) { // value counts days
                        result = new Duration(TimeUnit.DAYS, value);
                    } else { // value counts weeks
                        result = new Duration(TimeUnit.DAYS, 7 * value);
                    }
                } else {
                    result = new Duration(TimeUnit.DAYS, value);
                }
                break;
        }
        return result;
    }

    //--------------------------------------------------------------------
    private PendingBeacon pendingFor(BeaconId nid) {
        // Stores a new empty entry the first time a key is seen, so frames that never complete
        // still leave an entry in pending.
        PendingBeacon beacon = pending.get(nid);
        if (beacon == null) {
            beacon = new PendingBeacon();
            pending.put(nid, beacon);
        }
        return beacon;
    }
}
