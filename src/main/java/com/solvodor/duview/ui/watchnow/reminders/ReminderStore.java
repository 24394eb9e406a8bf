/*
 * Keeps the user's reminders in insertion order, with a parallel list of their keys for lookup,
 * and notifies Observers on every change. By default, construction starts a ReminderTask refresh
 * that reports back to the store. fetchOrRequest starts another refresh once the last fetch is a
 * minute old and none is running, parking the caller's listener. When the GET result reaches
 * onResult, it clears the fetching flag and calls each parked listener. Data methods are
 * synchronized on the store, and lastFetchTime changes only through markFetched.
 */
package com.solvodor.duview.ui.watchnow.reminders;

import android.net.Uri;

import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;

public class ReminderStore extends Observable implements ResultListener{

    /**
     * Stays 0 until markFetched, so a new store counts as stale at once.
     */
    public long lastFetchTime;
    private ArrayList<Reminder> reminders;
    /**
     * keys.get(i) is the key of reminders.get(i); count tracks their common size.
     */
    private ArrayList<String> keys;
    private int count = 0;
    /**
     * Listeners are held weakly; one that is collected while waiting is skipped.
     */
    private HashMap<String, WeakReference<ResultListener>> pendingCallbacks = new HashMap<String, WeakReference<ResultListener>>();
    //if we are fetching data, we don't need to make another fetch
    private boolean fetching = false;

    public ReminderStore() {

        this(true);
    }

    public ReminderStore(Boolean fetch){
        reminders = new ArrayList<Reminder>();
        keys = new ArrayList<String>();
        count = 0;
        // The store is its own listener, and fetching stays true until a GET result arrives in
        // onResult.
        if (fetch) {
            fetching = true;
            // fetching stays true until a GET result arrives in onResult.
            new ReminderTask(this, this).refresh(true);
        }
    }

    public synchronized void add(Reminder reminder){
        // One entry a programme: a set reminder also comes back in the refetch that follows it.
        removeByKey(reminder.getKey());
        // count equals the list size here, since removeByKey has already adjusted it, so the
        // reminder is appended at the end.
        keys.add(count, reminder.getKey());
        reminders.add(count, reminder);
        count++;
        setChanged();
        notifyObservers();
    }

    public synchronized void removeByKey(String key) {
        int location = keys.indexOf(key);
        if (location >= 0 ) {
            // remove(key) drops the first equal key, which is the one found at location, keeping
            // both lists aligned.
            keys.remove(key);
            reminders.remove(location);
            count--;
            setChanged();
            notifyObservers();
        }
    }

    public synchronized void clear() {
        Boolean changed = false;
        if (keys != null){
            keys.clear();
            changed=true;
        }
        if (reminders != null){
            reminders.clear();
            changed =true;
        }
        count = 0;
        if (changed) {
            setChanged();
            notifyObservers();
        }
    }

    /**
     * An out-of-range position is logged and returns null instead of throwing.
     */
    public synchronized Reminder get(int position) {
        Reminder itemToGet = null;
        try {
            itemToGet = reminders.get(position);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return itemToGet;
    }

    public synchronized Reminder fetchOrRequest(String key, ResultListener listener) {

        // While a fetch runs, or within a minute of markFetched, the answer comes from the current
        // lists and may be null; only the caller that starts a fetch gets a callback.
        if (isStale() && !fetching) {
            fetching = true;
            new ReminderTask(this, this).refresh(true);
            pendingCallbacks.put(key, new WeakReference<ResultListener>(listener));
            return null;
        } else {
            return find(key);
        }
    }

    public synchronized Reminder find(String fileName) {
        // The argument is URI-decoded before comparison; stored keys are compared as they were
        // added.
        int location = keys.indexOf(Uri.decode(fileName));
        if (location >= 0) {
            return reminders.get(location);
        }
        return null;
    }

    public void markFetched() {
        lastFetchTime = System.currentTimeMillis();
    }

    public synchronized int size() {

        return reminders.size();
    }

    public boolean isStale() {
        long latestTime = System.currentTimeMillis();
        // Example: fetched at time t, the store is stale from t + 60000 ms on.
        return lastFetchTime + 60000L <= latestTime;
    }

    @Override
    public void onResult(Task task, boolean success) {
        DebugLog.logDebug("MvpRemindersObject", "::OnReturnFromTask returned from task:" + task.getClass());
        if (task instanceof ReminderTask){
            ReminderTask reminderTask = (ReminderTask) task;
            if (reminderTask.getAction() == ReminderTask.Action.GET) {
                // Only a GET result ends the fetch; other ReminderTask actions leave parked
                // listeners waiting.
                fetching = false;
                for (WeakReference<ResultListener> callBack : pendingCallbacks.values()) {
                    if (callBack != null) {
                        ResultListener listener = callBack.get();
                        if (listener != null) {
                            // Each listener receives the GET task and its success flag, not the
                            // reminder it asked for.
                            listener.onResult(task, success);
                        }
                    }
                }
                pendingCallbacks.clear();
            }
        }
    }
}
