package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.HTTPConnectionHelper;

import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

/**
 * Default helper that leaves URLs, headers and connections unchanged.
 */
public class HTTPConnectionHelperImpl implements HTTPConnectionHelper {

    public static final String TAG = "HTTPConnectionHelperImpl";

    @Override
    public URL rewriteURL(final RequestType requestType, final URL url) {
        return url;
    }

    @Override
    public void addHeaders(final RequestType requestType, final URL url, final Map<String, List<String>> headers) {
        // do nothing by default
    }

    @Override
    public void processHeaders(final RequestType requestType, final URL url, final Map<String, List<String>> headers) {
        // do nothing by default
    }

    @Override
    public void setupClient(final URLConnection connection, final URL url) {
        // do nothing by default
    }
}
