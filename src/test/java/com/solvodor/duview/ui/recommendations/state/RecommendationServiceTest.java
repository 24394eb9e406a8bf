/*
 * Drives the account's recommendation service through HTTP actions and reads the results into
 * ProfileData and RecommendationsState. Each test first opens a session for "anna". The call
 * helper then sends actions such as configure, lock, unlock, reset and getProfile: it packs the
 * action, the session token and an optional filters string into RequestParams and runs an HttpTask
 * against the configured API URL with the rule's listener. The last test builds both states
 * locally and sends no request.
 */
package com.solvodor.duview.ui.recommendations.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.Task;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** The recommendation service of an account read into the profile and recommendation states. */
@RunWith(RobolectricTestRunner.class)
public class RecommendationServiceTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    /**
     * Opened before each test and sent with every call, so all actions act on the same account.
     */
    private String token;

    @Before
    public void openSession() throws Exception {
        token = Sessions.open("anna");
    }

    /**
     * Returns the finished task, so callers read either getResult for the parsed model or getError
     * for a failed reply; a null model is passed for lock and unlock, whose reply is not read.
     */
    private Task call(Class<?> model, String action, String filters) throws InterruptedException {
        RequestParams params = new RequestParams();
        params.put("action", action);
        params.put("token", token);
        params.put("filters", filters);
        return backend.run(new HttpTask(backend.listener, model, AppConfig.getInstance().getApiUrl(), params));
    }

    private RecommendationsState recommendations() throws InterruptedException {
        return (RecommendationsState) call(RecommendationsState.class, "getRecommendations", null).getResult();
    }

    @Test
    public void recommendationsFollowTheStoredProfile() throws Exception {
        // Gives Kids a count of 100 and sets episodes false; the getProfile asserts below read
        // both values back.
        call(ProfileData.class, "configure", "Kids,genre,Kids,100;movies,setting,true,0;episodes,setting,false,0;arabic,setting,true,0");

        RecommendationsState state = recommendations();
        // With Kids weighted, vod-7 comes first, and Space Cadets appears nowhere in the list; the
        // title is the failure message.
        assertEquals("vod-7", state.getRecommendation(0).getMediaId());
        for (int i = 0; i < state.getCount(); i++) {
            assertFalse(state.getRecommendation(i).getTitle(), state.getRecommendation(i).getTitle().equals("Space Cadets"));
        }
        ProfileData profile = (ProfileData) call(ProfileData.class, "getProfile", null).getResult();
        assertFalse(profile.getSettings().isEpisodes());
        for (ProfileData.Category category : profile.getEntries()) {
            // Each category's name is the failure message, so a wrong count shows which category
            // it was: Kids must read 100 and every other category 0.
            assertEquals(category.getName(), category.getName().equals("Kids") ? 100 : 0, category.getCount());
        }
    }

    @Test
    public void aLockedProfileRefusesChangesAndResetRestoresTheDefault() throws Exception {
        call(ProfileData.class, "configure", "Movies,genre,Movies,0;movies,setting,false,0");
        call(null, "lock", null);
        assertTrue(recommendations().isLocked());

        Task refused = call(ProfileData.class, "reset", null);
        // While the profile is locked, reset is refused with HTTP 409, which comes back as the
        // task's error in the form of an HttpResponse.
        assertEquals(409, ((HttpResponse) refused.getError()).getStatusCode());

        call(null, "unlock", null);
        // After unlock the same reset succeeds: every count returns to 0, movies is on again
        // although configure had turned it off, and vod-1 leads the list.
        call(ProfileData.class, "reset", null);
        ProfileData profile = (ProfileData) call(ProfileData.class, "getProfile", null).getResult();
        for (ProfileData.Category category : profile.getEntries()) {
            assertEquals(0, category.getCount());
        }
        assertTrue(profile.getSettings().isMovies());
        Video first = recommendations().getRecommendation(0);
        assertEquals("vod-1", first.getMediaId());
    }

    @Test
    public void lockingAProfileWithoutSettingsDropsItsEdits() throws Exception {
        ProfileData profile = new ProfileData();
        // Parsed from JSON with a Kids count of 40; the override of 90 is then set on that entry
        // in memory only.
        profile.readJson(new JSONObject("{\"Entries\": [{\"Name\": \"Kids\", \"Type\": \"genre\", \"count\": 40}]}"), null);
        profile.getEntries().get(0).setOverrideCount(90);
        RecommendationsState state = new RecommendationsState();
        state.setLocked(true);

        // The locked state has no settings read into it; after updateLockState the Kids count must
        // read the parsed 40, not the override of 90.
        state.updateLockState();
        assertEquals(40, profile.getEntries().get(0).getCount());
    }
}
