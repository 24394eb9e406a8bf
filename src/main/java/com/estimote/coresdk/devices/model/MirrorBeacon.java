package com.estimote.coresdk.devices.model;

import com.estimote.coresdk.identifier.MacAddress;

public class MirrorBeacon implements Region {
    public final MacAddress macAddress;
    public final int rssi;

    public MirrorBeacon(MacAddress macAddress, int rssi) {
        this.macAddress = macAddress;
        this.rssi = rssi;
    }
}
