/*
 * Wires eight parsers into a ScanFilterSet and answers each process call with that set's matches
 * result for the scan. Every parser uses a SIMPLE_CACHE device filter, which means a per-device
 * cache of the builder's default predictive filter with a 5-second reset interval; the nearable
 * parser uses 10 seconds instead. Parsed packets reach the single listener through dispatch. Most
 * are sent directly, but secure regions, nearables and Eddystone frames with an EID are sent only
 * after a cache's fetch calls back with a resolved object.
 */
package com.estimote.coresdk.pipeline;

import com.estimote.coresdk.common.logging.Logger;
import com.estimote.coresdk.filter.device.CacheMode;
import com.estimote.coresdk.filter.device.DeviceFilterBuilder;
import com.estimote.coresdk.identifier.Uuids;
import com.estimote.coresdk.packet.Beacon;
import com.estimote.coresdk.packet.BeaconPacket;
import com.estimote.coresdk.beacon.packet.EddystonePacket;
import com.estimote.coresdk.packet.LocationTelemetry;
import com.estimote.coresdk.packet.Nearable;
import com.estimote.coresdk.packet.ProximityTelemetry;
import com.estimote.coresdk.packet.SecureBeaconRegion;
import com.estimote.coresdk.packet.Sensor;
import com.estimote.coresdk.packet.Telemetry;
import com.estimote.coresdk.parser.BeaconParser;
import com.estimote.coresdk.beacon.scanning.parser.EddystoneParser;
import com.estimote.coresdk.parser.IdentifierBeaconParser;
import com.estimote.coresdk.parser.LocationParser;
import com.estimote.coresdk.parser.MultiFormatBeaconParser;
import com.estimote.coresdk.parser.NearableParser;
import com.estimote.coresdk.parser.ProximityTelemetryParser;
import com.estimote.coresdk.parser.ScanFilterSet;
import com.estimote.coresdk.parser.ScanResult;
import com.estimote.coresdk.parser.SensorParser;
import com.estimote.coresdk.parser.TelemetryParser;
import com.estimote.coresdk.service.cache.NearableInfoFetcher;
import com.estimote.coresdk.service.cache.NearableStateCache;
import com.estimote.coresdk.service.cache.SecureBeaconCache;
import com.estimote.coresdk.service.model.Eddystone;

class ScanPipeline implements PacketProcessor {

    private final ScanFilterSet parserChain;
    private final NearableStateCache nearableHandler;
    private final SecureBeaconCache locationHandler;
    private final NearableInfoFetcher telemetryHandler;
    /**
     * Read at dispatch time rather than at parse time, so a fetch that calls back after
     * setListener delivers to the new listener.
     */
    private Listener listener;

    ScanPipeline() {
        // The three caches live as long as the pipeline and are shared by every scan it processes.
        this.nearableHandler = new NearableStateCache();
        this.locationHandler = new SecureBeaconCache();
        this.telemetryHandler = new NearableInfoFetcher();
        this.parserChain = buildParserChain();
    }

