/*
 * Queues beacon proximity events for upload to the cloud, but only for beacons returned by the
 * cloud client's getBeacons call. That owned set is fetched by flushWithCallback; until it
 * arrives, trackDevice drops events, and an event arriving with no set starts the fetch. Each
 * accepted event gets a timestamp, a coarse last-known location and the device id, and is written
 * to the EventStore. Once at least batchSize events are stored and no upload is in flight,
 * sendBatch uploads the oldest batch. pendingUploads and lastBatchTimestamp are shared between
 * sendBatch and the upload callbacks, which prune the store only on success.
 */
package com.estimote.coresdk.analytics;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.estimote.coresdk.cloud.callback.Callback;
import com.estimote.coresdk.cloud.api.CloudClient;
import com.estimote.coresdk.cloud.model.BeaconEvent;
import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.common.environment.Environment;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.util.time.Clock;
import com.estimote.coresdk.common.logging.Logger;
import com.estimote.coresdk.common.internal.utils.Preconditions;
import com.estimote.coresdk.common.requirements.RequirementsChecker;
import com.estimote.coresdk.manager.proximity.Proximity;
import com.estimote.coresdk.packet.SecureBeaconRegion;
import com.estimote.coresdk.devices.constants.UuidConstants;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

class EventTracker implements Tracker {
  /**
   * Volatile so the double-checked lock in getInstance publishes a fully built tracker.
   */
  private static volatile EventTracker instance;

  private final   Criteria        locationCriteria;
  private final   LocationManager locationManager;
  private final   String          deviceId;
  private final   CloudClient     uploader;
  private final   Clock           clock;
  /**
   * Null until the first successful owned-beacon fetch, then replaced wholesale by each later
   * success.
   */
  private Set<SecureBeaconRegion> ownedDevices;
  private Context                 context;
  /**
   * True while a getBeacons request is in flight; it blocks both tracking and a second fetch.
   */
  private boolean fetchingOwned;
  /**
   * Minimum number of stored events before an upload starts, and also the most read into one
   * batch.
   */
  private int batchSize = 100;

  /**
   * Count of uploads started and not yet answered; trackDevice starts a new batch only when it is
   * zero.
   */
  private AtomicInteger pendingUploads;
  private EventStore    eventStore;
  /**
   * Newest timestamp of the batch in flight; onUploadSucceeded deletes store rows up to and
   * including it.
   */
  long lastBatchTimestamp;

  EventTracker(Context context, CloudClient uploader, EventStore eventStore, Clock clock) {
    this.context = context;
    // Every event carries the Android secure ANDROID_ID setting as its device id.
    this.deviceId = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);
    this.pendingUploads = new AtomicInteger(0);
    this.locationManager =
        (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    this.locationCriteria = new Criteria();
    // currentLocation uses these coarse-accuracy criteria to choose a location provider.
    this.locationCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
    this.eventStore = eventStore;
    this.uploader = uploader;
    this.clock = clock;
  }

  static EventTracker getInstance(Context context) {
    if (instance == null) {
      synchronized (EventTracker.class) {
        if (instance == null) {
          // Only the first caller's context is used, reduced to the application context so the
          // singleton does not hold an Activity; the cloud client, SQLite store and clock are
          // created once here.
          instance = new EventTracker(context.getApplicationContext(), CloudClient.getInstance(),
              new SqliteEventStore(context.getApplicationContext()), new Clock());
        }
      }
    }
    return instance;
  }

  public void trackDevice(SecureBeaconRegion device, EventType eventType) {
    Preconditions.checkNotNull(device);
    Preconditions.checkNotNull(eventType);
    // While the owned-beacon fetch runs, the event is discarded rather than queued.
    if (fetchingOwned) {
      return;
    }
    // With no owned set yet, this event is discarded and a fetch is started; flush does nothing if
    // Bluetooth or the network is unavailable.
    if (ownedDevices == null) {
      flush();
      return;
    }
    // Only beacons in the owned set are stored, and never one whose UUID is the ANY wildcard.
    if (ownedDevices.contains(device) && !device.getUuid().equals(UuidConstants.ANY)) {
      eventStore.add(buildEvent(device, eventType));
      // Example: with batchSize 100 and no upload pending, storing the 100th event starts an
      // upload; while one is pending, events keep accumulating in the store.
      if (pendingUploads.get() == 0 && eventStore.getCount() >= getBatchSize()) {
        sendBatch();
      }
    }
  }

  @Override
  public void trackDeviceProximity(SecureBeaconRegion beacon, Proximity proximity) {
    // The proximity is first mapped to an event type by toEventType, then goes through the same
    // owned-beacon filter.
    trackDevice(beacon, toEventType(proximity));
  }

  @Override public void trackDevices(Collection<SecureBeaconRegion> devices, EventType eventType) {
    Preconditions.checkNotNull(devices);
    // Each device goes through trackDevice separately; once a fetch is in flight, the remaining
    // devices are dropped by the fetchingOwned check.
    for (SecureBeaconRegion device : devices) {
      trackDevice(device, eventType);
    }
  }

