/*
 * Maps event kinds to lowercase strings that toString returns. fromString needs an exact,
 * case-sensitive match, so "Enter" or "" gives UNKNOWN; null is rejected by the Preconditions
 * check.
 */
package com.estimote.coresdk.cloud.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

public enum EventType {
    ENTER("enter"),
    EXIT("exit"),
    IMMEDIATE("immediate"),
    NEAR("near"),
    FAR("far"),
    UNKNOWN("unknown");

    public final String value;

    EventType(String value) {
        this.value = value;
    }

    public static EventType fromString(String typeString) {
        Preconditions.checkNotNull(typeString, "typeString == null");
        for (EventType event : EventType.values()) {
            if (typeString.equals(event.value)) {
                return event;
            }
        }
        // The fallback means typeString "unknown" and any unmatched string give the same result.
        return UNKNOWN;
    }

    @Override
    public String toString() {
        return value;
    }
}
