/*
 * Persists the set of cache item names as a single item named cache.idx, using CacheItem's
 * header-then-payload format. writePayload stores an int count followed by one modified-UTF string
 * per name. readPayload reads the same layout back, adding to whatever cacheNames already holds.
 * The item allows overwrite and reports itself as persistent.
 */
package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Stores an index of cache item names
 */
public final class CacheIndex extends CacheItem{
    /** Set of cache items */
    public Set<String> cacheNames;

    /**
     * Constructor
     */
    public CacheIndex() {
        this(VERSION);
    }

    /**
     * Receives the version read from a stored header; the public constructor passes the current
     * VERSION instead.
     */
    protected CacheIndex(int version) {
        super(CacheItemType.CACHE_INDEX, version);
        this.cacheName = "cache.idx";
        this.allowOverwrite = true;
        this.cacheNames = new HashSet<String>();
    }


    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (!(o instanceof CacheIndex)) {
                return false;
            } else if (!super.equals(o)) {
                return false;
            } else {
                CacheIndex that = (CacheIndex) o;
                // Compares the name sets, treating two null sets as equal, once super.equals has
                // matched the header fields.
                if (this.cacheNames != null) {
                    if (!this.cacheNames.equals(that.cacheNames)) {
                        return false;
                    }
                } else if (that.cacheNames != null) {
                    return false;
                }

                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (this.cacheNames != null ? this.cacheNames.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "CacheIndex{mCacheNames=" + this.cacheNames + "} " + super.toString();
    }

    @Override
    protected void readPayload(DataInputStream dataInput, DataSpec dataSpec) throws IOException {
        DRMAgentLogger.v("CachedItemNames", "Loading cache item names");

        // Duplicate names collapse in the set, so the logged loaded count can be lower than
        // numberOfEntries; a negative count loads nothing.
        int numberOfEntries = dataInput.readInt();
        DRMAgentLogger.v("CachedItemNames", "Number of entries: " + numberOfEntries);

        for (int i = 0; i < numberOfEntries; ++i) {
            String cacheName = dataInput.readUTF();
            this.cacheNames.add(cacheName);
        }

        DRMAgentLogger.v("CachedItemNames", "%d entries loaded", this.cacheNames.size());
    }

    @Override
    protected int estimateSize() {
        // Allows about 33 bytes per name, rounded to whole KiB plus one spare: 100 names give
        // 3300/1024 = 3, so (3+1)*1024 = 4096, and an empty set gives 1024.
        int capacity = (this.cacheNames.size() * 33 / 1024 + 1) * 1024;
        return capacity;
    }

    @Override
    protected void writePayload(DataOutputStream dos) throws IOException {
        DRMAgentLogger.v("CachedItemNames", "Storing %d cache item names", this.cacheNames.size());

        // The count must come first so readPayload knows how many strings follow; HashSet order is
        // unspecified, so the stored order can vary.
        dos.writeInt(this.cacheNames.size());

        Iterator iterator = this.cacheNames.iterator();

        while (iterator.hasNext()) {
            String cacheName = (String) iterator.next();
            dos.writeUTF(cacheName);
        }

        DRMAgentLogger.v("CachedItemNames", "Cache item names stored");
    }

    @Override
    public boolean isPersistent() {
        return true;
    }
}
