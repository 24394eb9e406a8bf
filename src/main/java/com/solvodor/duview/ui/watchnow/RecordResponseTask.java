/*
 * JSON target for the record request's response. readJson sets success only when the body has a
 * responseCode of 200, and false otherwise, including when the key is absent. Writing is a no-op
 * and toJsonString returns null.
 */
package com.solvodor.duview.ui.watchnow;

import com.solvodor.duview.model.JsonPersistable;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordResponseTask implements JsonPersistable {
	
	boolean success = false;

	@Override
	public void readJson(JSONObject json, String path) throws JSONException,
			InstantiationException, IllegalAccessException {
		
		if (json.has("responseCode") && json.getInt("responseCode") == 200)
			success = true;
		else
			success = false;
	}

	@Override
	public void writeJson(JSONObject json, String path) throws JSONException,
			InstantiationException, IllegalAccessException {
		//do nothing 
	}

	@Override
	public String toJsonString() {
		return null;
	}

}
