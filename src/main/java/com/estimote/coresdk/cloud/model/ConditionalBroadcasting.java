/*
 * Conditional broadcasting modes; BeaconSettings parcels store the ordinal, so order matters.
 */
package com.estimote.coresdk.cloud.model;

public enum ConditionalBroadcasting {
    OFF,
    FLIP_TO_SLEEP,
    MOTION_ONLY
}
