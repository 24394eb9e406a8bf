// Stand-in for Google Play Services' com.google.android.gms.wearable.Wearable (not served by any
// registry): the entry point of the wearable data layer. Its DataApi is one in-process data layer shared
// by the phone side (WearService) and the watch activities: it keeps the last item put on each path, and
// a put whose DataMap differs from the stored one reaches every registered DataListener on the main
// thread, as a change from the other node would.
package com.google.android.gms.wearable;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Wearable {
    static final String LOCAL_NODE = "local";

    public static final Api<Void> API = new Api<>("Wearable.API");
    public static final DataApi DataApi = new LocalDataApi();

    private Wearable() {
    }

    static final class StoredItem implements DataItem {
        private final Uri uri;
        final DataMap dataMap;

        StoredItem(Uri uri, DataMap dataMap) {
            this.uri = uri;
            this.dataMap = dataMap;
        }

        @Override
        public Uri getUri() {
            return uri;
        }
    }

    private static final class LocalDataApi implements DataApi {
        private static final int NOT_CONNECTED = 4;
        /**
         * Items live only in this map, so they are gone when the process ends, whereas Play
         * services stores data items outside the app and keeps them after the app stops.
         */
        private final Map<Uri, StoredItem> items = new HashMap<>();
        private final List<DataListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            final StoredItem item = new StoredItem(request.getUri(), request.getDataMap());
            final Status status = new Status(client.isConnected() ? 0 : NOT_CONNECTED);
            if (status.isSuccess()) {
                boolean changed;
                synchronized (items) {
                    changed = !item.dataMap.equals(getData(items.get(item.uri)));
                    items.put(item.uri, item);
                }
                if (changed) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            DataEvent event = new DataEvent() {
                                @Override
                                public int getType() {
                                    return TYPE_CHANGED;
                                }

                                @Override
                                public DataItem getDataItem() {
                                    return item;
                                }
                            };
                            for (DataListener listener : listeners) {
                                listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
                            }
                        }
                    });
                }
            }
            return result(new DataItemResult() {
                @Override
                public DataItem getDataItem() {
                    return item;
                }

                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
            return result(new Status(0));
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
            listeners.remove(listener);
            return result(new Status(0));
        }

        private static DataMap getData(StoredItem item) {
            return item == null ? null : item.dataMap;
        }

        private static void post(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }

        /** The result reaches its callback on the main thread, after the changes it made are told. */
        private static <R extends Result> PendingResult<R> result(final R value) {
            return new PendingResult<R>() {
                @Override
                public void setResultCallback(final ResultCallback<? super R> callback) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(value);
                        }
                    });
                }
            };
        }
    }
}
