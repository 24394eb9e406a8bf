/*
 * Passes a cell's click or touch to the id-taking CellListener callbacks with an int that tells
 * the cell's views apart. An MvpPlayImageButton supplies its getType() value, and any other view
 * supplies its getId().
 */
package com.solvodor.duview.ui.common;

import android.view.MotionEvent;
import android.view.View;

public abstract class CellEventDispatcher {
	
	public static void dispatchClick(  CellListener listener, CellAdapter adapter, View item, MvpViewHolder viewHolder ) {
		
		if( item instanceof MvpPlayImageButton ) {
			listener.onItemClickId(adapter, item, viewHolder, ((MvpPlayImageButton)item).getType());
		}
		else {
			listener.onItemClickId(adapter, item, viewHolder, item.getId());
		}
	}
	/**
	 * Returns the listener's own answer, so the caller learns whether the touch was consumed.
	 */
	public static boolean dispatchTouch( CellListener listener, CellAdapter adapter, View item, MvpViewHolder viewHolder, MotionEvent ev ) {
		if( item instanceof MvpPlayImageButton ) {
			return listener.onItemTouchId(adapter, item, viewHolder, ev, ((MvpPlayImageButton)item).getType());
		}
		else {
			return listener.onItemTouchId(adapter, item, viewHolder, ev, item.getId());
		}
	}
	
	public static void dispatchClickId(CellListener listener, CellAdapter adapter, View item, MvpViewHolder viewHolder , int type ) {
		
	}
	public static boolean dispatchTouchId( CellListener listener, CellAdapter adapter, View item, MvpViewHolder viewHolder , MotionEvent ev, int type ) {
		return false;
	}
	
}
