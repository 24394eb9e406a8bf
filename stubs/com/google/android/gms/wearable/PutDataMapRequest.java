// Stand-in for Google Play Services' com.google.android.gms.wearable.PutDataMapRequest (not served by any
// registry): builds a data item for a path from a DataMap.
package com.google.android.gms.wearable;

import android.net.Uri;

public class PutDataMapRequest {
    private final String path;
    private final DataMap dataMap = new DataMap();

    private PutDataMapRequest(String path) {
        this.path = path;
    }

    public static PutDataMapRequest create(String path) {
        return new PutDataMapRequest(path);
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public PutDataRequest asPutDataRequest() {
        return new PutDataRequest(Uri.parse("wear://" + Wearable.LOCAL_NODE + path), dataMap.copy());
    }
}
