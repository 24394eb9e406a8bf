/*
 * Runs the secure beacon cache and the EID lookup against a local BackendServer that is started
 * before each test and stopped after it. Results come back on the Android main looper. The tests
 * therefore poll with awaitMain, which idles the Robolectric main looper between short sleeps
 * until enough results are in.
 */
package com.estimote.coresdk.service.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.estimote.coresdk.beacon.packet.EddystonePacket;
import com.estimote.coresdk.cloud.api.CloudClient;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.identifier.MacAddress;
import com.estimote.coresdk.identifier.Uuids;
import com.estimote.coresdk.internal.utils.bytes.ByteArray;
import com.estimote.coresdk.packet.SecureBeaconRegion;
import com.estimote.coresdk.service.model.Eddystone;
import com.solvodor.duview.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class CloudCachesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void startCloud() throws Exception {
        // Port 0 is passed, and every endpoint is built from getBaseUrl, so no fixed port is
        // assumed.
        server = new BackendServer(0).start();
        EstimoteSDK.initialize(context, "duview", "duview-beacons");
    }

    @After
    public void stopCloud() {
        server.stop();
    }

    @Test
    public void secureBeaconIsResolvedByTheCloudAndAnUnknownOneIsDropped() throws Exception {
        // An anonymous subclass, so the cache can be handed a client aimed at the local server's
        // beacon-cloud path.
        final CloudClient cloud = new CloudClient(context, server.getBaseUrl() + "/beacon-cloud") {};
        SecureBeaconCache cache = new SecureBeaconCache() {
            @Override
            protected CloudClient getApi() {
                return cloud;
            }
        };
        final List<SecureBeaconRegion> resolved = new ArrayList<>();
        SecureBeaconCache.SecureResultCallback collect = new SecureBeaconCache.SecureResultCallback() {
            @Override
            public void onResult(SecureBeaconRegion secureResult) {
                resolved.add(secureResult);
            }
        };
        // Two fetches are made. The server resolves only the lounge region (major 7, minor 7), and
        // the door region gets no callback at all.
        cache.fetch(new SecureBeaconRegion(Uuids.SECURE_UUID, "door", 8, 8, null, null), collect);
        cache.fetch(new SecureBeaconRegion(Uuids.SECURE_UUID, "lounge", 7, 7, null, null), collect);
        // After waiting for one result, the test sleeps and idles the looper once more. This gives
        // a late second callback time to land before the exact-size assert.
        awaitMain(resolved, 1);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, resolved.size());
        assertEquals(UUID.fromString("3b9c1a2e-5d4f-4e6a-9b7c-2d1e0f3a4b5c"), resolved.get(0).getProximityUUID());
        assertEquals(2, (int) resolved.get(0).getMinor());
        // The resolved region keeps the requested identifier, while its UUID and minor come from
        // the server.
        assertEquals("lounge", resolved.get(0).getIdentifier());
    }

    @Test
    public void eidIsLookedUpWithTheApiKey() throws Exception {
        // Both settings are made before fetch, so the lookup uses the local endpoint and this key.
        EstimoteSDK.setGoogleApiKey("duview-proximity");
        EstimoteSDK.setProximityEndpoint(server.getBaseUrl() + "/beacon-cloud/proximity");
        final List<Eddystone> found = new ArrayList<>();
        new NearableInfoFetcher().fetch(new EddystonePacket(MacAddress.fromString("C0:00:00:00:00:03"), -20, -60,
                null, null, null, 1L, null, ByteArray.wrap(new byte[]{1, 2, 3, 4, 5, 6, 7, 8})),
                new NearableInfoFetcher.ResultCallback2() {
                    @Override
                    public void onResult(Eddystone result) {
                        found.add(result);
                    }
                });
        awaitMain(found, 1);
        // The EID bytes 1 to 8 come back as a hex string alongside the beacon's name.
        assertEquals("0102030405060708", found.get(0).eidData.eid);
        assertEquals("Lounge", found.get(0).eidData.beacon.beaconName);
    }

    private static void awaitMain(List<?> results, int size) throws InterruptedException {
        // At most 250 rounds of 20 ms, about five seconds. The loop stops early once the list is
        // large enough, and the assert checks only a lower bound.
        for (int i = 0; i < 250 && results.size() < size; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(results.size() >= size);
    }
}
