package com.estimote.coresdk.packet;

/**
 * What a location beacon advertises about its range and channel, besides its identity.
 */
public abstract class LocationTelemetry implements BeaconPacket {
}
