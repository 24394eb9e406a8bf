/*
 * Loads the TV "on now and next" listing as one shared task that many callers can wait on.
 * getInstance returns the single instance, refreshes its cache handle and queues the caller's
 * listener. onExecute, unless a run is already active, first fetches channels through
 * TaskGetTvChannels when the channel cache is empty, and onResult then starts fetchNowNext. When
 * the now/next request returns data, it is stored in the cache and copied to nowNextCache.
 * taskCompleted then announces it to every queued listener and clears the queue. The static lock
 * guards instance creation and the listener list.
 */
package com.solvodor.duview.ui.watchnow;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpOnNowNext;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.SingleCacheRequestTask;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.TaggedLock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class WhatsOnNowTask extends Task implements ResultListener {
	public static boolean DEBUG = DebugLog.debugLogging;
	public static final String TAG = WhatsOnNowTask.class.getSimpleName();

	private HttpTask nowNextTask = null;

	private MvpObject2 resultCache;
	private MvpObject2 nowNextCache;

	/**
	 * Created once under the lock in getInstance; nothing here replaces it.
	 */
	private static WhatsOnNowTask instance;
	
	/**
	 * Static, so an execute while a fetch is running does nothing; cleared when the task completes
	 * or is stopped.
	 */
	private static boolean executing = false;

	/**
	 * Every listener registered through getInstance waits here until the next completion.
	 */
	private static List<ResultListener> callbacks = Collections.synchronizedList(new ArrayList<ResultListener>());
	private static ReentrantLock lock = new TaggedLock();

	private WhatsOnNowTask(ResultListener callback) {
		super(callback);
		if(DEBUG) {
			DebugLog.logDebugValue(TAG, this, "ctor()");
		}
	}

	public static WhatsOnNowTask getInstance(ResultListener callback) {

		lock.lock();
		try {
			DebugLog.logDebug(TAG, "::getInstance");
			if(instance == null) {
				DebugLog.logDebug(TAG, "::getInstance creating new instance");
				// The first caller's listener is also passed to the Task constructor; later
				// callers are only added to the list.
				instance = new WhatsOnNowTask(callback);
			}
			
			// Resolved again on each call, so deliverData writes into the current cache entry for
			// this key.
			instance.nowNextCache = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("EPG:WhatsOnNow-Next"));
			
			DebugLog.logDebug(TAG, "::getInstance adding callback to list");
			if(callback != null)
				callbacks.add(callback);
			else
				DebugLog.logDebug(TAG, "::getInstance called with null callback");
		}
		finally {
			lock.unlock();			
		}
		return instance;
	}

	@Override
	protected void onExecute() {

		if(DEBUG)
			DebugLog.logDebugValue(TAG, this, "::onExecute");

		if(!executing) {
			DebugLog.logDebug(TAG, "OnNow::onExecute start");
			
			resultCache = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("EPG:WhatsOnNow-Next"));
			
			DebugLog.logDebug(TAG, "::onExecute starting to execute");
			executing = true;
			MvpObject2 tvChannels = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map"));
			
			// Channels must be present before now/next is fetched. This task is the listener, so
			// onResult continues with fetchNowNext.
			if(tvChannels == null || tvChannels.getValue() == null) {
				DebugLog.logDebug(TAG, "::onExecute get the TVChannels before getting the on now next");
				TaskGetTvChannels.getInstance(this).execute();
			}
			else {
				DebugLog.logDebug(TAG, "::onExecute tvChannels are here geting the onNowNext programs");
				fetchNowNext();
			}
		}
		else 
			DebugLog.logDebug(TAG, "::onExecute will do nothing because something is already executing");
		DebugLog.logDebug(TAG, "OnNow::onExecute end");
	}
	@Override
	protected void onReset() {
		if(DEBUG)
			DebugLog.logDebugValue(TAG,  this, "resetData");
	}

	@Override
	protected void taskCompleted() {
		
		
		lock.lock();
		try {
			DebugLog.logDebug(TAG, "OnNow::taskCompleted start");
			DebugLog.logDebug(TAG, "::taskCompleted");
			// The base completion notifies the single listener field, so each queued callback is
			// put into listener in turn and the base completion runs once per callback; an
			// exception from one does not stop the rest.
			for(ResultListener cb : callbacks) {
				try {
					DebugLog.logDebug(TAG, "::taskCompleted Announcing a callback");
					listener = cb;
					super.taskCompleted();
				} catch (Exception e) {
					DebugLog.logDebug(TAG, "::taskCompleted exception caught while completed subtasks");
				}
			}
			DebugLog.logDebug(TAG, "::taskCompleted clearing callback list");
			// Cleared after announcing, so a listener added by a later getInstance waits for the
			// next run.
			callbacks.clear();
			executing = false;
			DebugLog.logDebug(TAG, "OnNow::taskCompleted end");
		}
		finally {
			lock.unlock();
		}
	}

	@Override
	public Object getResult() {
		if(DEBUG)
			DebugLog.logDebugValue(TAG,  this, "getReturnData");			
		return resultCache;
	}
	
	
	
	private void deliverData() {
		// The cast relies on onResult having just stored nowNextTask's MvpOnNowNext result in
		// resultCache.
		MvpOnNowNext nn = (MvpOnNowNext)resultCache.getValue();
		nowNextCache.setValue(nn);
	}

	@Override
	public void onResult(Task task, boolean success) {
		super.onResult(task, success);
		DebugLog.logDebugValue(TAG, this, "OnNow::onReturnFromTask start");
		DebugLog.logDebug(TAG, "::onReturnFromTask " + task.getClass().getSimpleName());

		if(task == nowNextTask) {
			DebugLog.logDebug(TAG, "::onReturnFromTask returned from taskOnNowNext");

			// A null result is retried only while the network is connected. Otherwise the listeners
			// are announced with an error and executing is cleared, so a later execute can fetch again.
			if(nowNextTask.getResult() == null) {
				
				DebugLog.logDebug(TAG, "::onReturnData the returned data from onNowNextTask is null");
				
				if(MainApp.isNetworkConnected())
					fetchNowNext();
				else
					fail(nowNextTask.getError());
				
				return;
			}
			
			// Order matters: the cache is filled, copied to nowNextCache, and only then are the
			// listeners told.
			resultCache.setValue(nowNextTask.getResult());
			deliverData();
			taskCompleted();
		}
		else if(task instanceof TaskGetTvChannels) {
			DebugLog.logDebug(TAG, "::onReturnFromTask returned from taskGetTVChannels");
			// The channel task's result is not checked; the now/next fetch starts either way.
			fetchNowNext();
		}
		else
			DebugLog.logError(TAG, "::onReturnFromTask returned from unknown task");
		
		DebugLog.logDebugValue(TAG, this, "OnNow::onReturnFromTask end");
	}

	public void fetchNowNext() {
		resultCache = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("EPG:WhatsOnNow-Next"));
		RequestParams params = new RequestParams();
        params.put("type", "tv");
		// Each fetch builds a new request task, so onResult can recognise its reply by identity
		// through nowNextTask.
		nowNextTask = new SingleCacheRequestTask(this, MvpOnNowNext.class, AppConfig.getInstance().getNowNextUrl(), params);        
		DebugLog.logDebug(TAG,  "::getOnNowNext created a new task instance");
		runSubTask(nowNextTask);
	}

	@Override
	public void onStopped(boolean delieverResults) {
		super.onStopped(delieverResults);
		// Clearing executing lets a later execute start a fresh run after a stop.
		executing = false;
	}
}
