/*
 * Feeds licence initiator documents to WebInitiator and reads the parsed header, licence URL and
 * custom data back through static getters, so each construction replaces what the previous one
 * left there. A non-null second constructor argument is expected to take the place of the
 * document's custom data. The tests also cover a big-endian UTF-16 document without a byte order
 * mark and a header that has no licence URL.
 */
package com.obmelia.drmagent.v2.internal.webinitiator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class WebInitiatorTest {

    private static final String HEADER = "<WRMHEADER version=\"4.0.0.0\"><DATA><KID>AAECAwQFBgcICQoLDA0ODw==</KID>"
            + "<LA_URL>http://127.0.0.1/playready/rightsmanager.asmx</LA_URL></DATA></WRMHEADER>";

    /**
     * Wraps a header body in an initiator with fixed custom data and encodes the whole document as
     * UTF-8.
     */
    private static byte[] initiator(String body) {
        return ("<PlayReadyInitiator><LicenseAcquisition><Header>" + body + "</Header>"
                + "<CustomData>account=7</CustomData></LicenseAcquisition></PlayReadyInitiator>")
                .getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void readsHeaderLicenceUrlAndCustomData() throws Exception {
        new WebInitiator(initiator(HEADER), null);

        assertEquals(HEADER, WebInitiator.getWrmHeader());
        assertEquals("http://127.0.0.1/playready/rightsmanager.asmx", WebInitiator.getLaUrl());
        assertEquals("account=7", WebInitiator.getCustomData());

        new WebInitiator(initiator(HEADER), "override");
        assertEquals("override", WebInitiator.getCustomData());
    }

    @Test
    public void readsABigEndianUtf16InitiatorWithoutByteOrderMark() throws Exception {
        // The UTF-8 bytes are decoded back to text and re-encoded with Java's UTF_16BE charset,
        // which writes no byte order mark.
        new WebInitiator(new String(initiator(HEADER), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16BE), null);

        assertEquals("http://127.0.0.1/playready/rightsmanager.asmx", WebInitiator.getLaUrl());
    }

    @Test
    public void headerWithoutLicenceUrlIsRefused() throws Exception {
        try {
            new WebInitiator(initiator("<WRMHEADER><DATA></DATA></WRMHEADER>"), null);
            // Reached only if the constructor accepts a header without a licence URL.
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.INVALID_PARAMETER, e.getDRMError());
            assertTrue(e.getMessage().contains("LA_URL"));
        }
    }
}
