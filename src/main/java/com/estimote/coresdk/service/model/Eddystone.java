/*
 * Carries an Eddystone beacon's address, signal values, frame contents, telemetry and EID lookup
 * result as public final fields. It describes itself by its EID and, when the lookup found a
 * beacon, by that beacon's name.
 */
package com.estimote.coresdk.service.model;

import com.estimote.coresdk.beacon.packet.EddystoneTelemetry;
import com.estimote.coresdk.identifier.MacAddress;
import com.estimote.coresdk.packet.BeaconPacket;

/**
 * An Eddystone beacon as the pipeline reports it after the EID lookup.
 */
public class Eddystone implements BeaconPacket {
    public final MacAddress macAddress;
    public final int rssi;
    public final int measuredPower;
    public final String namespace;
    public final String instance;
    public final String url;
    /**
     * Nullable, unlike the primitive fields.
     */
    public final Long telemetryLastSeenMillis;
    public final EddystoneTelemetry telemetry;
    public final EidData eidData;

    public Eddystone(MacAddress macAddress, int rssi, int measuredPower, String namespace, String instance,
                     String url, Long telemetryLastSeenMillis, EddystoneTelemetry telemetry, EidData eidData) {
        this.macAddress = macAddress;
        this.rssi = rssi;
        this.measuredPower = measuredPower;
        this.namespace = namespace;
        this.instance = instance;
        this.url = url;
        this.telemetryLastSeenMillis = telemetryLastSeenMillis;
        this.telemetry = telemetry;
        this.eidData = eidData;
    }

    @Override
    public String describe() {
        // eidData must be non-null here, or describe throws NullPointerException.
        return "Eddystone EID " + eidData.eid + (eidData.beacon != null ? " " + eidData.beacon.beaconName : "");
    }
}
