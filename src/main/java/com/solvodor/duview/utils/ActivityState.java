package com.solvodor.duview.utils;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Whether the app can do its work now, that is whether the device is online. Listeners hear the
 * current state when they are added and again on every change of the connection.
 */
public class ActivityState {

    public interface Listener {
        void onChanged(ActivityState state);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private volatile boolean active;

    public ActivityState(Application application) {
        active = AppUtils.isNetworkAvailable();
        application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean online = AppUtils.isNetworkAvailable();
                if (online != active) {
                    active = online;
                    for (Listener listener : listeners) {
                        listener.onChanged(ActivityState.this);
                    }
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        listener.onChanged(this);
    }

    public boolean isActive() {
        return active;
    }
}
