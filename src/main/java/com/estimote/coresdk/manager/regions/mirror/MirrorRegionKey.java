/*
 * Wraps a mirror region as a set or map key that is equal to any other key with the same region
 * identifier.
 */
package com.estimote.coresdk.manager.regions.mirror;

import com.estimote.coresdk.monitoring.region.mirror.MirrorRegion;

public class MirrorRegionKey {
    public final MirrorRegion region;

    public MirrorRegionKey(MirrorRegion region) {
        this.region = region;
    }

    @Override
    public boolean equals(Object o) {
        // The identifier must be non-null, or equals and hashCode throw.
        return o instanceof MirrorRegionKey && region.getIdentifier().equals(((MirrorRegionKey) o).region.getIdentifier());
    }

    @Override
    public int hashCode() {
        return region.getIdentifier().hashCode();
    }
}
