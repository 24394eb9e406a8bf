package com.obmelia.drmagent.v2.exceptions;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

/**
 * A request for media or licence data that the server answered with an error.
 */
public class MediaRetrievalException extends DRMAgentException {

	private final URL mUrl;
	private final int mResponseCode;

	public MediaRetrievalException(URL url, int responseCode, String message, DRMError error) {
		super(message, error);
		mUrl = url;
		mResponseCode = responseCode;
	}

	public URL getUrl() {
		return mUrl;
	}

	public int getResponseCode() {
		return mResponseCode;
	}
}
