/*
 * Extends the toggle row for the kids mode setting. A toggle change that follows a touch records
 * the new checked value, then either removes an open parental PIN dialog or shows a new one. save
 * writes the recorded value into the kids mode flag of the current AuthData.
 */
package com.solvodor.duview.ui.config;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.CompoundButton;

import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.utils.ParentalPinDialog;

/**
 * KiDs moDe Parental control Item Handler
 *
 */
public class ParentalControlConfigItem extends ToggleConfigItem
	{
	//constants
	public final static String	TAG	= ParentalControlConfigItem.class.getSimpleName();
 

	/**
	 * Saves new toggle state for Kids mode
	 */
	@Override
	public void save()
		{
		AuthData prefs = AuthData.loadCurrent();
		prefs.setKidsMode(checked);
		}

	@Override
	public boolean onItemClick(MvpViewHolder holder, int viewId)
		{

		// Runs the parent's handling, which clears pressed, but always reports the click as
		// handled.
		super.onItemClick(holder, viewId);
		return true;
		}

	/**
	 * When the user changed the toggle, dismisses an open PIN dialog,
	 * otherwise asks for the parental PIN.
	 */

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
		// Acts only after onItemTouch marked a press, and Boolean.TRUE.equals treats a still-null
		// pressed as false.
		if (Boolean.TRUE.equals(pressed))
			{
			checked = isChecked;
			Fragment oldDialog = fragment.getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
			if (oldDialog != null)
				{
				FragmentTransaction ft = fragment.getActivity().getSupportFragmentManager().beginTransaction();
				ft.remove(oldDialog);
				ft.commit();
				}
			else
				{
				ParentalPinDialog parentalPinDialog = ParentalPinDialog.getInstance();
				parentalPinDialog.setFragmentData(fragment.getTag(), new Bundle());
				parentalPinDialog.show(fragment.getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
				// Clears pressed, so a further toggle change needs a new touch before it is acted
				// on.
				super.onCheckedChanged(button, isChecked);
				}
			}
		}

	 

	}
