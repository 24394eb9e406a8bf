package com.estimote.coresdk.cloud.api;

import com.estimote.coresdk.cloud.model.BeaconInfo;
import com.estimote.coresdk.cloud.model.DeviceInfo;
import com.estimote.coresdk.e.b.a.a.a.l;
import com.estimote.coresdk.e.f.a.a_2;
import com.estimote.coresdk.e.f.a.d.i;
import com.estimote.coresdk.e.f.a.d.m;

import java.util.List;

/**
 * Every request takes its callback last and returns nothing, so results and errors arrive only
 * through that callback.
 */
public interface CloudApi {
    @i(a = "Content-type: application/json; charset=utf-8")
    void sendTelemetry(@com.estimote.coresdk.e.f.a.d.a_2 l telemetryEvents, a_2<Void> callback);

    void getBeacons(a_2<List<BeaconInfo>> callback);

    @i(a = "Content-type: application/json; charset=utf-8")
    void updateBeacon(@m(a = "identifier") String key, @com.estimote.coresdk.e.f.a.d.a_2 DeviceInfo beaconInfo, a_2<DeviceInfo> callback);

    void getBeacon(@m(a = "identifier") String key, a_2<DeviceInfo> callback);

    @i(a = "Content-type: application/json; charset=utf-8")
    void sendEvents(@com.estimote.coresdk.e.f.a.d.a_2 l beaconEvents, a_2<Void> callback);

    /**
     * The key passed here is built by CloudClient.getBeaconByUuid in the form UUID:major:minor.
     */
    void getBeaconByKey(@m(a = "id", b = false) String key, a_2<BeaconInfo> callback);
}
