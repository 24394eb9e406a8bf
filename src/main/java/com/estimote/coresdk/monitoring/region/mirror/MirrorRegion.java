/*
 * Names a mirror region by an identifier that is set once and never changed.
 */
package com.estimote.coresdk.monitoring.region.mirror;

public class MirrorRegion {
    private final String identifier;

    public MirrorRegion(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
