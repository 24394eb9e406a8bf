/*
 * Holds one advertisement's beacon data in public final fields set by the constructor. It
 * describes itself by type, identifier, address and RSSI for the pipeline listener.
 */
package com.estimote.coresdk.packet;

import com.estimote.coresdk.identifier.BeaconId;
import com.estimote.coresdk.identifier.MacAddress;

/**
 * A proximity beacon, location beacon or nearable as seen in one advertisement.
 */
public class Beacon implements BeaconPacket {
    public final BeaconType type;
    public final BeaconId identifier;
    public final MacAddress macAddress;
    public final String firmwareVersion;
    public final String hardwareVersion;
    public final boolean moving;
    public final boolean batteryLow;
    /**
     * rssi and txPower are stored as given, with no range check.
     */
    public final int rssi;
    public final int txPower;
    /**
     * timestamp is stored as passed and is not part of describe.
     */
    public final long timestamp;

    public Beacon(BeaconType type, BeaconId identifier, MacAddress macAddress, String firmwareVersion,
                  String hardwareVersion, boolean moving, boolean batteryLow, int rssi, int txPower, long timestamp) {
        this.type = type;
        this.identifier = identifier;
        this.macAddress = macAddress;
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.moving = moving;
        this.batteryLow = batteryLow;
        this.rssi = rssi;
        this.txPower = txPower;
        this.timestamp = timestamp;
    }

    @Override
    public String describe() {
        // Firmware, hardware, motion, battery and TX power stay out of this line.
        return type + " " + identifier + " " + macAddress + " rssi " + rssi;
    }
}
