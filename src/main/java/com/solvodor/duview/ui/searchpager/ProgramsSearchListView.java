/*
 * Runs an EPG program search and shows the matches as list rows, with each row gated by parental
 * control. search() releases the old adapter and calls fetchEpgSearch(), which builds a request
 * for a 24-hour window around now and gets a PagedDataCache as storage. The adapter then calls
 * onItemChanged() to draw each row and onItemSelected() to update the tab count. A tap goes
 * through onItemClick(), which builds the data Bundle and either opens the item or shows the PIN
 * dialog. The dialog's answer comes back through onResult(), which starts the PIN check with this
 * view as the listener.
 */
package com.solvodor.duview.ui.searchpager;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.app.BaseActivity;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpSearchResults;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.adapter.MvpPagerAdapter;
import com.solvodor.duview.ui.watchnow.CustomProgressBar;
import com.solvodor.duview.ui.watchnow.EpgProgramsList;
import com.solvodor.duview.ui.watchnow.ProgramsViewPagerFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ParentalPinDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class ProgramsSearchListView extends BaseSearchListView implements View.OnClickListener, ResultListener {
	public static final String TAG3 = ProgramsSearchListView.class.getSimpleName();


	private String searchQuery = "";

	/**
	 * Local zone offset plus daylight-saving offset in milliseconds, added to program start and
	 * end times before they are shown; for example, a zone at UTC+2 with one hour of DST gives
	 * 10800000.
	 */
	private int timeOffset;

	/**
	 * Channel lookup loaded by fetchEpgSearch() and checked first in onItemClick(); the current
	 * AuthData channel map is the fallback.
	 */
	private Map<String, Video> channelMap;

	/**
	 * Favorites flag read at search time; it is sent to the server and is part of the cache key.
	 */
	private  boolean favoritesOn = false;
	
	public ProgramsSearchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
	}
	
	@Override
	protected void init(Context context) {
		super.init(context);

		if(DEBUG) {
			DebugLog.logDebugValue(TAG3, this, "initView");
		}

		// Worked out once, at init, from the default Calendar, so every row uses the same offset.
		Calendar gc = Calendar.getInstance();
		timeOffset = gc.get(Calendar.ZONE_OFFSET) + gc.get(Calendar.DST_OFFSET);

	}
	
	@Override
	public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {

		// The program may be null while its page is still loading; then nothing happens below.
		ProgramInfo program = (ProgramInfo) this.adapter.getItem(holder.getPosition());

		AuthData authData = AuthData.loadCurrent();

		// The Bundle is stored in the shared data field so that the PIN dialog flow and openItem()
		// get the same position, context and flags.
		data = new Bundle();
		data.putAll(getData());
		data.putInt("DATA_POSITION", holder.getPosition());
		data.putString("DATA_CONTEXT", storage.getName());
		data.putBoolean("PROGRAM_FROM_SEARCH", true);
		data.putBoolean(ProgramsViewPagerFragment.WITH_TIME_ZONE_OFFSET_KEY, true);
		data.putBoolean("IS_PROGRAM", true);
		Video channel = null;
		MainActivity ac = (MainActivity)searchFragment.getActivity();
		if (program != null) {
			if (channelMap != null) {
				channel = channelMap.get(program.getChannelId());
			}


			if (channel == null) {//try to get channel object from cache
				channel = AuthData.loadCurrent().getChannelMap().get(program.getChannelId());
			}

			// Auto-play flags are added only when the details view is not maximized, the channel
			// is available and found, the package check passes and computeStatus(true) returns 0.
			if (!ac.getLifecycleHelper().hasMaximizedDetails() && AppUtils.isChannelAvailable(program.getChannelId()) && channel != null) {
				if (channel.getPackages().contains(authData.getActiveSubscriptions())) {
					if (program.computeStatus(true) == 0) {

						data.putBoolean("DATA_PLAY", true);
						data.putInt("DATA_WITH_PLAYER_POSITION", holder.getPosition());

					}
				}
			}

			AnalyticsProfiler.PROFILER.trackChannelViewed(program);

			if (channel != null) {
				data.putString("DATA_CHANNEL_ID", channel.getContentId());
				// With no active subscription among the channel's packages, the item opens without
				// a PIN.
				if (Collections.disjoint(channel.getPackages(),authData.getActiveSubscriptions())) {// not subscribed to any of the channel's packages
					openItem(data);
				} else {
					/*
					*   ask for the parental PIN if the channel's age rating or the channel itself is locked
					*/
					if (ParentalControl.getInstance().checkLevel(channel.getAgeRating()) == 0) {


						showParentalPinDialog(data);
					} else {
						if (ParentalControl.getInstance().checkChannels(channel.getContentId()) == 0) {

							showParentalPinDialog(data);
						} else {
							openItem(data);
						}
					}
				}
			} else {
				// With no channel found in either map, the item opens without any subscription or
				// parental check.
				openItem(data);
			}

		}

	}

	private void showParentalPinDialog(Bundle bundle) {
		// If a dialog with this tag is already attached, it is dismissed and removed, and no new
		// dialog is shown on this call.
		ParentalPinDialog pd = (ParentalPinDialog) searchFragment.getActivity().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
		if (pd != null) {
			pd.dismiss();
			searchFragment.getActivity().getSupportFragmentManager().beginTransaction().remove(pd).commitAllowingStateLoss();
		} else {
			ParentalPinDialog newDialog = ParentalPinDialog.getInstance();
			// The fragment tag and bundle let the dialog send its result back to this search
			// fragment, which ends in onResult().
			newDialog.setFragmentData(searchFragment.getTag(), bundle);
			newDialog.show(searchFragment.getActivity().getSupportFragmentManager(), "ParentalPinDialogView");
			onDialogShown();
		}
	}

	
	@Override
	public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event) {
		return false;
	}
	

	@Override
	public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {

			// Hides the list-wide loading indicator once any row is bound, and shows "no elements"
			// when the adapter is empty.
			getHolder().setVisibility(R.id.item_loading, View.GONE);
			if (adapter.getCount() == 0) {
				this.holder.setVisibility(R.id.no_elements, View.VISIBLE);
			} else {
				this.holder.setVisibility(R.id.no_elements, View.INVISIBLE);

			}
			ProgramInfo program = (ProgramInfo) this.adapter.getItem(position);

			// A null item means the page is not loaded yet, so the row shows its spinner and hides
			// the card.
			if (program == null)
			{
				holder.setVisibility(R.id.item_loading, View.VISIBLE);
				holder.setVisibility(R.id.card_view, View.INVISIBLE);

			} else {

				holder.setVisibility(R.id.item_loading, View.INVISIBLE);
				holder.setVisibility(R.id.card_view, View.VISIBLE);

				TextView tv = ((TextView)holder.getView(R.id.item_title));
				holder.setText(R.id.item_title, program.getTitle());
				tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				tv.setSingleLine(true);
				tv.setMarqueeRepeatLimit(5);
				tv.setSelected(true);
				holder.setText(R.id.item_description, program.getShortDescription());
				holder.setText(R.id.item_duration, program.getDurationMinutes() + " min");

				// Both ends are shifted by timeOffset, and this shifted range is what gets
				// compared with the current time and formatted below.
				long dispStart = timeOffset + program.getPublishedStart();
				long dispEnd = timeOffset + program.getPublishedEnd();

				long currentMidnight = System.currentTimeMillis();

				// When the current time lies inside the range (both ends included), the row shows
				// a progress bar instead of the schedule text.
				if (dispStart <= currentMidnight && currentMidnight <= dispEnd) {

					CustomProgressBar progressBar = (CustomProgressBar) holder.getView(R.id.media_seekbar);

					progressBar.setDateRange(dispStart, dispEnd);

					progressBar.setVisibility(View.VISIBLE);
					holder.setVisibility(R.id.item_schedule, View.GONE);

				} else {

					holder.setText(R.id.item_schedule, AppUtils.formatTime(dispStart, EpgProgramsList.timeFormat) + "-" + AppUtils.formatTime(dispEnd, EpgProgramsList.timeFormat));
					holder.setVisibility(R.id.item_schedule, View.VISIBLE);

					holder.setVisibility(R.id.media_seekbar, View.GONE);

				}
				holder.setText(R.id.item_date_day, BaseActivity.getDayName(dispStart));

				MvpImageView iv = ((MvpImageView) holder.getView(R.id.item_image));
				AuthData auth = AuthData.loadCurrent();
				AppUtils.loadChannelLogo(auth.getChannelMap(), program, "", iv);

				//show the lock unless the channel is subscribed and available
				Video channel = auth.getChannelMap().get(resolveChannelId(program, program.getChannelId()));

				// The row is faded and marked with a warning unless three things hold: the channel
				// is in the map, it shares a package with an active subscription, and it is
				// available.
				if (channel != null) {
					if (!Collections.disjoint(channel.getPackages(), auth.getActiveSubscriptions())) {
						if (AppUtils.isChannelAvailable(channel.getContentId())) {
							hideItemWarning(holder);
						} else {
							showItemWarning(holder);
						}


					} else {
						showItemWarning(holder);
					}
				} else {
					showItemWarning(holder);
				}


			}
	}

	private void showItemWarning(MvpViewHolder holder) {
		holder.setVisibility(R.id.warning_view, View.VISIBLE);

		// Fades the details to 10% opacity; hideItemWarning() sets it back to full.
		holder.getView(R.id.list_item_details).setAlpha(0.1f);
	}

	private void hideItemWarning(MvpViewHolder holder){
		holder.setVisibility(R.id.warning_view, View.GONE);

		holder.getView(R.id.list_item_details).setAlpha(1f);
	}

	@Override
	public void onItemSelected(CellAdapter adapter, int position) {
		if (searchFragment != null){
			// The position argument is passed on as the tab's count, so a position of 0 shows the
			// "no elements" view.
			searchFragment.updateTabCount(SearchFragment.SearchTab.PROG, position);
		}

		getHolder().setVisibility(R.id.item_loading, View.GONE);
		if (position == 0) {

			getHolder().setVisibility(R.id.no_elements, View.VISIBLE);
		} else {
			getHolder().setVisibility(R.id.no_elements, View.GONE);

		}
	}
	
	@Override
	public int itemViewType(CellAdapter adapter, int position) {
		return R.layout.program_see_all_list_view_row;
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){

		}
		
	}
	

	// Searches the EPG for programs matching the text
	@Override
	protected void search(String text) {
		// The previous adapter is released before the new storage is fetched, so rows from the
		// last query are not reused.
		releaseAdapter();

		fetchEpgSearch(text);

		this.searchQuery = text;
	}
	
	@Override
	public void onResult(String key, Bundle value) {

		int request = 0;
		// Bundle.getInt returns 0 for a missing key, so a 0 here falls back to "RETURN_STATE".
		request = value.getInt(ParentalPinDialog.responseKey);
		if (request == 0) {
			request = value.getInt("RETURN_STATE");
		}

		switch (request) {
			case R.id.item_button_pozitive: {
				String type = value.getString("DIALOG_TYPE");



				if ((type != null) && (type.isEmpty()))
					searchFragment.openSearchResult(3, getData());


				break;
			}
			case R.id.button_pozitive: {
				String pin = value.getString(ParentalPinDialog.pinKey);

				// An empty PIN only shows a toast; the dialog stays open and no check is started.
				if(AppUtils.isEmpty(pin)) {

					searchFragment.showToast("Field is empty");
					break;
				}

				searchFragment.getNavigator().dismiss();

				// The check reports back to this listener, and the task is kept in the shared task
				// field.
				task =  ParentalControl.getInstance().checkPin(pin, this);

				break;
			}
		}
	}
	
	@Override
	protected void setupList() {
		super.setupList();
	}
	@Override
	protected void createAdapter() {
		adapter = new MvpPagerAdapter<>(ProgramInfo.class, this);
	}



	@Override
	public void onMaximizedChanged(boolean maximized) {

	}


	@Override
	public void onPlayerStart() {

	}

	private void fetchEpgSearch(String text) {

		// Refreshes channelMap from the cached "channels.map" config object before each search.
		channelMap = (Map)MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map")).getValue();

		AuthData authData = AuthData.loadCurrent();
		favoritesOn = authData.getFavoritesEnabled();
		// The key joins the query text with the favorites flag, so "news" with favorites off and
		// with favorites on use separate cache entries.
		String nameKey = "epg.search" + text + favoritesOn;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// The 'Z' marks the times as UTC, so they are formatted in UTC.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));


		long midNight = System.currentTimeMillis();
		String startDate = sdf.format(new Date(midNight - 43200000));  // 12h before now
		String endDate = sdf.format(new Date(midNight + 43200000));  // 12h after now

		RequestParams params = new RequestParams("1.1");

		params.put("account", AppConfig.getInstance().getAccountId());
		params.put("method", "get");
		params.put("token", AuthData.loadCurrent().getToken());
		// The query is lowercased and wrapped in quotes, so News becomes "news".
		params.put("q",  "\"" + text.toLowerCase(Locale.US)+ "\"");
		params.put("startDate", startDate);
		params.put("endDate", endDate);


		if (favoritesOn) {
			params.put("favoritesOn", "True");
		}


		// The storage replaces the previous one; storage.getName() is what onItemClick() later
		// sends as DATA_CONTEXT.
		storage = PagedDataCache.obtainFromStorage(MvpSearchResults.class, PagedDataCache.enabled, AppConfig.getInstance().getEpgServiceUrl(), params,
				nameKey, -1);
	}


	/*
	*   Returns the program's channel id, or the given default when it is missing
	 */

	public String resolveChannelId(ProgramInfo program, String defaultChannelId) {
		// Uses the program's channel id when it is non-empty; a null or empty id gives
		// defaultChannelId, and the final null check returns defaultChannelId as well.
		String channelId = null;

		if (program.getChannelId() == null) {
			channelId = defaultChannelId;
		} else if (program.getChannelId().isEmpty()) {
			channelId = defaultChannelId;
		} else {
			channelId = program.getChannelId();

		}

		if (channelId == null) {
			channelId = defaultChannelId;
		}

		return channelId;
	}
}