    @Override
    public boolean process(ScanResult scanResult) {
        // pass the filter if one of the filters in chain picks it up...
        return parserChain.matches(scanResult);
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void dispatch(BeaconPacket packet, long timestamp) {
        // A packet arriving before setListener, or while the listener is set to null, is dropped
        // rather than queued.
        if (listener == null) return; // safe to drop
        Logger.debug(false, "Recognized packet: " + packet.describe());
        listener.onPacket(packet, timestamp);
    }

    private ScanFilterSet buildParserChain() {
        // Built with 8, the number of parsers added below.
        final ScanFilterSet parserChain = new ScanFilterSet(8);

        // one parser per packet type

        final ProximityTelemetryParser proximityBeaconResolver;
        // Each parser gets a fresh builder, so no two parsers share a device cache, and the same
        // device's RSSI is smoothed separately in each one.
        proximityBeaconResolver = new ProximityTelemetryParser(
                new DeviceFilterBuilder(CacheMode.SIMPLE_CACHE).build(),
                new BeaconParser.Callback<ProximityTelemetry>() {
                    @Override
                    public void onParsed(ProximityTelemetry beacon, long timestamp) {
                        if (beacon != null) ScanPipeline.this.dispatch(beacon, timestamp);
                    }
                }
        );

        final MultiFormatBeaconParser basicBeaconUnbundler;
        basicBeaconUnbundler = new MultiFormatBeaconParser(
                new DeviceFilterBuilder(CacheMode.SIMPLE_CACHE).build(),
                new BeaconParser.Callback<Beacon>() {
                    @Override
                    public void onParsed(Beacon beacon, long timestamp) {
                        if (beacon != null) ScanPipeline.this.dispatch(beacon, timestamp);
                    }
                }
        );

        final IdentifierBeaconParser identifierBeaconUnbundler;
        identifierBeaconUnbundler = new IdentifierBeaconParser(
                new DeviceFilterBuilder(CacheMode.SIMPLE_CACHE).build(),
                new BeaconParser.Callback<SecureBeaconRegion>() {
                    @Override
                    public void onParsed(final SecureBeaconRegion beacon, final long timestamp) {
                        if (beacon != null) {
                            // Only regions that Uuids.isSecure accepts go through the cache; all
                            // others are dispatched as parsed.
                            if (Uuids.isSecure(beacon)) {
                                // resolve the secure beacon before dispatching it
                                locationHandler.fetch(beacon, new SecureBeaconCache.SecureResultCallback() {
                                    @Override
                                    public void onResult(SecureBeaconRegion beacon) {
                                        // The cache's result shadows the outer beacon, so the
                                        // listener gets the resolved region, stamped with the
                                        // timestamp of the original scan.
                                        ScanPipeline.this.dispatch(beacon, timestamp);
                                    }
                                });
                            } else {
                                ScanPipeline.this.dispatch(beacon, timestamp);
                            }
                        }
                    }
                }
        );

        final NearableParser nearableResolver;
        // This is the only parser with a 10-second timeout, which becomes its predictive filter's
        // reset interval; its 30-second eviction stays the same.
        nearableResolver = new NearableParser(
                new DeviceFilterBuilder(CacheMode.SIMPLE_CACHE)
                        .withTimeout(10000)
                        .build(),
                new BeaconParser.Callback<Nearable>() {
                    @Override
                    public void onParsed(final Nearable beacon, final long timestamp) {
                        if (beacon != null) {
                            // transform raw data to useful state of device
                            nearableHandler.fetch(beacon, new NearableStateCache.StateCallback() {
                                @Override
                                public void onResult(Nearable beacon) {
                                    // Dispatches the cache's result object, not the raw parsed
                                    // nearable, together with the scan's timestamp.
                                    ScanPipeline.this.dispatch(beacon, timestamp);
                                }
                            });
                        }
                    }
                }
        );

        final TelemetryParser telemetryUnbundler;
        telemetryUnbundler = new TelemetryParser(
                new DeviceFilterBuilder(CacheMode.SIMPLE_CACHE).build(),
                new BeaconParser.Callback<Telemetry>() {
                    @Override
                    public void onParsed(Telemetry beacon, long timestamp) {
                        if (beacon != null) ScanPipeline.this.dispatch(beacon, timestamp);
                    }
                }
        );

        final EddystoneParser eddystoneBeaconUnbundler; // EddystonePacket, EID resolved to Eddystone
        eddystoneBeaconUnbundler = new EddystoneParser(
                new DeviceFilterBuilder(CacheMode.SIMPLE_CACHE).build(),
                new BeaconParser.Callback<EddystonePacket>() {
                    @Override
                    public void onParsed(final EddystonePacket beacon, final long timestamp) {
                        // Frames without an EID are dispatched as parsed; only frames that have
                        // one are resolved through the fetcher.
                        if (beacon != null && beacon.eid == null) {
                            ScanPipeline.this.dispatch(beacon, timestamp);
                        } else if (beacon != null) {
                            // transform raw data to useful state of device
                            telemetryHandler.fetch(beacon,
                                    new NearableInfoFetcher.ResultCallback2() {
                                @Override
                                public void onResult(Eddystone beacon) {
                                    // The listener gets the Eddystone from the fetcher here, not
                                    // the EID packet that was parsed.
                                    ScanPipeline.this.dispatch(beacon, timestamp);
                                }
                            });
                        }
                    }
                }
        );

        final SensorParser sensorUnbundler;
        sensorUnbundler = new SensorParser(
                new DeviceFilterBuilder(CacheMode.SIMPLE_CACHE).build(),
                new BeaconParser.Callback<Sensor>() {
                    @Override
                    public void onParsed(Sensor beacon, long timestamp) {
                        if (beacon != null) ScanPipeline.this.dispatch(beacon, timestamp);
                    }
                }
        );

        final LocationParser locationUnbundler;
        locationUnbundler = new LocationParser(
                new DeviceFilterBuilder(CacheMode.SIMPLE_CACHE).build(),
                new BeaconParser.Callback<LocationTelemetry>() {
                    @Override
                    public void onParsed(LocationTelemetry beacon, long timestamp) {
                        if (beacon != null) ScanPipeline.this.dispatch(beacon, timestamp);
                    }
                }
        );

        // Parsers are added in this order, so the set holds the proximity telemetry parser first
        // and the location parser last.
        parserChain.addFilter(proximityBeaconResolver);
        parserChain.addFilter(basicBeaconUnbundler);
        parserChain.addFilter(identifierBeaconUnbundler); // get secure info of beacon too
        parserChain.addFilter(nearableResolver); // get nearable state
        parserChain.addFilter(telemetryUnbundler);
        parserChain.addFilter(eddystoneBeaconUnbundler);

        parserChain.addFilter(sensorUnbundler);
        parserChain.addFilter(locationUnbundler);

        return parserChain;
    }
}
