/*
 * Feeds hand-built advertisements from Records into each beacon parser and checks the fields they
 * decode. Parsers that report through a callback share one collector, which appends every result
 * to the parsed list in arrival order, so each test reads its results back by index. iBeacon
 * parsing is called directly and returns its region or null. The other parsers take whole scans
 * through handleScan, and the tests check its boolean as well as what reached the collector.
 */
package com.estimote.coresdk.parser;

import static com.estimote.coresdk.scan.Records.FLAGS;
import static com.estimote.coresdk.scan.Records.eddystone;
import static com.estimote.coresdk.scan.Records.field;
import static com.estimote.coresdk.scan.Records.join;
import static com.estimote.coresdk.scan.Records.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.estimote.coresdk.beacon.packet.EddystonePacket;
import com.estimote.coresdk.beacon.packet.EstimoteTelemetryPacket;
import com.estimote.coresdk.beacon.scanning.parser.EddystoneParser;
import com.estimote.coresdk.filter.device.CacheMode;
import com.estimote.coresdk.filter.device.DeviceFilterBuilder;
import com.estimote.coresdk.packet.Nearable;
import com.estimote.coresdk.packet.SecureBeaconRegion;
import com.estimote.coresdk.scan.Records;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ParsersTest {

    /**
     * Filled only by collect. JUnit makes a new test object for each test method, so the list
     * starts empty and indexes start at 0 in every test.
     */
    private final List<Object> parsed = new ArrayList<>();
    private final BeaconParser.Callback<Object> collect = new BeaconParser.Callback<Object>() {
        @Override
        public void onParsed(Object result, long timestamp) {
            parsed.add(result);
        }
    };

    @Test
    public void iBeaconGivesUuidMajorMinorAndPower() {
        IdentifierBeaconParser parser = new IdentifierBeaconParser(new DeviceFilterBuilder(CacheMode.NO_CACHE).build(), null);
        // Records.iBeacon encodes major 500 big-endian as 0x01, 0xF4 and minor 7 as 0x00, 0x07, so
        // the asserts below check that this byte order is read back.
        SecureBeaconRegion beacon = parser.parseIdentifier(scan(Records.iBeacon(500, 7), -70, 1));
        assertEquals(UUID.fromString("3b9c1a2e-5d4f-4e6a-9b7c-2d1e0f3a4b5c"), beacon.getProximityUUID());
        assertEquals(500, (int) beacon.getMajor());
        assertEquals(7, (int) beacon.getMinor());
        // -59 is the measured-power byte that Records.iBeacon appends last.
        assertEquals(-59, beacon.getTxPower());
        // A manufacturer-data header with no UUID, major, minor or power behind it must give null
        // rather than a partly filled region.
        assertNull(parser.parseIdentifier(scan(join(FLAGS, field(0xFF, 0x4C, 0x00, 0x02, 0x15)), -70, 1)));
    }

    @Test
    public void eddystoneUrlTlmAndEidFrames() {
        EddystoneParser parser = new EddystoneParser(new DeviceFilterBuilder(CacheMode.NO_CACHE).build(), (BeaconParser.Callback) collect);
        assertTrue(parser.handleScan(scan(eddystone(0x10, -20, 0x01, 'd', 'u', 'v', 0x07), -60, 1)));
        // TLM frame, version 0x00. Battery 0x0BB8 is 3000, temperature 0x18, 0x80 is 24 + 128/256
        // = 24.5, advertising count 0x00000100 is 256, and uptime 0x0000000A is 10, which the test
        // expects as 1000 ms.
        assertTrue(parser.handleScan(scan(eddystone(0x20, 0x00, 0x0B, 0xB8, 0x18, 0x80, 0, 0, 0x01, 0, 0, 0, 0, 0x0A), -60, 2)));
        // EID frame: the power byte, then the eight EID bytes 1 to 8, which are read back as hex.
        assertTrue(parser.handleScan(scan(eddystone(0x30, -20, 1, 2, 3, 4, 5, 6, 7, 8), -60, 3)));
        // A URL frame type with no body is rejected and adds nothing, which keeps the collector at
        // three entries for the index reads below.
        assertFalse(parser.handleScan(scan(eddystone(0x10), -60, 4)));

        assertEquals("https://www.duv.com", ((EddystonePacket) parsed.get(0)).url);
        EddystonePacket tlm = (EddystonePacket) parsed.get(1);
        assertEquals(3000, tlm.telemetry.batteryVoltage);
        assertEquals(24.5, tlm.telemetry.temperature, 0.001);
        assertEquals(256, tlm.telemetry.advertisingCount);
        assertEquals(1000, tlm.telemetry.uptimeMillis);
        assertEquals("0102030405060708", ((EddystonePacket) parsed.get(2)).eid.toHexString());
    }

    @Test
    public void nearableGivesIdentifierTemperatureAndMotion() {
        NearableParser parser = new NearableParser(new DeviceFilterBuilder(CacheMode.NO_CACHE).build(), collect);
        // The identifier bytes a1 to 08 follow the four header bytes and come back as one
        // lowercase hex string. The remaining bytes are the sensor and motion values whose
        // expected results are asserted below.
        byte[] record = join(FLAGS, field(0xFF, 0x5D, 0x01, 0x01, 0xa1, 0xb2, 0xc3, 0xd4, 0xe5, 0xf6, 0x07, 0x08,
                0x01, 0x81, 0x58, 0x01, 0x40, 0, 0, 0, 0x05, 0x41, 0x40));
        assertTrue(parser.handleScan(scan(record, -65, 1)));
        Nearable nearable = (Nearable) parsed.get(0);
        assertEquals("a1b2c3d4e5f60708", nearable.identifier);
        assertEquals(21.5, nearable.temperature, 0.001);
        assertTrue(nearable.isMoving);
        assertTrue(nearable.isAppFirmware());
        assertEquals(5, nearable.currentMotionStateDuration);
        assertEquals(60, nearable.lastMotionStateDuration);
    }

    @Test
    public void telemetryIsReportedOnceIdentityAndBothHalvesArrived() {
        TelemetryParser parser = new TelemetryParser(new DeviceFilterBuilder(CacheMode.NO_CACHE).build(), collect);
        // Identity frame: type 0x20 after the 0x9A 0xFE service bytes, carrying the 16-byte device
        // id 1 to 16.
        int[] id = {0x9A, 0xFE, 0x20, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        // Both telemetry frames are type 0x22 and repeat the id's first eight bytes. They differ
        // in the byte after those: 0x00 here, 0x01 in frameB.
        int[] frameA = {0x9A, 0xFE, 0x22, 1, 2, 3, 4, 5, 6, 7, 8, 0x00, 127, 0, 0, 0x05, 0x45, 0x01, 0, 0, 1, 0};
        int[] frameB = {0x9A, 0xFE, 0x22, 1, 2, 3, 4, 5, 6, 7, 8, 0x01, 0, 0, 0, 0x35, 0x0A, 0x00, 0x64, 0x00, 0x30, 80};
        // The two halves alone produce no packet. Only when the identity frame arrives does the
        // parser report, and that single packet holds fields from both halves.
        assertFalse(parser.handleScan(scan(join(FLAGS, field(0x16, frameA)), -70, 1)));
        assertFalse(parser.handleScan(scan(join(FLAGS, field(0x16, frameB)), -70, 2)));
        assertTrue(parser.handleScan(scan(join(FLAGS, field(0x16, id)), -70, 3)));

        EstimoteTelemetryPacket telemetry = (EstimoteTelemetryPacket) parsed.get(0);
        assertEquals("0102030405060708090a0b0c0d0e0f10", telemetry.deviceId.asString());
        assertEquals(2.0, telemetry.acceleration.x, 0.001);
        assertTrue(telemetry.moving);
        assertEquals(256.0, telemetry.pressure, 0.001);
        assertEquals(28.8, telemetry.ambientLight, 0.001);
        assertEquals(25.0, telemetry.temperature, 0.001);
        assertEquals(80, (int) telemetry.batteryLevel);
        assertEquals(10, telemetry.uptime.value);
        assertEquals(java.util.concurrent.TimeUnit.SECONDS, telemetry.uptime.unit);
    }
}
