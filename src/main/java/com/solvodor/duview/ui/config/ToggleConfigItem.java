/*
 * Provides the base on/off settings row. bindHolder shows the title, sets the toggle from checked
 * and the night checkbox from the stored auto night mode, then attaches listeners. A touch down
 * sets pressed, while clicks and check changes reset it. Subclasses read pressed before calling
 * super to tell changes that follow a touch from other changes.
 */
package com.solvodor.duview.ui.config;

import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.solvodor.duview.R;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.MvpViewHolder;

public class ToggleConfigItem implements CompoundButton.OnCheckedChangeListener, ConfigItem
	{

 

	protected String		title;
	protected MvpFragment	fragment;
	/**
	 * Boxed and null at first. Subclasses compare it with Boolean.TRUE, so null counts as not
	 * pressed.
	 */
	protected Boolean		pressed;
	/**
	 * Also null until setChecked runs. bindHolder and isChecked unbox it, so setChecked must be
	 * called before either.
	 */
	protected Boolean		checked;

 

	@Override
	public void bindHolder(MvpViewHolder holder)
		{
		holder.setText(R.id.config_onoff_item_title, title);
		CompoundButton toggleButton = (CompoundButton) holder.getView(R.id.config_onoff_item_toggleButton);
		CompoundButton nightCheckbox = (CompoundButton) holder.getView(R.id.checkbox);
		toggleButton.setChecked(checked);
		nightCheckbox.setChecked(AuthData.loadCurrent().getAutoNightMode());
		// Attached after setChecked, so setting the state during binding does not trigger
		// onCheckedChanged.
		toggleButton.setOnCheckedChangeListener(this);
		// The checkbox has its own listener, so its changes never reach this item's onCheckedChanged.
		nightCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked)
				{
				pressed = false;
				}
			});
		}

	@Override
	public int getLayoutId()
		{
		return R.layout.config_onoff_item;
		}

	@Override
	public boolean onItemClick(MvpViewHolder holder, int viewId)
		{
		pressed = false;
		return false;
		}

	/**
	 * Marks the item as pressed when the user touches it.
	 */
	@Override
	public boolean onItemTouch(MvpViewHolder holder, int viewId, MotionEvent event)
		{

		if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
			pressed = true;
			}

		return false;
		}

	/**
	 * Sets a new checked state for this item.
	 */
	@Override 
	public void setChecked(boolean value)
		{
		checked = value;
		}

	@Override
	public boolean isChecked()
		{
		return checked;
		}

	@Override
	public void release()
		{
		}

	@Override
	public void save()
		{
		}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
		pressed = false;
		}

	}
