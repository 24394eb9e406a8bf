package com.solvodor.duview.task;

import android.os.SystemClock;

import java.util.List;

/**
 * TimedCache - MemoryStore extended to add timeout functionality
 *
 */
public final class TimedCache {

    /**
     * Stored in MemoryStore under the caller's key, so a key must be used through only one of
     * TimedCache and MemoryStore.
     */
    private static class Entry<T> {
        final long expiresAt;
        final T value;

        Entry(long expiresAt, T value) {
            this.expiresAt = expiresAt;
            this.value = value;
        }
    }

    /**
     * Put the given value into the store using a key. If same key has already been added then we'll be overwriting it
     * The value is stored with a TIME to live (TTL) in millisecond and the item will be deleted from the store if a get is
     * performed after the TTL period
     *
     * @param key   string key to store the value against
     * @param value can be anything
     * @param ttl   length of time in milliseconds to store the value for
     */
    public static <T> void put(String key, T value, long ttl) {

        if (value != null) {
            // Null values and empty lists are ignored, so any older entry under the key stays in
            // place.
            if (value instanceof List && ((List) value).isEmpty()) {
                return;
            }

            // work out when it expires
            long now = currentTime();
            // A ttl of zero or less makes the entry count as expired on the next get.
            long expiresAt = now + ttl;
            Entry<T> entry = new Entry<>(expiresAt, value);
            synchronized (TimedCache.class) {
                MemoryStore.put(key, entry);
            }
        }
    }

    /**
     * Return a value from the in memory store if a non-null/non-empty value exists for the key otherwise null.
     * Will only return the data if it hasn't expired
     *
     * @param key  string key to get the value for
     * @param <T>  type of value to return
     * @return the data for the given key
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        Entry<T> entry = MemoryStore.get(key);
        if (entry != null) {
            // Comparing by subtraction keeps this correct even when a very large ttl made
            // expiresAt overflow.
            boolean expired = entry.expiresAt - currentTime() <= 0;
            if (expired) {
                // Expired entries are only removed when read; an entry never read again stays in
                // memory.
                synchronized (TimedCache.class) {
                    // Only remove the entry that was checked, not a newer one stored meanwhile.
                    Object current = MemoryStore.get(key);
                    if (current == entry) {
                        MemoryStore.remove(key);
                    }
                }
            } else {
                return entry.value;
            }
        }
        return null;
    }

    /**
     * Get the value from the store for the given key or return a default if it
     * isn't in the store or has expired
     *
     * @param key          string key to get the value for
     * @param defaultValue if key is not in the store then we'll return this value instead
     * @return value stored at key or the default
     */
    public static <T> T getOrDefault(String key, T defaultValue) {
        // Null covers both a missing key and an expired entry.
        T value = get(key);
        if (value != null) {
            return value;
        }

        return defaultValue;
    }

    private static long currentTime() {
        // Uptime ignores wall-clock changes and does not advance during deep sleep, so a TTL
        // counts only awake time.
        return SystemClock.uptimeMillis();
    }
}
