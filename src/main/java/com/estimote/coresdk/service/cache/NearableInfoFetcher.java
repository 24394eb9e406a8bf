/*
 * Resolves an Eddystone packet's EID into an Eddystone model through a cloud lookup wrapped in a
 * ResultCache keyed by packet. fetch runs only when the cloud client is authenticated; otherwise
 * the callback is never called. A lookup that finds no beacon still yields an Eddystone with an
 * empty match. A network failure yields one built from the EID alone, so the caller gets a result
 * in both cases.
 */
package com.estimote.coresdk.service.cache;

import com.estimote.coresdk.cloud.api.CloudClient;
import com.estimote.coresdk.proximity.api.ProximityBeaconClient;
import com.estimote.coresdk.proximity.api.model.BeaconsResponse;
import com.estimote.coresdk.common.internal.utils.ResultCache;
import com.estimote.coresdk.internal.network.http.NetworkError;
import com.estimote.coresdk.internal.network.http.ResponseCallback;
import com.estimote.coresdk.internal.network.http.response.ResponseInfo;
import com.estimote.coresdk.service.model.Eddystone;
import com.estimote.coresdk.service.model.EidData;
import com.estimote.coresdk.beacon.packet.EddystonePacket;

public class NearableInfoFetcher {

    /**
     * Each lookup copies address, signal and measured power from the packet and leaves the other
     * model fields null; only the first returned beacon is attached when several come back.
     */
    private final ResultCache<EddystonePacket, Eddystone> cache = new ResultCache<EddystonePacket, Eddystone>(new ResultCache.Fetcher<EddystonePacket, Eddystone>() {
        @Override
        public void fetch(final EddystonePacket region, final ResultCache.Callback<Eddystone> callback) {
            ProximityBeaconClient.getInstance().lookupEid(region, new ResponseCallback<BeaconsResponse>() {
                @Override
                public void onSuccess(BeaconsResponse response, ResponseInfo requestInfo) {
                    if (response.beacons == null || response.beacons.isEmpty()) {
                        callback.onResult(new Eddystone(region.macAddress, region.rssi, region.measuredPower, null, null, null, null, null, new EidData(region.eid.toHexString(), null)));
                    } else {
                        callback.onResult(new Eddystone(region.macAddress, region.rssi, region.measuredPower, null, null, null, null, null, new EidData(region.eid.toHexString(), response.beacons.get(0))));
                    }
                }

                @Override
                public void onFailure(NetworkError error) {
                    callback.onError();
                }
            });
        }
    });

    public void fetch(final EddystonePacket region, final ResultCallback2 callback) {
        if (hasCredentials()) {
            cache.get(region, new ResultCache.Callback<Eddystone>() {
                @Override
                public void onResult(Eddystone result) {
                    // A null result is dropped without calling back.
                    if (result != null) {
                        callback.onResult(result);
                    }
                }

                @Override
                public void onError() {
                    // The error fallback uses the one-argument EidData, unlike the two-argument
                    // form with a null beacon used when the lookup succeeds with no match.
                    callback.onResult(new Eddystone(region.macAddress, region.rssi, region.measuredPower, null, null, null, null, null, new EidData(region.eid.toHexString())));
                }
            });
        }
    }

    protected boolean hasCredentials() {
        return CloudClient.getInstance().isAuthenticated();
    }

    public interface ResultCallback2 {
        void onResult(Eddystone result);
    }
}
