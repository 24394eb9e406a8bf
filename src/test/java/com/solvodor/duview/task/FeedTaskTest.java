package com.solvodor.duview.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.CachedImage;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.Video;

import com.solvodor.duview.utils.DeviceInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Feed requests of the task layer against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedTaskTest {

    private BackendServer server;
    private final List<Task> finished = new ArrayList<>();
    private final ResultListener listener = (task, cancelled) -> finished.add(task);

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.getBaseUrl());
        // The file cache's folder is kept from the first test's application; each test has its own files folder.
        PutDataToStorageTask.storageDir = FileLoadTask.cacheDir = DeviceInfo.getInstance().getCacheDirectory();
    }

    @After
    public void stopBackend() {
        server.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    /** Runs the task and lets the main looper deliver its result. */
    private Task run(Task task) throws InterruptedException {
        task.execute();
        for (int i = 0; i < 500 && !finished.contains(task); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("task finished", finished.contains(task));
        return task;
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
        params.setRange(1, 2);
        Task task = run(new HttpTask(listener, PagedFeed.class, AppConfig.getInstance().getFeedUrl(), params));

        PagedFeed page = (PagedFeed) task.getResult();
        assertTrue(task.isSuccessful());
        assertEquals(3, page.getTotalResults());
        assertEquals(2, page.itemsPerPage);
    }

    @Test
    public void singleMediaTaskParsesTheItemById() throws Exception {
        MvpObject2 holder = MvpObject2.getOrCreateCached("media.vod-3");
        Task task = run(new SingleMediaTask("vod-3", "media.vod-3") {{ listener = FeedTaskTest.this.listener; }});

        assertTrue(task.isSuccessful());
        Video video = holder.getValue();
        assertEquals("vod-3", video.getMediaId());
        assertEquals("Space Cadets", video.getTitle());
        assertTrue(video.hasStandardMedia());
    }

    @Test
    public void cachedTaskFiltersSortsAndServesItsFileWhenTheBackendIsGone() throws Exception {
        RequestParams params = feedQuery("free view/Highlights/Recently added");
        params.put("byCustomValue", "{ageRating}{~6}");
        params.setSort("added|desc");
        MvpObject2 holder = MvpObject2.getOrCreateCached("test.recently");
        run(new CachedRequestTask<Video>(listener, Video.class, PagedFeed.class,
                AppConfig.getInstance().getMediaFeedUrl(), params, holder, 60000));

        MvpPage<Video> page = holder.getValue();
        assertEquals(3, page.getSize());
        assertEquals("vod-7", page.getItem(0).getMediaId());
        assertEquals("vod-4", page.getItem(1).getMediaId());
        assertEquals("vod-1", page.getItem(2).getMediaId());

        server.stop();
        holder.setValue(null);
        Task fromFile = run(new CachedRequestTask<Video>(listener, Video.class, PagedFeed.class,
                AppConfig.getInstance().getMediaFeedUrl(), params, holder, 60000));
        assertFalse(fromFile.hasError());
        assertEquals(3, ((MvpPage<Video>) holder.getValue()).getSize());
    }

    @Test
    public void imageTaskDownloadsThePosterIntoTheMemoryCache() throws Exception {
        ImageCache.totalSpace = 1_000_000;
        MvpObject2 holder = MvpObject2.getOrCreateCached("media.vod-1");
        run(new SingleMediaTask("vod-1", "media.vod-1") {{ listener = FeedTaskTest.this.listener; }});
        String url = ((Video) holder.getValue()).getPosterThumb().getUrl();

        Task task = run(new ImageCacheTask(listener, url, 60000));

        CachedImage image = (CachedImage) task.getResult();
        assertEquals(8, image.getBitmap().getWidth()); // the 16-pixel poster, decoded at half size
        assertSame(image, ImageCache.getImage(url));
    }

    @Test
    public void onlyANonInterruptingCancelIsReported() throws Exception {
        Task interrupted = new Task(listener) { @Override protected void onExecute() { } };
        Task notified = new Task(listener) { @Override protected void onExecute() { } };
        interrupted.execute();
        notified.execute();
        interrupted.cancel(true);
        notified.cancel(false);
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(finished.contains(interrupted));
        assertTrue(finished.contains(notified));
        assertTrue(notified.isCancelled());
    }

    @Test
    public void errorReplyReachesTheErrorPath() throws Exception {
        RequestParams params = feedQuery("genre:Movies");
        params.put("range", "first-last");
        Task task = run(new HttpTask(listener, PagedFeed.class, AppConfig.getInstance().getFeedUrl(), params));

        assertTrue(task.hasError());
        assertFalse(task.isSuccessful());
        HttpResponse response = (HttpResponse) task.getError();
        assertEquals(400, response.getStatusCode());
        assertEquals("InvalidParameterException", response.getErrorType());
    }
}
