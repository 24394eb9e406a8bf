/*
 * Holds one bitmap with its cache key and counts how many image views show it. showIn and
 * clearFrom change that count under the object's monitor, isInUse reports whether it is above
 * zero, and store swaps key and bitmap under the same monitor. compareTo orders by pixel area,
 * while equals needs key and bitmap to match.
 */
package com.solvodor.duview.model;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class CachedImage implements Comparable{
	private String key="";
	private int refCount=0;
	private Bitmap bitmap=null;
	
	@Override
	public int compareTo(Object another) {
		return this.compareSizes((CachedImage)another);
	}
	public CachedImage(){}
	public void store(String key, Bitmap oImage){
		synchronized (this) {
			bitmap = oImage;
			this.key=key;
		}
	}
	@Override
	protected void finalize() throws Throwable {
		if (DebugLog.debugLogging){
			DebugLog.logDebugValue("MvpImage", this, "finalize");
		}
		super.finalize();
	}
	public String getKey(){
		return this.key;
	}
	public Bitmap getBitmap(){
		return this.bitmap;
	}
	public void showIn(ImageView buddy){
		synchronized(this){
			if (buddy!=null){
				buddy.setImageBitmap(this.bitmap);
				// The count changes only when a view was given, so a null view leaves both the
				// view and the count as they are.
				this.refCount++;
			}			
		}
	}

	public void clearFrom(ImageView buddy){
		synchronized(this){
			buddy.setImageBitmap(null);
			this.refCount--;
		}
	}
	public long getSize(){
		// Pixel area: a 200 by 100 bitmap gives 20000, and no bitmap counts as 0.
		return this.bitmap!=null?this.bitmap.getHeight()*this.bitmap.getWidth():0;
	}
	public boolean isInUse(){
		return this.refCount>0;
	}
	public int compareSizes(CachedImage another){
		int i=0;
		
		if (this.getSize()!=another.getSize()){
			// Gives -1, 0 or 1 by area alone, so two images of equal area compare as equal even
			// with different keys.
			i=this.getSize()<another.getSize()?-1:1;
		}
		return i;
	}
	public boolean equals(Object oiOther){
		boolean result=false;
		// Any failure in the comparison, such as an argument that is not a CachedImage or a null
		// key or bitmap on the other side, ends in the catch and gives false.
		try {
			CachedImage another = (CachedImage) oiOther;
			String anotherkey = another.getKey();
			Bitmap anotherbitmap = another.getBitmap();
			if (anotherkey.equals(key)){
				if(anotherbitmap.equals(bitmap)){
					result=true;
				}
			}			
		} catch (Exception e) {
			if (DebugLog.debugLogging) ThrowableExtension.printStackTrace(e);
		}

		return result;
	}
}