  private BeaconEvent buildEvent(SecureBeaconRegion device, EventType eventType) {
    BeaconEvent event = new BeaconEvent();
    event.timestamp = clock.now();
    // Holds whether RequirementsChecker is satisfied for the context at the time the event is
    // built.
    event.foreground = hasRequirements(context);
    // The region key joins uuid, major and minor with colons; for example, major 1 and minor 2
    // give "<uuid>:1:2".
    event.region = device.getUuid() + ":" + device.getMajor() + ":" + device.getMinor();
    event.location = currentLocation();
    event.deviceId = deviceId;
    event.eventType = eventType;
    return event;
  }

  private boolean hasRequirements(Context context) {
    return RequirementsChecker.isSatisfied(context);
  }

  /**
   * Returns null when location is off, there is no LocationManager, no enabled provider matches
   * the criteria, or that provider has no last fix; no new fix is requested.
   */
  private BeaconEvent.GpsLocation currentLocation() {
    if (Environment.isLocationEnabled() && locationManager != null) {
      String bestProvider = locationManager.getBestProvider(locationCriteria, true);
      if (bestProvider != null) {
        Location location = locationManager.getLastKnownLocation(bestProvider);
        if (location != null) {
          return new BeaconEvent.GpsLocation(location.getLatitude(), location.getLongitude());
        }
      }
    }
    return null;
  }

  private void sendBatch() {
    // Counted before the batch is read so that trackDevice calls made meanwhile see an upload
    // pending and start no second one.
    pendingUploads.incrementAndGet();
    final EventBatch batch = nextBatch();
    // Saved before the request so that the success callback knows which rows belong to this batch.
    lastBatchTimestamp = batch.getLastTimestamp();
    uploader.sendEvents(batch.getEvents(), new Callback<Void>() {
      @Override public void success(Void result) {
        onUploadSucceeded(batch.getEvents());
      }

      @Override public void failure(EstimoteCloudException e) {
        // On failure the events stay stored and are read again as the oldest rows of the next
        // batch.
        onUploadFinished();
      }
    });
  }

  void onUploadFinished() {
    pendingUploads.decrementAndGet();
  }

  void onUploadSucceeded(List<BeaconEvent> events) {
    // Removes every stored row with a timestamp at or before lastBatchTimestamp, then frees the
    // upload slot.
    eventStore.deleteOlderThan(lastBatchTimestamp);
    Logger.info("Sent " + events.size() + " events for analytics.");
    pendingUploads.decrementAndGet();
  }

  private EventBatch nextBatch() {
    return new EventBatch(eventStore.getEvents(getBatchSize()));
  }

  private int getBatchSize() {
    return batchSize;
  }

  @Override public void clear() {
    // Long.MAX_VALUE as the cutoff removes every stored event.
    eventStore.deleteOlderThan(Long.MAX_VALUE);
  }

  /**
   * Refreshes only the owned-beacon set; stored events are not uploaded here.
   */
  public void flush() {
    flushWithCallback(null);
  }

  public void flushWithCallback(final Callback<Void> callback) {
    // Skipped when Bluetooth is off, no network is available or a fetch is already running; in
    // that case the callback is never called.
    if (!Environment.isBluetoothEnabled() || !Environment.isNetworkAvailable() || fetchingOwned) {
      return;
    }
    fetchingOwned = true;
    uploader.getBeacons(new Callback<List<BeaconInfo>>() {
      @Override public void success(List<BeaconInfo> result) {
        // A new synchronized set replaces the old one, so the latest result alone decides which
        // beacons are tracked.
        ownedDevices = Collections.synchronizedSet(new HashSet<SecureBeaconRegion>());
        for (BeaconInfo info : result) {
          ownedDevices.add(new SecureBeaconRegion(info.uuid, info.macAddress, info.major, info.minor, 0, 0));
        }
        // Cleared only after the set is filled; until then trackDevice returns early and never
        // reads a partly built set.
        fetchingOwned = false;
        if (callback != null) {
          callback.success(null);
        }
      }

      @Override
      public void failure(EstimoteCloudException e) {
        // The previous set is kept; if there was none, the next trackDevice call starts another
        // fetch.
        fetchingOwned = false;
        Logger.error("Unable to obtain owned devices for Analytics", e);
        if (callback != null) {
          callback.failure(e);
        }
      }

    });
  }

  /**
   * IMMEDIATE, NEAR and FAR map to the event types of the same name; any other proximity becomes
   * UNKNOWN.
   */
  public EventType toEventType(Proximity proximity) {
    EventType eventType;
    switch (proximity) {
      case IMMEDIATE:
        eventType = EventType.IMMEDIATE;
        break;
      case NEAR:
        eventType = EventType.NEAR;
        break;
      case FAR:
        eventType = EventType.FAR;
        break;
      default:
        eventType = EventType.UNKNOWN;
    }
    return eventType;
  }
}
