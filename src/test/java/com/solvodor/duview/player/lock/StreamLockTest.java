/*
 * Tests the stream concurrency lock against a BackendRule. smil fetches a media item's SMIL answer
 * for a client id through HttpRequestTask and parses the text with a namespace-aware SAX reader
 * into a SmilParser, which gives the stream src, any error params and a LockInfo. The lock's
 * update and unlock URLs are then called with HttpTask, and lockParams builds each request body
 * from the lock and a sequence token. Each update returns the next token, which the following call
 * has to carry. The second test opens streams from three devices under one session to reach the
 * server's limit.
 */
package com.solvodor.duview.player.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.Sessions;
import com.solvodor.duview.task.HttpRequestTask;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.PayloadType;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.Task;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/** The stream URL and concurrency lock of a SMIL answer, and the lock's heartbeat and unlock, as the player sends them. */
@RunWith(RobolectricTestRunner.class)
public class StreamLockTest {

    @Rule
    public final BackendRule backend = new BackendRule();

    /** The SMIL of a media item for a device, parsed as XmlRequestTask parses it. */
    private SmilParser smil(String id, String clientId, String auth) throws Exception {
        // auth is appended as it stands, so it must be empty or begin with &; clientId names the
        // device the lock is taken for.
        HttpRequestTask request = new HttpRequestTask(backend.listener, "GET",
                backend.getBaseUrl() + "/streams/" + id + ".mp4?format=SMIL&clientId=" + clientId + auth, null, PayloadType.String);
        backend.run(request);
        SmilParser parser = new SmilParser();
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(parser);
        // The reply text is read right away, so backend.run must have finished the request before
        // it returns.
        reader.parse(new InputSource(new StringReader(request.getText())));
        return parser;
    }

    /**
     * The token is a parameter instead of being read from info, because after an update the server
     * expects the new token while info still holds the first one.
     */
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
        assertTrue(smil.getSrc().startsWith(backend.getBaseUrl() + "/streams/vod-1"));
        LockInfo info = smil.getLockInfo();
        // The client id is set by hand to the device that asked, because lockParams sends it from
        // the lock info.
        info.setClientId("device-1");
        assertEquals(60, info.getHeartbeat());

        Task update = backend.run(new HttpTask(backend.listener, UpdateResponse.class, info.getUpdateUrl(), lockParams(info, info.getSequenceToken())));
        // The token returned by the update replaces the SMIL one for every later call.
        String next = ((UpdateResponse) update.getResult()).getPayload().getSequenceToken();
        assertEquals(info.getLockId(), ((UpdateResponse) update.getResult()).getPayload().getLockId());
        assertNotEquals(info.getSequenceToken(), next);

        // The unlock is sent with the newer token; after it, an update with that same token must
        // come back as an error.
        assertTrue(backend.run(new HttpTask(backend.listener, UnlockResponse.class, info.getUnlockUrl(), lockParams(info, next))).isSuccessful());
        assertTrue("an unlocked lock beats no more",
                backend.run(new HttpTask(backend.listener, UpdateResponse.class, info.getUpdateUrl(), lockParams(info, next))).hasError());
    }

    @Test
    public void aThirdDeviceIsRefusedWithTheConcurrencyException() throws Exception {
        // All of the requests below share one session, so they count against the same account.
        String auth = "&auth=" + Sessions.open("anna");
        smil("vod-1", "device-1", auth);
        assertFalse("a device's new stream replaces its own lock", smil("vod-2", "device-1", auth).hasParams());
        // A second device stays under the limit, and its SMIL carries no error params.
        assertFalse(smil("vod-2", "device-2", auth).hasParams());
        // The third device is refused, and the reason comes back as the exception param in the
        // SMIL answer.
        SmilParser refused = smil("vod-3", "device-3", auth);
        assertEquals("ConcurrencyLimitViolationAuth", refused.getParamValue("exception"));
    }
}
