package com.estimote.coresdk.pipeline;

import com.estimote.coresdk.packet.BeaconPacket;
import com.estimote.coresdk.parser.ScanResult;

/**
 * Turns scan results into beacon packets for one listener.
 */
public interface PacketProcessor {

    /** True when one of the parsers recognized the scan. */
    boolean process(ScanResult scanResult);

    void setListener(Listener listener);

    interface Listener {
        void onPacket(BeaconPacket packet, long timestamp);
    }
}
