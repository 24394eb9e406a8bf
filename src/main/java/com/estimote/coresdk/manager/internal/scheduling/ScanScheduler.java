/*
 * Turns a device snapshot into scan periods for the scan service, and tracks which frame types
 * want scanning.
 */
package com.estimote.coresdk.manager.internal.scheduling;

import com.estimote.coresdk.manager.internal.cache.DeviceSnapshot;
import com.estimote.coresdk.protocol.packet.FrameType;
import com.estimote.coresdk.service.ScanService;

public interface ScanScheduler {
    void scheduleScans(DeviceSnapshot snapshot, ScanService scanService);

    boolean isScheduling();

    void enableFrameType(FrameType frameType);

    void disableFrameType(FrameType frameType);
}
