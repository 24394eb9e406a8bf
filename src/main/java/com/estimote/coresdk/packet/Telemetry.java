package com.estimote.coresdk.packet;

/**
 * Sensor readings a beacon advertises about itself.
 */
public abstract class Telemetry implements BeaconPacket {
}
