/*
 * Loads the native agent library and registers a log callback. It then writes a warning with a
 * format argument and an error, and waits for both entries to reach the callback in order with
 * their level, tag and formatted message.
 */
package com.obmelia.drmagent.v2.internal.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obmelia.drmagent.v2.DRMLogCallback;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DRMAgentLoggerTest {

    @After
    public void release() {
        // Shuts the log manager down after each test, whatever its outcome.
        DRMAgentLogger.shutdownAndReleaseDRMLogManager();
    }

    @Test
    public void entriesReachTheCallbackWithTheirLevel() throws Exception {
        DRMAgentNativeBridge.loadAgentLibrary(RuntimeEnvironment.getApplication(), false,
                "libdrmagent_downloadable_jni.so");
        final List<String> received = new ArrayList<>();
        // Counted down once per entry; awaiting it bounds the wait at 5 s and makes the list
        // additions made inside the callback visible to the asserts below.
        final CountDownLatch latch = new CountDownLatch(2);
        DRMAgentLogger.setDRMLogCallback(new DRMLogCallback() {
            @Override
            public void processDRMLogEntries(List<DRMLogEntry> entries) {
                for (DRMLogEntry entry : entries) {
                    received.add(entry.getLogLevel() + " " + entry.getTag() + " " + entry.getMessage());
                    latch.countDown();
                }
            }
        });

        // The format %d with 3 gives the message buffer 3 low.
        DRMAgentLogger.w("Player", "buffer %d low", 3);
        DRMAgentLogger.e("Player", "stalled");

        assertTrue(latch.await(5, TimeUnit.SECONDS));
        assertEquals("WARNING Player buffer 3 low", received.get(0));
        assertEquals("ERROR Player stalled", received.get(1));
    }
}
