/*
 * An immutable span of time: value counted in unit, for example 5 and SECONDS.
 */
package com.estimote.coresdk.beacon.data;

import java.util.concurrent.TimeUnit;

public class Duration {
    public final TimeUnit unit;
    public final int value;

    public Duration(TimeUnit unit, int value) {
        this.unit = unit;
        this.value = value;
    }
}
