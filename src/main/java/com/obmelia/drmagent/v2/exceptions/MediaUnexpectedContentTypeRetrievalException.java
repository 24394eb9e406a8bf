/*
 * Reports a response whose content type was not the expected one: the code is set to 200 and the
 * error to UNEXPECTED_CONTENT_ERROR, and the received type and body are kept so a caller can
 * inspect what came back.
 */
package com.obmelia.drmagent.v2.exceptions;

import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

/** The server answered with a content type the request did not expect. */
public class MediaUnexpectedContentTypeRetrievalException extends MediaRetrievalException {

	private final String mContentType;
	private final byte[] mResponseBody;

	public MediaUnexpectedContentTypeRetrievalException(URL url, String contentType, byte[] responseBody) {
		super(url, 200, "Unexpected content type " + contentType + ": " + url, DRMError.UNEXPECTED_CONTENT_ERROR);
		mContentType = contentType;
		mResponseBody = responseBody;
	}

	public String getContentType() {
		return mContentType;
	}

	public byte[] getResponseBody() {
		return mResponseBody;
	}
}
