/*
 * Sends a DRM license request by HTTP POST, reads the server's reply and hands a successful body
 * to the DRM agent to install as an entitlement. acquireLicense drives the whole path: it picks a
 * request type, resolves and rewrites the URL, opens a connection with merged headers, posts the
 * data and branches on the status code. Subclasses follow and shape each step through protected
 * hooks that do nothing by default. A cancel flag is checked before connecting, after the status
 * arrives and before a success body is read. Apart from offline mode, failures go to
 * processResponse(URL, exception) or error instead of reaching the caller.
 */
package com.obmelia.drmagent.v2.utils;

import android.os.Build;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.InstallEntitlementRequest;
import com.obmelia.drmagent.v2.InstallEntitlementResponse;
import com.obmelia.drmagent.v2.exceptions.MediaAuthenticationRequiredRetrievalException;
import com.obmelia.drmagent.v2.exceptions.MediaNotFoundRetrievalException;
import com.obmelia.drmagent.v2.exceptions.MediaRetrievalException;
import com.obmelia.drmagent.v2.exceptions.MediaServerSideRetrievalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Skeleton for a DRM license acquisition handler.
 */
public abstract class AbstractDRMLicenseAcquisitionHandler implements DRMLicenseAcquisitionHandler {

    public static String TAG = AbstractDRMLicenseAcquisitionHandler.class.getSimpleName();

    /** The max buffer size for the HTTP connection */
    private static final int MAX_BUFF_SIZE = 16192;

    /**
     * Supplies the configuration (offline mode, timeouts, user agent, optional connection helper)
     * and installs the downloaded license bytes; set once in the constructor.
     */
    protected DRMAgent mDRMAgent;
    protected DRMScheme mDRMScheme;
    /**
     * Content of the current request, stored by acquireLicense before connecting so hooks can read
     * it; may be null.
     */
    protected DRMContent mDRMContent;

    /**
     * Set by cancel and never cleared in this class, so once set, every later acquireLicense call
     * on this handler stops at its first cancellation check.
     */
    protected boolean mPendingActivationCancelled = false;

    /**
     * When non-null, this URL takes precedence over any URL passed to acquireLicense.
     */
    protected URL mRiURL;

    /**
     * Null means url.openConnection() is used without a proxy.
     */
    protected Proxy mProxy;

    /**
     * Creates a handler that installs downloaded licenses through the given DRM agent
     * for the given DRM scheme.
     *
     * @param drmAgent
     * @param drmScheme
     */
    public AbstractDRMLicenseAcquisitionHandler(DRMAgent drmAgent, DRMScheme drmScheme) {
        Utils.DEFENSE("drmAgent", drmAgent);
        Utils.DEFENSE("drmScheme", drmScheme);

        mDRMAgent = drmAgent;
        mDRMScheme = drmScheme;
    }

    public final DRMScheme getRequiredDRMScheme() {
        return mDRMScheme;
    }

    /**
     * Callback that's executed right before the media license is installed.
     */
    protected void installingLicense() {

    }

    public void setProxy(Proxy proxy) {
        mProxy = proxy;
    }

    /**
     * Converts the text with the platform default charset; a null string throws
     * NullPointerException here, while the byte[] overload simply sends no body.
     */
    public void acquireLicense(DRMContent drmContent, URL riURL, String postData) {
        acquireLicense(drmContent, riURL, postData.getBytes());
    }

