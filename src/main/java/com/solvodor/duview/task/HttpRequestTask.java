/*
 * Runs one blocking HTTP call on the task's worker thread. onExecute turns getRequestData into a
 * bodiless OkHttp request and sends it through the class-wide client. It stores the status and the
 * body where getStatusCode, getText and getData read them, then calls finish. Call initialize
 * before the first request to use a configured client.
 */
package com.solvodor.duview.task;

import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.utils.DebugLog;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One HTTP request through the app's OkHttpClient (set by initialize at start). The body is read
 * as text or bytes by the payload type. A status of 400 or more sets an HttpResponse error built
 * from the body; a failed connection sets an Http error holding the exception.
 */
public class HttpRequestTask extends BaseRequestTask {

    public static boolean debug = DebugLog.debugLogging;
    public static final String TAG = HttpRequestTask.class.getSimpleName();

    /**
     * Shared by every instance; getClient falls back to a default OkHttpClient if initialize has
     * not run, and a later initialize affects only later requests.
     */
    private static OkHttpClient client;

    private final String method;
    private final String url;
    private final RequestParams params;
    private final PayloadType payloadType;
    private int statusCode;

    public HttpRequestTask(String method, String url, RequestParams params, PayloadType payloadType) {
        this(null, method, url, params, payloadType);
    }

    public HttpRequestTask(ResultListener listener, String method, String url, RequestParams params, PayloadType payloadType) {
        super(listener);
        this.method = method;
        this.url = url;
        this.params = params;
        this.payloadType = payloadType;
    }

    public static synchronized void initialize(OkHttpClient httpClient) {
        client = httpClient;
    }

    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /** The address with its query string. */
    @Override
    public Object getRequestData() {
        // RequestParams prints as "?key=value&..." or as nothing, so "/list" with range 1-10 gives
        // "/list?range=1-10".
        return params != null ? url + params : url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    protected void onExecute() {
        String address = String.valueOf(getRequestData());
        if (debug) {
            DebugLog.logDebug(TAG, method + " " + address);
        }
        // OkHttp throws IllegalArgumentException for a malformed address or for a method such as
        // POST that needs a body, which is why that exception is caught below.
        Request request = new Request.Builder().url(address).method(method, null).build();
        try (Response response = getClient().newCall(request).execute()) {
            statusCode = response.code();
            ResponseBody body = response.body();
            // Only one of data and text is filled; for a Byte payload text stays as the base class
            // left it, so a 400-or-more error then carries that text, not the body.
            if (payloadType == PayloadType.Byte) {
                data = body != null ? body.bytes() : new byte[0];
            } else {
                text = body != null ? body.string() : "";
            }
            if (statusCode >= 400) {
                setError(new HttpResponse(statusCode, text));
            }
        } catch (IOException | IllegalArgumentException e) {
            DebugLog.logError(TAG, "request failed: " + address + " " + e);
            setError(new TypedValue2(TypedValue2.Origin.Http, e));
        }
        // Reached after success, after an error status and after a caught exception, so the
        // listener is told in each of those cases.
        finish();
    }
}
