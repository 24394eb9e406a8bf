/*
 * One media or thumbnail file read from a feed entry: its size, address, duration, protection
 * flag, format, release references and asset types. readJson accepts field names with or without
 * the "plfile$" prefix, while writeJson always writes the plain names and leaves out asset types
 * and tags. Video builds one of these per content or thumbnail entry and compares their widths and
 * areas.
 */
package com.solvodor.duview.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solvodor.duview.utils.AppUtils;

public class MediaFile implements JsonPersistable{
	
	public int width=0;
	public int height=0;
	/**
	 * Stays empty until read; Video treats an empty url as no file found.
	 */
	public String url="";
	public double duration=0;
	public boolean protectedContent=false;
	public String format="";
	public ItemList<PidReference> releases=new ItemList<PidReference>(PidReference.class);
	public List<String> assetTypes = new ArrayList<String>();
	public ItemList<String> tags = new ItemList<String>(String.class); 
	
	public MediaFile()
	{	
	}
	

	@Override
	public void readJson(JSONObject jsonValues, String key) throws JSONException, InstantiationException, IllegalAccessException {
		String prefix="";
		// The prefix is chosen by the width key alone: an object with "plfile$width" reads every
		// field as "plfile$…", and an object without it reads every field under the plain name.
		if (jsonValues.has("plfile$width")) prefix="plfile$";
		width = AppUtils.getInt(jsonValues, prefix+"width");
		height = AppUtils.getInt(jsonValues, prefix+"height");
		url = AppUtils.getString(jsonValues, prefix+"url");
		duration = AppUtils.getDouble(jsonValues, prefix+"duration");
		protectedContent = AppUtils.getBoolean(jsonValues, prefix+"isProtected");
		format = AppUtils.getString(jsonValues, prefix+"format");
		// Releases come from an array or a single object under the key; if the key is missing,
		// none are added.
		releases.readJson(jsonValues, prefix + "releases");
		if (jsonValues.has(prefix+"assetTypes")){
			JSONArray aryTypes = jsonValues.getJSONArray(prefix +"assetTypes");
			for (int i = 0; i<aryTypes.length(); i++){
				// Appended to the existing list, so a second readJson on the same object keeps the
				// earlier types as well.
				assetTypes.add(aryTypes.getString(i));
			}
		}
	}

	@Override
	public void writeJson(JSONObject jso, String key) throws JSONException, InstantiationException, IllegalAccessException {
		AppUtils.putValue(jso,"width", this.width);
		AppUtils.putValue(jso,"height", this.height);
		AppUtils.putValue(jso,"url", this.url);
		AppUtils.putValue(jso,"duration", this.duration);
		AppUtils.putValue(jso,"isProtected", this.protectedContent);
		AppUtils.putValue(jso,"format", this.format);
		this.releases.writeJson(jso, "releases");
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
	
	public ItemList<PidReference> getReleases(){
		return this.releases;
	}


	public String getUrl() {
		return url;
	}
	
	public String formatDuration(String formatstring){
		// The duration is cut to whole seconds before formatting, so 95.7 becomes 95.
		return AppUtils.formatDuration((int) this.duration, formatstring);
	}
	public int getDurationSeconds(){
		return (int) this.duration;
	}
	
	public boolean isProtected(){
		return this.protectedContent;
	}


	public String getFormat() {
		return format;
	}


	public List<String> getAssetTypes() {
		return assetTypes;
	}

	/**
	 * The file's address as a list, as the watch's recently added entries carry it.
	 */
	public ArrayList<String> getUrls() {
		ArrayList<String> urls = new ArrayList<String>();
		urls.add(url);
		return urls;
	}
}
