/*
 * A content item read from a feed entry, with its media files, thumbnails, rating, credits,
 * categories and derived text fields. readJson runs in a fixed order: base fields, scalar fields,
 * restrictions, categories, content, thumbnails, ratings and credits. After that, fillRoles,
 * fillFilters and indexCategories build actors, directors, filter, packages, the series flag and
 * the category map from what was read. Each JSON section is looked up first under its plain name
 * and then under its "media$" name. preferAlternate switches playback between the standard and
 * trailer files, and setSelected notifies observers.
 */
package com.solvodor.duview.model;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class Video extends ContentItem {
	private static String actorRole="Actor";
	private static String directorRole="Director";
	private static String seriesPathPrefix="series/";
	private static String vodCategoryName="category_VoD";
	private static long defaultThumbArea=90000; // 300*300
	private static long[] primaryThumbAreas={32250, 129000, 290250, 516000, 1161000};
	private static long[] extraThumbAreas ={ 30000, 76800, 136640, 307200};
	private static long[] fallbackThumbAreas={57600, 129600, 202800, 518400, 921600, 2073600};
	/**
	 * Static and shared by every Video: these indexes choose which target areas readJson matches
	 * thumbnails against. A change affects only later parses, and the value must stay within the
	 * arrays (0 to 4 for primary, 0 to 5 for fallback and tertiary).
	 */
	public static int primaryThumbIndex=0;
	public static int fallbackThumbIndex=0; // 240x240
	public static int tertiaryThumbIndex=0;
	
	private Boolean preferAlternate=false;
	/**
	 * Each file starts as an empty MediaFile with an empty url, which the has… checks and
	 * ensureAlternatePreference treat as absent.
	 */
	private MediaFile posterThumb=new MediaFile();
	private MediaFile wideThumb=new MediaFile();
	private MediaFile stillThumb=new MediaFile();
	private MediaFile standardMedia=new MediaFile();
	private ItemList<MediaFile> mediaList=new ItemList<MediaFile>(MediaFile.class);
	private MediaFile trailerMedia=new MediaFile();
	
	private Rating rating=new Rating();
	private ItemList<Credit> credits=new ItemList<Credit>(Credit.class);
	private ItemList<Tag>   categories=new ItemList<Tag>(Tag.class);
	
	/**
	 * Keyed by category scheme; filled by indexCategories.
	 */
	private HashMap<String, Tag> categoryMap=new HashMap<String, Tag>();
	
	private String filter="";
	private ItemList<String> packages=new ItemList<String>(String.class);
	private String packageName="";
	private String actors="";
	private String directors="";
	private String releaseYear="";
	private String description="";
	private String seriesName="";
	private int episodeNumber=0;
	private int ageRating=0;
	private ItemList<String> playbackRestrictions=new ItemList<String>(String.class);
	private int lineUpId=0;
	private boolean watched=false;
	private boolean selected=false;
	private boolean isSeries=false;
	
	/**
	 * Joins the credit values for each role with ", ". For credits Actor A, Director D and Actor
	 * B, actors becomes "A, B" and directors becomes "D"; other roles are ignored.
	 */
	private void fillRoles(ItemList<Credit> credits){
		actors="";
		directors="";

		int creditsCount=credits.size();
		Credit cred;
		for (int i=0;i<creditsCount;i++){
			cred=credits.getItem(i);
			
			if (Video.actorRole.equals(cred.getRole())){
				actors+=actors.length()>0?", ":"";
				actors+=cred.getValue();
			}
			if (Video.directorRole.equals(cred.getRole())){
				directors+=directors.length()>0?", ":"";
				directors+=cred.getValue();

			}			
		}
	}
	/**
	 * Each category goes into one bucket, tested in order. Scheme "filter" adds its name to the
	 * comma-joined filter, for example "kids,hd". Otherwise a name starting with "series/" marks
	 * the item as a series, and otherwise scheme "Package" records it. isSeries is only ever set
	 * here, never cleared.
	 */
	private void fillFilters(ItemList<Tag> categories){
		filter="";

		int catCount = categories.size();
		Tag cat;
		for (int i=0;i<catCount;i++){
			cat=categories.getItem(i);
			
			if ("filter".equals(cat.getScheme())){
				filter+=filter.length()>0?',':"";
				filter+=cat.getName();
			} else if (cat.getName().startsWith(Video.seriesPathPrefix)){
				this.isSeries = true;
			} else if ("Package".equals(cat.getScheme())){
				packageName=cat.getName();
				// packageName keeps the last package seen, while packages collects all of them.
				packages.add(packageName);
			}
		}
	}
	
	public String getMediaId(){
		String myId = "";
		
		if (null!=this.contentId && !this.contentId.equals("")){
			// The id is the seventh '/'-separated segment of the part before any '?';
			// "p0/p1/p2/p3/p4/p5/p6?x" gives "p6".
			myId = this.contentId.split("[?]")[0].split("[/]")[6];
		}
		
		return myId;
	}
	
	public boolean is360(){
		return has360Category();
	}
	public boolean has360Category(){
		int catCount=this.getCategories().size();
		boolean catFound = false;
		for (int i=0;i<catCount;i++){
			Tag cat=this.getCategories().getItem(i);
			// Any category whose name contains "360" anywhere counts.
			catFound = cat.getName().contains("360") ? true : catFound;
		}
		return catFound;
	}

	public Rating getRating() {
		return rating;
	}
	/** The channel's name in the favourites and record services: its content id. */
	public String getName() {
		return getContentId();
	}

	public MediaFile getPosterThumb() {
		return posterThumb;
	}
	public MediaFile getWideThumb(){
		return wideThumb;
	}
	public MediaFile getPlayableMedia() {
		MediaFile playable = this.preferAlternate?this.trailerMedia:this.standardMedia;
		return playable;
	}
	public MediaFile getStandardMedia(){
		return this.standardMedia;
	}
	
	public ItemList<MediaFile> getMediaList(){
		return this.mediaList;
	}

	public boolean hasStandardMedia(){
		// A file counts as present only when its url is non-empty.
		return this.standardMedia!=null && !this.standardMedia.getUrl().equals("");
	}
	public boolean hasTrailerMedia(){
		return this.trailerMedia!=null && !this.trailerMedia.getUrl().equals("");
	}
	public boolean isTrailerOnly(){
		return (!this.hasStandardMedia() && this.hasTrailerMedia() );
	}
	public boolean hasSeriesName(){
		return this.seriesName!=null && !this.seriesName.isEmpty();
	}
	public void setPreferAlternate(Boolean preferAlternate) {this.preferAlternate = preferAlternate;}
	public boolean isPreferAlternate(){return preferAlternate;}
	public MediaFile getTrailerMedia() { return trailerMedia; }
	public MediaFile getStillThumb() { return stillThumb; }
	public ItemList<Tag> getCategories(){
		return this.categories;
	}
	@Override
	public void readJson(JSONObject jsonValues, String key) throws JSONException, InstantiationException, IllegalAccessException {
		super.readJson(jsonValues, key);
		this.releaseYear=AppUtils.getString(jsonValues, "alu-commerce$releaseYear");
		this.description=AppUtils.getString(jsonValues, "description");
		lineUpId=AppUtils.getInt(jsonValues, "alu-epg$lineUpId");
		seriesName = AppUtils.getString(jsonValues,"alu-du$seriesName");
		episodeNumber = AppUtils.getInt(jsonValues,"alu-du$episodeNumber");
		ageRating = AppUtils.getInt(jsonValues,"alu-parentalcontrol$ageRating");
		// The item's playback restrictions (names); an item with any is not played from the lists.
		playbackRestrictions.clear();
		JSONArray restrictions = jsonValues.optJSONArray("alu-du$playbackRestrictions");
		for (int r = 0; restrictions != null && r < restrictions.length(); r++) playbackRestrictions.add(restrictions.getString(r));
		// Categories are read before the content loop, whose 360 check looks at them.
		if (jsonValues.has("categories")) this.categories.readJson(jsonValues, "categories"); else this.categories.readJson(jsonValues, "media$categories");
		JSONArray content=null;
		// One of "content" and "media$content" must hold an array, or getJSONArray throws and
		// readJson stops with a JSONException; thumbnails and ratings below follow the same rule.
		if (jsonValues.has("content")) content = jsonValues.getJSONArray("content"); else content = jsonValues.getJSONArray("media$content");

		if (content!=null){
			for (int j = 0; j < content.length(); j++) {
				JSONObject jobj = content.getJSONObject(j);
				MediaFile mf=new MediaFile();
				mf.readJson(jobj, null);
				if (this.hasTrailerAsset(jobj)){
					// A trailer entry replaces the current trailer when it is at least as wide, so
					// among equal widths the later entry wins.
					if (this.trailerMedia.width<=mf.width) {this.trailerMedia=mf;}
				} else {
					if (this.standardMedia.width<=mf.width){
						// The standard file being replaced is kept in mediaList; the first time
						// through, this is the empty starting file.
						this.mediaList.add(this.standardMedia);
						// An M3U or unformatted file becomes the standard file only when it is the
						// sole content entry or the item has a "360" category, and any other
						// format replaces it outright. For example, MP4 at 640 and then MP4 at
						// 1280 leaves standardMedia at 1280, with mediaList holding the empty
						// start file and the 640 file.
						if ((mf.getFormat().equals("M3U"))||(mf.getFormat().equals(""))){
							if (content.length()==1) {
								this.standardMedia=mf;
							} else {
								int categoryCount = getCategories().size();
								for (int z = 0; z<categoryCount;z++){
									if (getCategories().getItem(z).getName().contains("360")) this.standardMedia=mf;
								}							
							}
						} else {
							this.standardMedia=mf;
						}
					}
				}
			};
		}
		
		JSONArray thumbnails = null;
		if (jsonValues.has("thumbnails")) thumbnails = jsonValues.getJSONArray("thumbnails"); else thumbnails = jsonValues.getJSONArray("media$thumbnails");
		if (thumbnails!=null){
			if (this.getContentId().contains("545700931579")){
				DebugLog.logDebug("ME", "Breakpoint");
			}
			MediaFile mfThumbnail = null;
			
			for (int j = 0; j < thumbnails.length(); j++) {
				JSONObject jobj = thumbnails.getJSONObject(j);
				MediaFile mf=new MediaFile();
				mf.readJson(jobj, null);
				// The area is width times height, computed in int, and must equal a target area
				// exactly to match.
				long thumbSize=mf.width*mf.height;
				
				if (mf.getAssetTypes().contains("Thumbnail")){
					// The last entry tagged "Thumbnail" is kept as a fallback poster.
					mfThumbnail = mf;
				}
				
				if (thumbSize==Video.defaultThumbArea){
					posterThumb=mf;
				}
				
				// Later matches override earlier ones, so the poster is the last entry whose area
				// equals either the default area or the selected primary area.
				if (thumbSize==Video.primaryThumbAreas[Video.primaryThumbIndex]){
					posterThumb=mf;
				}
				
				if (thumbSize==Video.fallbackThumbAreas[Video.fallbackThumbIndex]){
					wideThumb=mf;
				}
				
				// With both indexes at 0, the wide and still thumbnails match the same area and
				// end up as the same file.
				if (thumbSize==Video.fallbackThumbAreas[Video.tertiaryThumbIndex]){
					stillThumb=mf;
				}
			};
			
			// Used only when no area matched the poster.
			if ((posterThumb.getUrl().isEmpty())&&mfThumbnail!=null){
				posterThumb = mfThumbnail;
			}
		}
		JSONArray ratings = null;
		if (jsonValues.has("ratings")) ratings = jsonValues.getJSONArray("ratings"); else ratings = jsonValues.getJSONArray("media$ratings");
		if (ratings!=null){
			for (int j = 0; j < ratings.length(); j++) {
				JSONObject jobj = ratings.getJSONObject(j);
				// Every rating entry is read into the one shared Rating object.
				this.rating.readJson(jobj, null);
			};
		}
		// Credits must be read before fillRoles. Categories, read above, must come before fillFilters
		// and indexCategories.
		if (jsonValues.has("credits")) this.credits.readJson(jsonValues, "credits"); else this.credits.readJson(jsonValues, "media$credits");
		this.fillRoles(this.credits);
		
		this.fillFilters(this.categories);
		
		this.indexCategories();
	}
	
	private void indexCategories(){
		for(int i=0;i<this.categories.size();i++){
			Tag cat = this.categories.get(i);
			// A later category with the same scheme replaces an earlier one in the map.
			this.categoryMap.put(cat.getScheme(), cat);
		}
	}

	@Override
	public void writeJson(JSONObject jsonValues, String key) throws JSONException, InstantiationException, IllegalAccessException {
		// Writes under the plain names that readJson tries first; playback restrictions, packages
		// and mediaList are not written.
		super.writeJson(jsonValues, key);
		AppUtils.putValue(jsonValues, "alu-commerce$releaseYear", this.releaseYear);
		AppUtils.putValue(jsonValues, "description", this.description);
		AppUtils.putValue(jsonValues, "alu-epg$lineUpId", this.lineUpId);
		AppUtils.putValue(jsonValues, "alu-du$seriesName", seriesName);
		AppUtils.putValue(jsonValues, "alu-du$episodeNumber",  episodeNumber);
		AppUtils.putValue(jsonValues, "alu-parentalcontrol$ageRating", ageRating); 
		JSONArray contentArr = new JSONArray();
		// Only the chosen standard and trailer files are written, so reading this JSON back sees
		// at most these two content entries.
		AppUtils.addToArray(contentArr, this.standardMedia,null);
		AppUtils.addToArray(contentArr,this.trailerMedia,null);
		jsonValues.put("content", contentArr);
		
		JSONArray thumbnails = new JSONArray();
		AppUtils.addToArray(thumbnails,this.wideThumb, null);
		AppUtils.addToArray(thumbnails,this.posterThumb, null);
		AppUtils.addToArray(thumbnails,this.stillThumb, null);
		jsonValues.put("thumbnails",thumbnails);
		
		JSONArray ratings = new JSONArray();
		AppUtils.addToArray(ratings, this.rating, null);
		jsonValues.put("ratings", ratings);
		this.categories.writeJson(jsonValues, "categories");
		this.credits.writeJson(jsonValues, "credits");
	}
	
	public String getReleaseYear() {return this.releaseYear;}
	
	public String getDescription() { return this.description; }
	public boolean isSelected() { return selected; }
	public boolean isWatched() { return watched;}
	
	public void setSelected(boolean sel) {
		if (sel!=this.isSelected()){
			this.selected=sel;
			// Observable notifies only after setChanged, and observers hear only of real changes
			// in the value.
			this.setChanged();
			this.notifyObservers();			
		}
	}
	public void setWatched(boolean viewed) {this.watched=viewed;};
	public String getSeriesName() {
		return seriesName;
	}
	public int getEpisodeNumber() {
		return episodeNumber;
	}
	public ItemList<String> getPlaybackRestrictions() { return playbackRestrictions; }
	public int getAgeRating() {
		return ageRating;
	}
	public String getFilter() {
		return filter;
	}
	public String getActors() {
		return actors;
	}
	public String getDirectors() {
		return directors;
	}
	public int getLineUpId() {
		return lineUpId;
	}
	public boolean ensureAlternatePreference(){
		boolean preferenceAltered=false;
		// If the current choice has a url, the preference is kept and true is returned. Otherwise
		// it is flipped, and if the other file has no url either, it is flipped back and false is
		// returned. For example, with preferAlternate false, an empty standard url and a trailer
		// url, it switches to the trailer and returns true.
		if ((this.getPlayableMedia()==null)||(this.getPlayableMedia().getUrl().equals(""))){
			this.setPreferAlternate(!this.isPreferAlternate());
			if ((this.getPlayableMedia()==null)||(this.getPlayableMedia().getUrl().equals(""))){
				this.setPreferAlternate(this.isPreferAlternate()?false:true);
			} else {
				preferenceAltered=true;
			}
		} else {
			preferenceAltered=true;
		}
		
		return preferenceAltered;
	}
	private Boolean hasTrailerAsset(JSONObject jvalues){
		
		boolean hasTrailerAsset=false;
		try {
			if (jvalues.has("assetTypes")){
				// Searches the array's JSON text, so any asset type containing "Trailer" counts;
				// errors are printed and treated as no trailer.
				if (jvalues.getJSONArray("assetTypes").toString().contains("Trailer")) hasTrailerAsset=true;
			} 
		} catch (JSONException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (Exception e){
			ThrowableExtension.printStackTrace(e);
		}
		
		return hasTrailerAsset;
	}
	public boolean equals(Object aVideo){
		boolean same=false;
		// Another Video matches by content id and a String matches the content id; anything else
		// matches only this same object.
		if (aVideo instanceof Video){
			same = ((Video) aVideo).getContentId().equals(this.getContentId());
		} else if (aVideo instanceof String){
			same = aVideo.equals(this.getContentId());
		}
		else same = aVideo == this;
		
		return same;
	}
	public ItemList<String> getPackages(){
		return packages;
	}


}
