/*
 * Broadcasting schemes a beacon can use; parcels store the ordinal, so order matters.
 */
package com.estimote.coresdk.cloud.model;

public enum BroadcastingScheme {
    ESTIMOTE_DEFAULT,
    EDDYSTONE_UID,
    EDDYSTONE_URL,
    EDDYSTONE_EID,
    CONNECTIVITY,
    NEARABLE
}
