/*
 * Runs a video-on-demand search and shows the matching Video items as list rows. search() releases
 * the old adapter, and fetchVodSearch() builds a VoD-category query, filtered by age rating in
 * kids mode, and gets paged storage for it. onItemChanged() draws each row. A tap goes to
 * onItemClickId(), which fills the shared data Bundle with the preview and trailer flags and
 * passes it to handlePlayOrPin(), which opens the item or shows the PIN dialog. onResult() handles
 * the dialog's answer, and onDetailsClosed() redraws the row named by the closed details fragment.
 */
package com.solvodor.duview.ui.searchpager;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.PagedFeed;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.MediaBookmarkProgressBar;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpPlayImageButton;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;
import com.solvodor.duview.utils.SearchConstants;

import java.util.Locale;

public class VODSearchListViewFragment extends BaseSearchListView implements View.OnClickListener{

	/**
	 * The last query text. It is stored by fetchVodSearch() and put into the click Bundle under
	 * SEARCH_TEXT_KEY.
	 */
	private String searchTerm = "";


	public VODSearchListViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
	}
	
	@Override
	protected void search(String text) {
		releaseAdapter();

		fetchVodSearch(text);

	}

	@Override
	public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder holder, int id) {

		boolean playTrailer = false;

		searchFragment.hideMainSearch();
		data = new Bundle();
		data.putAll(getData());
		data.putString(SearchConstants.SearchKeys.SEARCH_TEXT_KEY, searchTerm);//needed for deleting the item from the list
		data.putInt("DATA_POSITION", holder.getPosition());
		data.putString("DATA_CONTEXT", storage.getName());
		data.putBoolean("IS_PROGRAM", false);
		MainActivity homeActivity = (MainActivity)searchFragment.getActivity();


		Video video = (Video) this.adapter.getItem(holder.getPosition());

		// A null item means its page has not loaded yet, so the tap is ignored.
		if(video != null) {

		boolean shouldStartLookForItemDetails = (id == R.id.play_trailer_btn) || (id == R.id.play_bookmark_btn)
				|| (id == R.id.play_media_btn);


		boolean shouldPreview = true;

		// Preview is turned off when the video has any packages, or when details are maximized and
		// the tap was not on one of the trailer, bookmark or play buttons; so only videos with an
		// empty package list can preview.
		if((homeActivity.getLifecycleHelper().hasMaximizedDetails() && !shouldStartLookForItemDetails) || (!video.getPackages().isEmpty())) {


			shouldPreview = false;
		}
		else {
			shouldPreview = true;
		}


		// The trailer plays when the tap was on the trailer button or the video has only a
		// trailer. The flag is stored only when previewing.
		if(video.isTrailerOnly() || (id == R.id.play_trailer_btn)) {

			playTrailer = true;
		}

		// The play, trailer, position and bookmark flags are added only in preview mode; otherwise
		// the Bundle carries just the position and context keys.
		if(shouldPreview) {
			data.putBoolean("DATA_PLAY", true);
			data.putBoolean("DATA_PLAY_TRAILER", playTrailer);
			data.putInt("DATA_WITH_PLAYER_POSITION", holder.getPosition());
			data.putBoolean("DATA_WITH_PLAYER_BOOKMARK", true);

		}

		// Looks up the item again at the same holder position and applies the parental check to
		// it.
		handlePlayOrPin(holder);
		}

	}

	
	@Override
	public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {

		getHolder().setVisibility(R.id.item_loading, View.GONE);
		// An empty result shows the "no elements" text, and the row shows neither content nor
		// spinner.
		if (adapter.getCount() == 0) {
			this.holder.setVisibility(R.id.no_elements, View.VISIBLE);
			holder.setVisibility(R.id.item_loading, View.INVISIBLE);
			this.holder.setText(R.id.no_elements, getResources().getString(R.string.no_elements_in_list));

		} else {
			this.holder.setVisibility(R.id.no_elements, View.INVISIBLE);
			Video video = (Video) this.adapter.getItem(position);

			if (video == null) {
				holder.setVisibility(R.id.item_loading, View.VISIBLE);
				holder.setVisibility(R.id.body_view, View.INVISIBLE);
			} else {
				holder.setVisibility(R.id.item_loading, View.INVISIBLE);
				holder.setVisibility(R.id.body_view, View.VISIBLE);
				holder.setText(R.id.item_title, video.getTitle());
				holder.setText(R.id.item_description, video.getDescription());

				// Any exception while reading or uppercasing the rating, such as a missing rating
				// object, leaves the field empty instead of failing the bind.
				try {
					holder.setText(R.id.item_parental_info, video.getRating().getRating().toUpperCase(Locale.US));

				} catch (Exception e) {
					holder.setText(R.id.item_parental_info, "");
					if (DEBUG) {
						DebugLog.logDebug("VODSearchListViewFragment", "::onListItemUpdateView Exception caught on the rating ");
					}
				}

				MediaBookmarkProgressBar v = (MediaBookmarkProgressBar) holder.getView(R.id.media_progress_bar);
				// The bookmark bar starts hidden but still gets the video.
				v.setVisibility(View.INVISIBLE);
				v.setMvpMedia(video);

				MvpPlayImageButton button = (MvpPlayImageButton) holder.getView(R.id.play_media_btn);

				button.setMvpMedia(video);

				MvpImageView iv = ((MvpImageView) holder.getView(R.id.item_image));

				MediaFile file = video.getPosterThumb();
				String url = null;
				// Without a poster thumbnail, a null URL is passed to the image view.
				if (file != null) {
					url = file.getUrl();
				}
				iv.setData(url);
			}
		}
	}

	
	@Override
	public int itemViewType(CellAdapter adapter, int position) {
		return R.layout.media_see_all_list_view_row;
	}
	
	@Override
	protected void setupList() {
		super.setupList();
		// Passes the description layout and play button ids to the adapter.
		adapter.setSizes(new int[]{R.id.description_layout, R.id.play_media_btn});
	}

	@Override
	public void onMaximizedChanged(boolean maximized) {

	}


	@Override
	public void onDetailsClosed(MvpFragment f) {
		super.onDetailsClosed(f);

		if (f != null && adapter != null) {
			// Bundle.getInt gives 0 when the key is missing, so row 0 would be refreshed in that
			// case.
			int index = f.getState().getInt("NOTIFY_ITEM_POSITION");
			adapter.notifyItemChanged(index);
		}
	}


	@Override
	public void onItemSelected(CellAdapter adapter, int position) {
		if (searchFragment != null){
			// The position is passed on as the VoD tab's count; 0 shows "no elements".
			searchFragment.updateTabCount(SearchFragment.SearchTab.VOD, position);
		}

		getHolder().setVisibility(R.id.item_loading, View.GONE);
		if (position == 0) {

			getHolder().setVisibility(R.id.no_elements, View.VISIBLE);
		} else {
			getHolder().setVisibility(R.id.no_elements, View.GONE);

		}
	}


	@Override
	public void onPlayerStart() {

	}



	private void handlePlayOrPin(MvpViewHolder holder) {
		Video video = (Video) adapter.getItem(holder.getPosition());

		if (video != null) {

			AnalyticsProfiler.PROFILER.trackMediaViewed(video);


			int iParentalRating = video.getAgeRating();

			// A nonzero checkLevel result allows play; 0 leads to the PIN dialog, which gets the
			// data Bundle built on click.
			boolean vbCanIPlayHere = ParentalControl.getInstance().checkLevel(iParentalRating) != 0;
			if (vbCanIPlayHere == false) {

				ParentalPinDialog pd = (ParentalPinDialog) searchFragment.getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
				// If a dialog with this tag is already attached, it is dismissed and removed, and
				// no new dialog opens on this call.
				if (pd != null) {
					pd.dismiss();
					searchFragment.getActivity().getSupportFragmentManager().beginTransaction().remove(pd).commitAllowingStateLoss();
				} else {

					pd = ParentalPinDialog.getInstance();
					pd.setFragmentData(searchFragment.getTag(), data);
					pd.show(searchFragment.getActivity().getSupportFragmentManager(), "ParentalPinDialogView");

					onDialogShown();
				}
			} else {
				openItem(null);
			}

		}
	}
	@Override
	public void onClick(View v) {
		
	}
	
	@Override
	public void onResult(String key, Bundle value) {
		int request = 0;
		// A missing response key reads as 0, so "RETURN_STATE" is used instead.
		request = value.getInt(ParentalPinDialog.responseKey);
		if (request == 0) {
			request = value.getInt("RETURN_STATE");
		}

		switch (request) {

			case R.id.item_button_pozitive: {

				// The item-level positive button opens AuthFragment with the current data.
				searchFragment.getNavigator().startActivityAnimated(AuthFragment.class, "AuthFragment", getData(), true);

				break;
			}

			case R.id.button_pozitive: {
				String pin = value.getString(ParentalPinDialog.pinKey);

				// An empty PIN only shows a toast and starts no check.
				if(AppUtils.isEmpty(pin)){

					searchFragment.showToast("Field is empty");
					break;
				}
				searchFragment.getNavigator().dismiss();

				// The PIN result comes back to this listener through the shared task field.
				task =  ParentalControl.getInstance().checkPin(pin, this);

				break;
			}
		}
	}



	private void fetchVodSearch(final String text) {

		this.searchTerm = text;



		RequestParams params = new RequestParams("1.2", "cjson");


		params.setQuery(text);
		params.put("byCategories", "content:VoD");


		// Kids mode adds an age-rating filter built from the server level; a level of 12 gives
		// "{ageRating}{~12}".
		if (AuthData.loadCurrent().getKidsMode()) { // kids mode

			String airingParental = String.valueOf(ParentalControl.getInstance().getServerLevel());
			params.put("byCustomValue", "{ageRating}{~" + airingParental + "}");


		}



		Class<?> dataType = PagedFeed.class;

		boolean requestType = PagedDataCache.trackRequests;




		// The cache key is made from the query text alone.
		String nameKey  = "vod.search" + text;

		storage = PagedDataCache.obtainFromStorage(dataType, requestType, AppConfig.getInstance().getMediaServiceUrl(), params, nameKey, -1);
	}
	@Override
	protected void createAdapter() {

		adapter = new MvpPagerAdapter<>(Video.class, this);
	}
}
