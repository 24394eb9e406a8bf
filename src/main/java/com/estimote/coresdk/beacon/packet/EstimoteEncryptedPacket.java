/*
 * Holds one encrypted Estimote frame as immutable fields on top of ProximityTelemetry, with a
 * short one-line describe form.
 */
package com.estimote.coresdk.beacon.packet;

import com.estimote.coresdk.identifier.BeaconId;
import com.estimote.coresdk.identifier.MacAddress;
import com.estimote.coresdk.packet.ProximityTelemetry;

/**
 * An encrypted Estimote frame: device id, address, message count and motion state.
 */
public class EstimoteEncryptedPacket extends ProximityTelemetry {
    public final BeaconId deviceId;
    public final MacAddress macAddress;
    public final int rssi;
    /**
     * A signed Java byte, so it reads from -128 to 127.
     */
    public final byte messageCount;
    public final boolean moving;

    public EstimoteEncryptedPacket(BeaconId deviceId, MacAddress macAddress, int rssi, byte messageCount, boolean moving) {
        this.deviceId = deviceId;
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.messageCount = messageCount;
        this.moving = moving;
    }

    @Override
    public String describe() {
        // Shows the id, RSSI and motion flag only; the MAC address and message count are left out.
        return "Estimote encrypted " + deviceId + " rssi " + rssi + " moving " + moving;
    }
}
