/*
 * Reads and writes a list of channel id strings kept under the fixed "channelList" key, ignoring
 * the key argument. Each array element is an object whose "channelId" becomes one list entry, and
 * writeJson rebuilds the same shape.
 */
package com.solvodor.duview.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solvodor.duview.utils.AppUtils;

public class ChannelList extends ItemList{

	public ChannelList() {
		super(String.class);
	}
	@Override
	public void readJson(JSONObject jsonValues, String key)
			throws JSONException, InstantiationException, IllegalAccessException {
		if (jsonValues.has("channelList")){
			JSONArray channels = null;
			try {
				// If the value is present but not an array, the lookup throws, the array stays
				// null and nothing is read.
				channels = jsonValues.getJSONArray("channelList");
			} catch (Exception e) {
				channels = null;
			}
			if (channels != null){
				for (int i = 0; i < channels.length(); i++) {
					JSONObject json = channels.getJSONObject(i);
					String channelId = AppUtils.getString(json,"channelId");
					// Appends straight to the backing list, so repeated ids are all kept instead
					// of being moved to the end as ItemList.add does.
					this.items.add(channelId);
				}
			}
		}	
	}
	@Override
	public void writeJson(JSONObject jsonValues, String key)
			throws JSONException, InstantiationException, IllegalAccessException {
		JSONArray channels = new JSONArray();
		for(int i=0; i<items.size(); i++){
			JSONObject json = new JSONObject();
			AppUtils.putValue(json, "channelId", items.get(i));
			channels.put(json);
		}
		jsonValues.put("channelList", channels);
	}

}
