package com.estimote.coresdk.manager.internal.scheduling;

import com.estimote.coresdk.manager.internal.cache.DeviceSnapshot;
import com.estimote.coresdk.scanning.scheduling.ScanPeriods;

/**
 * Results come every second while devices are near and every five seconds otherwise; a device is
 * forgotten after thirty seconds unseen.
 */
public class ScanPeriodCalculator {
    static final long ACTIVE_PERIOD_MILLIS = 1000;
    static final long IDLE_PERIOD_MILLIS = 5000;
    static final long DEVICE_TIMEOUT_MILLIS = 30000;

    public ScanPeriods calculate(DeviceSnapshot snapshot) {
        return new ScanPeriods(snapshot.isEmpty() ? IDLE_PERIOD_MILLIS : ACTIVE_PERIOD_MILLIS, DEVICE_TIMEOUT_MILLIS);
    }
}
