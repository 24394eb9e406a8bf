/*
 * Shows the user's programme reminders in a swipe-to-dismiss list whose rows are read from the
 * shared store cached as "MvpRemindersObject". setupList wires the list and, when online, starts a
 * ReminderTask fetch; onResult then handles that task's GET, DELETE and DELETE_ALL results and the
 * channel-list load on the main thread. Observers on the store route later changes through update,
 * which redraws when the row count changes. The loading flag spans a pending delete or fetch, and
 * swipes, the delete-all button and the dialog's OK do nothing while it is set. onCreateView must
 * find recyclerView before setupList runs, and setupList must run before onPause because it
 * creates layoutManager.
 */
package com.solvodor.duview.ui.watchnow.reminders;

import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.app.AppNavigator;
import com.solvodor.duview.app.BaseActivity;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.NotificationItem;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.DeepLinkRouter;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.adapter.MvpRecyclerAdapter;
import com.solvodor.duview.ui.watchnow.TaskGetTvChannels;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.uirevamp.uicomponents.swipetodismiss.SwipeCallbacks;
import com.solvodor.duview.uirevamp.uicomponents.swipetodismiss.SwipeToDeleteRecycleView;
import com.solvodor.duview.uirevamp.uicomponents.swipetodismiss.SwipeViewHolder;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;

