/*
 * Shows a channel's programs as rows inside a scroll view, sizing itself to its full height so
 * that the outer view does the scrolling. bindPaginator creates a ProgramListAdapter on first use
 * and points it at a paginator whose cell model holds a ChannelSchedule. onItemChanged fills each
 * row with title, times, duration, share button and reminder icon, and highlights the program that
 * contains selectedStartTime. Clicking a different program reports its start time to the weakly
 * held ProgramClickListener and makes it the selected one, and reminder results arriving in
 * onFinished are passed on to the same listener.
 */
package com.solvodor.duview.ui.watchnow.programHorizontalList;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.PagedPagerAdapter;
import com.solvodor.duview.ui.watchnow.CustomProgressBar;
import com.solvodor.duview.ui.watchnow.EpgProgramsList;
import com.solvodor.duview.ui.watchnow.ProgramActionHandler;
import com.solvodor.duview.ui.watchnow.reminders.ReminderStore;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.NestedScrollListView;
import com.solvodor.duview.uirevamp.uicomponents.ReminderIconView;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ShareDialogFragment;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * List view of programs with share and reminder buttons
 */

public class ProgramListView extends NestedScrollListView implements ResultListener, CellListener, ProgramActionHandler.ActionCallback {


    private ProgramClickListener clickListener;
    /**
     * Static, so the parent passed by the most recent first-time bind is shared by every instance.
     */
    private static String parentTag = "PARENT_TAG";
	private ChannelSchedule channelsList;
	private long selectedStartTime;

	private static String TAG = ProgramListAdapter.class.getSimpleName();
	
	private boolean allowReminders;

	/**
	 * Also sent as the start argument of onProgramClick when a reminder reports a token error.
	 */
	public static int maxVisibleItems = 13;
	private ViewGroup.LayoutParams layoutParams;
	private WeakReference<ProgramClickListener> clickListenerRef = new WeakReference<ProgramClickListener>(null);
	private int lastCount = 0;
	private boolean scrollEnabled = true;
	private WeakReference<ReminderStore> remindersRef = null;
	private HashMap<String,WeakReference<MvpViewHolder>> viewHolders =
			new HashMap<String, WeakReference<MvpViewHolder>>();

	private MainActivity activity;

