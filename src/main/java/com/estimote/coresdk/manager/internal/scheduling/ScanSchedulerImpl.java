/*
 * Keeps the set of enabled frame types. While that set is non-empty, each scheduleScans call turns
 * a snapshot into periods through the calculator and hands them to the scan service. The tracker
 * is flushed only when the set grows from empty.
 */
package com.estimote.coresdk.manager.internal.scheduling;

import com.estimote.coresdk.analytics.Tracker;
import com.estimote.coresdk.manager.internal.cache.DeviceSnapshot;
import com.estimote.coresdk.protocol.packet.FrameType;
import com.estimote.coresdk.scanning.scheduling.ScanPeriods;
import com.estimote.coresdk.service.ScanService;

import java.util.EnumSet;
import java.util.Set;

/**
 * Schedules scans while any frame type is enabled. When scanning starts, analytics refreshes the
 * list of devices it records events for.
 */
public class ScanSchedulerImpl implements ScanScheduler {
    private final ScanPeriodCalculator calculator;
    private final Tracker tracker;
    private final Set<FrameType> frameTypes = EnumSet.noneOf(FrameType.class);

    public ScanSchedulerImpl(ScanPeriodCalculator calculator, Tracker tracker) {
        this.calculator = calculator;
        this.tracker = tracker;
    }

    @Override
    public void scheduleScans(DeviceSnapshot snapshot, ScanService scanService) {
        // With no frame type enabled, the snapshot is ignored and the service hears nothing.
        if (isScheduling()) {
            ScanPeriods periods = calculator.calculate(snapshot);
            scanService.onScanPeriods(periods);
        }
    }

    @Override
    public boolean isScheduling() {
        return !frameTypes.isEmpty();
    }

    @Override
    public void enableFrameType(FrameType frameType) {
        // Checked before the add, so flush runs only on the step from empty to one type; enabling
        // a second type, or the same type twice, does not flush.
        if (frameTypes.isEmpty()) {
            tracker.flush();
        }
        frameTypes.add(frameType);
    }

    @Override
    public void disableFrameType(FrameType frameType) {
        // Removing the last type stops scheduling, but it neither flushes nor clears the tracker.
        frameTypes.remove(frameType);
    }
}
