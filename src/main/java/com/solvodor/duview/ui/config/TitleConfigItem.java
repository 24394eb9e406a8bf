/*
 * Implements a plain settings row whose behaviour is chosen by comparing its title with localized
 * string resources. Clicking the title can do one of several things: start the beacon detector
 * service to clear beacons, ask the ShareAndInfoFragment callback for a cache or night mode
 * dialog, or, for the terms title, turn on the 360 feature once and open the terms page in a
 * browser. setCallback must be called before the beacon, cache or night mode titles are clicked,
 * because those paths use the callback directly.
 */
package com.solvodor.duview.ui.config;

import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.app.estimotebeacon.BeaconDetectorService;
import com.solvodor.duview.gamification.GamificationTasks;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.settings.callbacks.ShareAndInfoFragment;
import com.solvodor.duview.utils.DebugLog;

public class TitleConfigItem implements ConfigItem
	{
	
	
	public final static String TAG = TitleConfigItem.class.getSimpleName();
	public static boolean DEBUG = DebugLog.debugLogging;

	protected String		 title;
	protected MvpFragment	 fragment;
	protected ShareAndInfoFragment callback;

	public TitleConfigItem(String title, MvpFragment fragment)
		{
		this.title = title;
		this.fragment = fragment;
		}
	
	public void setCallback(ShareAndInfoFragment callback)
		{
		this.callback = callback;
		}
	@Override
	public void bindHolder(MvpViewHolder holder)
		{
		holder.setText(R.id.config_item_title, title);
		// Matches the same string resources used in onItemClick, so these rows lose the arrow
		// whatever the locale.
		holder.setVisibility(R.id.go_to_arrow, title.contains(MainApp.getAppResources().getString(R.string.clear_bacons)) || title.equals(MainApp.getAppResources().getString(R.string.clear_cache)) || title.contains(MainApp.getAppResources().getString(R.string.night_mode)) ? View.INVISIBLE : View.VISIBLE);
		}

	@Override
	public int getLayoutId()
		{
		return R.layout.config_title_item;
		}

	@Override
	public boolean onItemClick(MvpViewHolder holder, int viewId)
		{
		if (viewId == R.id.config_item_title)
			{
			// The checks run in order and the first match wins. Night mode is matched with
			// contains, so any title holding that string opens its dialog.
			if (title.equals(MainApp.getAppResources().getString(R.string.clear_bacons)))
				{
				Intent detector = new Intent(fragment.getActivity(), BeaconDetectorService.class);
				// The service is started with a CLEAR extra set to true, and the reset dialog is
				// shown at once without waiting for the service.
				detector.putExtra("CLEAR", true);
				fragment.getActivity().startService(detector);
				callback.showBeaconsResetDialog();
				return true;
				}
			else if (title.equals(MainApp.getAppResources().getString(R.string.clear_cache)))
				{
				callback.showClearCacheDialog();
				return true;
				}
			else if (title.contains(MainApp.getAppResources().getString(R.string.night_mode)))
				{
				callback.showNightModeDialog();
				return false;
				}
			else if (title.equals(MainApp.getAppResources().getString(R.string.other_terms_cond_title)))
				{
				AuthData prefs = AuthData.loadCurrent();
				// The unlock runs only on the first click. Once 360 is stored as active, later
				// clicks just open the terms page.
				if (!prefs.loadIs360Active())
					{
					prefs.set360Active(true);
					prefs.setWidgetRefresh(true);
					GamificationTasks tasks = new GamificationTasks(null);
					tasks.sendEasterEgg("dulabs");
					MainActivity activity = (MainActivity) fragment.getActivity();
					// Skipped when the fragment is detached and getActivity returns null, though
					// the preferences and the easter egg have already been handled by then.
					if (activity != null)
						{
						activity.getController().resetAndSelect(4);
						activity.getLifecycleHelper().refresh();
						}

					}
				openUrl(AppConfig.getInstance().getTermsUrl());
				return false;
				}

			return false;
			}
		else
			return false;

		}

	@Override
	public boolean onItemTouch(MvpViewHolder holder, int viewId, MotionEvent event)
		{
		return false;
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
	
	/**
	 * Opens the link only if some activity can handle the view intent, and otherwise does nothing
	 * and shows no error.
	 */
	public void openUrl(String link)
		{
		Uri webpage = Uri.parse(link);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, webpage);
		
		// Verify that the intent will resolve to an activity
	    if (browserIntent.resolveActivity(fragment.getContext().getPackageManager()) != null)
	    	{
	    	fragment.startActivityForResult(browserIntent, 13);
	    	}
		}
	
	}
