/*
 * Declares the one Retrofit call: POST an ObservationsRequest as the JSON body to
 * beaconinfo:getforobserved, with the API key as the key query parameter. The reply is delivered
 * asynchronously through the callback.
 */
package com.estimote.coresdk.proximity.api;

import com.estimote.coresdk.proximity.api.model.BeaconsResponse;
import com.estimote.coresdk.proximity.api.model.ObservationsRequest;
import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.POST;
import retrofit.http.Query;

public interface ProximityBeaconService {
    @POST("/beaconinfo:getforobserved")
    void lookupBeacons(@Body ObservationsRequest request,
                       @Query("key") String key,
                       Callback<BeaconsResponse> callback);
}
