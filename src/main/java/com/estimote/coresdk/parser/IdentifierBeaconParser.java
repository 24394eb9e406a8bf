/*
 * Builds a SecureBeaconRegion from one of two layouts. The first is a device named exactly
 * estimote with no manufacturer data and a single 7-byte device-info service data entry; it gives
 * the default UUID, major and minor of -1, and TX power from service data byte 6. The second is a
 * 23-byte manufacturer block under key 76 starting with bytes 2 and 21, from which UUID, major,
 * minor and TX power are read. Any other record yields null.
 */
package com.estimote.coresdk.parser;

import android.os.ParcelUuid;

import com.estimote.coresdk.filter.device.DeviceRssiFilter;
import com.estimote.coresdk.identifier.MacAddress;
import com.estimote.coresdk.identifier.Uuids;
import com.estimote.coresdk.packet.SecureBeaconRegion;
import com.estimote.coresdk.scan.ScanRecord;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

public class IdentifierBeaconParser extends BeaconParser<SecureBeaconRegion> {
    private static final ParcelUuid DEVICE_INFO_SERVICE_UUID = ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    @Override
    public SecureBeaconRegion parse(ScanResult input) {
        return parseIdentifier(input);
    }

    public IdentifierBeaconParser(DeviceRssiFilter filter, Callback<SecureBeaconRegion> callback) {
        super(filter, callback);
    }

    /**
     * Parses an Estimote service data packet or an iBeacon manufacturer data packet.
     */
    public SecureBeaconRegion parseIdentifier(ScanResult input) {
        ScanRecord scanRecord = input.scanRecord;

        SecureBeaconRegion parsed = null;
        // The name check calls equals on the literal, so a record with no device name simply fails
        // this branch.
        if ("estimote".equals(scanRecord.getDeviceName())
                && scanRecord.getManufacturerDataMap() != null
                && scanRecord.getManufacturerDataMap().size() == 0
                && scanRecord.getServiceDataMap().size() == 1
                && scanRecord.getServiceDataMap().containsKey(DEVICE_INFO_SERVICE_UUID)
                && scanRecord.getServiceDataMap().get(DEVICE_INFO_SERVICE_UUID).length == 7) {

            byte txPower = scanRecord.getServiceData(DEVICE_INFO_SERVICE_UUID)[6];
            parsed = new SecureBeaconRegion(Uuids.DEFAULT_UUID,
                    MacAddress.fromString(input.device.getAddress()),
                    -1, -1, txPower, input.rssi);

        } else if (scanRecord.getManufacturerDataMap() == null
                || scanRecord.getManufacturerData(76) == null
                || scanRecord.getManufacturerData(76).length != 23
                || scanRecord.getManufacturerData(76)[0] != 2
                || scanRecord.getManufacturerData(76)[1] != 21) {

        } else {
            // After the two header bytes the block holds 16 UUID bytes at indexes 2 to 17, major
            // at 18 and 19, minor at 20 and 21, and TX power in the last byte, 22.
            byte[] manData = scanRecord.getManufacturerData(76);
            byte[] uuidBytes = Arrays.copyOfRange(manData, 2, 18);
            byte[] majBytes = Arrays.copyOfRange(manData, 18, 20);
            byte[] minBytes = Arrays.copyOfRange(manData, 20, 22);
            byte txPowerByte = manData[manData.length - 1];

            ByteBuffer bb = ByteBuffer.wrap(uuidBytes);
            // ByteBuffer reads big-endian by default, so the first UUID byte becomes the top byte
            // of the most significant half.
            UUID uuid = new UUID(bb.getLong(), bb.getLong());
            // For example, major bytes 0x80 and 0x01 give 128 * 256 + 1 = 32769.
            int major = toUnsigned(majBytes[0]) * 256 + toUnsigned(majBytes[1]);
            int minor = toUnsigned(minBytes[0]) * 256 + toUnsigned(minBytes[1]);

            parsed = new SecureBeaconRegion(uuid,
                    MacAddress.fromString(input.device.getAddress()),
                    major, minor, txPowerByte, input.rssi);

        }

        return parsed;
    }

    private int toUnsigned(byte byteValue) {
        // Masking with 0xff undoes sign extension, so the byte -128 becomes 128 instead of staying
        // negative.
        int intValue = byteValue;
        return intValue & 0xff;
    }
}
