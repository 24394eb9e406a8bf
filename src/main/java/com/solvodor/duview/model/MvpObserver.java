/*
 * A shared observable that tells its observers the data changed. Each task result that reaches
 * onResult, whatever its success flag, calls updateData, which marks the object changed so that
 * notifyObservers reaches every registered observer.
 */
package com.solvodor.duview.model;

import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.DebugLog;

import java.util.Observable;
import java.util.Timer;

public class MvpObserver extends Observable implements ResultListener {
    /**
     * Created on the first call; later calls return the same instance.
     */
    public static MvpObserver getInstance() {
        if (instance == null) {
            instance = new MvpObserver();
        }
        return instance;
    }

    private static MvpObserver instance = null;

    public static final String TAG = MvpObserver.class.getSimpleName();
    public static boolean debugEnabled = DebugLog.debugLogging;
    private final Timer timer;

    private MvpObserver() {
        DebugLog.logDebugValue(TAG, this, "MvpObserver()");
        timer = new Timer(true);
    }

    public void updateData() {
        if (debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "updateData");
        }

        setChanged();
        notifyObservers();
    }

    @Override
    public void onResult(Task task, boolean isSuccessful) {
        DebugLog.logDebugValue(TAG, this, "onReturnFromTask()");
        DebugLog.logDebug(TAG, "Update OnNow time response  ");
        updateData();
    }

}
