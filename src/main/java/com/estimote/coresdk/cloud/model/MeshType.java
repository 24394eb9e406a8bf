/*
 * Mesh kinds with lowercase string values that toString returns. fromString uses equalsIgnoreCase,
 * unlike EventType, so "CLUSTER" gives CLUSTER; unmatched strings give UNKNOWN, and null is
 * rejected by the Preconditions check.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

public enum MeshType {
    STANDARD("standard"),
    CLUSTER("cluster"),
    UNKNOWN("unknown");

    public final String value;

    MeshType(String value) {
        this.value = value;
    }

    public static MeshType fromString(String meshTypeString) {
        Preconditions.checkNotNull(meshTypeString, "meshTypeString == null");
        for (MeshType event : MeshType.values()) {
            if (meshTypeString.equalsIgnoreCase(event.value)) {
                return event;
            }
        }
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return value;
    }
}
