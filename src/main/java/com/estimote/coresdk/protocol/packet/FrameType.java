/*
 * Lists the advertisement frame kinds the code can name.
 */
package com.estimote.coresdk.protocol.packet;

public enum FrameType {
    IBEACON,
    EDDYSTONE_GENERAL,
    EDDYSTONE_UID,
    EDDYSTONE_URL,
    EDDYSTONE_EID,
    EDDYSTONE_TELEMETRY,
    NEARABLE,
    MIRROR,
    ESTIMOTE_LOCATION,
    ESTIMOTE_TELEMETRY
}
