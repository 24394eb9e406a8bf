/*
 * An immutable x, y, z triple, used for acceleration and magnetic field readings.
 */
package com.estimote.coresdk.beacon.data;

public class Vector {
    public final double x;
    public final double y;
    public final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
