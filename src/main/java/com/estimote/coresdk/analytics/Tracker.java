/*
 * Accepts beacon events one device, one proximity reading or one batch at a time; they wait until
 * flush or flushWithCallback, or clear drops them.
 */
package com.estimote.coresdk.analytics;

import com.estimote.coresdk.cloud.callback.Callback;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.manager.proximity.Proximity;
import com.estimote.coresdk.packet.SecureBeaconRegion;

import java.util.Collection;

/**
 * Records beacon events for analytics.
 */
public interface Tracker {
    void trackDevice(SecureBeaconRegion device, EventType eventType);

    void trackDeviceProximity(SecureBeaconRegion beacon, Proximity proximity);

    void trackDevices(Collection<SecureBeaconRegion> devices, EventType eventType);

    void flush();

    /**
     * The callback carries no result value, only success or an EstimoteCloudException on failure.
     */
    void flushWithCallback(Callback<Void> callback);

    /** Drops every event not yet sent. */
    void clear();
}
