/*
 * Sends two session reports for one device to a local countly endpoint and expects both to
 * succeed.
 */
package com.obmelia.drmagent.v2.internal.countly;

import static org.junit.Assert.assertTrue;

import com.solvodor.duview.backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class SessionReporterTest {

    /** The server refuses a begin while the device's session is open, so the second report shows the first ended. */
    @Test
    public void eachReportBeginsAndEndsASession() throws Exception {
        // Started in each test on port 0 and stopped in finally, even if an assert fails.
        BackendServer backend = new BackendServer(0).start();
        try {
            String server = backend.getBaseUrl() + "/countly";
            // One event is reused for both reports. The empty map gives it no extra parameters.
            Event event = Event.create(Event.EventType.FIRST_LAUNCH, "app-FirstLaunchEvent",
                    new HashMap<String, String>());

            assertTrue(SessionReporter.sendSessionEvent("device-1", server, "key", event));
            assertTrue(SessionReporter.sendSessionEvent("device-1", server, "key", event));
        } finally {
            backend.stop();
        }
    }
}
