package com.estimote.coresdk.scanning.internal.filter;

/**
 * Keys of the filters a debug build adds.
 */
enum DebugFlags {
}
