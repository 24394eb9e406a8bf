/*
 * Parsed result of the getRecommendations call: a list of Video recommendations plus a lock flag.
 * The same JSON also fills the shared ProfileData. readJson reuses or creates the profile stored
 * under "REC_PROFILE_OBJECT_ID" and lets it read the whole response. It then reads the entries
 * list and the profileLock text. LockTask changes the lock flag on the instance cached under
 * "RECOMMENDATIONS_OBJ_ID", and updateLockState pushes a locked state down into the profile.
 */
package com.solvodor.duview.ui.recommendations.state;

import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.JsonPersistable;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.utils.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendationsState implements JsonPersistable {

	private boolean locked = false;
	private ArrayList<Object> items;
	private ItemList<Video> recommendations;
	
	public RecommendationsState() {
		items = new ArrayList<Object>();
		recommendations = new ItemList<Video>(Video.class);
	}

	@Override
	public void readJson(JSONObject json, String name) throws JSONException, InstantiationException, IllegalAccessException {
		
		// The profile reads Entries, Settings and count from this object, while the Video list
		// reads lower-case entries.
		MvpObject2 profileObject = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("REC_PROFILE_OBJECT_ID");
		ProfileData data = (ProfileData) profileObject.getValue();
		
		if(data == null) {
			data = new ProfileData();
			profileObject.setValue(data);
		}
		
		
		data.readJson(json, name);
		
		recommendations.readJson(json, "entries");
		
		// The checks use contains, so any text holding Locked or Unlocked matches. Any other text,
		// such as an empty value, leaves the flag unchanged.
		String lockStatus = AppUtils.getString(json, "profileLock");
		
		if(lockStatus.contains("Locked")) {
			setLocked(true);
		}else if(lockStatus.contains("Unlocked")) {
			setLocked(false);
		}
		
	}
	
	public Video getRecommendation(int index) {
		
		// Returns null instead of throwing when the lookup fails, for example on an out-of-range
		// index.
		Video v = null;
		try {
			v = recommendations.get(index);
		}catch(Exception ex) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
		}
		return v;
	}
	
	public int getCount() {
		return recommendations.size();
	}
	
	

	@Override
	public void writeJson(JSONObject json, String name) throws JSONException, InstantiationException, IllegalAccessException {
		
	}

	@Override
	public String toJsonString() {
		
		return null;
	}

	public boolean isLocked() {
		return locked;
	}

	public void toggleLocked() {
		this.locked = !locked;
	}
	
	/**
	 * Takes a boxed Boolean, so passing null throws on unboxing.
	 */
	public void setLocked(Boolean value) {
		this.locked = value;
	}
	
	/**
	 * Brings the stored profile in line with the lock: a locked profile drops its unsaved edits.
	 */
	public void updateLockState() {
		ProfileData data = (ProfileData) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("REC_PROFILE_OBJECT_ID").getValue();
		// Only the locked case acts; an unlocked state leaves the profile's edits in place.
		if(locked && data != null && data.getEntries() != null) {
			data.applyLockState(true);
		}
	}
	
	public void clearRecommendations() {
		recommendations.clear();
	}

}