    @Override
    public void acquireLicense(DRMContent drmContent, URL url, byte[] postData) {
        // Offline mode is the only failure thrown to the caller; everything after this point is
        // reported through the hooks.
        if (mDRMAgent.getDRMAgentConfiguration().isOfflineMode()) {
            throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
        }

        // Without content the request is treated as PlayReady; with content, any scheme other than
        // PLAYREADY is treated as WMDRM.
        HTTPConnectionHelper.RequestType type = HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACQUISITION;
        if(drmContent != null) {
            type = (drmContent.getDRMScheme() == DRMScheme.PLAYREADY) ?
                    HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACQUISITION : HTTPConnectionHelper.RequestType.WMDRM_LICENSE_ACQUISITION;
        }

        if (mRiURL != null) {
            url = mRiURL;
        }

        // Rewriting happens after the rights issuer override, so the helper always sees the URL
        // that will actually be used.
        url = rewriteURL(type, url);
        setDRMContent(drmContent);
        HttpURLConnection conn = null;
        try {
            // The subclass headers are put over the DRM-specific ones, so a key present in both
            // keeps the addHeaders value. Only the first value of each list is sent: {"X": ["a",
            // "b"]} sends X: a, and a null or empty list sends an empty value.
            conn = generateLicenseConnection(url);
            Map<String, List<String>> headers = new HashMap<String, List<String>>();
            addHeaders(url, type, headers);
            Map<String, List<String>> drmHeaders = retrieveDRMSpecificHeaders();
            drmHeaders.putAll(headers);
            if (mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper() != null) {
                mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().addHeaders(
                        HTTPConnectionHelper.RequestType.PLAYREADY_LICENSE_ACKNOWLEDGEMENT, url, drmHeaders);
            }
            for (Map.Entry<String, List<String>> prop : drmHeaders.entrySet( )) {
                conn.addRequestProperty(prop.getKey(),
                        (prop.getValue() != null && !prop.getValue().isEmpty()) ? prop.getValue().get(0) : "");
            }
            // Checked before any network traffic, so a cancelled handler never connects.
            if(isCancelled()) {
                cancelled();
                return;
            }
            // Elapsed time covers connecting, posting, reading, installing and the hooks, not
            // header preparation.
            long startTime = System.currentTimeMillis();

            if (mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper() != null) {
                // The helper must configure the connection before connect, because request
                // settings cannot be changed once connected.
                mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().setupClient(conn, url);
            }
            conn.connect();
            sendPostData(conn, postData);

            if (mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper() != null) {
                mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().processHeaders(
                        type, url, conn.getHeaderFields());
            }
            int responseCode = conn.getResponseCode();
            if(isCancelled()) {
                cancelled();
                return;
            }

            switch (responseCode) {
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new MediaNotFoundRetrievalException(url);
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new MediaAuthenticationRequiredRetrievalException(url);
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307: {
                    String newUrl = conn.getHeaderField("Location");
                    if (newUrl != null) {
                        acquireLicense(drmContent, new URL(url, newUrl), postData);
                    } else {
                        throw new DRMAgentException("No location header found on 30x redirect", DRMError.IO_HTTP_ERROR);
                    }
                    break;
                }
                case HttpURLConnection.HTTP_INTERNAL_ERROR:
                case HttpURLConnection.HTTP_BAD_GATEWAY:
                case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
                case HttpURLConnection.HTTP_UNAVAILABLE:
                case HttpURLConnection.HTTP_VERSION: {
                    // The error stream body travels with the exception so processResponse can
                    // inspect what the server said.
                    byte[] responseBody = readResponse(conn, true);
                    throw new MediaServerSideRetrievalException(url, responseCode, responseBody);
                }
                case HttpURLConnection.HTTP_OK:
                case HttpURLConnection.HTTP_PARTIAL: {
                    if(isCancelled()) {
                        cancelled();
                        return;
                    }

                    byte[] response = readResponse(conn, false);
                    // Hooks run in order installingLicense, processResponse with the raw bytes,
                    // then installation, so both hooks see the body before the agent does.
                    installingLicense();
                    processResponse(response);

                    // The body is always installed as a PlayReady license response, whichever
                    // request type was chosen above.
                    InstallEntitlementResponse installEntitlementResponse = mDRMAgent.installEntitlement(new InstallEntitlementRequest(InstallEntitlementRequest.InstallEntitlementRequestType.PR_LICENSE_RESPONSE,new ByteArrayInputStream(response)));
                    switch(installEntitlementResponse.getInstallEntitlementResponseType()) {
                        // The acknowledgement buffer is decoded with the default charset and
                        // passed with the request URL before licenseInstalled; result types other
                        // than these two call neither hook.
                        case LICENSE_ACKNOWLEDGEMENT_REQUESTED: {
                            String srcData = new String(installEntitlementResponse.getInstallEntitlementResponseBuffer());
                            licenseAcknowledgementRequested(url, srcData);
                            licenseInstalled();

                            break;
                        }
                        case SUCCESS:
                            licenseInstalled();
                            break;
                        default:
                            break;
                    }
                    // Reports 200 even when the server answered 206.
                    requestComplete(System.currentTimeMillis() - startTime, HttpURLConnection.HTTP_OK);

                    break;
                }
                default:
                    // Any other status, for example 403, ends up here as a generic retrieval
                    // failure.
                    throw new MediaRetrievalException(url, responseCode, "Unhandled response code: " + responseCode,
                            DRMError.IO_HTTP_ERROR);
            }
        } catch (MediaRetrievalException mre) {
            // Exceptions of type MediaRetrievalException go here with the request URL; any other
            // exception, including errors from reading or installing, goes to error with a
            // prefixed message.
            processResponse(url, mre);
        } catch (Exception e){
            String msg = "Error occurred while making license request: " + e.getMessage();
            error(msg, e);
        } finally {
            // Runs on every exit path, including the early returns after cancellation.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    protected HttpURLConnection generateLicenseConnection(URL url) throws IOException {
        if (url == null) {
            throw new IllegalStateException("License URL is null!");
        }
        HttpURLConnection conn = (HttpURLConnection) ((mProxy != null) ? url.openConnection(mProxy) : url.openConnection());
        // Configured timeouts are in seconds and converted to milliseconds, e.g. 30 becomes 30000.
        conn.setConnectTimeout(mDRMAgent.getDRMAgentConfiguration().getHttpConnectionTimeout() * 1000); // in ms
        conn.setReadTimeout(mDRMAgent.getDRMAgentConfiguration().getHttpConnectionDataTimeout() * 1000); // in ms
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Automatic redirects are off so that 30x codes reach the switch, where the request is
        // re-posted with its body.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("User-Agent", mDRMAgent.getDRMAgentConfiguration().getUserAgent());
        return conn;
    }

    /**
     * A null connection or null data sends nothing; the stream is closed even when writing fails.
     */
    protected static void sendPostData(HttpURLConnection conn, byte[] data) throws IOException {
        if(conn != null && data != null) {
            OutputStream os = null;
            try {
                os = conn.getOutputStream();
                os.write(data);
                os.flush();
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        }
    }


    /**
     * Default empty implementation.
     */
    protected Map<String, List<String>> retrieveDRMSpecificHeaders() {
        // acquireLicense calls putAll on the returned map to merge in other headers.
        return Collections.<String, List<String>>emptyMap();
    }

    /**
     * Called when notification has been received to acknowledge a license.
     */
    protected void licenseAcknowledgementRequested(URL url, String message) {

    }

    protected void licenseAcknowledged() {
    }

    protected URL rewriteURL(HTTPConnectionHelper.RequestType type, URL url) {
        if (mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper() != null) {
            return mDRMAgent.getDRMAgentConfiguration().getHttpConnectionHelper().rewriteURL(type, url);
        }
        return url;
    }

    protected void addHeaders(URL url, HTTPConnectionHelper.RequestType type, Map<String, List<String>> headers) {
        // by default do nothing
    }

    /**
     * This may be overriden by subclasses that want to do anything.
     *
     * @param bytes response from server
     */
    protected void processResponse(byte[] bytes) {
        // By default, do nothing.
    }

    /**
     * Public hook that receives every status failure thrown as a MediaRetrievalException, together
     * with the URL it came from.
     */
    public void processResponse(URL requestUri, MediaRetrievalException exception) {
        // By default, do nothing.
    }


    protected boolean isCancelled() {
        return mPendingActivationCancelled;
    }

    protected void cancelled() {

    }

    /**
     * Only sets the flag; the running request notices it at its next isCancelled check.
     */
    protected void cancel() {
        mPendingActivationCancelled = true;
    }

    public void licenseInstalled() {
        // will be called when the license is successfully installed
    }

    protected void error(String msg, Exception e) {

    }

    protected void requestComplete(long responseTime, int responseCode) {

    }

    public void setRightsIssuerURL(URL riURL) {
        mRiURL = riURL;
    }

    private void setDRMContent(DRMContent drmContent) {
        mDRMContent = drmContent;
    }

    /**
     * Without Content-Length the expected length is MAX_BUFF_SIZE and any size is accepted. The
     * buffer is sized from the header but capped: 500 gives a 500-byte buffer, 100000 or 0 gives
     * MAX_BUFF_SIZE. A non-numeric header throws NumberFormatException before the stream is
     * opened.
     */
    static byte[] readResponse(HttpURLConnection conn, boolean isError) throws IOException {
        String contentLength = conn.getHeaderField("Content-Length");
        int length;
        if (contentLength == null) {
            length = MAX_BUFF_SIZE;
        } else {
            length = Integer.parseInt(contentLength);
        }
        // Initialized the output/input streams
        int initialSize = (length > 0 && length < MAX_BUFF_SIZE) ? length : MAX_BUFF_SIZE;
        ByteArrayOutputStream output = new ByteArrayOutputStream(initialSize);
        byte[] buffer = new byte[initialSize];
        int read = 0;
        long readTotal = 0;
        InputStream is = isError ? conn.getErrorStream() : conn.getInputStream();
        // A missing stream, for instance an error response with no body, yields an empty array
        // rather than an exception.
        if (is == null) {
            return new byte[0];
        }
        try {
            // Loop through the stream reading a buffer full at a time
            while ((read = is.read(buffer, 0, buffer.length)) != -1) {
                output.write(buffer, 0, read);
                readTotal += read;
                // Interruption is checked after each chunk, so a stopped thread ends the download
                // without reading the rest.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Interrupted after " + readTotal + " byte(s)");
                }
            }
            // Validate Size
            if (length == MAX_BUFF_SIZE || readTotal == length || (readTotal > length && Build.VERSION.SDK_INT <= 16)) {
                return output.toByteArray();
            }
            throw new IOException("Read too few bytes: read " + readTotal + " but expected " + length);
        } catch (Exception e) {
            // Every failure inside the loop, including the size check and interruption, is
            // rethrown as a DRMAgentException with IO_HTTP_ERROR.
            throw new DRMAgentException("Error while copying stream: " + e.getMessage(), DRMError.IO_HTTP_ERROR);
        } finally {
            output.flush();
            output.close();
            is.close();
        }
    }
}
