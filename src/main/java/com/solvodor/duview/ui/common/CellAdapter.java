package com.solvodor.duview.ui.common;

import com.solvodor.duview.model.MvpObject2;

/**
 * HorizontalCellList casts its adapter to this type when rebuilding cells.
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
}
