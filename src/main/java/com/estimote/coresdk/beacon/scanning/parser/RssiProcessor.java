/*
 * Sends every RSSI reading through a single static filter shared by all callers, built with
 * SIMPLE_CACHE and keyed by Bluetooth device.
 */
package com.estimote.coresdk.beacon.scanning.parser;

import android.bluetooth.BluetoothDevice;

import com.estimote.coresdk.filter.device.CacheMode;
import com.estimote.coresdk.filter.device.DeviceFilterBuilder;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;

/**
 * Smooths the RSSI of Estimote frames per device.
 */
class RssiProcessor {
    private static final DeviceRssiFilter filter = new DeviceFilterBuilder(CacheMode.SIMPLE_CACHE).build();

    static int process(BluetoothDevice device, int rssi, long timestamp) {
        // The filter is static and shared across threads, so calls take turns on its lock.
        synchronized (filter) {
            return filter.filter(device, rssi, timestamp);
        }
    }
}
