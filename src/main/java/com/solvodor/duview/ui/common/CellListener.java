/*
 * Callbacks that a cell list sends to its owner for selection, clicks, touches and item changes,
 * each with the CellAdapter the event came from; itemViewType asks which view type a position
 * uses. The id-taking variants carry an int that tells views within a row apart.
 */
package com.solvodor.duview.ui.common;

import android.view.MotionEvent;
import android.view.View;

public interface CellListener {
	void onItemSelected(CellAdapter adapter, int position);
	void onItemClick(CellAdapter adapter, View view, MvpViewHolder mvpViewHolder );
	void onItemClickId(CellAdapter adapter, View view, MvpViewHolder mvpViewHolder , int type);
	void onItemChanged(CellAdapter adapter, MvpViewHolder mvpViewHolder , int pos);
	boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder mvpViewHolder, MotionEvent ev );
	boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder mvpViewHolder , MotionEvent ev, int type);
	int itemViewType(CellAdapter adapter, int pos);

	/** For lists whose rows tell their views apart by view.getId(): a view's click or touch is the row's. */
	class Tools {
		/**
		 * Forwards to onItemClick with the same adapter, view and holder.
		 */
		public static void onListItemViewClickId(CellListener listener, CellAdapter adapter, View view, MvpViewHolder holder, int viewId) {
			listener.onItemClick(adapter, view, holder);
		}

		/**
		 * Returns whatever onItemTouch returns, so the listener still decides whether the touch is
		 * consumed.
		 */
		public static boolean onListItemViewTouchId(CellListener listener, CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event, int viewId) {
			return listener.onItemTouch(adapter, view, holder, event);
		}
	}
}
