/*
 * A mirror device seen in a scan, told apart by MAC address alone.
 */
package com.estimote.coresdk.devices.model;

import com.estimote.coresdk.identifier.MacAddress;

public class MirrorBeacon implements Region {
    public final MacAddress macAddress;
    public final int rssi;

    public MirrorBeacon(MacAddress macAddress, int rssi) {
        this.macAddress = macAddress;
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass, not instanceof, so a subclass instance never equals a MirrorBeacon.
        if (o == null || getClass() != o.getClass()) return false;
        MirrorBeacon that = (MirrorBeacon) o;
        // RSSI is ignored, so the same address seen at -60 and at -70 is one key, for example in
        // DeviceCache.
        return macAddress != null ? macAddress.equals(that.macAddress) : that.macAddress == null;
    }

    @Override
    public int hashCode() {
        return macAddress != null ? macAddress.hashCode() : 0;
    }
}
