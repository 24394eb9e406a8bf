package com.solvodor.duview;

/**
 * A value object class that holds a menu entry's
 * title and image resource id.
 *
 */
public class StaticItem {
    /**
     * Public fields read directly by StaticAdapter. imgId is a drawable resource id.
     */
    public String title;
    public int imgId;
    
    public StaticItem(String title, int imgId){
    	this.title = title;
    	this.imgId = imgId;
    }
}
