/*
 * Runs scans through the pipeline built by ScanFilterProvider and checks what its listener
 * receives, together with each scan's timestamp. process returns true when a scan yields a packet.
 * A flags-only record yields none and never reaches the listener.
 */
package com.estimote.coresdk.pipeline;

import static com.estimote.coresdk.scan.Records.eddystone;
import static com.estimote.coresdk.scan.Records.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.estimote.coresdk.beacon.packet.EddystonePacket;
import com.estimote.coresdk.packet.BeaconPacket;
import com.estimote.coresdk.packet.SecureBeaconRegion;
import com.estimote.coresdk.scan.Records;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanPipelineTest {

    @Test
    public void scansBecomeThePacketsItsListenerGets() {
        final List<BeaconPacket> packets = new ArrayList<>();
        final List<Long> times = new ArrayList<>();
        PacketProcessor pipeline = new ScanFilterProvider().newPipeline();
        pipeline.setListener(new PacketProcessor.Listener() {
            @Override
            public void onPacket(BeaconPacket packet, long timestamp) {
                packets.add(packet);
                times.add(timestamp);
            }
        });

        assertTrue(pipeline.process(scan(Records.iBeacon(1, 2), -70, 100)));
        assertTrue(pipeline.process(scan(eddystone(0x10, -20, 0x03, 'd', 'u', 0x00), -60, 200)));
        // Only the flags structure is present, so nothing is decodable and the listener count
        // stays at three.
        assertFalse(pipeline.process(scan(Records.FLAGS, -60, 300)));
        // Records.scan always uses one address, so this reading comes from the same device as the
        // first scan and meets its earlier -70 reading.
        assertTrue(pipeline.process(scan(Records.iBeacon(1, 2), -90, 400)));

        assertEquals(3, packets.size());
        SecureBeaconRegion beacon = (SecureBeaconRegion) packets.get(0);
        assertEquals(2, (int) beacon.getMinor());
        assertEquals(-70, beacon.getRssi(), 1);
        assertEquals("https://du.com/", ((EddystonePacket) packets.get(1)).url);
        assertEquals(200L, (long) times.get(1));
        int smoothed = ((SecureBeaconRegion) packets.get(2)).getRssi();
        // The -90 reading is reported strictly between -70 and -90, so the pipeline blends it with
        // the device's earlier value rather than passing it through unchanged.
        assertTrue("smoothed " + smoothed, smoothed > -90 && smoothed < -70);
    }
}
