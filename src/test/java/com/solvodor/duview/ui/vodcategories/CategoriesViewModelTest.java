/*
 * Builds a CategoriesViewModel on the app's own NetworkModule wiring and checks which row titles
 * it produces for the Highlights category under a category filter and a parental level. Each test
 * signs in a fresh "anna" session with kids mode off. The rows helper sets the filter, polls the
 * view model's LiveData while idling the main looper until the load succeeds, and returns the
 * titles in order.
 */
package com.solvodor.duview.ui.vodcategories;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.di.module.NetworkModule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.ui.vodcategories.paging.CategoryMetadata;
import com.solvodor.duview.utils.ActivityState;
import com.solvodor.duview.utils.LoadState;
import com.solvodor.duview.utils.Resource;

import org.junit.Before;
import org.junit.Rule;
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
    @Rule
    public final BackendRule backend = new BackendRule();
    private AuthData auth;

    @Before
    public void signIn() throws Exception {
        BackendRule.signIn("anna", Sessions.open("anna"));
        auth = AuthData.loadCurrent();
        // Kids mode starts off, so no parental level applies unless a test turns it on.
        auth.setKidsMode(false);
    }

    /** The titles of the rows the page shows for a root category and a category filter. */
    private List<String> rows(String root, String filter) throws InterruptedException {
        NetworkModule network = new NetworkModule();
        // Retrofit is wired as NetworkModule provides it: an OkHttp client with the module's
        // logging interceptor, the module's Gson, and an ActivityState on the test application.
        CategoriesViewModel model = new CategoriesViewModel(network.provideRetrofit(
                network.provideOkHttpClient(network.provideLoggingInterceptor()), network.provideGson()),
                new ActivityState(RuntimeEnvironment.getApplication()));
        model.setFilter(root, filter);
        Resource<List<CategoryMetadata>> result = null;
        // Up to 3000 rounds of 10 ms, about thirty seconds. The request runs on worker threads,
        // and idling the main looper lets its result reach the LiveData that getCategories
        // returns.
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
        // The Kids filter leaves only Recently added under Highlights.
        assertEquals(List.of("Recently added"), rows(HIGHLIGHTS, "Kids"));
    }

    @Test
    public void theParentalLevelHidesRowsOfItemsRatedAbove() throws Exception {
        // Sets a server parental level of 6 and waits until the rule's listener has a finished
        // task. Only then is kids mode turned on, so the level applies when the rows load.
        ParentalControl.recreate().setServerParentalLevel("1234", 6, backend.listener);
        BackendRule.await(() -> !backend.finished.isEmpty());
        auth.setKidsMode(true);
        // What's new holds items rated 12 and 18 only.
        assertEquals(List.of("Recently added"), rows(HIGHLIGHTS, ""));
    }
}
