/*
 * Implements a settings row that shows a title and, when its layout is clicked, asks the
 * AppNavigator to open the target fragment class under the given tag. It holds no checked state
 * and has nothing to save or release.
 */
package com.solvodor.duview.ui.config;

import android.view.MotionEvent;

import com.solvodor.duview.R;
import com.solvodor.duview.app.AppNavigator;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.utils.DebugLog;

public class GotoConfigItem implements ConfigItem
	{
	public final static String TAG = GotoConfigItem.class.getSimpleName();
	public static boolean	DEBUG = DebugLog.debugLogging;

	protected AppNavigator	navigator;
	protected Class<? extends MvpFragment> targetFragment;
	private String		title;
	protected String		targetTag;
	protected Boolean		enabled = true;

	/**
	 * contentDescription is not stored, and labelId is shown as the title text as given.
	 */
	public GotoConfigItem(String labelId, String contentDescription, AppNavigator nav, Class<? extends MvpFragment> fragment, String tag)
		{
		this.title = labelId;
		this.navigator = nav;
		this.targetFragment = fragment;
		this.targetTag = tag;
		}

	@Override
	public void bindHolder(MvpViewHolder holder)
		{
		if (DEBUG)
			DebugLog.logDebugValue(TAG, this, "updateHolder");

		holder.setText(R.id.config_goto_item_title, title);

		}

	@Override
	public int getLayoutId()
		{
		return R.layout.config_goto_item;
		}

	@Override
	public boolean onItemClick(MvpViewHolder holder, int viewId)
		{
		DebugLog.logDebug(TAG, "doClickFor");
		if (viewId == R.id.config_goto_item_layout)
			navigator.startActivityAnimated(targetFragment, targetTag, null, true);
		// Returns true for any view id, including when no navigation was started.
		return true;
		}

	@Override
	public boolean onItemTouch(MvpViewHolder holder, int viewId, MotionEvent event)
		{
 
		// Reports every touch as consumed, unlike the other row types here.
		return true;
		}

	@Override
	public void release()
		{
		}

	@Override
	public boolean isChecked()
		{
		return false;
		}

	@Override
	public void setChecked(boolean value)
		{
		}

	@Override
	public void save()
		{
		}

	}
