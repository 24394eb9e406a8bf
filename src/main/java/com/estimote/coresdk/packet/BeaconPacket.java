package com.estimote.coresdk.packet;

/**
 * Anything the scan pipeline recognizes and hands to its listener.
 */
public interface BeaconPacket {
    String describe();
}