public class RemindersFragment extends WatchNowFragment
		implements View.OnClickListener, ResultListener, CellListener, DetailsController.DetailsListener
{
	/**
	 * Copied from DebugLog.debugLogging when the class initialises, so later changes to that flag
	 * are not seen here; being static, it is shared by every instance.
	 */
	public static boolean debugEnabled = DebugLog.debugLogging;

	private static final String LOG_TAG = "RemindersFragment";

	/**
	 * Created in setupList; onPause and the delayed scroll both dereference it, so they depend on
	 * setupList having run.
	 */
	protected LinearLayoutManager layoutManager;
	private Runnable scrollRunnable;

    /**
     * Despite its name, this is the cached object under the filtered-channels config key, holding
     * a channel page; the reminders themselves live in the object cached as "MvpRemindersObject".
     */
    private MvpObject2 remindersStore;
	private MvpPage<Video> filteredChannels;
	private Map<String, Video> channelMap;

	private TaskGetTvChannels channelLoadTask;
	private MvpRecyclerAdapter adapter;
	private AuthData settings;
	private SwipeToDeleteRecycleView recyclerView;
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	private String subtitle = "";

	/**
	 * Set when a fetch or delete is sent and cleared when onResult handles it, or when a cancelled
	 * result arrives.
	 */
	private Boolean loading= false;
    /**
     * Set on swipe start and cleared on swipe end or when showReminders redraws; while set,
     * canDismiss refuses new swipes, so one row is dismissed at a time.
     */
    private boolean dismissing = false;
	/**
	 * onResult compares tasks by identity against this field, so results from any other
	 * ReminderTask instance are ignored.
	 */
	ReminderTask refreshTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		if (debugEnabled)
			DebugLog.logDebugValue(LOG_TAG, this, "onCreateView");

		View rootView = inflateContent(R.layout.fragment_circular_swipe_list_view, container, inflater);

		onUiPrepared();

		getNavigator().restart();

		settings = AuthData.loadCurrent();

		// setupList configures this view, so it must be assigned first.
		recyclerView = (SwipeToDeleteRecycleView) getContentHolder().findView(R.id.items_pagedlist);

		subtitle = getString(R.string.watch_now_reminders_text);
		setupList();
        // Defaults to row 0 on a first visit; onPause writes the value read here.
        int visiblePosition = getState().getInt("DATA_POSITION", 0);
        // restore the saved scroll position once the list is laid out
        scrollRunnable = () -> {
            layoutManager.scrollToPositionWithOffset(visiblePosition, 0);
        };
        recyclerView.postDelayed(scrollRunnable, 500);

		return rootView;
	}

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removes the observers added in setupList and onResult, so store changes no longer reach
        // this fragment. It also cancels any running reminder task.
        MvpObject2 remindersCo = MvpObject2.getCached("MvpRemindersObject");
        if (remindersCo != null) {
            // Both the holder object and the ReminderStore inside it may have been observed, so
            // both need detaching.
            remindersCo.deleteObserver(this);
            ReminderStore reminders = (ReminderStore) remindersCo.getValue();
            if (reminders != null) {
                reminders.deleteObserver(this);
            }
        }

        if (refreshTask != null) {
            // CancelTask
            refreshTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        // Save position to Bundle
        getState().putInt("DATA_POSITION", layoutManager.findFirstVisibleItemPosition());
        super.onPause();
    }

	public void setupList()
	{
		// get data
        String tpPath = AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels");
        remindersStore = MvpObject2.getOrCreateCached(tpPath);

        if (filteredChannels != null)
            filteredChannels = null;

        // A cached channel page skips the network load; a null one starts TaskGetTvChannels, whose
        // result fills the store in onResult.
        if (remindersStore != null)
            filteredChannels = (MvpPage<Video>) remindersStore.getValue();
        else
            filteredChannels = null;

        MvpObject2 mvpChannelMap = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map"));
        channelMap = (Map<String, Video>) mvpChannelMap.getValue();

		// load the channels if they are not cached yet
        if (filteredChannels == null) {
            DebugLog.logDebug(LOG_TAG, "");
            // The task reports back through this fragment's onResult, in the branch that matches
            // channelLoadTask.
            channelLoadTask = TaskGetTvChannels.getInstance(this);
            channelLoadTask.execute();
        } else {
            remindersStore.setValue(filteredChannels);
        }

        layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setClickListener(this);
		// The view_action button triggers delete-all in onClick.
		getContentHolder().setOnClickListeners(this, new int[]{R.id.view_action});
        // A swipe runs onSwipeStart, then onDismiss for a completed swipe, then onSwipeEnd; the
        // dismissing flag set in between blocks overlapping swipes.
        recyclerView.setDismissCallback(new SwipeCallbacks.DismissCallback() {
            @Override
            public boolean canDismiss(int position) {
                return !dismissing;
            }

            @Override
            public void onSwipeStart(SwipeViewHolder holder, int position) {
                dismissing = true;
            }

            @Override
            public void onDismiss(SwipeViewHolder holder, int position) {
                // The row position equals the index in ReminderStore, because onItemChanged binds
                // row i to reminders.get(i).
                removeReminder(position);

            }

            @Override
            public void onSwipeEnd(SwipeViewHolder holder, int position) {
                dismissing = false;
            }
        });

		// The adapter gets its row count through setPosition: 0 empties the list, and
		// showReminders passes the store size. Rows are filled by onItemChanged and laid out by
		// itemViewType.
		adapter = new MvpRecyclerAdapter(String.class, this);
		adapter.setUserData(this);
		adapter.setSizes(new int[]{R.id.body_view});
		adapter.setUserData(getContentHolder());
		adapter.setPosition(0);

		recyclerView.setAdapter(adapter);
        dismissing = false;
        // Online, reminders are fetched and the result arrives in onResult. Offline, whatever the
        // store already holds is shown. An empty store leaves only the spinner hidden.
        if (AppUtils.isNetworkAvailable()) {
            // A fresh task is created on each setupList; its GET result arrives in onResult.
            refreshTask = new ReminderTask(this);
            refreshTask.refresh(true);
            loading = true;
        } else  {
            loading = false;
            getContentHolder().setVisibility(R.id.item_loading, View.GONE);

            MvpObject2 remindersCo = MvpObject2.getOrCreateCached("MvpRemindersObject");
            ReminderStore reminders = (ReminderStore) remindersCo.getValue();

            // Observing the holder lets update run when the store object is replaced; the inner
            // store is observed only when it already has rows.
            remindersCo.addObserver(this);

            if (reminders != null && reminders.size() > 0) {
                reminders.addObserver(this);
                showReminders(reminders.size());
            }
        }
    }

    private void removeReminder(int position) {
        // While a request is pending the swipe is ignored and no delete is sent.
        if(!loading){

            DebugLog.logDebug(LOG_TAG, "::removeReminder position:" + position);

            String id = "";

            ReminderStore reminders = (ReminderStore) MvpObject2.getCached("MvpRemindersObject").getValue();
            // If the lookup throws, for example because the position is out of range, the error is
            // logged and deleteReminder is still called with the empty id.
            try {
                Reminder reminder = reminders.get(position);
                id = reminder.getKey();
            } catch (Exception e) {
                DebugLog.logError(LOG_TAG, e.toString());
            }
            loading = true;
            if (refreshTask == null)
                refreshTask = new ReminderTask(this);
            refreshTask.deleteReminder(id);

            // The list stays hidden behind the spinner until onResult handles the DELETE result.
            recyclerView.setVisibility(View.GONE);
            getContentHolder().setVisibility(R.id.item_loading, View.VISIBLE);
        }
    }

    // Cell listener methods
    @Override
	public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder)
	{
		try
		{
			// Any failure, such as no reminder at that row, is logged rather than thrown to the
			// list.
			showEpgDialog(holder.getPosition());
		}
		catch (Exception e)
		{
			DebugLog.logError(LOG_TAG, e.toString());
		}
	}

	@Override
	public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event)
	{
		// Returning false leaves the touch unconsumed, so the default handling still runs.
		return false;
	}

	@Override
	public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position)
	{

		// Fills one row. If the store or the reminder is missing, the title and info are set from
		// empty strings. The channel image comes from the channel map of a freshly loaded
		// AuthData, not from the channelMap field.
		TextView itemTitle = (TextView) holder.findView(R.id.item_title);
		TextView startingAt = (TextView) holder.findView(R.id.item_info);

        String startTime = "";
		String channelId = "";
		String name = "";

        ReminderStore reminders = (ReminderStore) MvpObject2.getCached("MvpRemindersObject").getValue();
		if (reminders != null) {
			Reminder reminder = reminders.get(position);
			if (reminder != null) {
				name = reminder.getTitle();
                startTime = reminder.getStartTime();
				channelId = reminder.getChannelId();
			}
		}

		setStartingAt(startingAt, startTime);
		itemTitle.setText(name);

		MvpImageView imageView = (MvpImageView) holder.findView(R.id.item_image);
		imageView.setData(AppUtils.getImageUrl(AuthData.loadCurrent().getChannelMap(), channelId));
	}

	@Override
	public void onItemSelected(CellAdapter adapter, int position)
	{

	}

	@Override
	public int itemViewType(CellAdapter adapter, int position)
	{
		    // Every row uses the same layout, whatever its position.
		    return R.layout.reminder_list_view_row;
	}

	@Override
	public void onClick(View view)
	{
		if (!loading)
		{
			switch (view.getId())
			{
				case R.id.view_action:
					if (adapter != null  && loading)
						return;
	                getContentHolder().setVisibility(R.id.item_loading, View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    adapter.setPosition(0);
					if (refreshTask == null)
						refreshTask = new ReminderTask(this);
					refreshTask.deleteAllReminders();
					break;
			}
		}
		// The superclass sees every click, including those ignored while loading.
		super.onClick(view);
	}

	@Override
	public void onResult(Task task, final boolean cancelled)
	{
		// The task can finish after the fragment has left its activity; without this check,
		// runOnUiThread would be called on null.
		if (getActivity() == null)
			return; // exit if detached

		getActivity().runOnUiThread(() -> {

			// Offline, the task's result is not read: the spinner and list are hidden and the
			// no-connection screen is tracked.
			if (!AppUtils.isNetworkAvailable())
			{
				MainActivity mainActivity = (MainActivity)getActivity();
				if (mainActivity != null && !mainActivity.getLifecycleHelper().isBusy())
					mainActivity.setLoading(false);
				adapter.setPosition(0);
				getContentHolder().setVisibility(R.id.item_loading, View.GONE);
				getNavigator().trackScreen(MainApp.getAppResources().getString(R.string.internet_no_connection));
				recyclerView.setVisibility(View.GONE);


			} else {
				if (task == refreshTask) {
					// A cancelled result only clears loading and shows nothing.
					if (!cancelled) {

					DebugLog.logDebug(LOG_TAG, "::OnReturnFromTask ");
					ReminderTask reminderTask = (ReminderTask) task;
					switch (reminderTask.getAction()) {
						case GET:
							DebugLog.logDebug(LOG_TAG, "::OnReturnFromTask GET action");
							loading = false;
							// A failed fetch shows the same empty state as a store with no rows.
							if (task.hasError()) {
								showEmptyState();
							} else {
								getContentHolder().setVisibility(R.id.item_loading, View.GONE);

								MvpObject2 remindersCo = MvpObject2.getCached("MvpRemindersObject");
								ReminderStore reminders = (ReminderStore) remindersCo.getValue();

								// Observing the holder and the store from here on means later
								// store changes reach update.
								remindersCo.addObserver(this);

								if (reminders != null && reminders.size() > 0) {
									reminders.addObserver(this);
									showReminders(reminders.size());
								} else {
									showEmptyState();
								}
							}
							break;
						// Both outcomes refetch. On success, loading stays true until the GET
						// result clears it: dialog OK sets loading, DELETE_ALL succeeds, refresh
						// runs, and the GET result shows either the list or the empty state.
						case DELETE_ALL:
							if (!task.hasError()) {
								refreshTask.refresh(true);
							} else {
								loading = false;
								DebugLog.logDebug(LOG_TAG, "::OnReturnFromTask error while deleting all reminders. Resending the getReminders and displaying error");
								getNavigator().showMessageDialog(getResources().getString(R.string.reminders_set_nok_alert_message),
										getResources().getString(R.string.reminder_delete_nok_alert_title));
								refreshTask.refresh(true);
							}
							break;
						// On success the list, hidden in removeReminder, is redrawn from the
						// store's current size. On error a message is shown and the list is
						// refetched, and the GET result redraws it.
						case DELETE:
							DebugLog.logDebug(LOG_TAG, "::OnReturnFromTask DELETE action");
							loading = false;
							if (!task.hasError()) {
								DebugLog.logDebug(LOG_TAG, "::OnReturnFromTask DELETE action No Error");
								MvpObject2 remindersCo = MvpObject2.getCached("MvpRemindersObject");
								ReminderStore reminders = (ReminderStore) remindersCo.getValue();
								showReminders(reminders.size());
							} else {
								DebugLog.logDebug(LOG_TAG, "::OnReturnFromTask DELETE action some error");
								DebugLog.logDebug(LOG_TAG, "::OnReturnFromTask error while deleting reminder. Resending the getReminders and displaying error");
								if (getActivity() != null) {
									((AppNavigator) getActivity()).showMessageDialog(getResources().getString(R.string.reminders_set_nok_alert_message),
											getResources().getString(R.string.reminder_delete_nok_alert_title));
								}
								refreshTask.refresh(true);
							}
							break;
					}
					} else {
						loading = false;
					}
				}

			// channel list loaded

				if (task == channelLoadTask) {
					if (task.hasError()) {
						showToast(task.getError().getDataString());
					} else {
						String key = AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels");
                        remindersStore = MvpObject2.getOrCreateCached(key);
						filteredChannels = (MvpPage<Video>) ((MvpObject2) channelLoadTask.getResult()).getValue();
						remindersStore.setValue(filteredChannels);
						// Once the channel page is stored, the rows are rebound so images and
						// details can use it.
						adapter.invalidateData();
					}
				}
			}
		});
	}

    /**
     * Expects the text to end in seconds. For a value ending "T20:15:00", characters from length-8
     * up to length-3 give "20:15". An empty string clears the view.
     */
    public void setStartingAt(TextView view, String date)
    {
        if (!date.equals("")) {
            String hour = date.substring(date.length() - 8, date.length() - 3);
            // The day name comes from parsing the full text with the "yyyy-MM-dd'T'HH:mm:ss"
            // pattern in the default locale.
            String day = BaseActivity.getDayName(AppUtils.parseDate(date, new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss")));
            view.setText("Starting at " + hour + " " + day);
        } else {
            view.setText(date);
        }

    }

    /**
     * Builds a NotificationItem from the reminder's channel id and start time and asks
     * DeepLinkRouter to prepare that programme's page; a null reminder does nothing.
     */
    private void showEpgDialog(int position) {

        ReminderStore reminders = (ReminderStore) MvpObject2.getCached("MvpRemindersObject").getValue();
        Reminder reminderItem = reminders.get(position);

        if (reminderItem != null) {
            NotificationItem notificationItem = new NotificationItem("", getResources().getString(R.string.watch_now_epg), reminderItem.getChannelId(), "", reminderItem.getStartTime(), false);

            DeepLinkRouter.INSTANCE.prepareProgramPage(notificationItem);
        }
    }

    /**
     * Hides the spinner and the list and shows the "no reminders" text; the adapter's row count
     * drops to 0.
     */
    private void showEmptyState() {
        if (getActivity() != null)
            getNavigator().setLoading(false);
        adapter.setPosition(0);
        getContentHolder().setVisibility(R.id.item_loading, View.GONE);
        getContentHolder().setVisibility(R.id.no_elements, View.VISIBLE);
        getContentHolder().setTextFromResource(R.id.no_elements, R.string.no_reminders);
        recyclerView.setVisibility(View.GONE);
    }

    /**
     * A size of 0 falls back to the empty state. Otherwise the empty text and spinner are hidden,
     * the list is shown with that many rows, and swiping is enabled again.
     */
    private void showReminders(int size) {

        if (size == 0) {
            showEmptyState();

        } else {
            MainActivity mainActivity = (MainActivity)getActivity();
            if (mainActivity != null && !mainActivity.getLifecycleHelper().isBusy())
                mainActivity.setLoading(true);

            getContentHolder().setVisibility(R.id.no_elements, View.GONE);
            getContentHolder().setVisibility(R.id.item_loading, View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setPosition(size);

            dismissing = false;
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // The store changes on the reminder task's worker thread; the list is redrawn on the main one.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> update(observable, o));
            }
            return;
        }

        // The list is redrawn only when the store size differs from the adapter count. A store
        // going from 3 rows to 2 calls showReminders(2); a change that keeps 3 rows does not.
        ReminderStore reminders = (ReminderStore) MvpObject2.getCached("MvpRemindersObject").getValue();

        if (adapter.getCount() != reminders.size()) {
            showReminders(reminders.size());
        }

        super.update(observable, o);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The dialog carries type "DIALOG_TYPE_DELETE"; its buttons come back through
            // onResult(String, Bundle).
            case R.id.grid_delete:
                // display the delete-all confirmation dialog
                showDialog(MainApp.getAppResources().getString(R.string.delete_reminderlist_title), MainApp.getAppResources().getString(R.string.delete_reminderlist_message), "DIALOG_TYPE_DELETE", "UserTabFragment");
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResult(String key, Bundle bundle)
    {
        // Bundle.getInt yields 0 when the key is absent, so a missing state takes the plain
        // pass-through path.
        int result = bundle.getInt("RETURN_STATE");

        if(result == 0){
            super.onResult(key, bundle);
        } else if(bundle.getString("DIALOG_TYPE") == null){
            super.onResult(key, bundle);
        } else {
            switch(result) {
                // OK button
                case R.id.item_button_pozitive:
                    // The loading check drops a second OK while the first delete-all is still
                    // pending.
                    if (bundle.getString("DIALOG_TYPE").equals("DIALOG_TYPE_DELETE") && adapter != null && !loading) {
                        // The OK reaches this page twice (through the tab fragment tagged
                        // "UserTabFragment" and as the dialog's callback): the second is skipped.
                        loading = true;
                        getContentHolder().setVisibility(R.id.item_loading, View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        adapter.setPosition(0);
                        // Sends nothing when no ReminderTask exists yet.
                        if(refreshTask != null) {
                            refreshTask.deleteAllReminders();
                        }
                    }
                    break;
                default:
                    break;
            }
            // Every non-zero result that has a dialog type also reaches the superclass.
            super.onResult(key, bundle);
        }

    }

    @Override
    public void onUiPrepared(){

        MainActivity mainActivity = (MainActivity) getActivity();
        if (mainActivity != null && !mainActivity.getLifecycleHelper().isBusy()) {
            mainActivity.showToolbar(true);
            mainActivity.showMessage(MyStuffFragment2.REMINDERS_TITLE);
            mainActivity.clearBackStack();
            mainActivity.setTimerEnabled(true);
            mainActivity.setNightModeValue(0);
            mainActivity.setOffline(false);

            if(adapter != null && adapter.getCount() > 0) {
                mainActivity.setLoading(true);
            }
        }
    }

	@Override
	public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder holder, int position)
	{
        // Click handling with a position is delegated to CellEventDispatcher with this fragment as
        // the target.
        CellEventDispatcher.dispatchClickId(this, adapter, view, holder, position);
	}

	@Override
	public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event, int position)
	{
		// The dispatcher's return value decides whether the touch is consumed.
		return CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, event, position);
	}
}
