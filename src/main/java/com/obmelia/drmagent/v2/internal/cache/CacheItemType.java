package com.obmelia.drmagent.v2.internal.cache;

/**
 * Enumeration for supported cache item identifiers. The respective ordinal values are used in persistence.
 *
 */
public enum CacheItemType {

    /** Cache entries repository index (cache.idx) */
    CACHE_INDEX(true),
    /** Media segment general information item */
    CACHED_MEDIA_INFO(true),
    /** Media segment data item */
    CACHED_MEDIA_CONTENT(false);

    private final boolean persistent;

    /**
     * Constructor.
     */
    private CacheItemType(boolean persistent)
    {
        this.persistent = persistent;
    }

    /**
     * Returns a boolean indicating if the specified item type is persistent or not.
     *
     * @return Boolean indicating if the specified item type is persistent or not
     */
    public final boolean isPersistent()
    {
        return this.persistent;
    }

    /**
     * Returns the corresponding enumeration value for the specified ordinal.
     *
     * @param value ordinal (ranging from 0 to 2)
     * @return corresponding enumeration value for the specified ordinal
     */
    public static CacheItemType fromOrdinal(int value)
    {
        // Negative or unknown ordinals throw IllegalArgumentException, which read reports as a
        // cache consistency error.
        if (value < 0)
        {
            throw new IllegalArgumentException("value < 0");
        }
        // This upper bound must follow the last constant, because ordinals are what stored cache
        // entries hold.
        if (value > 2)
        {
            throw new IllegalArgumentException("Unknown value: " + value);
        }
        return CacheItemType.values()[value];
    }
}
