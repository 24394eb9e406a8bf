/*
 * Adds, lists and removes one item of anna's wish list through the shared WatchlistManager
 * instance. The callback puts every reporting task into the rule's finished list, so backend.next
 * hands the tasks back in the order they reported. Every report needs its own next, or later waits
 * pick up earlier reports.
 */
package com.solvodor.duview.model;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.solvodor.duview.backend.BackendRule;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The account's wish list through the watch list manager, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WatchlistManagerTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    /**
     * The callback also receives the item id and whether it was added; only the task is kept.
     */
    private final OperationCallback callback = (task, vodId, added) -> backend.finished.add(task);

    @Before
    public void signIn() throws Exception {
        AuthData.loadCurrent().readJson(new JSONObject().put("signInResponse", new JSONObject()
                .put("userName", "anna").put("userId", "1001").put("token", "t")), null);
    }

    @Test
    public void anAddedItemIsListedAndGoneAfterRemoval() throws Exception {
        WatchlistManager.INSTANCE.addItem("vod-3", callback);
        // The add must have reached the server without error before the list is refreshed.
        assertFalse(backend.next().hasError());
        WatchlistManager.INSTANCE.refreshIdList(callback);
        backend.next();
        // Checked after the refresh has reported, so the id comes from the list the server sent.
        assertTrue(WatchlistManager.INSTANCE.getSubscribedIds().contains("vod-3"));

        WatchlistManager.INSTANCE.removeItem("vod-3", callback);
        // The first report after the removal call.
        backend.next();
        // The removal reports once more when the list from the server has arrived.
        backend.next();
        assertFalse(WatchlistManager.INSTANCE.getSubscribedIds().contains("vod-3"));
    }
}
