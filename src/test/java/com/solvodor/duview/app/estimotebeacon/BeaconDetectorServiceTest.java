/*
 * Runs the beacon detector service against the local backend with one Bluetooth scan result added
 * to the scanner's shadow, and reads the SDK's analytics database directly to count stored events.
 * A start command without extras is expected to record the scanned beacon as one event. A later
 * start command carrying the CLEAR extra is expected to empty the table before it returns.
 */
package com.solvodor.duview.app.estimotebeacon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;

import com.estimote.coresdk.cloud.api.CloudClient;
import com.estimote.coresdk.scan.Records;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BeaconDetectorServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void recordsOwnedBeaconsItScansAndClearEmptiesTheStore() throws Exception {
        BackendServer server = new BackendServer(0).start();
        try {
            System.setProperty(AppConfig.BACKEND_PROPERTY, server.getBaseUrl());
            // The SDK's singletons outlive a test in Robolectric's sandbox: built again here for this cloud.
            ReflectionHelpers.setStaticField(CloudClient.class, "instance", null);
            ReflectionHelpers.setStaticField(Class.forName("com.estimote.coresdk.analytics.EventTracker"), "instance", null);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            shadowOf(adapter).setEnabled(true);
            // The scanner's shadow hands its results to each scan the service starts.
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(Records.device("C0:00:00:00:00:01"),
                    ScanRecord.parseFromBytes(Records.iBeacon(1, 1)), -60, SystemClock.elapsedRealtimeNanos()));
            // startCommand(0, 1) passes no flags and start id 1; the CLEAR command below reuses
            // the same service instance with start id 2.
            ServiceController<BeaconDetectorService> service =
                    Robolectric.buildService(BeaconDetectorService.class).create().startCommand(0, 1);
            // Up to 250 rounds of 20 ms real sleep plus 100 ms of main-looper time, about 5 s real
            // and 25 s simulated, ending as soon as a row appears.
            for (int i = 0; i < 250 && storedEvents() == 0; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals(1, storedEvents());

            service.withIntent(new Intent(context, BeaconDetectorService.class).putExtra("CLEAR", true)).startCommand(0, 2);
            // Checked straight after the command, with no looper idling in between.
            assertEquals(0, storedEvents());
            service.destroy();
        } finally {
            server.stop();
        }
    }

    /**
     * Returns 0 while the database file does not exist, rather than opening a missing file
     * read-only; otherwise counts the rows of events and closes the cursor and then the database.
     */
    private int storedEvents() {
        if (!context.getDatabasePath("ESTIMOTE_ANALYTICS.db").exists()) {
            return 0;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("ESTIMOTE_ANALYTICS.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = db.rawQuery("select count(*) from events", null)) {
            cursor.moveToNext();
            return cursor.getInt(0);
        } finally {
            db.close();
        }
    }
}
