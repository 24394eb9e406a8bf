/*
 * Immutable holder for one scan observation: the device, its signal strength, the parsed record
 * and a timestamp, all read directly through public final fields.
 */
package com.estimote.coresdk.parser;

import android.bluetooth.BluetoothDevice;
import com.estimote.coresdk.scan.ScanRecord;

public class ScanResult {

    public final BluetoothDevice device;

    public final int rssi;

    public final ScanRecord scanRecord;

    public final long timestamp;

    public ScanResult(BluetoothDevice device, int rssi, ScanRecord scanRecord, long timestamp) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.timestamp = timestamp;
    }
}
