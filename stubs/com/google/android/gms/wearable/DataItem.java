// Stand-in for Google Play Services' com.google.android.gms.wearable.DataItem (not served by any
// registry): a data item of the wearable data layer, addressed by its URI (wear://<node>/<path>).
package com.google.android.gms.wearable;

import android.net.Uri;

public interface DataItem {
    Uri getUri();
}
