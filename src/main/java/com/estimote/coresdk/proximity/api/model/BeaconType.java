/*
 * Lists beacon frame types, each with the lowercase string it is written and read as in JSON.
 */
package com.estimote.coresdk.proximity.api.model;

import com.estimote.coresdk.common.internal.utils.Preconditions;

public enum BeaconType {
    TYPE_UNSPECIFIED("type_unspecified"),
    EDDYSTONE("eddystone"),
    IBEACON("ibeacon"),
    ALTBEACON("altbeacon"),
    EDDYSTONE_EID("eddystone_eid");

    public final String value;

    BeaconType(String value) {
        this.value = value;
    }

    /**
     * @return an enum value from {@code typeString} string, {@code TYPE_UNSPECIFIED} if not matching.
     */
    public static BeaconType fromValue(String typeString) {
        // A null input fails at once. A string that doesn't match exactly, including one that
        // differs only in case such as "IBEACON", returns TYPE_UNSPECIFIED.
        Preconditions.checkNotNull(typeString, "typeString == null");
        BeaconType[] types = values();
        for (BeaconType type : types) {
            if (typeString.equals(type.value)) {
                return type;
            }
        }

        return TYPE_UNSPECIFIED;
    }

    @Override
    public String toString() {
        // Returns the wire value, not the constant's name. The JSON adapter relies on this when it
        // writes a type.
        return value;
    }
}
