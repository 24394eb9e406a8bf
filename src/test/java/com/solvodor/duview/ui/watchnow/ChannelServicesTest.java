/*
 * Sends the account requests of the TV screens through HttpTask to the backend that BackendRule
 * runs, and checks the answers. It covers posting and deleting channels in an account's
 * favourites, the errors for an unknown channel or an unknown session token, and the account's
 * package subscriptions. The helpers fill RequestParams the way the screens do. Each test reads
 * getResult or getError from the Task that backend.run returns.
 */
package com.solvodor.duview.ui.watchnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.ChannelList;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.SubscriptionList;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.Task;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The account's TV services on the backend stand-in, with the requests the TV screens send. */
@RunWith(RobolectricTestRunner.class)
public class ChannelServicesTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /**
     * Wraps the request in an HttpTask that reports to the rule's listener. model is the class the
     * answer is read into: RecordResponseTask, ChannelList or SubscriptionList in these tests.
     */
    private Task run(Class model, String url, RequestParams params) throws InterruptedException {
        return backend.run(new HttpTask(backend.listener, model, url, params));
    }

    /** As ChannelRecordClickListener sends it. */
    private Task record(String token, String method, String channelId) throws InterruptedException {
        // channelList carries a single channel id here. method is "post" to add that channel to
        // the favourites and "delete" to take it out, as the first test uses them.
        RequestParams params = new RequestParams("1.1");
        params.put("account", AppConfig.getInstance().getAccount());
        params.put("method", method);
        params.put("channelList", channelId);
        params.put("token", token);
        return run(RecordResponseTask.class, AppConfig.getInstance().getRecordUrl(), params);
    }

    /** As TaskGetTvChannels asks for the favourites. */
    private List<String> favourites(String token) throws InterruptedException {
        RequestParams params = new RequestParams("1.1", "cjson");
        params.put("account", AppConfig.getInstance().getFavoritesAccount());
        params.put("method", "get");
        params.put("token", token);
        // Asks for items 1 to 500 of the favourites, so an account with more would be cut off at
        // 500.
        params.setRange(1, 500);
        ChannelList list = (ChannelList) run(ChannelList.class, AppConfig.getInstance().getFavoritesUrl(), params).getResult();
        List<String> ids = new ArrayList<>();
        // Copies the ids into a plain List in the order the backend returns them. The first test
        // expects the order they were posted: ch-102 was posted before ch-101, so it comes first.
        for (int i = 0; i < list.size(); i++) {
            ids.add((String) list.get(i));
        }
        return ids;
    }

    @Test
    public void recordTogglesTheAccountsFavourites() throws Exception {
        // Two sessions for two accounts, so the test can check that anna's favourites do not show
        // up in ben's list.
        String anna = Sessions.open("anna");
        String ben = Sessions.open("ben");

        assertTrue(((RecordResponseTask) record(anna, "post", "ch-102").getResult()).success);
        record(anna, "post", "ch-101");
        assertEquals(Arrays.asList("ch-102", "ch-101"), favourites(anna));
        assertEquals(new ArrayList<String>(), favourites(ben));

        // Deleting ch-102 takes out only that channel and leaves ch-101.
        record(anna, "delete", "ch-102");
        assertEquals(Arrays.asList("ch-101"), favourites(anna));
    }

    @Test
    public void servicesNeedASessionAndAKnownChannel() throws Exception {
        // A channel id the backend has no channel for is answered with 404, even with a valid
        // session.
        Task unknownChannel = record(Sessions.open("anna"), "post", "ch-999");
        assertEquals(404, ((HttpResponse) unknownChannel.getError()).getStatusCode());

        // A token that Sessions never opened is answered with 401, and its error type names
        // AuthenticationException.
        Task noSession = record("expired", "post", "ch-101");
        HttpResponse error = (HttpResponse) noSession.getError();
        assertEquals(401, error.getStatusCode());
        assertTrue(error.getErrorType().contains("AuthenticationException"));
    }

    @Test
    public void subscriptionsAreTheAccountsPackages() throws Exception {
        // Subscriptions take the subscriptions account and URL but no method parameter. anna's
        // answer is the single package BasicTVBundle, compared as a set so order does not count.
        RequestParams params = new RequestParams("1.1");
        params.put("token", Sessions.open("anna"));
        params.put("account", AppConfig.getInstance().getSubscriptionsAccount());
        Task task = run(SubscriptionList.class, AppConfig.getInstance().getSubscriptionsUrl(), params);

        assertEquals(new HashSet<>(Arrays.asList("BasicTVBundle")), ((SubscriptionList) task.getResult()).getSubscriptions());
    }
}
