/*
 * Interface through which sightings, scheduled period events and region or frame-type start and
 * stop requests reach the scanning core; ScanManagerFactory returns ScanManagerImpl for it.
 */
package com.estimote.coresdk.ranging;

import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;
import com.estimote.coresdk.monitoring.region.mirror.MirrorRegion;
import com.estimote.coresdk.protocol.packet.FrameType;
import com.estimote.coresdk.devices.model.Region;
import com.estimote.coresdk.scanning.internal.filter.ScanFilters;
import com.estimote.coresdk.scanning.scheduling.ScanPeriods;

public interface ScanManager {
  void onEvent(Region region, long timestamp);

  void refresh();

  void onScheduledEvent(ScanPeriods event);

  /**
   * In ScanManagerImpl, this is true while any tracker, any region events or scan scheduling is
   * active.
   */
  boolean isActive();

  void onIdle(long time);

  boolean isScanning();

  void startScan(FrameType frameType);

  void stopScan(FrameType frameType);

  boolean isRanging();

  boolean isMirroring();

  void startByTag(String tag);

  void stopByTag(String tag);

  void startIBeaconScan(BeaconRegion region);

  void startMirrorScan(MirrorRegion region);

  void stopIBeaconScan(BeaconRegion region);

  void stopMirrorScan(MirrorRegion region);

  ScanFilters getScanner();

  void release();
}
