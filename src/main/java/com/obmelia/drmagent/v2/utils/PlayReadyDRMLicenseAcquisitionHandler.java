package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.PlayReadySoapError;
import com.obmelia.drmagent.v2.exceptions.MediaRetrievalException;
import com.obmelia.drmagent.v2.exceptions.MediaServerSideRetrievalException;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Licence acquisition with a PlayReady licence server: the challenge goes out as a SOAP
 * AcquireLicense request, a SOAP fault in the answer is parsed into a {@link PlayReadySoapError},
 * and a requested licence acknowledgement is sent back to the server.
 */
public class PlayReadyDRMLicenseAcquisitionHandler extends AbstractDRMLicenseAcquisitionHandler {

	private static final String SOAP_ACTION_ACQUIRE = "\"http://schemas.microsoft.com/DRM/2007/03/protocols/AcquireLicense\"";
	private static final String SOAP_ACTION_ACKNOWLEDGE = "\"http://schemas.microsoft.com/DRM/2007/03/protocols/AcknowledgeLicense\"";

	private boolean mAcknowledgeLicenseAsynchronously;

	public PlayReadyDRMLicenseAcquisitionHandler(DRMAgent drmAgent) {
		super(drmAgent, DRMScheme.PLAYREADY);
	}

	/** Whether a requested licence acknowledgement is sent on its own thread. */
	public void setAcknowledgeLicenseAsynchronously(boolean asynchronously) {
		mAcknowledgeLicenseAsynchronously = asynchronously;
	}

	/** Hears of the SOAP fault a licence server answered with. */
	protected void processError(PlayReadySoapError error) {
	}

	@Override
	protected Map<String, List<String>> retrieveDRMSpecificHeaders() {
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("Content-Type", Collections.singletonList("text/xml; charset=utf-8"));
		headers.put("SOAPAction", Collections.singletonList(SOAP_ACTION_ACQUIRE));
		return headers;
	}

	/** A refusal of the licence server: its SOAP fault goes to processError, then the acquisition fails. */
	@Override
	public void processResponse(URL requestUri, MediaRetrievalException exception) {
		if (exception instanceof MediaServerSideRetrievalException
				&& ((MediaServerSideRetrievalException) exception).getResponseBody() != null) {
			byte[] body = ((MediaServerSideRetrievalException) exception).getResponseBody();
			PlayReadySoapError soapError = new PlayReadySoapError(new String(body, StandardCharsets.UTF_8));
			processError(soapError);
			error("Licence server refused the request: " + soapError.getFaultString(), exception);
		} else {
			error("Licence request failed: " + exception.getMessage(), exception);
		}
	}

	/** Sends the acknowledgement the installed licence asks for to the licence server. */
	@Override
	protected void licenseAcknowledgementRequested(final URL url, final String message) {
		Runnable acknowledgement = new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = generateLicenseConnection(url);
					conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
					conn.setRequestProperty("SOAPAction", SOAP_ACTION_ACKNOWLEDGE);
					sendPostData(conn, message.getBytes(StandardCharsets.UTF_8));
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						licenseAcknowledged();
					} else {
						byte[] body = readResponse(conn, true);
						processError(new PlayReadySoapError(new String(body, StandardCharsets.UTF_8)));
						error("Licence acknowledgement refused: " + conn.getResponseCode(), null);
					}
				} catch (Exception e) {
					error("Licence acknowledgement failed: " + e.getMessage(), e);
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		};
		if (mAcknowledgeLicenseAsynchronously) {
			new Thread(acknowledgement, "LicenseAcknowledgement").start();
		} else {
			acknowledgement.run();
		}
	}
}
