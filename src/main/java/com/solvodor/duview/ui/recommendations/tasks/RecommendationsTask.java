/*
 * Fetches the first 30 recommendations and caches the parsed RecommendationsState under
 * "RECOMMENDATIONS_OBJ_ID", where LockTask later updates its lock flag. In kids mode the request
 * is also filtered by the parental control server level.
 */
package com.solvodor.duview.ui.recommendations.tasks;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.recommendations.state.RecommendationsState;

public class RecommendationsTask extends Task {

	HttpTask request;
	
	public RecommendationsTask(ResultListener listener) {
		super(listener);
	}
	
	@Override
	protected void onExecute() {
		
		RequestParams params = new RequestParams();
		AuthData authData = AuthData.loadCurrent();
		
		if(authData.getKidsMode()) {
			// The value has the form {ageRating}{~level}; for example, level 12 gives
			// {ageRating}{~12}.
			params.put("byCustomValue", "{ageRating}{~" + ParentalControl.getInstance().getServerLevel() + "}");
		}
		
		params.put("action", "getRecommendations");
		params.put("userid", authData.getUserId());
		params.put("token", authData.getToken());
		params.setRange(1, 30);
		
		request = new HttpTask(this, RecommendationsState.class, AppConfig.getInstance().getApiUrl(), params);
		
		runSubTask(request);
	}

	@Override
	public void onResult(Task task, boolean success) {
		super.onResult(task, success);
		
		if(task.hasError()) {
			setError(task.getError());
		}else {
			// Only the HTTP sub-task's result is cached, and a null result leaves the previously
			// cached state in place.
			if(task == request) {
				
				RecommendationsState result = (RecommendationsState) task.getResult();
				
				if(result != null) {
					MvpObject2.getOrCreateCached("RECOMMENDATIONS_OBJ_ID").setValue(result);
				}
			}
		}
		
		// finish runs on both the error path and the success path.
		finish();
	}
	


}
