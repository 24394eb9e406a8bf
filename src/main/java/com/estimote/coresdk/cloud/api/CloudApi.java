/*
 * Declares the cloud service's REST endpoints as asynchronous Retrofit calls. Each method returns
 * void and delivers its parsed result or its failure to the trailing Callback. Paths are relative
 * to the endpoint of the RestAdapter that creates the implementation, and request and response
 * bodies pass through that adapter's converter.
 */
package com.estimote.coresdk.cloud.api;

import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.DeviceInfo;
import com.google.gson.JsonElement;
import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;

import java.util.List;

public interface CloudApi {
    @Headers("Content-type: application/json; charset=utf-8")
    @POST("/analytics/telemetry")
    void sendTelemetry(@Body JsonElement telemetryEvents, Callback<Void> callback);

    @GET("/beacons")
    void getBeacons(Callback<List<BeaconInfo>> callback);

    @Headers("Content-type: application/json; charset=utf-8")
    @PUT("/beacons/{identifier}")
    void updateBeacon(@Path("identifier") String key, @Body DeviceInfo beaconInfo, Callback<DeviceInfo> callback);

    @GET("/beacons/{identifier}")
    void getBeacon(@Path("identifier") String key, Callback<DeviceInfo> callback);

    @Headers("Content-type: application/json; charset=utf-8")
    @POST("/analytics/events")
    void sendEvents(@Body JsonElement beaconEvents, Callback<Void> callback);

    /**
     * With encode = false the key goes into the path unescaped, so the colons in a key such as
     * "UUID:major:minor" are sent as they are.
     */
    @GET("/beacons/by-key/{id}")
    void getBeaconByKey(@Path(value = "id", encode = false) String key, Callback<BeaconInfo> callback);
}
