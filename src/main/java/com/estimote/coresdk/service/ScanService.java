package com.estimote.coresdk.service;

import com.estimote.coresdk.devices.model.Region;
import com.estimote.coresdk.scanning.scheduling.ScanPeriods;

import java.util.List;

/**
 * What runs the Bluetooth scan: the scan manager tells it the periods to scan with and the devices
 * ranged in each region.
 */
public interface ScanService {
    void onScanPeriods(ScanPeriods periods);

    void onRanged(String regionIdentifier, List<? extends Region> devices);
}
