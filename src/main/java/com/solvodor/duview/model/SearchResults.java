/*
 * Summary of a search response: the total result count and the "entries" and "entryIDs" values,
 * read and written under fixed names with the key argument ignored. toJsonString writes into a
 * fresh object and returns "{error}" if writing throws, as the other model classes do.
 */
package com.solvodor.duview.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.solvodor.duview.utils.AppUtils;

public class SearchResults implements JsonPersistable {

	private int totalResults;
	private String entries;
	private String entryIds;
	private ItemList<JsonValueHolder> entryList=new ItemList<JsonValueHolder>(JsonValueHolder.class);
	
	public String getEntries(){ return this.entries;}

	public String getEntryIds() { return this.entryIds; }
	
	public int getTotalResults() { return this.totalResults; }
	
	@Override
	public void readJson(JSONObject jsonValues, String key)
			throws JSONException, InstantiationException, IllegalAccessException {
		this.entries=AppUtils.getString(jsonValues,"entries");
		this.entryIds= AppUtils.getString(jsonValues,"entryIDs");
		this.totalResults=AppUtils.getInt(jsonValues,"totalResults");
		
	}

	@Override
	public void writeJson(JSONObject jsonValues, String key)
			throws JSONException, InstantiationException, IllegalAccessException {
		AppUtils.putValue(jsonValues, "entries", this.entries);
		AppUtils.putValue(jsonValues, "entryIDs", this.entryIds);
		AppUtils.putValue(jsonValues, "totalResults", this.totalResults);
		
	}

	@Override
	public String toJsonString() {
		JSONObject jso = new JSONObject();
		String jsonString="{error}";
		try {
			this.writeJson(jso, null);
		} catch (Exception e) {
			return jsonString;
		}
		jsonString = jso.toString();
		return jsonString;
	}

}
