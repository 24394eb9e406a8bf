/*
 * Runs RecentlyAddedWearTask against the backend rule and unpacks the PutDataMapRequest it
 * returns. The ids of its "entries" list must come out as the feed's three items, newest first.
 */
package com.solvodor.duview.wear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.solvodor.duview.backend.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The watch's recently added list, as the phone packs it from the stand-in's feed. */
@RunWith(RobolectricTestRunner.class)
public class RecentlyAddedWearTaskTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void theReplyHoldsTheRecentlyAddedItemsNewestFirst() throws Exception {
        RecentlyAddedWearTask task = new RecentlyAddedWearTask(backend.listener);
        backend.run(task);

        assertTrue(task.isSuccessful());
        DataMap reply = ((PutDataMapRequest) task.getResult()).getDataMap();
        List<String> ids = new ArrayList<>();
        for (DataMap entry : reply.getDataMapArrayList("entries")) {
            // Only the segment after the last '/' is kept, so ".../Media/vod-7" becomes "vod-7";
            // an id with no '/' gives -1 + 1 = 0 and stays whole.
            ids.add(entry.getString("id").substring(entry.getString("id").lastIndexOf('/') + 1));
        }
        // The order is part of the check: vod-7 is the newest entry, and its title is checked just
        // below.
        assertEquals(List.of("vod-7", "vod-4", "vod-1"), ids);
        assertEquals("Garden Friends", reply.getDataMapArrayList("entries").get(0).getString("title"));
    }
}
