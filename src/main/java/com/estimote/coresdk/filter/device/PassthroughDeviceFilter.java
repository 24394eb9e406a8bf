package com.estimote.coresdk.filter.device;

import android.bluetooth.BluetoothDevice;

/**
 * Device filter that passes through the RSSI value as-is.
 */
class PassthroughDeviceFilter implements DeviceRssiFilter {

    @Override
    public int filter(BluetoothDevice device, int rssi, long timestamp) {
        // The device and timestamp are ignored, and no per-device state is kept.
        return rssi;
    }
}
