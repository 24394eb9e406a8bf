/*
 * Carries an Eddystone EID advertisement's address, TX power, RSSI and instance bytes as public
 * final fields.
 */
package com.estimote.coresdk.packet;

import com.estimote.coresdk.identifier.MacAddress;

/**
 * An Eddystone EID advertisement as parser.EddystoneParser reads it.
 */
public class EddystoneBeacon implements BeaconPacket {
    public final MacAddress macAddress;
    public final byte txPower;
    public final int rssi;
    /**
     * Holds the caller's array itself, so later writes to that array show here.
     */
    public final byte[] instanceId;

    public EddystoneBeacon(MacAddress macAddress, byte txPower, int rssi, byte[] instanceId) {
        this.macAddress = macAddress;
        this.txPower = txPower;
        this.rssi = rssi;
        this.instanceId = instanceId;
    }

    @Override
    public String describe() {
        return "Eddystone EID " + macAddress + " rssi " + rssi;
    }
}
