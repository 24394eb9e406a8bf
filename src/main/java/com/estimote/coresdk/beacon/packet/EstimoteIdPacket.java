/*
 * Holds one Estimote ID frame as immutable fields on top of LocationTelemetry.
 */
package com.estimote.coresdk.beacon.packet;

import com.estimote.coresdk.identifier.BeaconId;
import com.estimote.coresdk.packet.LocationTelemetry;

/**
 * An Estimote ID frame: the device id, its power level and advertising channel.
 */
public class EstimoteIdPacket extends LocationTelemetry {
    public final BeaconId id;
    public final int rssi;
    /**
     * A signed Java byte.
     */
    public final byte level;
    public final int channel;

    public EstimoteIdPacket(BeaconId id, int rssi, byte level, int channel) {
        this.id = id;
        this.rssi = rssi;
        this.level = level;
        this.channel = channel;
    }

    @Override
    public String describe() {
        // The level is not printed, only the id, RSSI and channel.
        return "Estimote ID " + id + " rssi " + rssi + " channel " + channel;
    }
}
