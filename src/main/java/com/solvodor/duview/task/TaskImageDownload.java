package com.solvodor.duview.task;

import com.solvodor.duview.utils.DebugLog;

public class TaskImageDownload extends HttpRequestTask {


    /**
     * Copied once when the class loads; later changes to DebugLog.debugLogging have no effect
     * here.
     */
    public static boolean debugEnabled = DebugLog.debugLogging;
    public static final String TAG = TaskImageDownload.class.getSimpleName();

    public TaskImageDownload(String url) {
        super("GET", url, null, PayloadType.Byte);
        if(debugEnabled) DebugLog.logDebugValue(TAG, this, "TaskImageDownload");
    }


}
