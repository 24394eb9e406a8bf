/*
 * Holds one parsed Eddystone frame as immutable fields and gives a one-line describe form.
 * Identity rests on the eid alone, so EID packets with the same eid fall into one entry of a hash
 * set or map.
 */
package com.estimote.coresdk.beacon.packet;

import com.estimote.coresdk.identifier.MacAddress;
import com.estimote.coresdk.internal.utils.bytes.ByteArray;
import com.estimote.coresdk.packet.BeaconPacket;

/**
 * One Eddystone frame: UID (namespace and instance), URL, TLM (telemetry) or EID (eid). Fields of
 * the other frame types are null. Two EID packets are equal when their eids are.
 */
public class EddystonePacket implements BeaconPacket {
    public final MacAddress macAddress;
    public final int measuredPower;
    public final int rssi;
    /**
     * namespace and instance keep the caller's arrays, not copies, so later writes to those arrays
     * show here.
     */
    public final byte[] namespace;
    public final byte[] instance;
    public final String url;
    public final Long timestamp;
    public final EddystoneTelemetry telemetry;
    public final ByteArray eid;

    public EddystonePacket(MacAddress macAddress, int measuredPower, int rssi, byte[] namespace, byte[] instance,
                           String url, Long timestamp, EddystoneTelemetry telemetry, ByteArray eid) {
        this.macAddress = macAddress;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
        this.namespace = namespace;
        this.instance = instance;
        this.url = url;
        this.timestamp = timestamp;
        this.telemetry = telemetry;
        this.eid = eid;
    }

    @Override
    public boolean equals(Object o) {
        // Only the eid is compared: MAC address, RSSI and the other fields are ignored, so one eid
        // seen at -60 and at -75 counts as one packet.
        return eid != null && o instanceof EddystonePacket && eid.equals(((EddystonePacket) o).eid);
    }

    @Override
    public int hashCode() {
        // With no eid, this falls back to the identity hash, so such packets are spread over
        // buckets like distinct objects, in line with equals.
        return eid != null ? eid.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String describe() {
        // Only the parts present are added. A URL frame gives "Eddystone <mac> url <url>", and the
        // eid is printed as lower-case hex through ByteArray.
        return "Eddystone " + macAddress + (url != null ? " url " + url : "")
                + (telemetry != null ? " tlm" : "") + (eid != null ? " eid " + eid.toHexString() : "");
    }
}
