// Stand-in for Google Play Services' com.google.android.gms.wearable.DataEvent (not served by any
// registry): one change of a data item, as a DataListener receives it.
package com.google.android.gms.wearable;

public interface DataEvent {
    int TYPE_CHANGED = 1;
    int TYPE_DELETED = 2;

    int getType();

    DataItem getDataItem();
}
