package com.solvodor.duview.task;

import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.JsonPersistable;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.utils.DebugLog;

import org.json.JSONObject;

/**
 * GET of url with params, parsed into a new instance of the model class (a JsonPersistable read
 * from the whole reply). With no model class the result is the reply text. A reply that carries a
 * "responseCode" of 400 or more is an error, as an HTTP error status is.
 */
public class HttpTask extends Task {

    public static boolean logEnabled = DebugLog.debugLogging;

    protected String url;
    protected RequestParams params;
    protected BaseRequestTask requestTask;
    private final Class modelClass;
    private Object result;

    public HttpTask(ResultListener listener, Class modelClass, String url, RequestParams params) {
        super(listener);
        this.modelClass = modelClass;
        this.url = url;
        this.params = params;
    }

    /** Hook for subclasses to adjust url and params before the request is made. */
    protected void prepareRequest() {
    }

    @Override
    protected void onExecute() {
        if (logEnabled) {
            DebugLog.logDebugValue(tag, this, "onExecute");
        }
        prepareRequest();
        requestTask = new GetRequestTask(url, params);
        runSubTask(requestTask);
    }

    @Override
    public void onResult(Task task, boolean cancelled) {
        super.onResult(task, cancelled);
        if (task != requestTask || isCancelled()) {
            return;
        }
        if (requestTask.hasError()) {
            fail(requestTask.getError());
            return;
        }
        String text = requestTask.getText();
        try {
            if (isErrorReply(text)) {
                fail(new HttpResponse(text));
                return;
            }
            if (modelClass == null) {
                result = text;
            } else {
                JsonPersistable model = (JsonPersistable) modelClass.newInstance();
                model.readJson(new JSONObject(text), null);
                result = model;
            }
            finish();
        } catch (Exception e) {
            DebugLog.logError(tag, "cannot parse reply of " + url + ": " + e);
            fail(new TypedValue2(TypedValue2.Origin.Parser, e));
        }
    }

    private static boolean isErrorReply(String text) {
        if (!text.contains("responseCode")) {
            return false;
        }
        try {
            return new JSONObject(text).optInt("responseCode", 0) >= 400;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public Object getRequestData() {
        return params != null ? url + params : url;
    }

    @Override
    public Object getResult() {
        return result;
    }
}
