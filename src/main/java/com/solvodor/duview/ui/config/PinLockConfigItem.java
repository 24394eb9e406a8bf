/*
 * Extends the toggle row for the parental PIN lock. Each toggle change that follows a touch
 * records the new value, shows the parental PIN dialog and clears pressed. save stores the
 * recorded value as the active parental flag in AuthData.
 */
package com.solvodor.duview.ui.config;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.utils.ParentalPinDialog;

/**
 * Parental Code pin toggle on/off 
 *
 */
public class PinLockConfigItem extends ToggleConfigItem
	{

	@Override
	public boolean onItemClick(MvpViewHolder holder, int viewId)
		{
		super.onItemClick(holder, viewId);
		return true;
		}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
		// Ignores changes with no prior touch, including while pressed is still null.
		if (Boolean.TRUE.equals(pressed))
			{
			checked = isChecked;
			ParentalPinDialog parentalPinDialog = ParentalPinDialog.getInstance();
			parentalPinDialog.setFragmentData(fragment.getTag(), new Bundle());
			parentalPinDialog.show(fragment.getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
			super.onCheckedChanged(button, isChecked);
			}
		}

	@Override
	public void save()
		{
		AuthData prefs = AuthData.loadCurrent();
		prefs.setActiveParental(checked);
		}

	}
