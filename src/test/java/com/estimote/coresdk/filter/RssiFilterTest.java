/*
 * Tests of the RSSI filters: the Kalman-style filter smooths alternating readings, passes an
 * outlier and follows a new level after a long gap, and the basic filter returns each reading
 * unchanged.
 */
package com.estimote.coresdk.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RssiFilterTest {

    private final RssiFilterFactory factory = new RssiFilterFactory();

    @Test
    public void kalmanFilterSmoothsANoisySeries() {
        RssiFilter filter = factory.create(FilterType.FAST_PREDICTIVE_VARIANCE, 5000);
        assertTrue(Math.abs(filter.filter(-70, 0) + 70) <= 1);
        int[] noisy = {-60, -80, -60, -80, -60, -80, -60, -80, -60, -80};
        // min starts above and max below any reading, so the first counted output replaces both.
        int min = 0, max = -200;
        for (int i = 0; i < noisy.length; i++) {
            int out = filter.filter(noisy[i], 1000L * (i + 1));
            // The first four outputs are ignored while the filter settles.
            if (i >= 4) {
                min = Math.min(min, out);
                max = Math.max(max, out);
            }
        }
        assertTrue("spread " + (max - min), max - min < 20);
        assertTrue(min >= -80 && max <= -60);
    }

    @Test
    public void kalmanFilterPassesOutliersAndResetsAfterALongGap() {
        RssiFilter filter = factory.create(FilterType.FAST_PREDICTIVE_VARIANCE, 5000);
        for (int i = 0; i < 5; i++) {
            filter.filter(-90, 1000L * i);
        }
        // After five readings of -90, a reading of 42 is returned unchanged.
        assertEquals(42, filter.filter(42, 5000));
        // After a 55-second gap, the output jumps close to the new -40 instead of staying near
        // -90.
        assertTrue(filter.filter(-40, 60000) > -50);
    }

    @Test
    public void basicFilterChangesNothing() {
        RssiFilter filter = factory.create(FilterType.BASIC, 5000);
        assertEquals(-60, filter.filter(-60, 0));
        assertEquals(-90, filter.filter(-90, 1));
    }
}
