/*
 * Scanning starts on the first start command that finds Bluetooth on and stays until the service
 * is destroyed. Results from Android's scanner go to the SDK pipeline, whose secure packets feed
 * the scan manager. The scan manager's periods decide when the LE scan is restarted with new
 * settings. A refresh loop on the main thread drives the scan manager once per scan period.
 */
package com.solvodor.duview.app.estimotebeacon;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.estimote.coresdk.analytics.AnalyticsFactory;
import com.estimote.coresdk.analytics.Tracker;
import com.estimote.coresdk.common.config.EstimoteSDK;
import com.estimote.coresdk.common.logging.Logger;
import com.estimote.coresdk.common.util.time.Clock;
import com.estimote.coresdk.devices.model.Region;
import com.estimote.coresdk.monitoring.region.beacon.BeaconRegion;
import com.estimote.coresdk.packet.BeaconPacket;
import com.estimote.coresdk.packet.SecureBeaconRegion;
import com.estimote.coresdk.pipeline.PacketProcessor;
import com.estimote.coresdk.pipeline.ScanFilterProvider;
import com.estimote.coresdk.protocol.packet.FrameType;
import com.estimote.coresdk.ranging.ScanManager;
import com.estimote.coresdk.ranging.ScanManagerFactory;
import com.estimote.coresdk.scan.ScanRecord;
import com.estimote.coresdk.scanning.config.ScanType;
import com.estimote.coresdk.scanning.internal.filter.ScanFilters;
import com.estimote.coresdk.scanning.internal.settings.DefaultScanSettingsFactory;
import com.estimote.coresdk.scanning.internal.settings.EstimoteScanParams;
import com.estimote.coresdk.scanning.scheduling.ScanPeriods;
import com.estimote.coresdk.service.ScanService;
import com.solvodor.duview.R;
import com.solvodor.duview.config.AppConfig;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Detects beacons: scans with Android's Bluetooth LE scanner through the beacon SDK's scan manager,
 * hands every advertisement to the SDK's scan pipeline and records the iBeacons it ranges for
 * analytics. Started with the boolean extra CLEAR, it empties what analytics stored instead.
 */
public class BeaconDetectorService extends Service implements ScanService, PacketProcessor.Listener {

    /**
     * With this extra set to true, a start command only clears the tracker and never starts
     * scanning.
     */
    public static final String EXTRA_CLEAR = "CLEAR";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Clock clock = new Clock();
    private Tracker tracker;
    private PacketProcessor pipeline;
    private ScanManager scanManager;
    private BluetoothLeScanner scanner;
    private ScanPeriods periods;

    /**
     * Single and batched results alike go one by one to process; a failure is only logged.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            process(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                process(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.error("Beacon scan failed: " + errorCode);
        }
    };

    /**
     * Reposts itself using the current periods each round, so a changed scan period applies from
     * the next round.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            scanManager.refresh();
            if (periods != null) {
                scanManager.onScheduledEvent(periods);
                handler.postDelayed(this, periods.scanPeriodMillis);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        String cloud = AppConfig.getInstance().getBeaconCloudUrl();
        EstimoteSDK.setCloudEndpoint(cloud);
        EstimoteSDK.setProximityEndpoint(cloud + "/proximity");
        // The endpoints come from AppConfig, the proximity one being the cloud address plus
        // "/proximity". The tracker made here serves both the clear command and the scan manager.
        EstimoteSDK.initialize(this, getString(R.string.beacon_app_id), getString(R.string.beacon_app_token));
        tracker = new AnalyticsFactory().create(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The service stops only if no scan is running, so a clear sent to a scanning service
        // leaves the scan going.
        if (intent != null && intent.getBooleanExtra(EXTRA_CLEAR, false)) {
            tracker.clear();
            if (scanner == null) {
                stopSelf(startId);
            }
            return START_NOT_STICKY;
        }
        // Repeated start commands are harmless because startScanning returns early once a scanner
        // is set.
        startScanning();
        return START_STICKY;
    }

    private void startScanning() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an adapter, with Bluetooth off or with no LE scanner, nothing is set up, so a
        // later start command tries again.
        if (scanner != null || adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            return;
        }
        // The pipeline and scan manager are assigned here, before any scan runs, because process
        // and onPacket use them.
        scanner = adapter.getBluetoothLeScanner();
        pipeline = new ScanFilterProvider().newPipeline();
        pipeline.setListener(this);
        scanManager = new ScanManagerFactory().create(tracker, this, clock);
        scanManager.startScan(FrameType.IBEACON);
        scanManager.startIBeaconScan(new BeaconRegion(getString(R.string.beacon_region_all), null, null, null));
        scanManager.refresh();
    }

    /** The scan manager's periods: (re)starts the scan when they change. */
    @Override
    public void onScanPeriods(ScanPeriods newPeriods) {
        // The first call finds periods null, so changed and first are both true: the scan starts
        // and the refresh loop begins. A later call with the same scanPeriodMillis only stores the
        // new periods. A change such as 5000 to 1000 restarts the scan but starts no second loop.
        boolean changed = periods == null || periods.scanPeriodMillis != newPeriods.scanPeriodMillis;
        boolean first = periods == null;
        periods = newPeriods;
        if (!changed) {
            return;
        }
        ScanFilters filters = scanManager.getScanner();
        EstimoteScanParams params = new EstimoteScanParams(periods, ScanType.FOREGROUND, scanManager.isRanging(),
                filters, new DefaultScanSettingsFactory());
        try {
            // Stopping first keeps the callback from being registered twice when the scan
            // restarts.
            scanner.stopScan(scanCallback);
            // No filter at all (null) scans for every advertisement.
            scanner.startScan(filters.getFilters().isEmpty() ? null : filters.getFilters(),
                    params.createScanSettings(BluetoothAdapter.getDefaultAdapter().isOffloadedScanBatchingSupported()),
                    scanCallback);
        } catch (SecurityException e) {
            Logger.error("Beacon scan not permitted", e);
        }
        // Only the first periods start the refresh loop; after that the loop reposts itself.
        if (first) {
            handler.postDelayed(refresh, periods.scanPeriodMillis);
        }
    }

    @Override
    public void onRanged(String regionIdentifier, List<? extends Region> devices) {
        Logger.debug(false, "Ranged " + devices.size() + " beacons in " + regionIdentifier);
    }

    private void process(ScanResult result) {
        // Results with no parsed record are dropped. The timestamp goes from nanoseconds to
        // milliseconds, e.g. 2500000000 ns becomes 2500 ms.
        ScanRecord record = ScanRecord.parseFromBytes(result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
        if (record != null) {
            pipeline.process(new com.estimote.coresdk.parser.ScanResult(result.getDevice(), result.getRssi(), record,
                    TimeUnit.NANOSECONDS.toMillis(result.getTimestampNanos())));
        }
    }

    @Override
    public void onPacket(BeaconPacket packet, long timestamp) {
        // Only secure beacon packets reach the scan manager; other packets are ignored.
        if (packet instanceof SecureBeaconRegion) {
            scanManager.onEvent((SecureBeaconRegion) packet, timestamp);
        }
    }

    @Override
    public void onDestroy() {
        // The refresh loop is removed before the scan is stopped, so it cannot run against a
        // stopped scan.
        handler.removeCallbacks(refresh);
        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (SecurityException | IllegalStateException e) {
                Logger.warn("Beacon scan not stopped: " + e.getMessage());
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can't be bound; it is only started.
        return null;
    }
}
