package com.solvodor.duview.player.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.task.HttpRequestTask;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.PayloadType;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/** The stream URL and concurrency lock of a SMIL answer, and the lock's heartbeat and unlock, as the player sends them. */
@RunWith(RobolectricTestRunner.class)
public class StreamLockTest {

    private BackendServer server;
    private final List<Task> finished = new ArrayList<>();
    private final ResultListener listener = (task, cancelled) -> finished.add(task);

    @Before
    public void startBackend() throws Exception {
        server = new BackendServer(0).start();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    private Task run(Task task) throws InterruptedException {
        task.execute();
        for (int i = 0; i < 500 && !finished.contains(task); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("task finished", finished.contains(task));
        return task;
    }

    /** The SMIL of a media item for a device, parsed as XmlRequestTask parses it. */
    private SmilParser smil(String id, String clientId, String auth) throws Exception {
        HttpRequestTask request = new HttpRequestTask(listener, "GET",
                server.getBaseUrl() + "/streams/" + id + ".mp4?format=SMIL&clientId=" + clientId + auth, null, PayloadType.String);
        run(request);
        SmilParser parser = new SmilParser();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader(request.getText())));
        return parser;
    }

    private RequestParams lockParams(LockInfo info, String sequenceToken) {
        RequestParams params = new RequestParams("1.0", "json");
        params.put("_clientId", info.getClientId());
        params.put("_id", info.getLockId());
        params.put("_sequenceToken", sequenceToken);
        params.put("_encryptedLock", info.getLockEncr());
        return params;
    }

    @Test
    public void smilGivesTheStreamAndALockThatBeatsAndUnlocks() throws Exception {
        SmilParser smil = smil("vod-1", "device-1", "");
        assertFalse(smil.hasParams());
        assertTrue(smil.getSrc().startsWith(server.getBaseUrl() + "/streams/vod-1"));
        LockInfo info = smil.getLockInfo();
        info.setClientId("device-1");
        assertEquals(60, info.getHeartbeat());

        Task update = run(new HttpTask(listener, UpdateResponse.class, info.getUpdateUrl(), lockParams(info, info.getSequenceToken())));
        String next = ((UpdateResponse) update.getResult()).getPayload().getSequenceToken();
        assertEquals(info.getLockId(), ((UpdateResponse) update.getResult()).getPayload().getLockId());
        assertNotEquals(info.getSequenceToken(), next);

        assertTrue(run(new HttpTask(listener, UnlockResponse.class, info.getUnlockUrl(), lockParams(info, next))).isSuccessful());
        assertTrue("an unlocked lock beats no more",
                run(new HttpTask(listener, UpdateResponse.class, info.getUpdateUrl(), lockParams(info, next))).hasError());
    }

    @Test
    public void aThirdDeviceIsRefusedWithTheConcurrencyException() throws Exception {
        String auth = "&auth=" + Sessions.open("anna");
        smil("vod-1", "device-1", auth);
        assertFalse("a device's new stream replaces its own lock", smil("vod-2", "device-1", auth).hasParams());
        assertFalse(smil("vod-2", "device-2", auth).hasParams());
        SmilParser refused = smil("vod-3", "device-3", auth);
        assertEquals("ConcurrencyLimitViolationAuth", refused.getParamValue("exception"));
    }
}
