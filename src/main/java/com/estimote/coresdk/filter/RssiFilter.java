package com.estimote.coresdk.filter;

/**
 * Implement this interface to filter RSSI values from repeated scan callback results of one device.
 */
public interface RssiFilter {

    /**
     * Filters an incoming RSSI value.
     *
     * @param rssi      RSSI received from a device
     * @param timestamp a timestamp at which the device advertisement was received
     * @return filtered output RSSI value
     */
    int filter(int rssi, long timestamp);

}
