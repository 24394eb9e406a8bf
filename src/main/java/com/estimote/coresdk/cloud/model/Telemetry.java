package com.estimote.coresdk.cloud.model;

/**
 * Which packet a device sends its telemetry in; label is the cloud's name for it.
 */
public enum Telemetry {
    NEARABLE("nearable"),
    IBEACON("ibeacon"),
    EDDYSTONE_URL("eddystone_url");

    public final String label;

    Telemetry(String label) {
        this.label = label;
    }
}
