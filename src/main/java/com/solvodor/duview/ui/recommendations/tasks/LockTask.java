/*
 * Sends lock or unlock requests for the recommendations profile and records the server's answer in
 * the cached RecommendationsState. pendingAction is -1 when idle, 0 while a lock is in flight and
 * 1 while an unlock is in flight. lock and unlock start a request only when idle, but they replace
 * the callback even while a request runs, so a later caller receives the result of the earlier
 * request. onResult parses the HTTP text, updates the state and resets pendingAction under the
 * TaggedLock, then calls the callback outside it.
 */
package com.solvodor.duview.ui.recommendations.tasks;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.task.HttpRequestTask;
import com.solvodor.duview.task.PayloadType;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.recommendations.state.RecommendationsState;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.TaggedLock;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class LockTask extends Task {

	
	private int pendingAction = -1;
	private String lastMessage = "";
	/**
	 * Weak so that a pending request does not keep the listener alive; the listener may be gone by
	 * the time onResult runs.
	 */
	private WeakReference<ResultListener> callback = new WeakReference<ResultListener>(null);
	private TaggedLock lock = new TaggedLock();
	
	public void lock(ResultListener callback) {
		lock.lock();
		
		try {
			if(pendingAction == -1) {
				pendingAction = 0;
				sendRequest("lock");
			}
			
			this.callback = new WeakReference<ResultListener>(callback);
		}catch(Exception ex) {
			// A failure while starting the request returns the task to idle, so a later call can
			// retry.
			pendingAction = -1;
			DebugLog.logDebug("RecommendationsLockTask", "::lock exception caught while executing method");
			
		}finally {
			lock.unlock();
		}
	}
	
	public void unlock(ResultListener callback) {
		lock.lock();
		
		try {
			if(pendingAction == -1) {
				pendingAction = 1;
				sendRequest("unlock");
			}
			
			this.callback = new WeakReference<ResultListener>(callback);
		}catch(Exception ex) {
			pendingAction = -1;
			DebugLog.logDebug("RecommendationsLockTask", "::lock exception caught while executing method");
			
		}finally {
			lock.unlock();
		}
	}

	
	private void sendRequest(String action) {
		
		this.callback =  new WeakReference<ResultListener>(listener);
		RequestParams params = new RequestParams();
		params.put("action", action);
		params.put("userid", AuthData.loadCurrent().getUserId());
		params.put("token", AuthData.loadCurrent().getToken());
			
		// The request reports back to this task's onResult. Its body is taken as plain text and
		// parsed in parseResponse.
		HttpRequestTask request = new HttpRequestTask(this, "GET", AppConfig.getInstance().getApiUrl(), params, PayloadType.String);
		
		request.execute();
		
	}
			
	@Override
	public void onResult(Task task, boolean success) {
		ResultListener cb = null;
		lock.lock();
		
		try {

			// A result that arrives while idle is not parsed, but the stored callback is still
			// taken and called.
			if(pendingAction == 0 || pendingAction == 1) {
				boolean result = parseResponse(task);
				
				if(!result) {
					setError(new TypedValue2(TypedValue2.Origin.Processing, lastMessage));
				}
				
				pendingAction = -1;
			}
			
		}catch(Exception ex) {
			DebugLog.logDebug("RecommendationsLockTask", "::onReturnFromTask error caught while returning from task. Current action: " + pendingAction);
		}finally {
			cb = callback.get();
			callback = new WeakReference<ResultListener>(null);
			lock.unlock();
		}
		
		// The callback is taken and cleared while holding the lock so it fires only once. The
		// listener runs after the lock is released.
		if(cb != null) {
			cb.onResult(this, success);
		}
	}
	
	private boolean parseResponse(Task lockTask) {
		
		boolean result = false;
		
		if(!lockTask.hasError()) {
			String json = ((HttpRequestTask)lockTask).getText();
			
			try {
				JSONObject obj = new JSONObject(json);
				
				String response = AppUtils.getString(obj, "Response");
				// lastMessage serves two purposes: it is the error text when the response is
				// rejected, and it is the outcome that applyLockResponse reads.
				lastMessage = AppUtils.getString(obj, "actionTAken");
			
				// Any non-empty Response other than ERROR counts as success. The lock flag changes
				// only when actionTAken is exactly Locked or Unlocked.
				if(response != null && !response.isEmpty() && !response.equals("ERROR")) {
					applyLockResponse();
					result = true;
				}
			}catch(Exception ex) {
				DebugLog.logDebug("RecommendationsLockTask", "::parseResponse exception caught while trying to parse the response from the server");
			}
		}else {
			lastMessage = lockTask.getError().toString();
		}
		
		return result;
	}
	
	private void applyLockResponse() {
		
		// Uses the same id under which RecommendationsTask caches its result.
		MvpObject2 objRef = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateInstance("RECOMMENDATIONS_OBJ_ID", RecommendationsState.class);
		RecommendationsState state = (RecommendationsState) objRef.getValue();
				
		if(lastMessage.equals("Locked")) {
			state.setLocked(true);
		}else if(lastMessage.equals("Unlocked")) {
			state.setLocked(false);
		}
	}
}
