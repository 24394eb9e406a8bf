/*
 * A singleton task whose worker polls AppUtils.isNetworkAvailable every 2 seconds until it returns
 * true, then notifies the registered listeners and clears the list. Listeners are held through
 * weak references, so one with no other references may be collected and skipped. execute and
 * taskCompleted share the executed flag under one lock. Calls to execute during a wait start no
 * second wait, and taskCompleted resets the flag so the next execute begins a new cycle.
 */
package com.solvodor.duview.utils;

import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * task waits until device is connected to the internet, checking every 2 seconds
 */
public class InternetWaitTask extends Task {
    private static InternetWaitTask instance;
    /**
     * Weak references, so that registering does not keep a listener alive.
     */
    private ArrayList<WeakReference<ResultListener>> listeners;
    private ReentrantLock lock;
    /**
     * True from the first execute of a cycle until taskCompleted. It blocks overlapping runs.
     */
    private Boolean executed;

    public synchronized static InternetWaitTask getInstance() {
        if (instance == null) {
            instance = new InternetWaitTask();
        }
        return instance;
    }

    private InternetWaitTask() {
        executed = false;
        lock = new TaggedLock();
        listeners = new ArrayList<>();
    }

    /**
     * adds listener to the wait list and also run the task
     *
     * @param listener listener
     */
    public static void addListenerAndRun(ResultListener listener) {
        // A listener added while a wait is running joins that wait. Otherwise this call starts a
        // new one.
        getInstance().addListener(listener).execute();
    }

    /**
     * execute this task
     */
    @Override
    public void execute() {
        DebugLog.logDebug(tag, "::LOCK execute locking");
        lock.lock();
        try {
            DebugLog.logDebug(tag, "::LOCK execute locked");
            // Only the first execute in a cycle reaches super.execute. Later calls return without
            // waiting.
            if (!executed) {
                super.execute();
                executed = true;
            }
        } finally {
            DebugLog.logDebug(tag, "::LOCK execute unlocking");
            lock.unlock();
            DebugLog.logDebug(tag, "::LOCK execute unlocked");
        }
    }


    /**
     * add listener to the wait list
     *
     * @param listener listener
     * @return this
     */
    public InternetWaitTask addListener(ResultListener listener) {
        DebugLog.logDebug(tag, "::LOCK addListener locking");
        lock.lock();
        try {
            DebugLog.logDebug(tag, "::LOCK addListener locked");
            Boolean found = false;
            for (WeakReference<ResultListener> listenerContainer : listeners) {
                ResultListener listenerLocal = listenerContainer.get();
                // Matches by equals, or by identity, which also lets null match a reference that
                // has been collected. Cleared references are never pruned here.
                if (listenerLocal != null && listenerLocal.equals(listener) || listenerLocal == listener) {
                    found = true;
                }
            }
            if (!found) {
                WeakReference<ResultListener> container = new WeakReference<>(listener);
                listeners.add(container);
            }
            DebugLog.logDebug(tag, "::LOCK addListener unlocking");
        } finally {
            lock.unlock();
            DebugLog.logDebug(tag, "::LOCK addListener unlocked");
        }

        // Returns the singleton, which is the same object as this.
        return instance;
    }

    @Override
    protected void onExecute() {

        DebugLog.logDebug(tag, "::onExecute started testing for internet");
        // An interrupt is logged and polling continues, so only network availability ends the
        // loop.
        while (!AppUtils.isNetworkAvailable()) {
            DebugLog.logDebug(tag, "::onExecute no internet yet");
            try {
                Thread.currentThread().sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        DebugLog.logDebug(tag, "::onExecute Internet connected, complete task");
        taskCompleted();
    }


    /**
     * notifies all waiting listeners and clears the wait list
     */
    @Override
    protected void taskCompleted() {
        super.taskCompleted();


        DebugLog.logDebug(tag, "::LOCK taskCompleted locking");
        lock.lock();
        try {
            DebugLog.logDebug(tag, "::LOCK addListener locked");
            //notify listeners
            for (WeakReference<ResultListener> listenerContainer : listeners) {
                ResultListener listener = listenerContainer.get();
                if (listener != null) {
                    // With a handler, the result is posted as a ResultNotifier. Without one,
                    // onResult runs directly on the thread that completed the task. Every listener
                    // receives false.
                    if (handler != null)
                        handler.post(new ResultNotifier(listener, false));
                    else
                        listener.onResult(this, false);
                }
            }
            // Clearing the list and the flag under the lock means a listener added afterwards
            // waits for the next cycle.
            listeners.clear();
            executed = false;
            DebugLog.logDebug(tag, "::LOCK taskCompleted unlocking");
        } finally {
            lock.unlock();
            DebugLog.logDebug(tag, "::LOCK addListener unlocked");
        }
    }


}
