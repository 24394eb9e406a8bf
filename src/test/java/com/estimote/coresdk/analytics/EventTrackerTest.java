/*
 * Robolectric tests of beacon event tracking. The first test fills a SqliteEventStore past its
 * cap. The second starts a local BackendServer, points a CloudClient at it, and drives an
 * EventTracker: an initial flush must succeed, then tracked events must first be held in the store
 * and later emptied from it. The cloud's replies come on the main looper, so awaitMain idles that
 * looper until each expected state appears.
 */
package com.estimote.coresdk.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.estimote.coresdk.cloud.api.CloudClient;
import com.estimote.coresdk.cloud.callback.Callback;
import com.estimote.coresdk.cloud.model.BeaconEvent;
import com.estimote.coresdk.cloud.model.EventType;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.exception.EstimoteCloudException;
import com.estimote.coresdk.common.util.time.Clock;
import com.estimote.coresdk.identifier.MacAddress;
import com.estimote.coresdk.packet.SecureBeaconRegion;
import com.solvodor.duview.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
    /**
     * One fixed UUID shared by every region the tests build; regions differ only by major number.
     */
    private static final UUID BEACONS = UUID.fromString("3b9c1a2e-5d4f-4e6a-9b7c-2d1e0f3a4b5c");
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storeKeepsAtMostItsCapDroppingTheOldest() {
        SqliteEventStore store = new SqliteEventStore(context);
        for (int i = 0; i <= 1000; i++) {
            BeaconEvent event = new BeaconEvent();
            event.eventType = EventType.NEAR;
            event.timestamp = i;
            store.add(event);
        }
        assertEquals(1000, store.getCount());
        // Adding 1001 events (timestamps 0 to 1000) leaves 1000, and the first event returned has
        // timestamp 1. So the test expects the oldest event to be dropped and getEvents to return
        // the oldest first.
        assertEquals(1, store.getEvents(1).get(0).timestamp);
    }

    @Test
    public void ownedBeaconEventsAreUploadedToTheCloudInBatches() throws Exception {
        // The server is stopped in the finally block even when an assertion fails.
        BackendServer server = new BackendServer(0).start();
        try {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            EstimoteSDK.initialize(context, "duview", "duview-beacons");
            SqliteEventStore store = new SqliteEventStore(context);
            EventTracker tracker = new EventTracker(context,
                    new CloudClient(context, server.getBaseUrl() + "/beacon-cloud") {}, store, new Clock());
            final AtomicReference<String> owned = new AtomicReference<>();
            // This flush is awaited and must report success before any events are tracked.
            tracker.flushWithCallback(new Callback<Void>() {
                @Override
                public void success(Void result) {
                    owned.set("ok");
                }

                @Override
                public void failure(EstimoteCloudException exception) {
                    owned.set(exception.getMessage());
                }
            });
            awaitMain(() -> owned.get() != null);
            assertEquals("ok", owned.get());

            tracker.trackDevice(beacon(9), EventType.ENTER);
            for (int i = 0; i < 99; i++) {
                tracker.trackDevice(beacon(1), EventType.NEAR);
            }
            // One ENTER and 99 NEAR calls were made, yet the test expects only 99 stored events,
            // so not every tracked call is stored.
            assertEquals(99, store.getCount());
            tracker.trackDevice(beacon(1), EventType.EXIT);
            // The EXIT is expected to empty the store, which can happen only after the cloud
            // replies on the main looper; hence the wait.
            awaitMain(() -> store.getCount() == 0);
            assertEquals(0, store.getCount());
        } finally {
            server.stop();
        }
    }

    private static SecureBeaconRegion beacon(int major) {
        return new SecureBeaconRegion(BEACONS, MacAddress.fromString("C0:00:00:00:00:01"), major, 1, -59, -60);
    }

    /** Lets the cloud's callbacks, which come on the main looper, run until the condition holds. */
    static void awaitMain(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 seconds, each idling the main looper so queued
        // callbacks run before the condition is checked again.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
