package com.solvodor.duview.task;

import com.solvodor.duview.utils.DebugFlags;

public class TaskImageDownload extends HttpRequestTask {


    /**
     * Copied once when the class loads; later changes to DebugFlags.debugLogging have no effect
     * here.
     */
    public static boolean debugEnabled = DebugFlags.debugLogging;
    public static final String TAG = TaskImageDownload.class.getSimpleName();

    public TaskImageDownload(String url) {
        super("GET", url, null, PayloadType.Byte);
        if(debugEnabled) DebugFlags.logDebugValue(TAG, this, "TaskImageDownload");
    }


}
