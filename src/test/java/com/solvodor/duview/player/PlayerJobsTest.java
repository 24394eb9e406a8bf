/*
 * Plays items in PlayerActivity against the test backend and checks PlayerController's state,
 * position, toasts and logs. Before each test anna signs in with a new token, the session starts,
 * and the test waits for the bookmark list id before opening the player and handing it a surface
 * by hand. media fetches an item into the MvpObject2 cache, and play gives it to the PlayerView
 * and waits until it plays or a toast appears. The controller instance is removed after each test.
 */
package com.solvodor.duview.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Looper;
import android.view.TextureView;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.SessionManager;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.player.bookmark.BookmarkManager;
import com.solvodor.duview.player.drm.DrmLicenseTask;
import com.solvodor.duview.task.SingleMediaTask;
import com.solvodor.duview.utils.ParentalPinDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Playing an item in the full-screen player against the backend stand-in and the DRM agent's player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    @Rule
    public final BackendRule backend = new BackendRule();
    /**
     * anna's session token, also used to build backend URLs by hand.
     */
    private String token;
    private PlayerView view;
    private PlayerController controller;

    @Before
    public void open() throws Exception {
        token = Sessions.open("anna");
        BackendRule.signIn("anna", token);
        // Signing in starts the session, which fetches the account's bookmark list id.
        SessionManager.INSTANCE.startSession();
        // Both checks are needed: the player is opened only once the id is set and not empty.
        await(() -> BookmarkManager.INSTANCE.getUserListId() != null && !BookmarkManager.INSTANCE.getUserListId().isEmpty());
        openPlayer(R.layout.player_media);
    }

    /** The full-screen player, as a VOD item (player_media) or a channel (player_program_epg) opens it. */
    private void openPlayer(int layout) {
        Intent intent = new Intent(MainApp.getAppContext(), PlayerActivity.class).putExtra("LAYOUT_ID", layout);
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        view = activity.findViewById(R.id.player_view);
        // Robolectric draws nothing, so no TextureView gets its texture: hand the player's one over as a device does.
        TextureView surface = view.findViewById(R.id.player_surface);
        // Texture name 0 and a 1280x720 surface size are passed to the listener the player set on
        // its TextureView.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
        // Read after the activity is set up, and read again each time openPlayer runs.
        controller = PlayerController.getInstance();
    }

    @After
    public void close() {
        PlayerController.removeInstance();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Unlike BackendRule.await, this also moves the simulated clock 10 ms a round, so
            // delayed posts such as the bookmark's 200 ms set come due. After about 500 rounds it
            // fails the test.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }

    private static String read(String url) {
        try (java.io.InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            // A failed read yields an empty string, so a polling await just tries again.
            return "";
        }
    }

    private Video media(String id) throws Exception {
        MvpObject2 holder = MvpObject2.getOrCreateCached("media." + id);
        holder.setValue(null); // an earlier test's item names that test's backend
        // The task stores the item in the holder under the same key, which is what the wait below
        // watches.
        new SingleMediaTask(id, "media." + id).execute();
        await(() -> holder.getValue() != null);
        return holder.getValue();
    }

    private void play(String id) throws Exception {
        view.playMedia(media(id), true);
        // Either outcome ends the wait; each test then asserts which one it expects.
        await(() -> controller.getState() == PlayerController.PlayerState.PLAYING || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void aClearItemPlaysAndPauseAndSeekChangeTheState() throws Exception {
        play("vod-1");
        assertEquals(PlayerController.PlayerState.PLAYING, controller.getState());
        view.pausePlayback();
        assertEquals(PlayerController.PlayerState.PAUSED, controller.getState());
        // 600000 ms is 10 minutes into the item.
        controller.seekTo(600000);
        await(() -> controller.getMediaPlayer().getCurrentPosition() >= 600000);
    }

    @Test
    public void aBookmarkSavedPartWayIsRestoredOnTheNextPlay() throws Exception {
        play("vod-1");
        // 30 * 60000 ms is 30 minutes, which the backend bookmark holds as the title "1800"
        // (seconds).
        controller.seekTo(30 * 60000);
        await(() -> controller.getMediaPlayer().getCurrentPosition() >= 30 * 60000);
        view.destroyPlayer();
        // The user comes back once the save (a get, then a set 200 ms later) has reached the backend.
        String saved = backend.getBaseUrl() + "/bookmarks/?form=json&token=" + token
                + "&byAboutId=urn:theplatform:pdk:media:vod-1&byUserListId=" + backend.getBaseUrl() + "/bookmarks/list/anna";
        await(() -> read(saved).contains("\"title\":\"1800\""));
        openPlayer(R.layout.player_media);
        // Opened again from the bookmarks, as the detail pager does.
        view.setBookmark(true);
        play("vod-1");
        // The restored position must reach 30 min again without any seek from the test.
        await(() -> controller.getMediaPlayer().getCurrentPosition() >= 30 * 60000);
    }

    @Test
    public void theNextItemAfterAViewDetachStartsAtItsBeginning() throws Exception {
        play("vod-1");
        controller.seekTo(5 * 60000);
        await(() -> controller.getMediaPlayer().getCurrentPosition() >= 5 * 60000);
        // The player's view goes away once (a rotation, say), then another item is opened.
        view.detachPlayer();
        openPlayer(R.layout.player_media);
        play("vod-7");
        assertEquals(PlayerController.PlayerState.PLAYING, controller.getState());
        // Under a minute: the 5 min position of vod-1 was not carried over to vod-7.
        assertTrue(controller.getMediaPlayer().getCurrentPosition() < 60000);
    }

    @Test
    public void closingThePlayerWhileItHoldsAStreamLockLeavesItDestroyed() throws Exception {
        play("vod-1");
        // Destroyed right after playback starts, while the stream is still held.
        view.destroyPlayer();
        assertEquals(PlayerController.PlayerState.DESTROYED, controller.getState());
    }

    @Test
    public void protectedContentEndsInTheLicenceRefusal() throws Exception {
        play("vod-6");
        assertEquals(MainApp.getAppResources().getString(R.string.no_media_player_error), ShadowToast.getTextOfLatestToast());
        // The item's PlayReady header was read and its licence asked for: the licence server refused it.
        assertTrue(ShadowLog.getLogsForTag(DrmLicenseTask.TAG).stream().anyMatch(log -> log.msg.endsWith("result: ERROR")));
    }

    @Test
    public void theConcurrencyLimitShowsItsMessage() throws Exception {
        for (String device : new String[]{"other-1", "other-2"}) {
            // Two other devices first take streams with anna's token, so the limit is already
            // reached when this device plays.
            HttpURLConnection smil = (HttpURLConnection) new URL(backend.getBaseUrl() + "/streams/vod-2.mp4?format=SMIL&clientId="
                    + device + "&auth=" + token).openConnection();
            assertEquals(200, smil.getResponseCode());
        }
        play("vod-1");
        assertEquals("Number of active players reached. Please wait.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aWrongPinRefusesPlaybackAndTheRightOnePlays() throws Exception {
        Bundle answer = new Bundle();
        // A positive-button answer with a wrong PIN, fed straight to the view as the dialog's
        // result.
        answer.putInt(ParentalPinDialog.responseKey, R.id.button_pozitive);
        answer.putString(ParentalPinDialog.pinKey, "0000");
        view.onResult("ParentalPinDialogView", answer);
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(MainApp.getAppResources().getString(R.string.change_pins_settings_wrong), ShadowToast.getTextOfLatestToast());

        // Cleared so the checks below only see toasts from the right-PIN path.
        ShadowToast.reset();
        play("vod-1");
        answer.putString(ParentalPinDialog.pinKey, "1234");
        view.onResult("ParentalPinDialogView", answer);
        // A fixed second of simulated time (100 rounds of 10 ms) lets any late toast show up
        // before the count is checked.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        await(() -> controller.getState() == PlayerController.PlayerState.PLAYING);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void aLiveChannelPlaysWithTheProgrammesRemainingTime() throws Exception {
        view.destroyPlayer();
        // The programme on now began 10 min ago and ends in 20.
        long now = System.currentTimeMillis();
        // Set on the shared config before the player opens, so the programme's times are already
        // in place when the channel starts.
        PlayerController.getSharedConfig().setStartMillis(now - 600000);
        PlayerController.getSharedConfig().setEndMillis(now + 1200000);
        openPlayer(R.layout.player_program_epg);
        Video channel = new Video();
        // The channel entry is read from the backend feed and parsed by Video itself.
        String feed = read(backend.getBaseUrl() + "/content/feed/?form=cjson&byId=ch-101");
        channel.readJson(new JSONObject(feed).getJSONArray("entries").getJSONObject(0), null);
        view.playMedia(channel, true);
        await(() -> controller.getState() == PlayerController.PlayerState.PLAYING || ShadowToast.getLatestToast() != null);
        assertEquals(PlayerController.PlayerState.PLAYING, controller.getState());

        // A live stream has no duration: the time left is the programme's.
        view.showControlsAndDetails(true, false);
        TextView remaining = view.findViewById(R.id.media_remaining_duration);
        await(() -> remaining.getText().length() > 0);
        // At start 20 min are left, so the text is -20:00, or -19:ss once seconds have passed
        // during the test.
        assertTrue(remaining.getText().toString(), remaining.getText().toString().matches("-(20:00|19:[0-5][0-9])"));
    }

    @Test
    public void anItemNotOfferedInTheCallersCountryShowsTheGeoBlock() throws Exception {
        // vod-5 is the item the backend does not offer in the caller's country; the toast text is
        // compared exactly as written.
        play("vod-5");
        assertEquals("This content is not available at your location. Kindly contact du customer care.", ShadowToast.getTextOfLatestToast());
    }
}
