/*
 * Tests the PlayReady DRM agent that DrmAgentDelegate sets up, under Robolectric, against a local
 * BackendServer that runs for the whole class. Each test first calls initAgent, which writes the
 * device id, client id and key resources into the delegate's static state and then acquires the
 * agent. The content tests write a Smooth Streaming manifest whose protection header sends licence
 * requests to the backend. They open that manifest through DrmContentLoader and inspect the
 * DRMContent it yields. The refusal test passes a handler subclass that records the SOAP fault and
 * the exception, and it expects both to be set by the time acquireLicense returns.
 */
package com.solvodor.duview.player.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.PlayReadySoapError;
import com.obmelia.drmagent.v2.exceptions.MediaRetrievalException;
import com.obmelia.drmagent.v2.utils.PlayReadyDRMLicenseAcquisitionHandler;
import com.solvodor.duview.R;
import com.solvodor.duview.backend.BackendServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DrmAgentDelegateTest {

    /**
     * Shared by every test in the class, so the licence URL put into manifests is read from
     * getBaseUrl rather than written out.
     */
    private static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // start() returns the running server, which is kept here so stopBackend can stop it after
        // the last test.
        backend = new BackendServer(0).start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** As MainApp.initDrm sets the agent up. */
    private static Context initAgent() {
        Context context = RuntimeEnvironment.getApplication();
        // The device's id, which the agent ties its store to.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f1d2c3b4a697887");
        // The client id, RAD resource and key resources are static on the delegate and are all set
        // before acquireAgent, so they are in place when the agent is acquired.
        DrmAgentDelegate.setClientId("EXOPLAYER");
        DrmAgentDelegate.setRadResId(R.raw.inside);
        // An anonymous KeyResources gives the raw resource ids of the PlayReady private key and
        // certificate.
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
        // Called from every test, because Robolectric gives each test a fresh application, and the
        // agent has to be acquired again for it.
        DrmAgentDelegate.acquireAgent(context);
        return context;
    }

    /** A Smooth Streaming manifest whose PlayReady header names the backend's licence server. */
    private static File protectedManifest(Context context) throws Exception {
        // The header's LA_URL points at the backend's rights manager path, so any licence request
        // made for this content goes to the local server.
        String header = "<WRMHEADER xmlns=\"http://schemas.microsoft.com/DRM/2007/03/PlayReadyHeader\" version=\"4.0.0.0\"><DATA>"
                + "<KID>AAECAwQFBgcICQoLDA0ODw==</KID><LA_URL>" + backend.getBaseUrl() + "/playready/rightsmanager.asmx</LA_URL>"
                + "</DATA></WRMHEADER>";
        // The header XML is turned into UTF-16LE bytes and then Base64 with no line breaks, which
        // is the form the ProtectionHeader element carries.
        String protection = Base64.encodeToString(header.getBytes(StandardCharsets.UTF_16LE), Base64.NO_WRAP);
        // The manifest is a file named Manifest inside a film.ism folder under the cache dir; the
        // result of mkdirs is not checked.
        File dir = new File(context.getCacheDir(), "film.ism");
        dir.mkdirs();
        File manifest = new File(dir, "Manifest");
        // Only a Protection element is written, with no stream entries, because the tests read
        // just the DRM header.
        Files.write(manifest.toPath(), ("<SmoothStreamingMedia MajorVersion=\"2\" Duration=\"600000000\"><Protection>"
                + "<ProtectionHeader SystemID=\"9A04F079-9840-4286-AB92-E65BE0885F95\">" + protection + "</ProtectionHeader>"
                + "</Protection></SmoothStreamingMedia>").getBytes(StandardCharsets.UTF_8));
        return manifest;
    }

    @Test
    public void agentStartsWithAStablePlayReadyDeviceId() {
        initAgent();
        // agent is a static field on the delegate that acquireAgent fills.
        UUID id = DrmAgentDelegate.agent.getPlayReadyDeviceID();

        assertNotNull(id);
        assertNotEquals(new UUID(4, 4), id);
        // A second call must return an equal id, so the id stays stable for the agent's life.
        assertEquals(id, DrmAgentDelegate.agent.getPlayReadyDeviceID());
    }

    @Test
    public void protectedContentHasNoRightsUntilALicenceIsInstalled() throws Exception {
        Context context = initAgent();
        DRMContentInfo info = DrmContentLoader.open(context, protectedManifest(context).toURI(), true);
        DRMContent content = info.getDrmContent(context);

        assertTrue(content.isProtected());
        // No licence is requested in this test, so the rights read back as NO_RIGHTS.
        assertEquals(DRMRights.DRMRightsType.NO_RIGHTS, content.getDRMRights().getDRMRightsType());
    }

    @Test
    public void licenceServerRefusalReachesTheHandler() throws Exception {
        Context context = initAgent();
        DRMContent content = DrmContentLoader.open(context, protectedManifest(context).toURI(), true).getDrmContent(context);
        // One-element arrays let the anonymous handler store what it receives, because the locals
        // it captures must be effectively final.
        final PlayReadySoapError[] fault = new PlayReadySoapError[1];
        final Exception[] failure = new Exception[1];

        // The handler is built on the delegate's agent; a refusal from the backend is expected to
        // call both processError with the SOAP fault and error with the exception.
        DrmAgentDelegate.acquireLicense(context, content, "account=1", new PlayReadyDRMLicenseAcquisitionHandler(DrmAgentDelegate.agent) {
            @Override
            protected void processError(PlayReadySoapError error) {
                fault[0] = error;
            }

            @Override
            protected void error(String message, Exception error) {
                failure[0] = error;
            }
        });

        // The fault code and status code are those the backend's SOAP fault carries.
        assertEquals("soap:Server", fault[0].getFaultCode());
        assertEquals("0x8004C600", fault[0].getStatusCode());
        // The exception passed to error must be a MediaRetrievalException that holds
        // IO_HTTP_ERROR.
        assertEquals(DRMError.IO_HTTP_ERROR, ((MediaRetrievalException) failure[0]).getDRMError());
        // A refused request leaves the content with no rights.
        assertEquals(DRMRights.DRMRightsType.NO_RIGHTS, content.getDRMRights().getDRMRightsType());
    }
}
