/*
 * Wraps a Bluetooth address string, upper-cased so that addresses compare equal whatever their
 * case. Serialization keeps just that string.
 */
package com.estimote.coresdk.identifier;

import java.io.Serializable;
import java.util.Locale;

/**
 * A Bluetooth device address, kept in upper case with colons.
 */
public class MacAddress implements Serializable {

    private final String address;

    private MacAddress(String address) {
        this.address = address;
    }

    public static MacAddress fromString(String address) {
        // Only case is normalised: "aa:bb" matches "AA:BB", but separators and padding are kept as
        // given. Null throws.
        return new MacAddress(address.toUpperCase(Locale.US));
    }

    public String asString() {
        return address;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && address.equals(((MacAddress) o).address);
    }

    @Override
    public int hashCode() {
        return address.hashCode();
    }

    @Override
    public String toString() {
        return address;
    }
}
