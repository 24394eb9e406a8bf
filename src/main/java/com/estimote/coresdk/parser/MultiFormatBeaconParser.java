/*
 * Recognises three packet layouts and turns the first one that matches into a Beacon: a location
 * beacon from service data under ESTIMOTE_SERVICE_UUID, a proximity beacon from a device named EST
 * or estimote, and a nearable decoded by an inner NearableParser. Location and proximity beacons
 * both require bit 0x02 of the advertise flags. For nearables, that bit only decides whether the
 * MAC is taken from the packet or from an id-to-address map learned from earlier packets. The RSSI
 * in every Beacon has already been through this parser's own device filter in handleScan.
 */
package com.estimote.coresdk.parser;

import android.os.ParcelUuid;

import com.estimote.coresdk.filter.device.CacheMode;
import com.estimote.coresdk.filter.device.DeviceFilterBuilder;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;
import com.estimote.coresdk.identifier.BeaconId;
import com.estimote.coresdk.identifier.MacAddress;
import com.estimote.coresdk.packet.Beacon;
import com.estimote.coresdk.packet.BeaconType;
import com.estimote.coresdk.packet.Nearable;
import com.estimote.coresdk.scan.ScanRecord;
import com.estimote.coresdk.scan.UuidUtils;
import com.estimote.coresdk.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class MultiFormatBeaconParser extends BeaconParser<Beacon> {

    private static final ParcelUuid ESTIMOTE_SERVICE_UUID = UuidUtils.fromBytes(new byte[]{-102, -2});
    private static final ParcelUuid DEVICE_INFO_SERVICE_UUID = ParcelUuid.fromString("0000180a-0000-1000-8000-00805f9b34fb");

    /**
     * Written only from nearable packets that carry the discoverable flag, and read for nearable
     * packets without it.
     */
    private final Map<BeaconId, MacAddress> addressByIdentifier = new HashMap<>();

    private NearableParser nearableDecoder;

    @Override
    protected Beacon parse(ScanResult sr) {
        return parseBeacon(sr);
    }

    public MultiFormatBeaconParser(DeviceRssiFilter filter, Callback<Beacon> listener) {
        super(filter, listener);

        // NO_CACHE takes the builder's default branch and yields a passthrough device filter, so
        // this decoder never changes the RSSI a second time; it is used only through
        // parseScanResult.
        nearableDecoder = new NearableParser(new DeviceFilterBuilder(CacheMode.NO_CACHE).build(), null);
    }

    /**
     * Tries the location beacon, proximity beacon and nearable formats in turn.
     */
    protected Beacon parseBeacon(ScanResult result) {
        // Order matters when a record fits more than one layout: the location layout is tried
        // first and the nearable layout last.
        Beacon parsed = parseLocationBeacon(result);
        if (parsed == null) {
            parsed = parseProximityBeacon(result);

            if (parsed == null) {
                parsed = parseNearable(result);
            }
        }
        return parsed;
    }

    private Beacon parseProximityBeacon(ScanResult result) {
        Beacon locationBeacon = null;
        ScanRecord scanRecord = result.scanRecord;

        byte[] manufacturerPart;
        if (result.scanRecord.getManufacturerDataMap() != null) {
            manufacturerPart = result.scanRecord.getManufacturerData(76);
        } else manufacturerPart = null;

        boolean containsTelemetry = TelemetryParser.hasTelemetryFrame(result.scanRecord);
        boolean containsManufacturedData = manufacturerPart != null && manufacturerPart.length > 0;
        // True only when there is no key-76 manufacturer data, so it is never true together with
        // containsManufacturedData.
        boolean containsInfoFrame = hasProximityPayload(manufacturerPart, scanRecord);
        boolean estimoteBrand = StringUtils.areEqual("EST", scanRecord.getDeviceName())
                || StringUtils.areEqual("estimote", scanRecord.getDeviceName());

        if (!(containsManufacturedData || containsTelemetry || containsInfoFrame) || !estimoteBrand) {
            // quick failure when payload doesn't bear necessary information
            // or is related to other beacon types
        } else {
            if (hasDiscoverableFlag(scanRecord)) {
                // All three flags are passed so that resolveTxPower can choose a single source by
                // its fixed precedence.
                int txPower = resolveTxPower(manufacturerPart, scanRecord, containsTelemetry, containsManufacturedData, containsInfoFrame);
                // The id is the MAC with its colons removed, for example AA:BB:CC:DD:EE:FF becomes
                // AABBCCDDEEFF.
                locationBeacon = new Beacon(
                        BeaconType.PROXIMITY_BEACON, // beacon type
                        BeaconId.fromString(result.device.getAddress().replaceAll(":", "")), // id
                        MacAddress.fromString(result.device.getAddress()),
                        "", "",
                        false, false, // not moving, battery not low
                        result.rssi,
                        txPower,
                        result.timestamp);
            }
        }
        return locationBeacon;
    }

    private Beacon parseLocationBeacon(ScanResult result) {
        Beacon locationBeacon = null;
        ScanRecord scanRecord = result.scanRecord;

        byte[] data = null;
        if (scanRecord.getServiceDataMap() != null) {
            data = scanRecord.getServiceData(ESTIMOTE_SERVICE_UUID);
        }

        byte[] manufacturerPart = null;
        if (scanRecord.getManufacturerDataMap() != null) {
            manufacturerPart = scanRecord.getManufacturerData(349);
        }

        // Requires service data of at least 20 bytes whose first byte has a low nibble of 0, plus
        // the discoverable flag.
        if (data == null
                || data.length < 20
                || ((data[0] & 0x0f) != 0x00)
                || !hasDiscoverableFlag(scanRecord)) {

        } else {
            // The id is data.length - 4 bytes starting at index 1, so 20 bytes of service data
            // give indexes 1 to 16, and longer data gives a longer id.
            byte[] identifier = new byte[data.length - 4];
            System.arraycopy(data, 1, identifier, 0, data.length - 4);

            byte[] version = new byte[3]; // [17-19]
            System.arraycopy(data, 17, version, 0, 3);

            boolean isMoving;
            boolean isBatteryLow;
            if (manufacturerPart == null
                    || manufacturerPart.length <= 2
                    || ((int) manufacturerPart[0] & 0xFF) != 129) {
                isMoving = false;
                isBatteryLow = false;

            } else {
                isMoving = (manufacturerPart[1] & 0x01) > 0;
                // Battery low needs bit 1 of byte 1 set, at least 6 bytes of data, and byte 5 at
                // or below the filtered RSSI; for example, byte 1 = 0x03 sets both the moving bit
                // and that bit.
                isBatteryLow = ((manufacturerPart[1] >> 1) & 0x01) > 0 && manufacturerPart.length > 5 && (manufacturerPart[5] <= result.rssi);
            }

            locationBeacon = new Beacon(
                    BeaconType.LOCATION_BEACON, // beacon type
                    BeaconId.fromBytes(identifier), // id
                    MacAddress.fromString(result.device.getAddress()),
                    formatFirmwareVersion(version),
                    formatHardwareVersion(version),
                    isMoving,
                    isBatteryLow,
                    result.rssi,
                    -12,
                    result.timestamp
            );
        }

        return locationBeacon;
    }

    private Beacon parseNearable(ScanResult result) {
        Nearable nearable = nearableDecoder.parseScanResult(result);
        if (nearable != null) {
            BeaconId identifier = BeaconId.fromString(nearable.identifier);

            // only discoverable packets carry the real address; others reuse the cached one
            MacAddress address;
            if (hasDiscoverableFlag(result.scanRecord)) {
                address = MacAddress.fromString(result.device.getAddress());
                // The trim runs before the put, so the map holds at most 101 entries: at 101, the
                // next discoverable packet clears the map and then inserts one entry.
                trimCache();
                addressByIdentifier.put(identifier, address);
            } else {
                address = addressByIdentifier.get(identifier);
            }

            // A non-discoverable packet whose id was never seen with the flag, or was seen before
            // a clear, finds no address, so no Beacon is returned for it.
            if (address != null) {
                return new Beacon(
                        BeaconType.NEARABLE, // beacon type
                        identifier, // id
                        address,
                        nearable.firmwareVersion,
                        nearable.hardwareVersion,
                        false, // moving
                        false, // battery
                        result.rssi,
                        -12,
                        result.timestamp
                );
            }
        }

        return null;
    }

    private void trimCache() {
        // Clears the whole map rather than single entries, so after a clear each nearable is
        // dropped until it is seen with the flag again.
        if (addressByIdentifier.size() <= 100) return;

        addressByIdentifier.clear();
    }

    private boolean hasProximityPayload(byte[] manufacturerPart, ScanRecord scanRecord) {
        return scanRecord.getServiceDataMap() != null
                && scanRecord.getServiceDataMap().size() == 1
                && scanRecord.getServiceDataMap().containsKey(DEVICE_INFO_SERVICE_UUID)
                && scanRecord.getServiceDataMap().get(DEVICE_INFO_SERVICE_UUID).length == 7
                && manufacturerPart == null;
    }

    private int resolveTxPower(byte[] manufacturerPart, ScanRecord scanRecord, boolean hasTelemetry, boolean hasManufData, boolean hasService) {
        int txPower = 0;
        if (hasTelemetry) {
            // Telemetry takes precedence over the other sources; it reads raw record byte 12 and
            // subtracts 41, so a byte of -18 gives -59.
            txPower = scanRecord.getBytes()[12] - 41;

        } else if (hasManufData) {
            // Takes the last byte of the key-76 block, which hasManufData guarantees is non-empty.
            txPower = manufacturerPart[manufacturerPart.length - 1];

        } else if (hasService) {
            txPower = scanRecord.getServiceData(DEVICE_INFO_SERVICE_UUID)[6];
        }
        // Stays 0 only if no flag is set, which parseProximityBeacon never passes.
        return txPower;
    }

    private boolean hasDiscoverableFlag(ScanRecord scanRecord) {
        // For example, flags 0x06 pass and flags 0x04 fail.
        return (scanRecord.getAdvertiseFlags() & 0x02) == 2;
    }

    private String formatFirmwareVersion(byte[] version) {
        // For example, version bytes 0x34, 0x12, 0x56 give firmware 2.3.4: the low nibble of byte
        // 1, then the high and low nibbles of byte 0.
        return (version[1] & 0x0f)
                + "." + ((version[0] & 0xf0) >> 4)
                + "." + (version[0] & 0x0f);
    }

    private String formatHardwareVersion(byte[] version) {
        // With the same bytes, the hardware version is 5.6.1: both nibbles of byte 2, then the
        // high nibble of byte 1.
        return ((version[2] & 0xf0) >> 4)
                + "." + (version[2] & 0x0f)
                + "." + ((version[1] & 0xf0) >> 4);
    }
}
