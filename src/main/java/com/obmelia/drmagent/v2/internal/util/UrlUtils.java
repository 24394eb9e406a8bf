package com.obmelia.drmagent.v2.internal.util;

import com.obmelia.drmagent.v2.internal.DRMAgentUtils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;

/**
 * Provides util for the creation of URL
 */
public final class UrlUtils {

    /**
     * @param baseURL       the base URL
     * @param urlParameters the list of parameters to add to the base URL
     * @return returns the new URL with the passed parameters
     */
    public static String buildUrl(final URL baseURL, final List<UrlParameter> urlParameters) {
        DRMAgentUtils.checkNotNull("baseURL", baseURL);
        DRMAgentUtils.checkNotNull("urlParameters", urlParameters);

        // An empty list returns the URL unchanged, with no '?' appended.
        if (urlParameters.size() == 0) {
            return baseURL.toString();
        }

        StringBuffer finalURL = new StringBuffer(baseURL.toString());

        if (baseURL.getQuery() == null) {
            finalURL.append('?');
        } else {
            finalURL.append('&');
        }

        StringBuffer parameters = new StringBuffer();

        Iterator<UrlParameter> iterator = urlParameters.iterator();
        while (iterator.hasNext()) {
            UrlParameter parameter = iterator.next();
            parameters.append(parameter.getName());
            parameters.append('=');
            // Names and values are appended as given, without URL encoding, so callers must pass
            // text that is already encoded.
            parameters.append(parameter.getValue());
            if (iterator.hasNext()) {
                parameters.append('&');
            }
        }

        finalURL.append(parameters.toString());

        return finalURL.toString();
    }

    /**
     * Decode an URL component string.
     *
     * @param string the URL component to decode
     * @return the unescaped value of the specified url component or null if UTF-8 is unsupported
     */
    public static String decodeUrlComponent(String string) {
        DRMAgentUtils.checkNotNull("string", string);

        String decoded;
        try {
            // URLDecoder also turns '+' into a space, as in form-encoded text.
            decoded = URLDecoder.decode(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            // Returns null instead of throwing; UTF-8 is a charset every Java platform is required
            // to support.
            decoded = null;
        }

        return decoded;
    }

    /**
     * @param uri a valid URI
     * @return for file URIs a string built from scheme, host, port and path only, otherwise
     * the result of uri.toString()
     */
    public static String toBaseString(URI uri) {
        String base;

        // Only scheme, host, port and path are kept, so any query, fragment or user info is
        // dropped.
        if (DRMAgentUtils.isFileUri(uri)) {
            StringBuilder b = new StringBuilder(uri.getScheme());
            b.append("://");
            // host if it exists
            if (uri.getHost() != null) {
                b.append(uri.getHost());
            }
            // add port if any
            if (uri.getPort() != -1)  {
                b.append(":");
                b.append(uri.getPort());
            }

            // Path
            b.append(uri.getPath());

            base = b.toString();
        } else {
            base = uri.toString();
        }

        return base;
    }

    /**
     *
     * A simple POJO class for holding URL parameters
     *
     */
    public final static class UrlParameter {

        /**
         * Constructor
         *
         * @param name the parameter name
         * @param value the parameter value
         */
        public UrlParameter(String name, String value) {
            // Both parts are rejected when null and cannot be changed later, so the null branches
            // in equals and hashCode never apply to instances built here.
            DRMAgentUtils.checkNotNull("name", name);
            DRMAgentUtils.checkNotNull("value", value);

            this.name = name;
            this.value = value;
        }

        /**
         * @return the name of the URL parameter
         */
        public final String getName() {
            return name;
        }

        /**
         * @return the value of the URL parameter
         */
        public final String getValue() {
            return value;
        }

        /**
         * @return a prettyfied String describing this instance
         */
        @Override
        public final String toString() {
            return "URLParameter{_name='" + name + "', _value='" + value + "'}";
        }

        /**
         * @param o the object to compare with
         * @return true if the 2 objects are equal
         */
        @Override
        public final boolean equals(Object o) {
            boolean ret = true;
            if (this != o) {
                if (!(o instanceof UrlParameter)) {
                    ret = false;
                } else {
                    UrlParameter parameter = (UrlParameter) o;
                    if (name != null ? !name.equals(parameter.name) : parameter.name != null) {
                        ret = false;
                    } else if (value != null ? !value.equals(parameter.value) : parameter.value != null) {
                        ret = false;
                    }
                }
            }
            return ret;
        }

        /**
         * @return the hashcode for this object
         */
        @Override
        public final int hashCode() {
            // Matches equals: the same name and value always give the same hash.
            return 31 * (name != null ? name.hashCode() : 0) + (value != null ? value.hashCode() : 0);
        }


        // Fields
        private String name;
        private String value;
    }

}
