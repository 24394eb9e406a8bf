package com.solvodor.duview.task;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MemoryStore {
    /**
     * ConcurrentHashMap rejects null keys, so put, get and remove with a null key throw
     * NullPointerException.
     */
    private static Map<String, Object> store = new ConcurrentHashMap<>();

    /**
     * Put the given value into the store using a key. If same key has already been added then we'll be overwriting it
     *
     * @param key string key to store the value against
     * @param value can be anything
     */
    public static <T> void put(String key, T value) {
        if (value != null) {
            // Empty lists are not stored and do not overwrite; the older value under the key
            // stays.
            if (value instanceof List && ((List<?>) value).isEmpty()) {
                return;
            }
            store.put(key, value);
        }
    }

    /**
     * Return a value from the in memory store if a non-null/non-empty value exists for the key otherwise null
     *
     * @param key string key to get the value for
     * @param <T> type of value to return
     * @return the data for the given key
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key) {
        // Unchecked cast: a stored value of another type fails with ClassCastException where the
        // caller assigns it.
        return (T) store.get(key);
    }

    /**
     * Removes the value from the store that is associated with the key
     *
     * @param key string for key to remove
     */
    public static void remove(String key) {
        store.remove(key);
    }
}
