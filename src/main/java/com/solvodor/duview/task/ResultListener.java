package com.solvodor.duview.task;

/**
 * Callback that receives a Task together with its cancelled flag.
 */
public interface ResultListener {
    public void onResult(Task task, boolean cancelled);
}
