package com.solvodor.duview.task;

import com.solvodor.duview.utils.DebugLog;

/**
 * A task that fetches one response; its body is kept as text (getText) or as bytes (getData).
 */
public class BaseRequestTask extends Task {

    public static boolean debug = DebugLog.debugLogging;

    protected String text = "";
    protected byte[] data;

    public BaseRequestTask() {
        super();
    }

    public BaseRequestTask(ResultListener listener) {
        super(listener);
    }

    public String getText() {
        return text;
    }

    public byte[] getData() {
        return data;
    }
}
