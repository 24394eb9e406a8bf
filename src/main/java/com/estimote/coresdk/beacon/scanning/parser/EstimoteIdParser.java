/*
 * Decodes type-1 frames from service data under SERVICE_UUID into EstimoteIdPacket values carrying
 * a beacon id, RSSI, a level byte and an advertising channel. parseScanResult runs the RSSI
 * through RssiProcessor and passes it with the record to parseRecord. parseRecord returns null if
 * the frame test or the length check fails. The header's high nibble selects the layout: 0 means
 * an 8-byte id followed by one byte packing level and channel, and any other value means a 16-byte
 * id followed by separate level and channel bytes.
 */
package com.estimote.coresdk.beacon.scanning.parser;

import android.os.ParcelUuid;

import com.estimote.coresdk.identifier.BeaconId;
import com.estimote.coresdk.beacon.packet.EstimoteIdPacket;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;
import com.estimote.coresdk.parser.BeaconParser;
import com.estimote.coresdk.parser.ScanResult;
import com.estimote.coresdk.scan.ScanRecord;
import com.estimote.coresdk.cloud.model.NearableLevel;

import java.nio.ByteBuffer;
import java.util.UUID;

public class EstimoteIdParser extends BeaconParser {

    //--------------------------------------------------------------------
    // ESTIMOTE ID CONSTANT PARAMETERS
    //--------------------------------------------------------------------
    private static final ParcelUuid SERVICE_UUID = new ParcelUuid(UUID.fromString("0000fe9a-0000-1000-8000-00805f9b34fb"));
    /**
     * Indexed by a two-bit channel code: code 0 maps to 0 and codes 1-3 map to channels 37-39.
     */
    private static int[] ADVERTISING_CHANNELS = {0, 37, 38, 39};

    //--------------------------------------------------------------------
    // ESTIMOTE ID PARSING
    //--------------------------------------------------------------------
    @Override
    protected Object parse(ScanResult scanResult) {
        return parseScanResult(scanResult);
    }

    public EstimoteIdParser(DeviceRssiFilter filter, BeaconParser.Callback callback) {
        super(filter, callback);
    }

    protected EstimoteIdPacket parseScanResult(ScanResult scanResult) {
        return parseRecord(scanResult.scanRecord, RssiProcessor.process(scanResult.device, scanResult.rssi, scanResult.timestamp));
    }

    /**
     * Any header whose low nibble is 1 passes; parseRecord later reads the high nibble as the
     * layout flag.
     */
    private static boolean hasIdFrame(ScanRecord record) {
        return record != null
                && record.getServiceDataMap() != null
                && record.getServiceDataMap().size() != 0
                && record.getServiceData(SERVICE_UUID) != null
                && record.getServiceData(SERVICE_UUID).length > 0
                && (record.getServiceData(SERVICE_UUID)[0] & 0x0f) == 0x01;
    }

    public EstimoteIdPacket parseRecord(ScanRecord record, int rssi) {
        // Check if record has content
        if (!hasIdFrame(record)) {
            return null;
        }

        // Wrap service data buffer
        ByteBuffer buffer = ByteBuffer.wrap(record.getServiceData(SERVICE_UUID));

        // Read fields from Estimote flag
        int flag = (buffer.get() & 0xF0) >> 4;
        int idLength = flag == 0 ? 8 : 16; // 0 - 8-byte ID, otherwise 16-byte ID
        // Needs the id plus one trailing byte for the 8-byte layout, or two for the 16-byte
        // layout. For example, header 0x11 with 17 remaining bytes fails because 18 are required.
        if (buffer.remaining() < idLength + (flag == 0 ? 1 : 2)) {
            return null;
        }

        // Read ID
        byte[] rawId = new byte[idLength];
        buffer.get(rawId);
        BeaconId id = BeaconId.fromBytes(rawId);

        // Read remaining flag
        int remainingFlag = buffer.get();
        // remainingFlag is a byte widened to int, so values of 0x80 and above are negative; the
        // masks below still keep channelIndex within 0-3.
        byte level;
        int channelIndex;
        // In the 8-byte layout the low nibble encodes the level through toNearableLevel and bits
        // 4-5 hold the channel code. For example, 0x25 gives LEVEL_6 and code 2, which is channel
        // 38.
        if (flag == 0) { // 8-byte beacon ID

            // Parse level
            level = (byte) toNearableLevel((byte) remainingFlag).value;

            // Parse advertising channel
            channelIndex = (remainingFlag >> 4) & 0x03;

        } else {

            // 16-byte beacon ID level
            level = (byte) remainingFlag;

            // Parse channel
            channelIndex = buffer.get() & 0x03;
        }

        // Return model
        return new EstimoteIdPacket(
                id,
                rssi,
                level,
                ADVERTISING_CHANNELS[channelIndex]
        );
    }

    private NearableLevel toNearableLevel(byte flag) {
        // Codes are not in level order: 0x03 maps to LEVEL_7 and 0x06 to LEVEL_4. Every low nibble
        // from 0x00 to 0x07 has a case, and 0x08-0x0f fall back to LEVEL_4.
        switch ((byte) (flag & 0x0f)) {
            case 0x00: return NearableLevel.LEVEL_1;
            case 0x01: return NearableLevel.LEVEL_2;
            case 0x02: return NearableLevel.LEVEL_3;
            case 0x06: return NearableLevel.LEVEL_4;
            case 0x04: return NearableLevel.LEVEL_5;
            case 0x05: return NearableLevel.LEVEL_6;
            case 0x03: return NearableLevel.LEVEL_7;
            case 0x07: return NearableLevel.LEVEL_8;
        }
        return NearableLevel.LEVEL_4;
    }
}
