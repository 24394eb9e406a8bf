/*
 * Persistence contract for queued beacon events: append one, read a limited number, count, and
 * delete by a timestamp cutoff.
 */
package com.estimote.coresdk.analytics;

import com.estimote.coresdk.cloud.model.BeaconEvent;

import java.util.List;

public interface EventStore {
  void add(BeaconEvent event);

  List<BeaconEvent> getEvents(int num);

  void deleteOlderThan(long timestamp);

  int getCount();
}
