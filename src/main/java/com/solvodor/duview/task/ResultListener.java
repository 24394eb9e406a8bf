package com.solvodor.duview.task;

/**
 * Callback that receives a Task together with a timeout flag.
 */
public interface ResultListener {
    public void onResult2(Task task, boolean timedOut);
}
