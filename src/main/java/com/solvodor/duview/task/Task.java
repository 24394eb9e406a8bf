package com.solvodor.duview.task;

import android.os.Handler;
import android.os.Looper;

import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.utils.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's background jobs. execute() queues the task on the TaskExecutor pool, where
 * onExecute() does the work and ends with finish() (or fail()). A task may run subtasks through
 * runSubTask(); each one reports back to it through onResult(). The listener hears of the end on
 * the thread that called execute() when that thread has a looper, else on the worker thread. The
 * flag passed with the result tells whether the task was cancelled.
 */
public class Task implements Runnable, ResultListener {

    public static boolean DEBUG = DebugLog.debugLogging;
    public static boolean debug = DebugLog.debugLogging;
    public static boolean debugEnabled = DebugLog.debugLogging;

    protected final String tag = getClass().getSimpleName();
    protected ResultListener listener;
    protected Handler handler;

    private final List<Task> subTasks = new ArrayList<>();
    private volatile TypedValue2 error;
    private volatile boolean cancelled;
    private volatile boolean completed;
    private Object userTag;

    public Task() {
        this(null);
    }

    public Task(ResultListener listener) {
        this.listener = listener;
    }

    /** Queues the task; the result comes back on this thread's looper if it has one. */
    public void execute() {
        Looper looper = Looper.myLooper();
        handler = looper != null ? new Handler(looper) : null;
        completed = false;
        cancelled = false;
        error = null;
        onReset();
        TaskExecutor.getInstance().execute(this);
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        try {
            onExecute();
        } catch (RuntimeException e) {
            DebugLog.logErrorWithException(tag, "::run", e);
            fail(new TypedValue2(TypedValue2.Origin.System, e));
        }
    }

    /** Called by execute() before the task runs (again), to clear what an earlier run left. */
    protected void onReset() {
    }

    /** The work of the task; it ends with finish() or fail(). */
    protected void onExecute() {
        finish();
    }

    /** Runs child on the pool with this task as its listener. */
    protected void runSubTask(Task child) {
        if (child == null || cancelled) {
            return;
        }
        child.listener = this;
        synchronized (subTasks) {
            subTasks.add(child);
        }
        child.execute();
    }

    /** A subtask ended; subclasses that run subtasks take their results here. */
    @Override
    public void onResult(Task task, boolean cancelled) {
        synchronized (subTasks) {
            subTasks.remove(task);
        }
    }

    /** Ends the task; a cancelled task ends unheard (its cancel told the listener, if at all). */
    protected void finish() {
        if (cancelled) {
            completed = true;
            return;
        }
        if (claimCompletion()) {
            taskCompleted();
        }
    }

    /** Marks the task done once; true only for the caller that marked it. */
    private synchronized boolean claimCompletion() {
        if (completed) {
            return false;
        }
        completed = true;
        return true;
    }

    /** Marks the task done and hands it to its listener. */
    protected void taskCompleted() {
        completed = true;
        ResultListener target = listener;
        if (target != null) {
            if (handler != null) {
                handler.post(new ResultNotifier(target, cancelled));
            } else {
                target.onResult(this, cancelled);
            }
        }
    }

    protected void setError(TypedValue2 error) {
        this.error = error;
    }

    protected void fail(TypedValue2 error) {
        setError(error != null ? error : new TypedValue2(TypedValue2.Origin.Processing));
        finish();
    }

    /** A task that, run as a subtask, fails the task running it with this task's error. */
    public Task getFailureTask() {
        return new FailureTask(error);
    }

    /**
     * Cancels the task and its subtasks. An interrupting cancel ends as Canceled, unheard; a
     * non-interrupting one as CanceledWithNotif, so the listener hears of it with the flag set.
     */
    public void cancel(boolean mayInterruptIfRunning) {
        List<Task> children;
        synchronized (subTasks) {
            children = new ArrayList<>(subTasks);
            subTasks.clear();
        }
        for (Task child : children) {
            child.cancel(mayInterruptIfRunning);
        }
        if (mayInterruptIfRunning) {
            TaskExecutor.getInstance().remove(this);
        }
        setStatus(mayInterruptIfRunning ? Status.Canceled : Status.CanceledWithNotif);
    }

    /** How a cancelled task ends. */
    public enum Status { Canceled, CanceledWithNotif }

    protected void setStatus(Status status) {
        cancelled = true;
        onStopped(status == Status.CanceledWithNotif);
        if (status == Status.CanceledWithNotif && claimCompletion()) {
            taskCompleted();
        }
    }

    /** Called when the task is cancelled; deliverResults tells whether its results still count. */
    public void onStopped(boolean deliverResults) {
    }

    public Object getResult() {
        return null;
    }

    /** What the task asked for (a request task's address), for error reports. */
    public Object getRequestData() {
        return null;
    }

    public TypedValue2 getError() {
        return error;
    }

    public String getErrorMessage() {
        return error != null ? error.getDataString() : "";
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isCompleted() {
        return completed;
    }

    /** Neither cancelled nor failed (so far, for a task still running). */
    public boolean isSuccessful() {
        return !cancelled && error == null;
    }

    public Object getTag() {
        return userTag;
    }

    public void setTag(Object tag) {
        this.userTag = tag;
    }

    /** Hands a result to a listener on the handler's thread. */
    protected class ResultNotifier implements Runnable {
        private final ResultListener target;
        private final boolean cancelled;

        public ResultNotifier(ResultListener target, boolean cancelled) {
            this.target = target;
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            target.onResult(Task.this, cancelled);
        }
    }

    private static class FailureTask extends Task {
        private final TypedValue2 failure;

        FailureTask(TypedValue2 failure) {
            this.failure = failure;
        }

        @Override
        protected void onExecute() {
            if (listener instanceof Task) {
                ((Task) listener).fail(failure);
            }
            finish();
        }
    }
}
