/*
 * Drives the DRM agent's media player over clear HLS, MP4 and Smooth Streaming content served by
 * one local BackendServer shared by the whole class. Each test first calls initAgent, which sets
 * the device id, client id and key resources and then acquires the agent. It then opens content
 * through DrmAgentDelegate or DrmContentLoader. Each wait idles the Robolectric main looper in a
 * loop with a deadline, so that callbacks posted there can run.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMContentState;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.subtitles.Subtitle;
import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.player.ReleasePlayerTask;
import com.solvodor.duview.player.drm.DRMContentInfo;
import com.solvodor.duview.player.drm.DrmAgentDelegate;
import com.solvodor.duview.player.drm.DrmContentLoader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ExoplayerMediaPlayerTest {

    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Started once for the class and stopped in stopBackend. Every test URL is built from its
        // base URL.
        backend = new BackendServer(0).start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    private static Context initAgent() {
        Context context = RuntimeEnvironment.getApplication();
        // These settings and resources are written before acquireAgent, so they are in place when
        // the agent is obtained.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1d2c3b4a697887");
        DrmAgentDelegate.setClientId("EXOPLAYER");
        DrmAgentDelegate.setRadResId(R.raw.inside);
        // The private key and certificate are supplied from raw resources through this callback
        // object.
        DrmAgentDelegate.keyResources = new DrmAgentDelegate.KeyResources() {
            @Override
            public int getPrivateKeyResId() {
                return R.raw.pr_privatekey;
            }

            @Override
            public int getCertificateResId() {
                return R.raw.pr_certificate;
            }
        };
        DrmAgentDelegate.acquireAgent(context);
        return context;
    }

    /** Prepares the player as the app does (prepareAsync, then the prepared listener). */
    private static MediaPlayer prepared(MediaPlayer player) throws InterruptedException {
        final AtomicBoolean prepared = new AtomicBoolean();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared.set(true);
            }
        });
        player.prepareAsync();
        // A ten-second deadline. The loop idles the main looper so that a prepared callback posted
        // there can run.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!prepared.get() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails the calling test if preparation did not finish in time.
        assertTrue(prepared.get());
        return player;
    }

    @Test
    public void clearStreamPreparesPlaysPausesAndSeeks() throws Exception {
        Context context = initAgent();
        DRMContent content = DrmAgentDelegate.getDrmContent(context, URI.create(backend.getBaseUrl() + "/streams/vod-1/manifest.m3u8"),
                DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.CLEARTEXT);
        // The vod-1 manifest offers two video quality levels.
        assertEquals(2, content.getVideoQualityLevels().size());

        MediaPlayer player = prepared(content.retrieveMediaPlayer(context));
        // 98 minutes is 5,880,000 ms.
        assertEquals(98 * 60 * 1000, player.getDuration());

        player.start();
        assertTrue(player.isPlaying());
        player.pause();
        assertFalse(player.isPlaying());
        player.seekTo(5000);
        // The position is read right after the seek, while the player is paused.
        assertEquals(5000, player.getCurrentPosition());
    }

    @Test
    public void clearMp4PreparesWithTheFilesDuration() throws Exception {
        Context context = initAgent();
        DRMContent content = DrmAgentDelegate.getDrmContent(context, URI.create(backend.getBaseUrl() + "/streams/vod-3/manifest.mp4"),
                DRMContentFormat.MP4, DRMScheme.CLEARTEXT);

        // The expected 24 minutes is 1,440,000 ms.
        assertEquals(24 * 60 * 1000, prepared(content.retrieveMediaPlayer(context)).getDuration());
    }

    @Test(timeout = 20000)
    public void aSynchronousPrepareOfAMissingMp4Fails() throws Exception {
        Context context = initAgent();
        DRMContent content = DrmAgentDelegate.getDrmContent(context, URI.create(backend.getBaseUrl() + "/streams/vod-404/manifest.mp4"),
                DRMContentFormat.MP4, DRMScheme.CLEARTEXT);
        final MediaPlayer player = content.retrieveMediaPlayer(context);
        final AtomicReference<Exception> failure = new AtomicReference<>();
        // prepare blocks, so it runs on its own thread while this thread idles the main looper
        // until that thread ends. The 20 s timeout stops the test if prepare never returns.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    player.prepare();
                } catch (Exception e) {
                    failure.set(e);
                }
            }
        });
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The missing file must surface as an IOException from prepare, captured by the thread. If
        // nothing was captured, the null also fails this assert.
        assertTrue(failure.get() instanceof IOException);
    }

    @Test
    public void aClosedMp4ItemReleasesItsContent() throws Exception {
        Context context = initAgent();
        // Opened through the loader, so a DRMContentInfo exists to hand to ReleasePlayerTask.
        DRMContentInfo info = DrmContentLoader.open(context, URI.create(backend.getBaseUrl() + "/streams/vod-3/manifest.mp4"), false);
        DRMContent content = info.getDrmContent(context);
        MediaPlayer player = prepared(content.retrieveMediaPlayer(context));

        // As the player's release hands the player and its content on when an item closes.
        new ReleasePlayerTask(player, info, null).run();
        // run is called directly, so the release finishes before the state is read.
        assertEquals(DRMContentState.RELEASED, content.getDRMContentState());
    }

    @Test
    public void smoothManifestListsItsQualityLevelsAndAudioTracks() throws Exception {
        Context context = initAgent();
        File manifest = new File(context.getCacheDir(), "Manifest");
        // The manifest is written into the cache dir and opened through its file URI. It declares
        // two video levels and one English audio stream.
        Files.write(manifest.toPath(), ("<SmoothStreamingMedia MajorVersion=\"2\" Duration=\"600000000\">"
                + "<StreamIndex Type=\"video\" Chunks=\"1\" Url=\"QualityLevels({bitrate})/Fragments(video={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"800000\" FourCC=\"H264\" MaxWidth=\"640\" MaxHeight=\"360\"/>"
                + "<QualityLevel Index=\"1\" Bitrate=\"2000000\" FourCC=\"H264\" MaxWidth=\"1280\" MaxHeight=\"720\"/>"
                + "<c t=\"0\" d=\"600000000\"/></StreamIndex>"
                + "<StreamIndex Type=\"audio\" Name=\"english\" Language=\"en\" Chunks=\"1\" Url=\"QualityLevels({bitrate})/Fragments(audio={start time})\">"
                + "<QualityLevel Index=\"0\" Bitrate=\"128000\" FourCC=\"AACL\" SamplingRate=\"48000\" Channels=\"2\"/>"
                + "<c t=\"0\" d=\"600000000\"/></StreamIndex></SmoothStreamingMedia>").getBytes(StandardCharsets.UTF_8));
        DRMContent content = DrmAgentDelegate.getDrmContent(context, manifest.toURI(), DRMContentFormat.SMOOTH_STREAMING,
                DRMScheme.CLEARTEXT);

        List<DRMContent.VideoQualityLevel> levels = content.getVideoQualityLevels();
        assertEquals(2, levels.size());
        // Index 1 in the manifest is the 2000000 bit/s, 1280x720 level, so the list order follows
        // the manifest.
        assertEquals(2000000, levels.get(1).mBitRate);
        assertEquals(720, levels.get(1).mHeight);
        // The audio track's language comes from the StreamIndex Language attribute.
        assertEquals("en", content.getAudioTracks().get(0).mLanguage);
    }

    @Test
    public void selectedSideloadedSubtitlesReachTheTimedTextListener() throws Exception {
        Context context = initAgent();
        DRMContent content = DrmAgentDelegate.getDrmContent(context, URI.create(backend.getBaseUrl() + "/streams/vod-1/manifest.m3u8"),
                DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.CLEARTEXT);
        // A sideloaded SRT track. Its one cue shows Hello from 0 to 30 s, so the cue is due as
        // soon as playback starts.
        DRMContent.SubtitleTrack track = new DRMContent.SubtitleTrack("English", "en", DRMContent.SubtitleTrackType.SUBTITLE, "SRT ");
        byte[] srt = "1\n00:00:00,000 --> 00:00:30,000\nHello\n\n".getBytes(StandardCharsets.UTF_8);
        // Added before the player is made, with the stream and its byte length.
        content.getSideloadedSubtitleManager().addSubtitles(track, new ByteArrayInputStream(srt), srt.length);
        MediaPlayer player = prepared(content.retrieveMediaPlayer(context));
        final AtomicReference<CharSequence> shown = new AtomicReference<>();
        player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
            @Override
            public void onSubtitle(MediaPlayer mp, Subtitle subtitle) {
                shown.set(subtitle.mText);
            }
        });

        // The sideloaded track is listed first among the content's subtitle tracks.
        assertEquals(track, content.getSubtitleTracks().get(0));
        player.setSubtitleTrack(track);
        player.start();
        // Allows up to five seconds for the cue to reach the listener, idling the main looper each
        // round.
        long end = System.nanoTime() + 5_000_000_000L;
        while (shown.get() == null && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Hello", String.valueOf(shown.get()));
    }
}
