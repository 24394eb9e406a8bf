package com.estimote.coresdk.scanning.internal.filter;

import android.os.Build;

public class FilterRegistryFactory {

    /**
     * Filters are only collected from Lollipop on; older API levels get a registry that collects none.
     */
    public FilterRegistry createRegistry(int apiLevel, FilterFactory filterFactory) {
        // apiLevel is passed in rather than read from Build, so the caller decides which registry
        // it gets.
        return apiLevel >= Build.VERSION_CODES.LOLLIPOP
                ? new MapFilterRegistry(filterFactory)
                : new NoOpFilterRegistry();
    }

}
