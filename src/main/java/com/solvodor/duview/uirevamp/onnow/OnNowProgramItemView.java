/*
 * Shows the program airing now on one channel: its title, description, duration, time range,
 * progress, channel image, favorite icon, badge and lineup id. setChannel drives everything. It
 * looks up a cached schedule for the channel and the current time, and when none is usable it
 * starts an EpgProgramsTask, shows a loading state and retries after five seconds. Once a schedule
 * is present it fills the views and runs itself again one minute later, so refreshRunnable,
 * loadTask and channel form one refresh loop. onResult re-enters setChannel when a matching
 * response arrives, detaching from the window stops the loop, and attaching restarts it.
 */
package com.solvodor.duview.uirevamp.onnow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.analytics.ContentListManager;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.watchnow.ChannelRecordClickListener;
import com.solvodor.duview.ui.watchnow.CustomProgressBar;
import com.solvodor.duview.ui.watchnow.EpgChannelsList;
import com.solvodor.duview.ui.watchnow.EpgProgramsTask;
import com.solvodor.duview.uirevamp.uicomponents.FavIconView;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class OnNowProgramItemView extends RelativeLayout implements ResultListener
{
    private static final String TAG = OnNowProgramItemView.class.getSimpleName();
    private View itemView;
    private Video channel;
    private ViewHelper viewHelper;
    private ChannelSchedule currentProgram;
    /**
     * HH:mm gives 24-hour times such as 20:05 for the schedule line.
     */
    public final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
    /**
     * Reused on each setChannel call and reset to the time of that call; it feeds both the cache
     * key and the load task.
     */
    private Date currentTime = new Date();
    private EpgProgramsTask loadTask;
    /**
     * Re-binds the stored channel; setChannel removes any pending copy before posting again, so at
     * most one refresh is queued.
     */
    private Runnable refreshRunnable = () -> {
        DebugLog.logDebug(TAG, "::refresh");
        setChannel(channel);
    };

    public OnNowProgramItemView(Context context)
    {
        super(context);
        init();
    }

    public OnNowProgramItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public OnNowProgramItemView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public OnNowProgramItemView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root attributes are dropped and addView gives
        // it RelativeLayout's default wrap-content params.
        itemView = inflater.inflate(R.layout.on_now_program_item_view, null);
        viewHelper = new ViewHelper(itemView);
        addView(itemView);
    }

    public void setFavIconActionListener(ChannelRecordClickListener.Listener actionListener)
    {
        FavIconView favIconView = (FavIconView) viewHelper.findView(R.id.channel_favorite);
        favIconView.setActionCompletedListener(actionListener);
    }

    public void setChannel(Video channel)
    {
        currentTime.setTime(System.currentTimeMillis());
        this.channel = channel;

        // cancel any pending refresh
        removeCallbacks(refreshRunnable);
        // cancel the previous task, its results are no longer needed
        if(loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }

        // look up the cached schedule for this channel and time
        MvpObject2 mvpObject = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(channel.getContentId(), currentTime)));
        currentProgram = (ChannelSchedule) mvpObject.getValue();
        // A strictMode schedule is handled like a missing one and loaded again.
        if(currentProgram == null || currentProgram.strictMode)
        {
            // Without a network no task starts, but the loading state and the five-second retry
            // still apply, so the view keeps checking the cache until a schedule appears.
            if(MainApp.isNetworkConnected())
            {
                loadTask = new EpgProgramsTask(OnNowProgramItemView.this, channel.getContentId(), currentTime, EpgChannelsList.totalWidth);
                loadTask.execute();
            }

            showLoading();

            // retry in some time
            postDelayed(refreshRunnable, TimeUnit.SECONDS.toMillis(5));
            // Returning here skips all content binding; the retry posted above re-runs setChannel,
            // which cancels a load still running after five seconds and starts a fresh one.
            return;
        }

        // The body is shown before the on-now lookup; when no program is found the method returns
        // without posting the one-minute refresh, so the view stays as it is until setChannel runs
        // again, for example on reattach.
        showContent();

        ProgramInfo program = currentProgram.findOnNowProgram();

        if (program == null)
        {
            DebugLog.logDebug(TAG, "::setChannel null on now program found");
            return;
        }

        viewHelper.setText2(R.id.item_title, program.getTitle());
        viewHelper.setText2(R.id.item_description, program.getShortDescription());
        // The description is read back from its view, hidden when it equals this placeholder text
        // and shown otherwise.
        if (viewHelper.getText2(R.id.item_description).equals("No Info from Channel Provider"))
        {
            viewHelper.setVisibility(R.id.item_description, View.GONE);
        }
        else
        {
            viewHelper.setVisibility(R.id.item_description, View.VISIBLE);
        }

        //format item duration
        viewHelper.setText2(R.id.item_duration, program.getDurationMinutes() + " min");

        //format item schedule
        final long startTime = program.getPublishedStart();
        final long endTime = program.getPublishedEnd();

        // The separate schedule view is always hidden; the time range is written into
        // item_date_day below.
        viewHelper.setVisibility(R.id.item_schedule, View.GONE);
        // A fresh millisecond reading, shadowing the Date field, decides whether the program is
        // airing now.
        long currentTime = System.currentTimeMillis();
        CustomProgressBar customProgressBar = (CustomProgressBar) viewHelper.findView(R.id.media_seekbar);
        // Both ends are inclusive: for a 20:00 to 20:30 program the bar shows at 20:15 and at
        // exactly 20:30, and at 20:31 it turns INVISIBLE, which keeps its space in the layout.
        if (startTime <= currentTime && currentTime <= endTime)
        {
            DebugLog.logDebug(TAG, "::onListItemUpdateView showing the progress startTime:" + startTime +  " currentTime:" + currentTime + " endTime" + endTime);
            customProgressBar.setDateRange(startTime, endTime);
            customProgressBar.setVisibility(View.VISIBLE);
        }
        else
        {
            DebugLog.logDebug(TAG, "::onListItemUpdateView hiding the progress startTime:" + startTime +  " currentTime:" + currentTime + " endTime" + endTime);
            customProgressBar.setVisibility(View.INVISIBLE);
        }

        // E.g. a start of 20:00 and an end of 20:30 give the text 20:00 - 20:30 |.
        String trimmedTitle = AppUtils.formatTime(startTime, timeFormat);
        trimmedTitle += " - " + AppUtils.formatTime(endTime, timeFormat) + " |";

        viewHelper.setText2(R.id.item_date_day, trimmedTitle);
        MvpImageView imageView = (MvpImageView) viewHelper.findView(R.id.item_image);
        drawFavIcon();
        AppUtils.loadChannelImage(channel, imageView);

        // the badge is only updated for users who are not anonymous
        if (!AuthData.loadCurrent().getAnonymous())
        {
            // show the badge if the channel is in the live content list
            boolean contains = ContentListManager.getInstance(null).containsLive(channel.getContentId());
            if (contains)
            {
                viewHelper.setVisibility(R.id.item_badge, View.VISIBLE);
            }
            else
            {
                viewHelper.setVisibility(R.id.item_badge, View.GONE);
            }
        }
        String lineUpIdStr = channel.getLineUpId() + "";
        viewHelper.setText2(R.id.item_lineup_id, lineUpIdStr + "");
        // The one-minute refresh re-binds with a new current time, which moves the progress bar
        // on.
        postDelayed(refreshRunnable, TimeUnit.MINUTES.toMillis(1));
    }

    /**
     * Uses INVISIBLE rather than GONE for the body and seekbar, so the row keeps its size while
     * the loading view shows.
     */
    private void showLoading()
    {
        viewHelper.setVisibility(R.id.item_loading, View.VISIBLE);
        // hide body
        viewHelper.setVisibility(R.id.media_seekbar, View.INVISIBLE);
        viewHelper.setVisibility(R.id.body_view, View.INVISIBLE);
    }

    private void showContent()
    {
        viewHelper.setVisibility(R.id.item_loading, View.INVISIBLE);
        // show body
        viewHelper.setVisibility(R.id.media_seekbar, View.VISIBLE);
        viewHelper.setVisibility(R.id.body_view, View.VISIBLE);
    }

    private void drawFavIcon()
    {
        final Video channel = this.channel;
        if (channel == null)
        {
            DebugLog.logDebug(TAG, "::drawFavIcon did not found the channel");
            return;
        }

        // Favorite icon
        FavIconView favIconView = (FavIconView) viewHelper.findView(R.id.channel_favorite);
        favIconView.setVisibility(View.VISIBLE);
        favIconView.bind(channel);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Restarts what onDetachedFromWindow stopped. A load that the last bind started is
        // still running and is left to finish.
        if (channel != null && loadTask == null)
        {
            setChannel(channel);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Stopping both the refresh and the load means a detached view neither polls nor rebinds
        // from a late result; onAttachedToWindow restarts the loop.
        removeCallbacks(refreshRunnable);
        if (loadTask != null)
        {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onResult(Task task, boolean timeout)
    {
        // Failed or timed-out loads are only logged; any retry already posted by setChannel still
        // runs and tries again.
        if(task.hasError() || timeout)
        {
            DebugLog.logDebug(TAG, "::onReturnFromTask error on the task");
            return;
        }
        // The result is expected to be an MvpObject2 holding a ChannelSchedule; only the channel
        // id of its first program is used here.
        ChannelSchedule programSchedule = (ChannelSchedule) ((MvpObject2) task.getResult()).getValue();
        ProgramInfo channelProgram = programSchedule.getProgram(0);
        if (channelProgram != null)
        {
            String channelId = channelProgram.getChannelId();
            // A matching response re-runs setChannel, which reads the schedule again through the
            // storage lookup rather than using this result directly; a response for a channel the
            // view no longer shows is only logged.
            if(channelId != null && channelId.equals(channel.getContentId()))
                setChannel(channel);
            else
                DebugLog.logDebug(TAG, "::onReturnFromTask reeived response from an other task");
        }
    }
}
