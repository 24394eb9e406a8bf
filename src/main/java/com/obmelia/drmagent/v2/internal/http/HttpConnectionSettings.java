package com.obmelia.drmagent.v2.internal.http;

import com.obmelia.drmagent.v2.internal.DRMAgentUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Opens the agent's HTTP connections with its time-outs, user agent and proxy, and the request's
 * headers and byte range.
 */
public class HttpConnectionSettings {

	/** Whether a server that ignores a range request may answer with the whole body. */
	public boolean rangeFallbackAllowed = true;

	/** One outbound request. */
	public static final class HttpRequest {
		public final URL url;
		public Map<String, List<String>> requestHeaders;
		public InetSocketAddress proxy;
		public long rangeStart;
		public long byteCount;

		public HttpRequest(URL url) {
			this.url = url;
		}
	}

	public HttpURLConnection openConnection(HttpDataRetriever.HttpMethod method, HttpRequest request) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) (request.proxy != null
				? request.url.openConnection(new Proxy(Proxy.Type.HTTP, request.proxy))
				: request.url.openConnection());
		connection.setRequestMethod(method.name());
		connection.setDoOutput(method == HttpDataRetriever.HttpMethod.POST);
		connection.setConnectTimeout(DRMAgentUtils.connectTimeoutSeconds * 1000);
		connection.setReadTimeout(DRMAgentUtils.readTimeoutSeconds * 1000);
		connection.setRequestProperty("User-Agent", DRMAgentUtils.getUserAgent());
		if (request.requestHeaders != null) {
			for (Map.Entry<String, List<String>> header : request.requestHeaders.entrySet()) {
				for (String value : header.getValue()) {
					connection.addRequestProperty(header.getKey(), value);
				}
			}
		}
		if (request.byteCount > 0) {
			connection.setRequestProperty("Range", "bytes=" + request.rangeStart + "-" + (request.rangeStart + request.byteCount - 1));
		}
		return connection;
	}
}
