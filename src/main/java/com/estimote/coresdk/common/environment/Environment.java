/*
 * Answers three yes-or-no questions about location, Bluetooth and network. Each one returns false,
 * instead of failing, when the context, service or adapter is missing.
 */
package com.estimote.coresdk.common.environment;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.estimote.coresdk.common.config.EstimoteSDK;

/**
 * State of the device's radios, read through the SDK's application context.
 */
public class Environment {

    public static boolean isLocationEnabled() {
        // This is null until EstimoteSDK.initialize runs, and then the answer is false.
        Context context = EstimoteSDK.getApplicationContext();
        LocationManager manager = context == null ? null
                : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either the network or the GPS provider being on counts as location enabled.
        return manager != null && (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                || manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    public static boolean isBluetoothEnabled() {
        // getDefaultAdapter gives null on hardware with no Bluetooth, which reads as disabled.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isNetworkAvailable() {
        Context context = EstimoteSDK.getApplicationContext();
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, read as unavailable; a network that is present but not
        // connected also gives false.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
