/*
 * Coordinates scanning for SecureBeaconRegion packets and mirror beacons. onEvent records each
 * sighting in a device cache and routes it to the matching region tracker. refresh snapshots the
 * cache at the current time, lets the scheduler plan scans and passes each frame type's devices to
 * its region events and tracker. The start and stop calls keep a filter registry in step with the
 * tracked regions and frame types, and getScanner exposes the filters built from it. Scheduled
 * period events trim the cache.
 */
package com.estimote.coresdk.ranging;

import android.os.Build;

import com.estimote.coresdk.analytics.Tracker;
import com.estimote.coresdk.manager.internal.scheduling.ScanPeriodCalculator;
import com.estimote.coresdk.manager.internal.scheduling.ScanScheduler;
import com.estimote.coresdk.manager.internal.scheduling.ScanSchedulerImpl;
import com.estimote.coresdk.manager.internal.cache.DeviceCache;
import com.estimote.coresdk.manager.internal.cache.DeviceSnapshot;
import com.estimote.coresdk.manager.regions.ItemTracker;
import com.estimote.coresdk.manager.regions.RegionEvents;
import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;
import com.estimote.coresdk.manager.regions.beacon.BeaconRegionEvents;
import com.estimote.coresdk.manager.regions.beacon.BeaconRegionKey;
import com.estimote.coresdk.manager.regions.beacon.BeaconRegionTracker;
import com.estimote.coresdk.monitoring.region.mirror.MirrorRegion;
import com.estimote.coresdk.manager.regions.mirror.MirrorRegionEvents;
import com.estimote.coresdk.manager.regions.mirror.MirrorRegionKey;
import com.estimote.coresdk.manager.regions.mirror.MirrorRegionTracker;
import com.estimote.coresdk.common.util.time.Clock;
import com.estimote.coresdk.protocol.packet.FrameType;
import com.estimote.coresdk.devices.model.MirrorBeacon;
import com.estimote.coresdk.devices.model.Region;
import com.estimote.coresdk.packet.SecureBeaconRegion;
import com.estimote.coresdk.scanning.internal.filter.DefaultFilterFactory;
import com.estimote.coresdk.scanning.internal.filter.FilterRegistry;
import com.estimote.coresdk.scanning.internal.filter.FilterRegistryFactory;
import com.estimote.coresdk.scanning.internal.filter.ScanFilters;
import com.estimote.coresdk.scanning.scheduling.ScanPeriods;
import com.estimote.coresdk.service.ScanService;

import java.util.List;

class ScanManagerImpl implements ScanManager {
  private final ItemTracker<MirrorRegionKey, MirrorBeacon> mirrorTracker;
  private final ItemTracker<BeaconRegionKey, SecureBeaconRegion> ibeaconTracker;
  private final DeviceCache deviceCache;
  private final ScanScheduler scanScheduler;
  private final RegionEvents<MirrorRegion, MirrorBeacon> mirrorEvents;
  private final RegionEvents<BeaconRegion, SecureBeaconRegion> ibeaconEvents;
  private final Clock timeProvider;
  private final ScanService scanService;
  /**
   * Chosen for the running Android SDK level by FilterRegistryFactory and holds the filters for
   * active frame types and regions.
   */
  private final FilterRegistry scannerSelector;

  /**
   * The same analytics tracker goes to the scheduler, the iBeacon tracker and the iBeacon region
   * events; the mirror components get none.
   */
  ScanManagerImpl(Tracker tracker, ScanService scanService, Clock timeProvider) {
    this.scanService = scanService;
    this.timeProvider = timeProvider;
    deviceCache = new DeviceCache();
    scanScheduler = new ScanSchedulerImpl(new ScanPeriodCalculator(), tracker);
    ibeaconTracker = new BeaconRegionTracker(timeProvider, tracker);
    mirrorTracker = new MirrorRegionTracker(timeProvider);
    ibeaconEvents = new BeaconRegionEvents(tracker);
    mirrorEvents = new MirrorRegionEvents();
    scannerSelector = new FilterRegistryFactory()
        .createRegistry(Build.VERSION.SDK_INT, new DefaultFilterFactory());
  }

  /**
   * Holds nothing that needs freeing, so it does nothing.
   */
  @Override
  public void release() {
  }

  @Override
  public void onEvent(Region region, long timestamp) {
    // Cached before routing so that the next refresh snapshot includes the sighting; regions of
    // any other type are only cached.
    deviceCache.record(region, timestamp);
    if (region instanceof SecureBeaconRegion) {
      ibeaconTracker.trackEvent((SecureBeaconRegion) region, scanService);
    } else if (region instanceof MirrorBeacon) {
      mirrorTracker.trackEvent((MirrorBeacon) region, scanService);
    }
  }

