package com.estimote.coresdk.packet;

/**
 * What a proximity beacon advertises about its motion, besides its identity.
 */
public abstract class ProximityTelemetry implements BeaconPacket {
}
