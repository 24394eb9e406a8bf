/*
 * Builds the What's New endpoint by hand through the same factory chain the dependency graph uses,
 * from the logging interceptor into the OkHttp client, that client and Gson into Retrofit, then
 * the header-adding Retrofit and finally the endpoint. It then checks that one blocking fetch of
 * the configured feed returns the expected titles in order. The rule starts the backend on a free
 * port and points AppConfig at it before the test.
 */
package com.solvodor.duview.di.module;

import static org.junit.Assert.assertEquals;

import com.solvodor.duview.app.widget.model.WhatsNewEndpointInterface;
import com.solvodor.duview.app.widget.model.WhatsNewEntry;
import com.solvodor.duview.app.widget.model.WhatsNewResponse;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.config.AppConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The What's New feed through the network stack the dependency graph builds. */
@RunWith(RobolectricTestRunner.class)
public class NetworkModuleTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Test
    public void whatsNewEndpointFetchesTheCategorysItems() {
        NetworkModule module = new NetworkModule();
        // Every factory gets the same module, so the endpoint is built from the same objects the
        // module would provide.
        WhatsNewEndpointInterface endpoint = WhatsNewEndpointFactory.create(module,
                RetrofitWithHeadersFactory.create(module,
                        RetrofitFactory.create(module,
                                OkHttpClientFactory.create(module, LoggingInterceptorFactory.create(module)),
                                GsonFactory.create(module)))).get();

        // blockingGet waits on the test thread for the single response, so no looper idling is
        // needed here.
        WhatsNewResponse response = endpoint.getWhatNew(AppConfig.getInstance().getWhatsNewFeedId(), "1-30",
                "id,title,thumbnails").blockingGet();

        List<String> titles = new ArrayList<>();
        for (WhatsNewEntry entry : response.getEntries()) {
            titles.add(entry.getTitle());
        }
        // List equality compares element by element, so the entries must also come back in this
        // order.
        assertEquals(List.of("City Lights", "Cold Case"), titles);
    }
}