  @Override
  public void refresh() {
    // The snapshot is taken at the clock's current time, and the scheduler sees it before the
    // events and trackers of either frame type.
    DeviceSnapshot snapshot = deviceCache.snapshot(timeProvider.timestamp());
    scanScheduler.scheduleScans(snapshot, scanService);
    List<SecureBeaconRegion> ibeaconRegions = snapshot.getDevices(FrameType.IBEACON);
    ibeaconEvents.refresh(ibeaconRegions, scanService);
    ibeaconTracker.refresh(ibeaconRegions, scanService);
    List<MirrorBeacon> mirrorBeacons = snapshot.getDevices(FrameType.MIRROR);
    mirrorEvents.refresh(mirrorBeacons, scanService);
    mirrorTracker.refresh(mirrorBeacons, scanService);
  }

  /**
   * Any one of an active tracker, active region events or scan scheduling keeps the manager
   * active.
   */
  @Override public boolean isActive() {
    return hasActiveTrackers() || isMirroring() || isScanning();
  }

  /**
   * There is no idle handling, and the time is ignored.
   */
  @Override
  public void onIdle(long time) {
  }

  @Override
  public boolean isScanning() {
    return scanScheduler.isScheduling();
  }

  /**
   * Frame types are enabled in both the scheduler and the filter registry; stopScan removes them
   * from both.
   */
  @Override public void startScan(FrameType frameType) {
    scanScheduler.enableFrameType(frameType);
    scannerSelector.addFrameType(frameType);
  }

  @Override
  public void stopScan(FrameType frameType) {
    scanScheduler.disableFrameType(frameType);
    scannerSelector.removeFrameType(frameType);
  }

  /**
   * Public but not part of ScanManager; it is true if either tracker is active.
   */
  public boolean hasActiveTrackers() {
    return ibeaconTracker.isActive() || mirrorTracker.isActive();
  }

  @Override
  public void startIBeaconScan(BeaconRegion region) {
    // The region is tracked under a BeaconRegionKey, and its filter is added to the registry.
    ibeaconTracker.startTracking(new BeaconRegionKey(region));
    scannerSelector.addRegion(region);
  }

  @Override
  public void startMirrorScan(MirrorRegion region) {
    mirrorTracker.startTracking(new MirrorRegionKey(region));
    scannerSelector.addRegion(region);
  }

  @Override
  public void startByTag(String tag) {
    ibeaconTracker.startByTag(tag);
    mirrorTracker.startByTag(tag);
    // If neither tracker is active after starting by tag, the filter registered under the tag is
    // removed.
    if (!hasActiveTrackers()) {
      scannerSelector.removeRegion(tag);
    }
  }

  @Override
  public boolean isRanging() {
    return ibeaconTracker.isRanging() || mirrorTracker.isRanging();
  }

  @Override
  public boolean isMirroring() {
    // Reports region events of either kind, iBeacon or mirror, as active.
    return ibeaconEvents.isActive() || mirrorEvents.isActive();
  }

  @Override
  public void stopIBeaconScan(BeaconRegion region) {
    ibeaconEvents.stopTracking(region);
    // Only the region's events stop; its tracker still ranges it, so the filter is kept while any
    // tracker or region events remain active.
    if (!hasActiveTrackers() && !isMirroring()) {
      scannerSelector.removeRegion(region.getIdentifier());
    }
  }

  @Override
  public void stopMirrorScan(MirrorRegion region) {
    mirrorEvents.stopTracking(region);
    // As for iBeacon regions, the filter is kept while any tracker or region events remain active.
    if (!hasActiveTrackers() && !isMirroring()) {
      scannerSelector.removeRegion(region.getIdentifier());
    }
  }

  @Override
  public void stopByTag(String tag) {
    ibeaconEvents.stopByTag(tag);
    mirrorEvents.stopByTag(tag);
    // Unlike the single-region stops, only region events are checked before the tag's filter is
    // removed, so active trackers do not keep it.
    if (!isMirroring()) {
      scannerSelector.removeRegion(tag);
    }
  }

  @Override
  public ScanFilters getScanner() {
    // Filters reflect every frame type and region currently registered.
    return scannerSelector.getFilters();
  }

  @Override
  public void onScheduledEvent(ScanPeriods event) {
    // Each scheduled period event trims the device cache, using that period's duration as the age
    // limit.
    deviceCache.evictOlderThan(event.duration);
  }
}
