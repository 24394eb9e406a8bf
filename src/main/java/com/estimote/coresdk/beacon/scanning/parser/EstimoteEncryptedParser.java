/*
 * Decodes a type-6 frame carried in service data under SERVICE_UUID into an
 * EstimoteEncryptedPacket. parse hands off to parseScanResult, which rejects records that fail
 * isFrame. It then reads the payload in order: a header byte, a 16-byte device id, a message count
 * and an optional status byte. The RSSI given to the packet comes from RssiProcessor.process
 * rather than the raw scan value.
 */
package com.estimote.coresdk.beacon.scanning.parser;

import android.os.ParcelUuid;

import com.estimote.coresdk.identifier.BeaconId;
import com.estimote.coresdk.identifier.MacAddress;
import com.estimote.coresdk.beacon.packet.EstimoteEncryptedPacket;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;
import com.estimote.coresdk.parser.BeaconParser;
import com.estimote.coresdk.parser.ScanResult;
import com.estimote.coresdk.scan.ScanRecord;

import java.nio.ByteBuffer;
import java.util.UUID;

public class EstimoteEncryptedParser extends BeaconParser {

    //--------------------------------------------------------------------
    // ESTIMOTE ENCRYPTED CONSTANT PARAMETERS
    //--------------------------------------------------------------------
    private static final ParcelUuid SERVICE_UUID = new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));

    //--------------------------------------------------------------------
    // ESTIMOTE ENCRYPTED PARSING
    //--------------------------------------------------------------------
    @Override
    protected Object parse(ScanResult scanResult) {
        return parseScanResult(scanResult);
    }

    public EstimoteEncryptedParser(DeviceRssiFilter filter, BeaconParser.Callback callback) {
        super(filter, callback);
    }

    /**
     * Requires at least 18 bytes (header, 16-byte id and count) and a low nibble of 6 in the
     * header. The high nibble is ignored, so 0x16 and 0x06 both match, and a null record gives
     * false.
     */
    public static boolean isFrame(ScanRecord record) {
        return record != null
                && record.getServiceDataMap() != null
                && record.getServiceDataMap().size() != 0
                && record.getServiceData(SERVICE_UUID) != null
                && record.getServiceData(SERVICE_UUID).length >= 18
                && (record.getServiceData(SERVICE_UUID)[0] & 0x0f) == 0x06;
    }

    protected EstimoteEncryptedPacket parseScanResult(ScanResult scanResult) {
        if (!isFrame(scanResult.scanRecord)) {
            return null;
        }

        MacAddress address = MacAddress.fromString(scanResult.device.getAddress());
        // The buffer starts at index 0 and isFrame guaranteed 18 bytes, so the header, id and
        // count reads always have data.
        ByteBuffer buffer = ByteBuffer.wrap(scanResult.scanRecord.getServiceData(SERVICE_UUID));
        // Skip the frame header
        buffer.get();

        byte[] deviceIdData = new byte[16];
        buffer.get(deviceIdData);

        BeaconId deviceId = BeaconId.fromBytes(deviceIdData);
        byte messageCount = buffer.get();

        // With no status byte (exactly 18 bytes) the beacon is reported as moving. Otherwise bit 7
        // of byte 18 decides: 0x80 gives true and 0x7F gives false.
        boolean motionState = true;
        if (buffer.hasRemaining()) {
            byte statusFlag = buffer.get();
            motionState = (statusFlag & 0x80) > 0;
        }

        return new EstimoteEncryptedPacket(
                deviceId,
                address,
                RssiProcessor.process(scanResult.device, scanResult.rssi, scanResult.timestamp),
                    messageCount,
                motionState
        );
    }
}
