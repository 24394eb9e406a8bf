package com.estimote.coresdk.scanning.scheduling;

/**
 * How often scan results are delivered, and how long a device stays known without being seen.
 */
public class ScanPeriods {
    public final long scanPeriodMillis;
    public final long duration;

    public ScanPeriods(long scanPeriodMillis, long duration) {
        this.scanPeriodMillis = scanPeriodMillis;
        this.duration = duration;
    }

    @Override
    public String toString() {
        return "ScanPeriods{" + scanPeriodMillis + ", " + duration + "}";
    }
}
