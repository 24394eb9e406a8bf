/*
 * Wraps a hex namespace string and lower-cases it on creation, so equality and hashing ignore
 * letter case.
 */
package com.estimote.coresdk.cloud.model;

/**
 * An Eddystone namespace, written as its hex string.
 */
public class Namespace {
    private final String hex;

    private Namespace(String hex) {
        this.hex = hex;
    }

    public static Namespace fromString(String hex) {
        // "ABCD" and "abcd" give equal namespaces; a null hex throws NullPointerException.
        return new Namespace(hex.toLowerCase());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Namespace && hex.equals(((Namespace) o).hex);
    }

    @Override
    public int hashCode() {
        return hex.hashCode();
    }

    @Override
    public String toString() {
        return hex;
    }
}
