package com.solvodor.duview.ui.watchnow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.HorizontalCellList;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.utils.AppUtils;

/**
 * Horizontal cell list whose scroll position is taken from the shared
 * FlingGestureHandler.scrollOffset on every layout.
 */
public class NowNextGridView extends HorizontalCellList implements CellListener {
		
	private Scroller scroller;
	
	public NowNextGridView(Context context, AttributeSet attrs) {
		super(context, attrs);		
		scroller = new Scroller(context);
	}
	
	/** Returns the adapter position of the view at the coordinates x,y.
	 *  Returns -1 if there is no child at the coordinates x,y.
	 * 
	 * @param x
	 * @param y
	 * @return The child position in the scroller or -1
	 */
	public int getChildPositionAt(int x, int y) {
		
		// Child i maps to adapter position leftViewIndex + 1 + i. For example, with leftViewIndex
		// 4, child 0 is position 5.
		for(int i = 0; i<getChildCount(); i++) {
			if(AppUtils.isPointInView(x, y, getChildAt(i))) 
				return i + leftViewIndex + 1;
		}
		
		return -1;
	}
	
	/**
	 * Returns the view at the adapter position.
	 * @param position
	 * @return View the child / item at the adapter position.
	 */
	public View notifyScroll(int position) {
		// Inverse of getChildPositionAt. A position outside the visible children gives an
		// out-of-range index, for which getChildAt returns null.
		int childrenIndex = position - (leftViewIndex + 1);
		return getChildAt(childrenIndex);
	}
	
	@Override 
	protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
		
		super.onLayout(changed, l, t, r, b);
		
		if (adapter != null) {
			// Every layout restarts at 0 and sets nextX from the shared offset minus totalOffset
			// before rearranging.
			currentX = 0;
			
			nextX = FlingGestureHandler.totalOffset - totalOffset; 
			arrangeViews();
		}
	}
	
	/**
	 * Returns the total width of all arranged views.
	 * @return The total width all arranged views.
	 */
	public int getTotalWidth() {
		
		// Sums the widths of all adapter items, not only the visible ones. Returns 0 when there is
		// no adapter.
		int totalWidth = 0;
		
		if(adapter != null) {
			for(int i = 0; i <adapter.getCount(); i++) {
				totalWidth += cellWidthAt(i);
			}
		}
		
		return totalWidth;
	}

	@Override
	public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) { }

	@Override
	public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event) {
		return false;
	}

	@Override
	public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
	}

	@Override
	public void onItemSelected(CellAdapter adapter, int position) {		
	}

	@Override
	public int itemViewType(CellAdapter adapter, int position) {
		return 0;
	}

	/**
	 * Id-based events are forwarded to CellEventDispatcher, while the plain CellListener events
	 * above are ignored.
	 */
	@Override
	public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder holder, int itemId) {
		CellEventDispatcher.dispatchClickId(this, adapter, view, holder, itemId);
	}
	
	@Override
	public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event, int itemId) {		
		return CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, event, itemId);
	}
}
