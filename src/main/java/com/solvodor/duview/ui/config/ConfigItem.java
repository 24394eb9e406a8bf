/*
 * Declares what every settings row implements: a layout id, binding to a view holder, click and
 * touch handling, a checked state, and save and release hooks.
 */
package com.solvodor.duview.ui.config;

import android.view.MotionEvent;

import com.solvodor.duview.ui.common.MvpViewHolder;

public interface ConfigItem {
	public abstract int getLayoutId();	
	public abstract void bindHolder(MvpViewHolder holder);
	public abstract boolean onItemClick(MvpViewHolder holder, int viewId);
	public abstract boolean onItemTouch(MvpViewHolder holder, int viewId, MotionEvent event);
	public abstract void setChecked(boolean value);
	public abstract boolean isChecked();
	public abstract void save();
	public abstract void release();
}
