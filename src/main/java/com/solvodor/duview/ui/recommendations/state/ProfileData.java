/*
 * Holds the recommendation profile parsed from the server: a list of categories with counts, and
 * three content flags (arabic, movies, episodes). readJson fills entries, settings and count, then
 * publishes this object in the "REC_PROFILE_OBJECT_ID" temporary slot of MvpObjectStorage, where
 * RecommendationsState and ProfileTask read it back. Each Category keeps the server count plus a
 * local override. Settings2 keeps the current flags plus the values last loaded. Together these
 * let applyLockState either discard local edits or clear everything. The write methods are empty
 * and toJsonString returns null.
 */
package com.solvodor.duview.ui.recommendations.state;

import android.text.TextUtils;

import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.JsonPersistable;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.utils.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileData implements JsonPersistable {

	/**
	 * One profile category read from an Entries item. label, Name, Type, count and countDisplay
	 * come from the JSON; displayName, overrideCount and position are set only locally.
	 */
	public static class Category implements JsonPersistable {

		private String label;
		private String type;
		private String name;
		private String displayName;
		private int count;
		private int countDisplay;
		/**
		 * -1 is the "no override" marker for getCount, getCountDisplay, clearOverride and reset,
		 * so an override of -1 itself cannot be stored.
		 */
		private int overrideCount = -1;
		/**
		 * Stays -1 until setPosition is called.
		 */
		private int position = -1;
		
		@Override
		public void readJson(JSONObject json, String name) throws JSONException, InstantiationException, IllegalAccessException {

			this.label = AppUtils.getString(json, "label");
			// Keys are matched as written: Name and Type are capitalised, while label, count and
			// countDisplay are not.
			this.name = AppUtils.getString(json, "Name");
			this.type = AppUtils.getString(json, "Type");
			this.count = AppUtils.getInt(json, "count");
			this.countDisplay = AppUtils.getInt(json, "countDisplay");
			
		}

		@Override
		public void writeJson(JSONObject json, String name) throws JSONException, InstantiationException, IllegalAccessException {
			
		}

		@Override
		public String toJsonString() {
			return null;
		}

		public String getLabel() {
			return label;
		}

		// An override value of -1 means the server-provided count is used
		public int getCount() {
			return overrideCount == -1 ? count : overrideCount;
		}

		public int getCountDisplay() {
			// The middle test does not change the value, because an override equal to countDisplay
			// would be returned either way. Example: count 10, countDisplay 5 and override 3 make
			// both getters return 3; with no override they return 10 and 5.
			return overrideCount == -1 || overrideCount == countDisplay ? countDisplay : overrideCount;
		}
		
		public int getOverrideCount() {
			return overrideCount;
		}
		
		public void setOverrideCount(int value) {
			overrideCount = value;
		}
		
		public void clearOverride() {
			overrideCount = -1;
		}
		
		/**
		 * Also zeroes the server values, so both getters return 0 until the next readJson.
		 */
		public void reset() {
			count = 0;
			countDisplay = 0;
			overrideCount = -1;
		}

		public String getType() {
			return type;
		}

		public String getName() {
			return name;
		}
		
		public void setDisplayName(String suffix) {
			// Example: name Drama and suffix 12 give "Drama (12)". The name is captured now, so a
			// later change to name is not reflected here.
			displayName = String.format("%1$s (%2$s)", name, suffix);
		}
		
		public String getDisplayName() {
			// Falls back to the raw name until setDisplayName has been called.
			if(!TextUtils.isEmpty(displayName)) {
				return displayName;
			}else {
				return name;
			}
		}
		
		public void setPosition(int value) {
			this.position = value;
		}
		
		public int getPosition() {
			return this.position;
		}
	}
	
	private int count;
	/**
	 * Null until a response containing Entries arrives.
	 */
	ItemList<Category> entries;
	// A response without a Settings section keeps the defaults, all three on.
	Settings2 settings = new Settings2();
	
	
	@Override
	public void readJson(JSONObject json, String name) throws JSONException, InstantiationException, IllegalAccessException {

		// Each section is replaced only when it is present, so a partial response keeps the
		// earlier values of the missing parts.
		if(json.has("Entries")) {
			entries = new ItemList<Category>(Category.class);
			entries.readJson(json, "Entries");
		}
		
		if(json.has("Settings")) {
			settings = new Settings2();
			settings.readJson(json, "Settings");
		}
		
		// The lower-case key wins. Count is read only when count yields 0; for example, {count:0,
		// Count:7} gives 7.
		if(json.has("count") || json.has("Count")) {
			count = AppUtils.getInt(json, "count");
			
			if(count == 0) {
				count = AppUtils.getInt(json, "Count");
			}
		}
		
		// Registering at the end of every read makes the most recently parsed profile the one that
		// ProfileTask.buildFilterString and RecommendationsState.updateLockState see.
		MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("REC_PROFILE_OBJECT_ID").setValue(this);
		
	}
	
	@Override
	public void writeJson(JSONObject json, String name) throws JSONException, InstantiationException, IllegalAccessException {
	}

	@Override
	public String toJsonString() {
		
		return null;
	}
	
	/**
	 * true drops the overrides and restores the server settings. false zeroes every category and
	 * turns all three settings on. entries must already have been read, or this throws
	 * NullPointerException.
	 */
	public void applyLockState(boolean state) {
	
		
		// Iterating a null list throws, which is why updateLockState checks getEntries first.
		for(Category category : entries) {
			
			if(state) {
				category.clearOverride();
			}else {
				category.reset();
			}
		}
		
		if(state) {
			settings.restoreSettings();
		}else {
			settings.setEpisodes(true);
			settings.setMovies(true);
			settings.setArabic(true);
		}
	}
	
	public void unlockAll() {
		applyLockState(false);
	}
	
	public int getCount() {
		return count;
	}
	
	public ItemList<Category> getEntries(){
		return entries;
	}
	
	public Settings2 getSettings() {
		return settings;
	}
	
	
	/**
	 * The current flags are what ProfileTask sends in its filters. The saved flags are what
	 * restoreSettings returns to.
	 */
	public static class Settings2 implements JsonPersistable {

		private boolean arabic;
		private boolean movies;
		private boolean episodes;
		// Values as loaded from the server, used by restoreSettings()
		private boolean savedArabic;
		private boolean savedMovies;
		private boolean savedEpisodes;

		public Settings2() {
			arabic = true;
			movies = true;
			episodes = true;
			
			savedArabic = true;
			savedMovies = true;
			savedEpisodes = true;
		}

		@Override
		public void readJson(JSONObject json, String name) throws JSONException, InstantiationException, IllegalAccessException {

			// Each flag defaults to true when its key is missing. If anything throws, such as name
			// not naming an object, all three current flags become true and the saved flags keep
			// whatever was already stored.
			try {
				setArabic(AppUtils.getBoolean(json.getJSONObject(name), "arabic", true));
				setSavedArabic(isArabic());
				setEpisodes(AppUtils.getBoolean(json.getJSONObject(name), "episodes", true));
				setSavedEpisodes(isEpisodes());
				setMovies(AppUtils.getBoolean(json.getJSONObject(name), "movies", true));
				setSavedMovies(isMovies());
			}catch(Exception ex) {
				setArabic(true);
				setMovies(true);
				setEpisodes(true);
			}
			
			

		}

		@Override
		public void writeJson(JSONObject json, String name) throws JSONException, InstantiationException, IllegalAccessException {

		}

		@Override
		public String toJsonString() {
			return null;
		}

		public boolean isArabic() {
			return arabic;
		}

		public void setArabic(boolean arabic) {
			this.arabic = arabic;
		}

		public boolean isEpisodes() {
			return episodes;
		}

		public void setEpisodes(boolean episodes) {
			this.episodes = episodes;
		}

		public boolean isMovies() {
			return movies;
		}

		public void setMovies(boolean movies) {
			this.movies = movies;
		}
		
		public boolean getSavedArabic() {
			return savedArabic;
		}

		public void setSavedArabic(boolean arabic) {
			this.savedArabic = arabic;
		}

		public boolean getSavedEpisodes() {
			return savedEpisodes;
		}

		public void setSavedEpisodes(boolean episodes) {
			this.savedEpisodes = episodes;
		}

		public boolean getSavedMovies() {
			return savedMovies;
		}

		public void setSavedMovies(boolean movies) {
			this.savedMovies = movies;
		}
		
		public void restoreSettings() {
			setEpisodes(getSavedEpisodes());
			setMovies(getSavedMovies());
			setArabic(getSavedArabic());
		}

	}

}
