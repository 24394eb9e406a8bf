package com.solvodor.duview.ui.vodcategories;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.di.module.NetworkModule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.vodcategories.paging.CategoryMetadata;
import com.solvodor.duview.utils.ActivityState;
import com.solvodor.duview.utils.LoadState;
import com.solvodor.duview.utils.Resource;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The VOD category page's rows, against the backend stand-in's categories and media. */
@RunWith(RobolectricTestRunner.class)
public class CategoriesViewModelTest {

    private static final String HIGHLIGHTS = "free view/Highlights";
    private BackendServer server;
    private AuthData auth;

    @Before
    public void signIn() throws Exception {
        server = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.getBaseUrl());
        auth = AuthData.loadCurrent();
        auth.readJson(new JSONObject().put("signInResponse", new JSONObject()
                .put("userName", "anna").put("userId", "1001").put("token", Sessions.open("anna"))), null);
        auth.setAnonymous(false);
        auth.setKidsMode(false);
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    /** The titles of the rows the page shows for a root category and a category filter. */
    private List<String> rows(String root, String filter) throws InterruptedException {
        NetworkModule network = new NetworkModule();
        CategoriesViewModel model = new CategoriesViewModel(network.provideRetrofit(
                network.provideOkHttpClient(network.provideLoggingInterceptor()), network.provideGson()),
                new ActivityState(RuntimeEnvironment.getApplication()));
        model.setFilter(root, filter);
        Resource<List<CategoryMetadata>> result = null;
        for (int i = 0; i < 3000 && (result == null || result.status != LoadState.SUCCESS); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            result = model.getCategories().getValue();
        }
        List<String> titles = new ArrayList<>();
        for (CategoryMetadata category : result.data) {
            titles.add(category.getTitle());
        }
        return titles;
    }

    @Test
    public void onlySubCategoriesWithItemsAreRows() throws Exception {
        // "Coming soon" holds no media.
        assertEquals(List.of("Recently added", "What's new"), rows(HIGHLIGHTS, ""));
    }

    @Test
    public void aCategoryFilterNarrowsTheRows() throws Exception {
        assertEquals(List.of("Recently added"), rows(HIGHLIGHTS, "Kids"));
    }

    @Test
    public void theParentalLevelHidesRowsOfItemsRatedAbove() throws Exception {
        List<Task> answered = new ArrayList<>();
        ResultListener listener = (task, cancelled) -> answered.add(task);
        ParentalControl.recreate().setServerParentalLevel("1234", 6, listener);
        for (int i = 0; i < 500 && answered.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        auth.setKidsMode(true);
        // What's new holds items rated 12 and 18 only.
        assertEquals(List.of("Recently added"), rows(HIGHLIGHTS, ""));
    }
}
