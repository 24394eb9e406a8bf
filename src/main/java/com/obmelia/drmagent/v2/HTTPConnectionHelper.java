package com.obmelia.drmagent.v2;

import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Hooks through which an application rewrites the agent's HTTP requests.
 */
public interface HTTPConnectionHelper {

	/** Kinds of request; the native layer numbers them by ordinal. */
	enum RequestType {
		PLAYREADY_LICENSE_ACQUISITION,
		PLAYREADY_LICENSE_ACKNOWLEDGEMENT,
		PLAYREADY_REVOCATION_LIST_RETRIEVAL,
		WMDRM_LICENSE_ACQUISITION,
		CLOCK_SYNCH,
		MEDIA_DESCRIPTOR,
		UNKNOWN;

		public static RequestType getRequestTypeByInteger(int value) {
			return value >= 0 && value < values().length ? values()[value] : UNKNOWN;
		}
	}

	URL rewriteURL(RequestType requestType, URL url);

	void addHeaders(RequestType requestType, URL url, Map<String, List<String>> headers);

	void processHeaders(RequestType requestType, URL url, Map<String, List<String>> headers);

	void setupClient(URLConnection connection, URL url);
}
