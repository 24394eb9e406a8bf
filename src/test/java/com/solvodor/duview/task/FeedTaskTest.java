/*
 * Tests the task layer's feed and image requests against a BackendRule. Tasks are built with the
 * rule's listener and run through backend.run, and then their result, error and cache holder are
 * checked. Cached tasks keep their answer in a file named after the MvpObject2 holder. So the
 * cached-request tests also cover reading that file when the backend is stopped, and skipping it
 * when it is empty. The @Before hook points the static storage and file-load folders at this
 * test's cache directory, and the last tests cover how cancellation is reported and an HTTP 400
 * reply.
 */
package com.solvodor.duview.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.CachedImage;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.Video;

import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DeviceInfo;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;


/** Feed requests of the task layer against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedTaskTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    @Before
    public void useThisTestsFilesFolder() throws Exception {
        // The file cache's folder is kept from the first test's application; each test has its own files folder.
        PutDataToStorageTask.storageDir = FileLoadTask.cacheDir = DeviceInfo.getInstance().getCacheDirectory();
    }

    private static RequestParams feedQuery(String categories) {
        RequestParams params = new RequestParams("1.2", "cjson");
        params.put("byCategories", categories);
        params.put("count", "true");
        return params;
    }

    @Test
    public void httpTaskPagesTheSelectedItems() throws Exception {
        RequestParams params = feedQuery("genre:Kids");
        // A range of 1 to 2 asks for two of the three Kids items: the total stays 3 while the page
        // holds 2.
        params.setRange(1, 2);
        Task task = backend.run(new HttpTask(backend.listener, PagedFeed.class, AppConfig.getInstance().getFeedUrl(), params));

        PagedFeed page = (PagedFeed) task.getResult();
        assertTrue(task.isSuccessful());
        assertEquals(3, page.getTotalResults());
        assertEquals(2, page.itemsPerPage);
    }

    @Test
    public void singleMediaTaskParsesTheItemById() throws Exception {
        MvpObject2 holder = MvpObject2.getOrCreateCached("media.vod-3");
        // The initializer block sets the listener field, because this constructor takes none; the
        // parsed item lands in the holder named media.vod-3.
        Task task = backend.run(new SingleMediaTask("vod-3", "media.vod-3") {{ listener = backend.listener; }});

        assertTrue(task.isSuccessful());
        Video video = holder.getValue();
        assertEquals("vod-3", video.getMediaId());
        assertEquals("Space Cadets", video.getTitle());
        assertTrue(video.hasStandardMedia());
    }

    @Test
    public void a360ItemWithSeveralStreamsKeepsOneToPlay() throws Exception {
        Video video = new Video();
        // Two M3U streams, 1280 and 1920 wide, in a 360 category: readJson must still keep a
        // stream, so hasStandardMedia is true.
        video.readJson(new JSONObject("{\"content\": [{\"width\": 1280, \"format\": \"M3U\", \"url\": \"http://cdn/a.m3u8\"},"
                + " {\"width\": 1920, \"format\": \"M3U\", \"url\": \"http://cdn/b.m3u8\"}], \"thumbnails\": [], \"ratings\": [],"
                + " \"categories\": [{\"name\": \"360/Nature\"}]}"), null);

        assertTrue(video.hasStandardMedia());
    }

    @Test
    public void cachedTaskFiltersSortsAndServesItsFileWhenTheBackendIsGone() throws Exception {
        RequestParams params = feedQuery("free view/Highlights/Recently added");
        // The age rating filter and a descending sort on added date must give vod-7, vod-4, vod-1,
        // in that order.
        params.put("byCustomValue", "{ageRating}{~6}");
        params.setSort("added|desc");
        MvpObject2 holder = MvpObject2.getOrCreateCached("test.recently");
        backend.run(new CachedRequestTask<Video>(backend.listener, Video.class, PagedFeed.class,
                AppConfig.getInstance().getMediaFeedUrl(), params, holder, 60000));

        MvpPage<Video> page = holder.getValue();
        assertEquals(3, page.getSize());
        assertEquals("vod-7", page.getItem(0).getMediaId());
        assertEquals("vod-4", page.getItem(1).getMediaId());
        assertEquals("vod-1", page.getItem(2).getMediaId());

        // The backend is stopped and the holder is cleared, so the value the second run loads can
        // only come from the file the first run wrote.
        backend.stop();
        holder.setValue(null);
        Task fromFile = backend.run(new CachedRequestTask<Video>(backend.listener, Video.class, PagedFeed.class,
                AppConfig.getInstance().getMediaFeedUrl(), params, holder, 60000));
        assertFalse(fromFile.hasError());
        assertEquals(3, ((MvpPage<Video>) holder.getValue()).getSize());
    }

    @Test
    public void cachedTaskGoesToTheBackendWhenItsFileIsEmpty() throws Exception {
        MvpObject2 holder = MvpObject2.getOrCreateCached("test.empty");
        // Makes an empty file under the holder's name; createNewFile must succeed, so no file was
        // there before.
        new File(FileLoadTask.cacheDir).mkdirs();
        assertTrue(new File(FileLoadTask.cacheDir, holder.getName()).createNewFile());
        Task task = backend.run(new CachedRequestTask<Video>(backend.listener, Video.class, PagedFeed.class,
                AppConfig.getInstance().getMediaFeedUrl(), feedQuery("genre:Kids"), holder, 60000));

        // The empty file is not taken as an answer: the task fetches from the backend, and the
        // three Kids items arrive.
        assertFalse(task.hasError());
        assertEquals(3, ((MvpPage<Video>) holder.getValue()).getSize());
    }

    @Test
    public void imageTaskDownloadsThePosterIntoTheMemoryCache() throws Exception {
        // Sets the image cache's space before the download.
        ImageCache.totalSpace = 1_000_000;
        MvpObject2 holder = MvpObject2.getOrCreateCached("media.vod-1");
        backend.run(new SingleMediaTask("vod-1", "media.vod-1") {{ listener = backend.listener; }});
        // The poster URL comes from the media item fetched just above.
        String url = ((Video) holder.getValue()).getPosterThumb().getUrl();

        Task task = backend.run(new ImageCacheTask(backend.listener, url, 60000));

        CachedImage image = (CachedImage) task.getResult();
        assertEquals(8, image.getBitmap().getWidth()); // the 16-pixel poster, decoded at half size
        // The same object is then served from ImageCache for that URL.
        assertSame(image, ImageCache.getImage(url));
    }

    @Test
    public void imageTaskServesTheNewDownloadOverAnExpiredFileOfAnotherSize() throws Exception {
        ImageCache.totalSpace = 1_000_000;
        String url = backend.getBaseUrl() + "/images/vod-2.png";
        // A 4x4 PNG is written where the cache keeps this URL's file, then dated 3,600,000 ms, one
        // hour, back.
        File file = new File(FileLoadTask.cacheDir, AppUtils.getConfigValue(url) + ".bin");
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        assertTrue(file.setLastModified(System.currentTimeMillis() - 3_600_000));

        Task task = backend.run(new ImageCacheTask(backend.listener, url, 60000));

        // The result is the 8-pixel-wide image from the backend, not the 4-pixel file already on
        // disk.
        assertEquals(8, ((CachedImage) task.getResult()).getBitmap().getWidth());
    }

    @Test
    public void onlyANonInterruptingCancelIsReported() throws Exception {
        // Both tasks have empty bodies, so only the way they are cancelled decides what is
        // reported.
        Task interrupted = new Task(backend.listener) { @Override protected void onExecute() { } };
        Task notified = new Task(backend.listener) { @Override protected void onExecute() { } };
        interrupted.execute();
        notified.execute();
        interrupted.cancel(true);
        notified.cancel(false);
        // Sleeps briefly, then runs the queued main-looper work, so any finish report has reached
        // the listener before the checks.
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        // cancel(true) is not reported to the listener; cancel(false) is, and it leaves the task
        // marked cancelled.
        assertFalse(backend.finished.contains(interrupted));
        assertTrue(backend.finished.contains(notified));
        assertTrue(notified.isCancelled());
    }

    @Test
    public void errorReplyReachesTheErrorPath() throws Exception {
        RequestParams params = feedQuery("genre:Movies");
        // A range of first-last is refused: the backend answers 400 with
        // InvalidParameterException.
        params.put("range", "first-last");
        Task task = backend.run(new HttpTask(backend.listener, PagedFeed.class, AppConfig.getInstance().getFeedUrl(), params));

        assertTrue(task.hasError());
        assertFalse(task.isSuccessful());
        // On failure the task's error is the HttpResponse itself, which carries the status and the
        // error type.
        HttpResponse response = (HttpResponse) task.getError();
        assertEquals(400, response.getStatusCode());
        assertEquals("InvalidParameterException", response.getErrorType());
    }
}
