/*
 * DataInputStream that exposes the position reported by its wrapped TrackingInputStream;
 * CachedMediaContent reads it to seek to the body's start in the cache file.
 */
package com.obmelia.drmagent.v2.internal.cache;

import java.io.DataInputStream;

/**
 * DataInputStream that allows position tracking
 */
public final class TrackingDataInputStream extends DataInputStream {
    private TrackingInputStream source;

    public TrackingDataInputStream(TrackingInputStream source) {
        super(source);
        this.source = source;
    }
    public long getPosition(){
        return source.getPosition();
    }
}
