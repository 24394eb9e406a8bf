/*
 * Shows a dialog of channel filter choices: a favourites-only toggle and four grouping modes
 * (genre, package, country, language), of which at most one is on. onCreateView loads the saved
 * flags from AuthData, paints each row to match and positions the dialog window. onClick flips the
 * chosen flag, clears the other groupings and writes all four groupings back to AuthData. It then
 * closes the dialog and passes the new state to the current fragment through
 * CategorySelectionListener.onFilterStateChanged. The row painters only change text color, tick
 * visibility and the favourites icon.
 */
package com.solvodor.duview.ui.watchnow;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.content.res.AppCompatResources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.AppNavigator;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.vodcategories.CategorySelectionListener;
import com.solvodor.duview.utils.DebugLog;

public class TvFilterFragment extends DialogFragment implements View.OnClickListener{

	/**
	 * Favourites-only flag as shown in the dialog; onClick toggles it locally.
	 */
	private boolean favOnly = false;

	/**
	 * Each grouping click clears the other three, so at most one of these four is true after a
	 * click.
	 */
	private boolean groupByGenre = false;
	private boolean groupByPackage = false;
	private boolean groupByCountry = false;
	private boolean groupByLanguage = false;

	private MvpFragment categoryParent;

	private ViewHelper filterView;

	private Dialog dialog;
	/**
	 * Base for the dialog window offsets: 150 when the activity has no action bar, the real height
	 * when it is non-zero, otherwise the previous value (0 on first creation).
	 */
	private int actionBarHeight;


	/**Creates a new instance of {@link TvFilterFragment}.
	 * 
	 * @return Fragment object for use in a view.
	 */
	public static TvFilterFragment newInstance(){
		return new TvFilterFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View fragmentView = inflater.inflate(R.layout.tv_filter_layout, container, false);

		// Example: with a 168 px action bar, a phone dialog gets y = 218, while a tablet dialog
		// gets x = 56 and y = 118.
		if(getActivity().getActionBar() == null)
			actionBarHeight = 150;
		else if(getActivity().getActionBar().getHeight() != 0)
			actionBarHeight = getActivity().getActionBar().getHeight();

		filterView = new ViewHelper(fragmentView);
		// All five rows go to onClick, which switches on the clicked view's id.
		filterView.setOnClickListeners(this, R.id.item_genre_container, R.id.item_package_container,
				R.id.item_fav_container, R.id.item_country_container, R.id.item_language_container);

		// The saved flags are read on each view creation, so the dialog opens showing the stored
		// state rather than an earlier local toggle.
		AuthData data = AuthData.loadCurrent();
		favOnly = data.getFavoritesEnabled();
		groupByGenre = data.getGenreFilter();
		groupByPackage = data.getPkgFilter();
		groupByCountry = data.getCountryFilter();
		groupByLanguage = data.getLanguageFilter();

		updateTextColor((TextView)filterView.findView(R.id.fav_title), favOnly);
		updateFavIcon(filterView, favOnly);
		updateGroupItem((TextView)filterView.findView(R.id.item_grup_by_genre), (ImageView)filterView.findView(R.id.filter_genre_image), groupByGenre);
		updateGroupItem((TextView)filterView.findView(R.id.item_grup_by_package), (ImageView)filterView.findView(R.id.filter_pkg_image), groupByPackage);
		updateGroupItem((TextView)filterView.findView(R.id.item_grup_by_country), (ImageView)filterView.findView(R.id.filter_country_image), groupByCountry);
		updateGroupItem((TextView)filterView.findView(R.id.item_grup_by_language), (ImageView)filterView.findView(R.id.filter_language_image), groupByLanguage);

		// Runs after actionBarHeight is set, since initDialog derives the window offsets from it.
		initDialog();

		return fragmentView;
	}

	private void initDialog() {
		DebugLog.logDebugValue("TvFilterView", this, "initDialog");
		dialog = getDialog();
		if(dialog != null) {
			// Tapping outside the dialog closes it without changing any filter.
			dialog.setCanceledOnTouchOutside(true);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			Window window = dialog.getWindow();

			WindowManager.LayoutParams wlpm = window.getAttributes();
			wlpm.width = (int) MainApp.getAppResources().getDimension(R.dimen.filter_list_width);

			// Phones centre the dialog below the action bar; tablets pin it to the top end corner.
			if(!MainApp.isTablet()) {
				wlpm.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				dialog.getWindow().getAttributes().y = actionBarHeight + 50;
			}
			else {
				wlpm.gravity = Gravity.TOP | Gravity.END; 
				dialog.getWindow().getAttributes().x = actionBarHeight / 3;
				dialog.getWindow().getAttributes().y = actionBarHeight - 50;
			}

			// A transparent window background leaves only the inflated layout's own background
			// visible.
			dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

			dialog.show();
			// The width and gravity stored in wlpm are applied to the window after the dialog is
			// shown.
			window.setAttributes(wlpm);
		}	
	}

