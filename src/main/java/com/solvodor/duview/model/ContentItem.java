/*
 * Base for feed items: keeps an id and a title read from the "id" and "title" fields and can
 * notify observers as an Observable. toJsonString serialises through writeJson, so a subclass that
 * extends writeJson also changes its output.
 */
package com.solvodor.duview.model;

import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

import com.solvodor.duview.utils.AppUtils;

public class ContentItem extends Observable implements JsonPersistable {
    protected String contentId;
    protected  String title;

	
	@Override
	public void readJson(JSONObject jsonValues, String key)
			throws JSONException, InstantiationException, IllegalAccessException {
		this.contentId = AppUtils.getString(jsonValues,"id");
		this.title = AppUtils.getString(jsonValues,"title");
		
	}
	
	@Override
	public void writeJson(JSONObject jso, String key) throws JSONException, InstantiationException, IllegalAccessException {
		AppUtils.putValue(jso, "id", this.contentId);
		AppUtils.putValue(jso,"title", this.title);
	}	
	@Override
	public String toJsonString() {
		JSONObject jso = new JSONObject();
		String jsonString="{error}";
		try {
			// Any exception while writing returns "{error}" in place of partial JSON.
			this.writeJson(jso, null);
		} catch (Exception e) {
			return jsonString;
		}
		jsonString = jso.toString();
		return jsonString;
	}
	
	public String getContentId(){
		return this.contentId;
	}
	
	public String getTitle(){
		return this.title;
	}


	
}
