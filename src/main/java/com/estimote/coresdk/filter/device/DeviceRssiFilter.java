package com.estimote.coresdk.filter.device;

import android.bluetooth.BluetoothDevice;

/**
 * Implement this interface to filter RSSI values per BLE device.
 */
public interface DeviceRssiFilter {

    /**
     * Filters an incoming RSSI value received from a BLE device.
     *
     * @param device        the sender of the packet
     * @param rssi          RSSI received with the packet
     * @param timestamp     a timestamp in millis at which the device advertisement was received
     * @return filtered output RSSI value
     */
    int filter(BluetoothDevice device, int rssi, long timestamp);

}
