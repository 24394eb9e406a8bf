package com.estimote.coresdk.common.util.time;

import android.os.SystemClock;

public class Clock {

    /** Wall-clock time in milliseconds. */
    public long now() {
        return System.currentTimeMillis();
    }

    /** Milliseconds since boot, the time base of scan results. */
    public long timestamp() {
        return SystemClock.elapsedRealtime();
    }
}