	public void setScrollEnabled(boolean enabled){
		this.scrollEnabled = enabled;
	}
	public ProgramListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be a MainActivity, as the cast throws otherwise.
		activity = ((MainActivity)context);
		if(AuthData.loadCurrent().getAnonymous())
			remindersRef = new WeakReference<ReminderStore>(null);
		else{
			// Signed-in users share one ReminderStore cached under "MvpRemindersObject", which is
			// created and cached on first use; anonymous users get an empty reference. The weak
			// reference does not keep the store alive by itself.
			MvpObject2 store = MvpObject2.getCached("MvpRemindersObject");
			if(store != null){
				remindersRef = new WeakReference<ReminderStore>((ReminderStore)store.getValue());
			}else {
				store = new MvpObject2();
				store.setValue(new ReminderStore());

				MvpObject2.putCached("MvpRemindersObject", store);
				remindersRef = new WeakReference<ReminderStore>((ReminderStore)store.getValue());
			}
		}
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) MainApp.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(displayMetrics);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		if(getCount() != lastCount) {
			// lastCount is updated before setLayoutParams, so the draw after the resulting
			// relayout sees an unchanged count and does not resize again.
			lastCount = getCount();
			// Example: rows 120 px high with a 2 px divider and 5 rows give (120 + 2) * 5 - 2 =
			// 608 px, with no divider after the last row. The first child must already be laid out
			// for its height to be read.
			layoutParams = this.getLayoutParams();
			// size the list to fit all of its rows
			if (lastCount > 0 && getCount() > 0) {
				// fixed height of listview
				layoutParams.height = (getChildAt(0).getHeight() + getDividerHeight()) * getCount() - getDividerHeight();
			} else {
				// no height since no results, as we are a part of a scroll view
				layoutParams.height = 0;
			}

			setLayoutParams(layoutParams);
		}

		super.onDraw(canvas);

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With scrolling disabled the list never intercepts, so touches go through to the rows.
		return scrollEnabled ? super.onInterceptTouchEvent(ev) : false;
	}

	public void setProgramClickListener(ProgramClickListener clickListener){
		clickListenerRef = new WeakReference<ProgramClickListener>(clickListener);
	}
    public void bindPaginator(PagedPagerAdapter paginator, long selectedStartTime, boolean allowReminders, String parent){
		// Only the first bind stores the selected start time, the reminder flag and the parent
		// tag, and creates the adapter. Later binds keep those values and only detach the old
		// paginator.
		if(getAdapter() == null) {
			this.selectedStartTime = selectedStartTime;
			this.allowReminders = allowReminders;
			parentTag = parent;

			initScrollHelper();

		} else {
			((ProgramListAdapter) getAdapter()).disconnectPaginator();
		}
		// A count of -1 leaves the adapter's previous count in place.
		if(paginator.getCount() != -1)
        	((ProgramListAdapter)getAdapter()).setCount(paginator.getCount());
		// Program clicks are resolved against this schedule, while share clicks and row binding
		// read through the adapter.
		channelsList = (ChannelSchedule) paginator.getCellModel().getValue();
		((ProgramListAdapter)getAdapter()).setPaginator(paginator);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Removes the adapter's observer from the cell model, so a detached list is no longer
		// invalidated.
		if(getAdapter() != null) {
			((ProgramListAdapter) getAdapter()).disconnectPaginator();
		}
	}


	@Override
	public void onItemClick(CellAdapter adapter, View v, MvpViewHolder holder) {
		clickListener = clickListenerRef.get();
		switch (v.getId()) {
			case R.id.share_button:
				ProgramInfo programInfo = (ProgramInfo) adapter.getItem(holder.getPosition());
				// The share dialog gets the channel looked up by the program's channel ID in the
				// current AuthData channel map.
				Video channel = AuthData.loadCurrent().getChannelMap().get(programInfo.getChannelId());
				ShareDialogFragment dialog = ShareDialogFragment.newInstance();
				dialog.init(activity, channel, programInfo, "Watch TV");

				dialog.show(activity.getSupportFragmentManager(), TAG);
					break;

			default:

				ProgramInfo program = channelsList.getProgram(holder.getPosition());
				if (clickListener != null && program != null) {
					// check that it is not the already selected program
					long start = program.getPublishedStart();
					long end = program.getPublishedEnd();
					// The end is exclusive: with start 1000 and end 2000, a selected time of 1500
					// ignores the click, while 2000 lets it through.
					if (start <= selectedStartTime && selectedStartTime < end) {
						DebugLog.logDebug(TAG, "::onListItemViewClick clicked item at position with startTime that is already selected:" + start);
						return;
					}
					DebugLog.logDebug(TAG, "::onListItemViewClick clicked item at position with startTime:" + start);
					clickListener.onProgramClick(adapter, v, holder, start);
					// The clicked program becomes the selection, so a second click on it is
					// ignored.
					selectedStartTime = start;


				}
				break;
		}
	}
    @Override
    public boolean onItemTouch(CellAdapter adapter, View v, MvpViewHolder holder, MotionEvent event) {
        return false;
    }

    @Override
	public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
		DebugLog.logDebug(TAG, "::onListItemGetLayoutId");
		ProgramInfo item = (ProgramInfo) adapter.getItem(position);
		if (item != null) {
			holder.setText2(R.id.program_title, item.getTitle());
			long start = item.getPublishedStart();
			long end = item.getPublishedEnd();
			CustomProgressBar bar = (CustomProgressBar) holder.findView(R.id.item_selected);
			// highlight the currently selected program
			if (start <= selectedStartTime && selectedStartTime < end) {
				holder.findView(R.id.body_view)
						.setBackground(ContextCompat.getDrawable(getContext(),
						R.drawable.program_background_selected));
			} else {
				holder.findView(R.id.body_view).setBackground(null);
			}
			// Each bind resets the progress bar to invisible and hides the share button unless the
			// program has information.
			bar.setVisibility(View.INVISIBLE);
			holder.setVisibility(R.id.share_button, item.hasInformation() ? View.VISIBLE : View.GONE);
			// The reminder button is hidden before the icon is bound, and this method does not
			// show it again.
			holder.setVisibility(R.id.reminder_btn, View.GONE);
			bindReminderForItem(holder, item);
			holder.setText2(R.id.program_startTime_endTime,
					AppUtils.formatTime(start, EpgProgramsList.timeFormat) + " - "
					+ AppUtils.formatTime(end, EpgProgramsList.timeFormat));
			holder.setText2(R.id.item_duration_value, item.getDurationMinutes() + " min");
		}
	}
	@Override
	public int itemViewType(CellAdapter adapter, int position) {
		DebugLog.logDebug(TAG, "::onListItemGetLayoutId");
		// Every row uses the same program_row layout.
		return R.layout.program_row;
	}
	@Override
	public void onItemSelected(CellAdapter adapter, int position) {
	}

	private void initScrollHelper() {
			ProgramListAdapter adapter = new ProgramListAdapter();

			// set ids to observe
			int mRequestedClickIds[] = { R.id.share_button };
			// Only share_button is registered as a click id, and the adapter reports row events to
			// this view.
			adapter.setSizes(mRequestedClickIds);
            adapter.setListener(this);

			setAdapter(adapter);
	}

	@Override
	public void onResult(Task task, boolean canceled) {
	}

	/**
	 * bind the reminder view for the program of a row
	 */
	private void bindReminderForItem(MvpViewHolder holder, ProgramInfo programInfo) {
		Video channel = AuthData.loadCurrent().getChannelMap().get(programInfo.getChannelId());
		bindReminder(holder, channel, programInfo);
	}

	/**
	 * Update any reminder objects
	 */
	private void bindReminder(MvpViewHolder holder, Video channel, ProgramInfo programInfo){
		// Nothing is bound when the program's channel is missing from the current channel map.
		if(channel != null){
			ReminderIconView icon = (ReminderIconView)holder.findView(R.id.reminder_btn);
			if(icon != null) {
				// Registers this view through setActionCompletedListener; as a
				// ProgramActionHandler.ActionCallback, it handles the outcome in onFinished.
				icon.bind(channel, programInfo, ProgramActionHandler.ActionType.Reminder).setActionCompletedListener(this);
			}
		}
	}




	@Override
	public void onFinished(Object tag, String errorMessage) {
		// "error" is acted on only for anonymous users, and it reports the current
		// selectedStartTime with a null adapter, view and holder. Messages other than "error" and
		// "error_token" are ignored.
		if(errorMessage.equals("error")){
			if(AuthData.loadCurrent().getAnonymous() && clickListenerRef != null && clickListenerRef.get() != null)
			{
                clickListenerRef.get().onProgramClick(null,null,null, selectedStartTime);
			}
		}else if(errorMessage.equals("error_token")){
			if(clickListenerRef != null && clickListenerRef.get() != null)
			{
                clickListenerRef.get().onProgramClick(null,null,null, maxVisibleItems);
			}
		}
	}

	@Override
	public void onActionStarted() {

	}

    @Override
    public void onItemClickId(CellAdapter adapter, View view, MvpViewHolder holder, int viewId) {
        CellEventDispatcher.dispatchClickId(this, adapter, view, holder, viewId);
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event, int viewId) {
        return CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, event, viewId);
    }
}
