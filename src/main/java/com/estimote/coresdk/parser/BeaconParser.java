/*
 * Runs each scan result through an optional per-device RSSI filter, then hands the result with the
 * filtered RSSI to the subclass's parse. A non-null parse result goes to the listener together
 * with the scan timestamp.
 */
package com.estimote.coresdk.parser;

import com.estimote.coresdk.common.logging.Logger;
import com.estimote.coresdk.filter.device.DeviceRssiFilter;

/**
 * A helper class to handle beacon packets retrieved from callback on scanner.
 */
public abstract class BeaconParser<T> implements ScanCallback {
    public Callback<T> listener;
    public DeviceRssiFilter filter;

    @Override
    public boolean handleScan(ScanResult input) {
        try {
            if (filter != null) {
                // Builds a new result that keeps the device, record and timestamp and swaps in the
                // filtered RSSI.
                input = new ScanResult(input.device, filter.filter(input.device, input.rssi, input.timestamp),
                        input.scanRecord, input.timestamp);
            }
            T parsed = parse(input);
            if (parsed != null && listener != null) {
                listener.onParsed(parsed, input.timestamp);
                return true;
            }

        } catch (Exception e) {
            Logger.error("Unable to parse scan record: " + e.getMessage());
            // swallow any parsing exception
        }

        // Reached when parse yields null, when no listener is set, or after any exception from the
        // filter, parse or listener; each of these reports the scan as unhandled.
        return false;
    }

    public BeaconParser(DeviceRssiFilter filter, Callback<T> listener) {
        this.filter = filter;
        this.listener = listener;
    }

    protected abstract T parse(ScanResult sr);

    public interface Callback<T> {
        void onParsed(T result, long timestamp);
    }
}
