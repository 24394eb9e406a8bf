/*
 * Wraps a device id string, lower-cased with the US locale, so ids given as text or bytes compare
 * equal whatever their letter case. Byte input is first turned into lower-case hex through
 * ByteArray.
 */
package com.estimote.coresdk.identifier;

import com.estimote.coresdk.internal.utils.bytes.ByteArray;

import java.util.Locale;

/**
 * A device identifier: the hex string of its id bytes, in lower case.
 */
public class BeaconId {

    private final String identifier;

    private BeaconId(String identifier) {
        // Locale.US keeps case mapping the same whatever the device's default locale; a null
        // identifier throws.
        this.identifier = identifier.toLowerCase(Locale.US);
    }

    /**
     * Same as fromIdentifier; both only lower-case the text.
     */
    public static BeaconId fromString(String identifier) {
        return new BeaconId(identifier);
    }

    public static BeaconId fromIdentifier(String identifier) {
        return new BeaconId(identifier);
    }

    public static BeaconId fromBytes(byte[] bytes) {
        // The bytes {0x0A, 0xFF} give "0aff".
        return new BeaconId(ByteArray.wrap(bytes).toHexString());
    }

    public static BeaconId fromByteRange(byte[] bytes, int offset, int length) {
        // Only bytes offset to offset+length are read; a range past the end is padded with zeros.
        return new BeaconId(ByteArray.wrap(bytes, offset, length).toHexString());
    }

    public String getIdentifier() {
        return identifier;
    }

    public String asString() {
        return identifier;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BeaconId && identifier.equals(((BeaconId) o).identifier);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return identifier;
    }
}
