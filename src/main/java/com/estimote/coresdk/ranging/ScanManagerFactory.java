/*
 * Builds the ScanManagerImpl, passing it the analytics tracker, scan service and clock, which it
 * shares among its components.
 */
package com.estimote.coresdk.ranging;

import com.estimote.coresdk.analytics.Tracker;
import com.estimote.coresdk.common.util.time.Clock;
import com.estimote.coresdk.service.ScanService;

public class ScanManagerFactory {
  public ScanManager create(Tracker tracker, ScanService scanService, Clock timeProvider) {
    return new ScanManagerImpl(tracker, scanService, timeProvider);
  }
}
