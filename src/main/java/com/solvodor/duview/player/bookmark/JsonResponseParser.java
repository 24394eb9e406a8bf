/*
 * Turns a bookmark service JSON reply into data for the BookmarkTask that owns it, choosing how to
 * read it by that task's request type. readJson first checks for an error payload and raises it as
 * a JSONException. Otherwise, GET fills the id-to-position map and the id list, GET_LIST fills the
 * id list, and REFRESH stores its single entry's id as currentId. Other request types leave the
 * parser empty. Callers read the results through getPositions, getIds and getCurrentId after
 * readJson returns.
 */
package com.solvodor.duview.player.bookmark;

import com.solvodor.duview.model.JsonPersistable;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonResponseParser implements JsonPersistable {
	
	private static final String TAG = JsonResponseParser.class.getSimpleName();

	private String currentId = "";	 	
	/**
	 * Raw list of id strings, with duplicates skipped as entries are added.
	 */
	private ArrayList ids = new ArrayList();
	private Map<String,Integer> bookmarkPositions;
	private BookmarkTask source;
	
	public JsonResponseParser(BookmarkTask source) {
		this.source = source;			
		this.bookmarkPositions = new HashMap<String, Integer>();
	}	
		
	@Override
	public void readJson(JSONObject json, String field)	throws JSONException, InstantiationException, IllegalAccessException {
		if(isException(json))
		{
			// Reports the server error as a JSONException whose message is "title:description".
			throwIfException(json);							
		}	
		else{
			switch (source.getRequestType()){
				case GET_LIST:{
					fromJsonGetList(json,field);
					break;
				}
	
				case REFRESH:{
					fromJsonRefresh(json,field);
					break;		
				}
				case GET:{
					fromJsonGet(json,field);
					break;		
				}
			}
		}		
	}	
	
	private void throwIfException(JSONObject json) throws JSONException{
		// A missing title or description makes getString throw instead, so the exception then
		// carries that message rather than the server's.
		if(json.has("isException") && json.getString("isException").equals("true")){
			String title = json.getString("title");
			String description = json.getString("description");
			throw new JSONException(title + ":" + description);
		}
	}
	
	//look if it is an exception
	private boolean isException(JSONObject json)
	{
		boolean isException = false;
		try {
			if(json.has("isException") && json.getString("isException").equals("true"))
			{
				isException = true;
			}
		} catch (JSONException exception) {
 			exception.printStackTrace();
		}
		return isException;
	}

	@Override
	public String toJsonString() {
		//Not implemented
		return null;
	}

	@Override
	public void writeJson(JSONObject json, String field)
			throws JSONException, InstantiationException, IllegalAccessException {
		//Not implemented
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String,Integer> getPositions() {
		return bookmarkPositions;
	}

	public  String getCurrentId() {
		return currentId;
	}	

	public  void setCurrentId(String currentId) {
		this.currentId = currentId;
	}
	
	private void fromJsonRefresh(JSONObject json,String field) throws JSONException, InstantiationException, IllegalAccessException
	 {
		 if(DebugLog.debugLogging)DebugLog.logDebug(TAG, "::fromJson_REFRESH");
		 
		 JSONArray entriesList = json.getJSONArray("entries");
		 // A refresh reply must hold exactly one entry; zero or several entries raise a
		 // JSONException.
		 if(entriesList.length() != 1){
			throw new JSONException("The number of entryes if not correct");
		 }
		 setCurrentId(AppUtils.getString(entriesList.getJSONObject(0), "id"));
	 }

	private void fromJsonGet(JSONObject json,String field) throws JSONException, InstantiationException, IllegalAccessException
	 {
		 DebugLog.logDebug(TAG, "::fromJson_GET "+json.toString());
		 
		 JSONArray entriesList = json.getJSONArray("entries");
		 String id;
		 int position;
		 
		 for (int i = 0; i < entriesList.length(); i++) {
			JSONObject itemTemp = entriesList.getJSONObject(i);
			id = AppUtils.getString(itemTemp, "id");
			// The position is read as an int from each entry's "title" field.
			position =  AppUtils.getInt(itemTemp, "title");
			this.bookmarkPositions.put(id, position);
			// If the same id appears in two entries, the map keeps the later position but the list
			// holds the id once.
			if(!this.ids.contains(id)) this.ids.add(id);
		 }
		 setIds(this.ids);		 
		}
	
	private void fromJsonGetList(JSONObject json,String field) throws JSONException, InstantiationException, IllegalAccessException
	 {
		 
		 if(DebugLog.debugLogging)DebugLog.logDebug(TAG, "::fromJson_GET");
	
		 
		 JSONArray entriesList = json.getJSONArray("entries");
		 String id;
		 
		 for (int i = 0; i < entriesList.length(); i++) {
			JSONObject itemTemp = entriesList.getJSONObject(i);
			id = AppUtils.getString(itemTemp, "pluserlistitem$aboutId");

			// The short media id is the fifth ":"-separated part, so "a:b:c:d:42" gives "42".
			// Fewer than five parts throws ArrayIndexOutOfBoundsException, which readJson lets
			// propagate.
			String[] idArr = id.split(":");
			id = idArr[4];
			
			if(!this.ids.contains(id)) this.ids.add(id);
		 }
		}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> getIds() {
		return ids;
	}


	public void setIds(ArrayList ids) {
		this.ids = ids;
	}
}