	@Override
	public void onClick(View view) {

		int id = view.getId();

		// The host activity must implement AppNavigator; clicks do nothing unless its current
		// fragment implements CategorySelectionListener.
		categoryParent = ((AppNavigator)getActivity()).getFragment();

		if(categoryParent != null && categoryParent instanceof CategorySelectionListener) {
			
			// The dialog closes before the change is applied and reported, so each click makes
			// exactly one change.
			dismiss();
			AuthData data = AuthData.loadCurrent();
			switch(id){
			case R.id.item_genre_container:
				// Example: with package on, clicking genre gives genre on and package off;
				// clicking genre again turns every grouping off.
				groupByGenre = !groupByGenre;
				groupByPackage = groupByCountry = groupByLanguage = false;
				updateGroupItem((TextView)filterView.findView(R.id.item_grup_by_genre), (ImageView)filterView.findView(R.id.filter_genre_image), groupByGenre);
				data.setGenreFilter(groupByGenre);
				data.setPkgFilter(groupByPackage);
				data.setCountryFilter(groupByCountry);
				data.setLanguageFilter(groupByLanguage);
				((CategorySelectionListener)categoryParent).onFilterStateChanged(false, groupByGenre,false , false, AuthData.loadCurrent().getFavoritesEnabled());
				break;

			case R.id.item_package_container:
				groupByPackage = !groupByPackage;
				groupByGenre = groupByCountry = groupByLanguage = false;
				updateGroupItem((TextView)filterView.findView(R.id.item_grup_by_package), (ImageView)filterView.findView(R.id.filter_pkg_image), groupByPackage);
				data.setGenreFilter(groupByGenre);
				data.setPkgFilter(groupByPackage);
				data.setCountryFilter(groupByCountry);
				data.setLanguageFilter(groupByLanguage);
				((CategorySelectionListener)categoryParent).onFilterStateChanged(groupByPackage, false,false , false, AuthData.loadCurrent().getFavoritesEnabled());
				break;

			case R.id.item_fav_container:
				// Favourites only flips the local flag and its row; the groupings are written back
				// unchanged.
				favOnly = !favOnly;
				updateTextColor((TextView)filterView.findView(R.id.fav_title), favOnly);
				updateFavIcon(filterView, favOnly);
				data.setGenreFilter(groupByGenre);
				data.setPkgFilter(groupByPackage);
				data.setCountryFilter(groupByCountry);
				data.setLanguageFilter(groupByLanguage);
				((CategorySelectionListener)categoryParent).onFilterStateChanged(false, false, false , false, !AuthData.loadCurrent().getFavoritesEnabled());
				break;
			case R.id.item_country_container:
				groupByCountry = !groupByCountry;
				groupByPackage = groupByGenre = groupByLanguage = false;
				updateGroupItem((TextView)filterView.findView(R.id.item_grup_by_country), (ImageView)filterView.findView(R.id.filter_country_image), groupByCountry);
				data.setCountryFilter(groupByCountry);
				data.setGenreFilter(groupByGenre);
				data.setPkgFilter(groupByPackage);
				data.setLanguageFilter(groupByLanguage);
				((CategorySelectionListener)categoryParent).onFilterStateChanged(false, false, groupByCountry , false, AuthData.loadCurrent().getFavoritesEnabled());
				break;
			case R.id.item_language_container:
				groupByLanguage = !groupByLanguage;
				groupByPackage = groupByGenre = groupByCountry = false;
				updateGroupItem((TextView)filterView.findView(R.id.item_grup_by_language), (ImageView)filterView.findView(R.id.filter_language_image), groupByLanguage);
				data.setLanguageFilter(groupByLanguage);
				data.setCountryFilter(groupByCountry);
				data.setGenreFilter(groupByGenre);
				data.setPkgFilter(groupByPackage);
				((CategorySelectionListener)categoryParent).onFilterStateChanged(false, false, false , groupByLanguage, AuthData.loadCurrent().getFavoritesEnabled());
				break;
			}
		}
	}
	
	/**
	 * Magenta marks a selected row and colorPrimary an unselected one.
	 */
	public void updateTextColor(TextView text, boolean isSelected) {
		if(isSelected)
			text.setTextColor(ContextCompat.getColor(getContext(), R.color.magenta));
		else
			text.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
	}
	
	public void updateGroupItem(TextView text, ImageView img, boolean isSelected) {
		// On every call the icon's drawable is wrapped and tinted with primary_vs_magenta before
		// its visibility is set.
		ColorStateList stateList = AppCompatResources.getColorStateList(getContext(), R.color.primary_vs_magenta);
    	Drawable defaultDrawable = DrawableCompat.wrap(img.getDrawable());
    	DrawableCompat.setTintList(defaultDrawable, stateList);
    	img.setImageDrawable(defaultDrawable);

		if(isSelected) {
			text.setTextColor(ContextCompat.getColor(getContext(), R.color.magenta));
			img.setVisibility(View.VISIBLE);
		}
		else {
			text.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
			// INVISIBLE rather than GONE keeps the tick's space in the layout, so rows don't shift
			// when toggled.
			img.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Swaps the favourites icon between the on and off drawables.
	 */
	public void updateFavIcon(ViewHelper viewHelper, boolean favOnly) {
		ImageView icon = (ImageView) viewHelper.findView(R.id.filter_fav_image);
		if(favOnly) 
			icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.b_favorites_on));
		else
			icon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.b_favorites_off));
	}
}
