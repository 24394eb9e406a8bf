// Stand-in for Google Play Services' com.google.android.gms.wearable.DataMapItem (not served by any
// registry): reads the DataMap of a data item.
package com.google.android.gms.wearable;

public class DataMapItem {
    private final DataMap dataMap;

    private DataMapItem(DataMap dataMap) {
        this.dataMap = dataMap;
    }

    public static DataMapItem fromDataItem(DataItem item) {
        return new DataMapItem(((Wearable.StoredItem) item).dataMap);
    }

    public DataMap getDataMap() {
        return dataMap;
    }
}
