package com.solvodor.duview.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An error reply of the backend: its status code, error type and message, read from the reply
 * body ({"responseCode":404,"isException":true,"title":"...","description":"..."}) or given by
 * the HTTP status. The value's data is the error message (the whole body when it isn't such JSON).
 */
public class HttpResponse extends TypedValue2 {

    private int statusCode;
    private String errorType = "";
    private String errorMessage = "";
    private boolean handled;

    public HttpResponse() {
        super(Origin.Http);
    }

    public HttpResponse(String body) {
        super(Origin.Http, body);
        try {
            readJson(new JSONObject(body), null);
        } catch (JSONException | RuntimeException e) {
            errorMessage = body != null ? body : "";
        }
        setData(errorMessage);
    }

    public HttpResponse(int statusCode, String body) {
        this(body);
        if (this.statusCode == 0) {
            this.statusCode = statusCode;
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isError() {
        return statusCode >= 400;
    }

    /** Whether a screen already dealt with this error. */
    public boolean isHandled() {
        return handled;
    }

    public void readJson(JSONObject json, String key) throws JSONException {
        JSONObject root = key != null && json.has(key) ? json.getJSONObject(key) : json;
        statusCode = root.optInt("responseCode", statusCode);
        errorType = root.optString("title", errorType);
        errorMessage = root.optString("description", errorMessage);
    }

    @Override
    public String toString() {
        return "HTTP " + statusCode + " " + errorType + ": " + errorMessage;
    }
}
