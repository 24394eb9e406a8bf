/*
 * Loads and saves the recommendation profile through the getProfile, configure and reset API
 * actions. state is -1 when idle and 1 while a request runs. getCategories and updateProfile start
 * a request only when idle; otherwise they just swap in the new callback. resetProfile starts a
 * request unconditionally. getProfile and configure responses are parsed as ProfileData, which
 * republishes itself to shared storage. onResult copies any error, returns to idle and calls
 * notifyCallback, which informs the listener and finishes the task.
 */
package com.solvodor.duview.ui.recommendations.tasks;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.JsonValueHolder;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.recommendations.state.ProfileData;
import com.solvodor.duview.ui.recommendations.state.ProfileData.Category;
import com.solvodor.duview.ui.recommendations.state.ProfileData.Settings2;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.TaggedLock;

import java.lang.ref.WeakReference;

public class ProfileTask extends Task {

	private int state = -1;
	private TaggedLock lock = new TaggedLock();
	private WeakReference<ResultListener> callback = new WeakReference<ResultListener>(null);
	
	public void getCategories(ResultListener callback) {
		boolean failed = false;
		lock.lock();
		
		try {
			
			if(state == -1) {
				state = 1;
				RequestParams params = new RequestParams();
				
				params.put("action", "getProfile");
				params.put("userid", AuthData.loadCurrent().getUserId());
				params.put("token", AuthData.loadCurrent().getToken());
				HttpTask httpTask = new HttpTask(this, ProfileData.class, AppConfig.getInstance().getApiUrl(), params);
				httpTask.execute();
			}
			
			this.callback = new WeakReference<ResultListener>(callback);
			
		}catch(Exception ex) {
			DebugLog.logDebug("RecommendationsProfileTask", "::getCategories error while trying to get the categories");
			state = -1;
			setError(new TypedValue2(TypedValue2.Origin.System));
			this.callback = new WeakReference<ResultListener>(callback);
			// The callback runs after the lock is released, through notifyCallback.
			failed = true;
		}finally {
			lock.unlock();
		}
		
		if(failed) {
			notifyCallback();
		}
	}
	
	public boolean updateProfile(ResultListener callback) {
		boolean ok = false;
		lock.lock();
		
		try {
			
			if(state == -1) {
				state = 1;
				
				String filters = buildFilterString();
				
				// buildFilterString always appends the three settings, so this test always passes.
				// ok is false only when the task was busy or an exception was thrown.
				if(!filters.isEmpty()) {
					RequestParams params = new RequestParams();
					params.put("action", "configure");
					params.put("userid", AuthData.loadCurrent().getUserId());
					params.put("token", AuthData.loadCurrent().getToken());
					params.put("filters", filters);
					
					HttpTask httpTask = new HttpTask(this, ProfileData.class, AppConfig.getInstance().getApiUrl(), params);
					
					httpTask.execute();
					ok = true;
				}
			}

			this.callback = new WeakReference<ResultListener>(callback);
		}catch(Exception ex) {
			DebugLog.logDebug("RecommendationsProfileTask", "::updateProfile exception caught while updating the categories");
			state = -1;
			setError(new TypedValue2(TypedValue2.Origin.System));
			// Unlike getCategories, this failure path finishes without calling the callback; the
			// caller learns of the failure from the false return.
			finish();
		}finally {
			lock.unlock();
		}
		
		return ok;
	}
	
	public void resetProfile(ResultListener callback) {
		// Has no idle check and takes no lock, so it shares the state and the callback slot with
		// any request already running.
		state = 1;
		String userId = AuthData.loadCurrent().getUserId();
		RequestParams params = new RequestParams("1.0", "json");
		params.put("action", "reset");
		params.put("userid", userId);
		params.put("token", AuthData.loadCurrent().getToken());
		HttpTask request = new HttpTask(this, JsonValueHolder.class, AppConfig.getInstance().getApiUrl(), params);
		request.execute();
		this.callback = new WeakReference<ResultListener>(callback);
	}
	
	// Entries as "name,type,label,count;" followed by the three setting flags
	private String buildFilterString() {
		
		// With no published profile, or a profile without entries, this throws, and updateProfile
		// catches it.
		ProfileData data = (ProfileData) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("REC_PROFILE_OBJECT_ID").getValue();
		String result = "";
		
		for(Object object : data.getEntries()) {
			if(object instanceof Category) {
				Category category = (Category)object;
				// Example: a category Drama with type genre, label g1 and override 3 adds
				// "Drama,genre,g1,3;". getCount sends the override whenever one is set.
				result += category.getName() + "," + category.getType() + "," + category.getLabel() + "," + category.getCount() + ";";
			}
		}
		
		Settings2 settings = data.getSettings();
		
		result += "movies,setting,";
		result += settings.isMovies() ? "true" : "false";
		result += ",0;";
		
		result += "episodes,setting,";
		result += settings.isEpisodes() ? "true" : "false";
		result += ",0;";
		
		result += "arabic,setting,";
		result += settings.isArabic() ? "true" : "false";
		// The last flag has no trailing semicolon, so the string ends like
		// "arabic,setting,true,0".
		result += ",0";
		
		return result;
	}
	
	@Override
	public void onResult(Task task, boolean success) {
		super.onResult(task, success);
		lock.lock();
		
		try {
			if(task.hasError()) {
				setError(task.getError());
				
			}
		}catch(Exception ex) {
			
			DebugLog.logDebug("RecommendationsProfileTask", "::onReturnFromTask error caught while returning from task. Current action: " + state);
			setError(new TypedValue2(TypedValue2.Origin.Processing));
		}finally {
			// Returns to idle whether or not the result carried an error, so the next
			// getCategories or updateProfile can start.
			state = -1;
			lock.unlock();
		}
		
		notifyCallback();
	}

	private void notifyCallback() {
		
		ResultListener cb = callback.get();
		
		if(cb != null) {
			// finish() runs whether or not the listener is still reachable.
			cb.onResult(this, isSuccessful());
		}
		
		finish();
	}
}
