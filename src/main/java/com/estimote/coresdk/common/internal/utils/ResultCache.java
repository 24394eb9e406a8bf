package com.estimote.coresdk.common.internal.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Remembers what the fetcher found for each key, so the cloud is asked once per key. Errors are not
 * remembered: the next request for that key asks again.
 */
public class ResultCache<K, V> {

    private final Fetcher<K, V> fetcher;
    private final Map<K, V> results = new HashMap<>();

    public ResultCache(Fetcher<K, V> fetcher) {
        this.fetcher = fetcher;
    }

    public void get(final K key, final Callback<V> callback) {
        synchronized (results) {
            if (results.containsKey(key)) {
                callback.onResult(results.get(key));
                return;
            }
        }
        fetcher.fetch(key, new Callback<V>() {
            @Override
            public void onResult(V result) {
                synchronized (results) {
                    results.put(key, result);
                }
                callback.onResult(result);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    public interface Fetcher<K, V> {
        void fetch(K key, Callback<V> callback);
    }

    public interface Callback<V> {
        void onResult(V result);

        void onError();
    }
}
