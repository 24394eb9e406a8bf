package com.estimote.coresdk.proximity.api;

import com.estimote.coresdk.proximity.api.model.BeaconsResponse;
import com.estimote.coresdk.proximity.api.model.ObservationsRequest;
import com.estimote.coresdk.repackaged.retrofit.retrofit.Callback;
import com.estimote.coresdk.repackaged.retrofit.retrofit.http.Body;
import com.estimote.coresdk.repackaged.retrofit.retrofit.http.Query;

/**
 * Retrofit interface: the Callback parameter makes the lookup asynchronous, and the API key
 * travels as the "key" query parameter.
 */
public interface ProximityBeaconService {
    void lookupBeacons(@Body ObservationsRequest request,
                       @Query(a = "key") String key,
                       Callback<BeaconsResponse> callback);
}
