/*
 * Wraps a server failure as IO_HTTP_ERROR with the caller's code, for example 503, in both the
 * message and getResponseCode, and keeps the body bytes as passed.
 */
package com.obmelia.drmagent.v2.exceptions;

import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

/** The server failed (5xx); keeps the body it answered with. */
public class MediaServerSideRetrievalException extends MediaRetrievalException {

	private final byte[] mResponseBody;

	public MediaServerSideRetrievalException(URL url, int responseCode, byte[] responseBody) {
		super(url, responseCode, "Server side error " + responseCode + ": " + url, DRMError.IO_HTTP_ERROR);
		mResponseBody = responseBody;
	}

	public byte[] getResponseBody() {
		return mResponseBody;
	}
}
