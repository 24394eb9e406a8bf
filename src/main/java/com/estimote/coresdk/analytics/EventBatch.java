/*
 * Holds the events taken from the store for one upload; the last element's timestamp marks how far
 * the store is pruned after success.
 */
package com.estimote.coresdk.analytics;

import com.estimote.coresdk.cloud.model.BeaconEvent;

import java.util.List;

class EventBatch {
  private final List<BeaconEvent> events;

  public EventBatch(List<BeaconEvent> events) {
    this.events = events;
  }

  /**
   * Expects a non-empty list, since it reads the element at size minus one.
   */
  long getLastTimestamp() {
    return events.get(events.size() - 1).timestamp;
  }

  public List<BeaconEvent> getEvents() {
    return events;
  }
}
