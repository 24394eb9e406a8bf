/*
 * Tells apart the three kinds of device a Beacon advertisement comes from.
 */
package com.estimote.coresdk.packet;

public enum BeaconType {
    PROXIMITY_BEACON, LOCATION_BEACON, NEARABLE
}
