/*
 * Decodes a scan result as a nearable and keeps only its identifier, temperature and motion flag,
 * plus the scan result's RSSI.
 */
package com.estimote.coresdk.parser;

import com.estimote.coresdk.filter.device.CacheMode;
import com.estimote.coresdk.filter.device.DeviceFilterBuilder;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;
import com.estimote.coresdk.packet.Nearable;
import com.estimote.coresdk.packet.Sensor;

/**
 * Reads a nearable's sensors from its advertisement.
 */
public class SensorParser extends BeaconParser<Sensor> {
    /**
     * A private nearable parser with no cache and a null listener, used only for its decoding.
     */
    private final NearableParser nearableDecoder = new NearableParser(new DeviceFilterBuilder(CacheMode.NO_CACHE).build(), null);

    public SensorParser(DeviceRssiFilter filter, Callback<Sensor> listener) {
        super(filter, listener);
    }

    @Override
    protected Sensor parse(ScanResult sr) {
        Nearable nearable = nearableDecoder.parseScanResult(sr);
        // A null nearable yields null.
        return nearable == null ? null : new Sensor(nearable.identifier, nearable.temperature, nearable.isMoving, sr.rssi);
    }
}
