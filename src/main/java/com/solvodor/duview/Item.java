package com.solvodor.duview;

import android.content.Context;

import com.solvodor.duview.utils.Log;

/**
 * A value object class that holds a program's title, start time,
 * channel id and program id.
 *
 */
public class Item {
    private static final String TAG = Item.class.getSimpleName();
    private static final int MAX_CHAR = 8;
    private String channelID = "";
    private String title = "";
    private String startTime = "";
    private String programID = "";  
    
    public Item(){
    	
    }
    
    public Item(String title, String starTime){
    	this(title, starTime, "", "");
    }
    
    /**
     * Stores the arguments as given. A null title or start time later throws in getDisplayString
     * or in adapter binding.
     */
    public Item(String title, String starTime, String ChannelID, String programID){
    	this.title = title;
    	this.startTime = starTime;
    	this.channelID = ChannelID;
    	this.programID = programID;    	
    }
    
    public String getChannelID() {
		return channelID;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}

	public String getTitle() {
		return title;
	}

    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getProgramID() {
		return programID;
	}

	public void setProgramID(String programID) {
		this.programID = programID;
	}

	// return up to MAX_CHAR characters of the title followed by the start time
	public String getDisplayString(Context context) {
		String ret;
				
		String title = getTitle();
		// Clamping keeps substring in range for titles shorter than MAX_CHAR. "Evening News" (12
		// chars) becomes "Evening ..." and "News" becomes "News...".
		int maxLength = MAX_CHAR;
		if(title.length() < MAX_CHAR)
			maxLength = title.length();
		// The dots are appended even when nothing was cut. A null title throws here.
		title = title.substring(0, maxLength);
		//Set three dots to indicate that there is more title.
		title = title+"...";
		ret = title + "\n" + getStartTime();
		
		Log.d(TAG, "::getDisplayString returning " + ret);
		return ret;
	}
	
	@Override
	public String toString(){
		return this.title;
	}

}
