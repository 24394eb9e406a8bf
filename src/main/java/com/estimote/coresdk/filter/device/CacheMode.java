/*
 * Picks the cache kind for DeviceFilterBuilder; RssiProcessor builds its filter with SIMPLE_CACHE.
 */
package com.estimote.coresdk.filter.device;

public enum CacheMode {
    SIMPLE_CACHE, NO_CACHE
}
