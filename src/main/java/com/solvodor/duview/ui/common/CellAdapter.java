package com.solvodor.duview.ui.common;

import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.utils.DebugLog;

/**
 * HorizontalCellList preloads the visible items of an adapter of this type.
 */
public interface CellAdapter {
	void setListener(CellListener listener);
	void setPosition(Integer position);
	void setSizes(int ... sizes);
	void setOffsets(int ... offsets);
	void invalidateData();

	Class getItemClass();
	MvpObject2 getCellModel();
	Object getRawData();
	int getCount();
	<T> T getItem(int position);

	/**
	 * Asks the adapter for the items from cacheSize before the first visible one to cacheSize after
	 * the last, so that a paged source requests the pages they lie in. Nothing is asked while the
	 * visible range (kept by the caller in visibleRange) is unchanged.
	 */
	public static void preloadVisibleItems(CellAdapter adapter, int cacheSize,
			int first, int last, int[] visibleRange, String tag, boolean log) {
		if (visibleRange[0] == first && visibleRange[1] == last) {
			return;
		}
		visibleRange[0] = first;
		visibleRange[1] = last;
		int end = Math.min(adapter.getCount() - 1, last + cacheSize);
		for (int i = Math.max(0, first - cacheSize); i <= end; i++) {
			adapter.getItem(i);
		}
		if (log) {
			DebugLog.logDebug(tag, "::preloadVisibleItems " + first + ".." + last);
		}
	}
}
