/*
 * Shows one channel's programs for one day as a row of cells whose widths are the program
 * durations. setChannel first looks up a stored schedule keyed by channel and day and fills the
 * adapter at once if that schedule is usable. Otherwise it starts an EpgProgramsTask when the
 * network is up and posts retryTask, which repeats every 5 seconds until a schedule is found.
 * onResult accepts only the task held in pendingTask, takes its schedule and sets the cell count
 * on the UI thread, after which onItemChanged binds each EpgProgram cell. cellWidthAt,
 * getCurrentProgram and getProgramById all read the schedule field, which is null while loading.
 */
package com.solvodor.duview.ui.watchnow;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.ListAdapter2;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

//****************************************************************************
//	EpgProgramsList (view)
//

// The list of programs of one channel in the listings grid.

public class EpgProgramsList extends NowNextGridView implements ResultListener {
  public static boolean debugEnabled = DebugLog.featureFlags;
  public static boolean traceEnabled = DebugLog.featureFlags;
  /**
   * Shared HH:mm formatter, also used by EpgProgram for its schedule line.
   */
  public static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

  // State.
  private View loadingView;
  private View contentView;
  /**
   * Channel and day last passed to setChannel; retryTask reuses both.
   */
  private Video channel;
  private Date date;
  /**
   * Schedule being shown, or null until a stored or loaded one is available.
   */
  private ChannelSchedule schedule = null;
  /**
   * The one load whose result onResult accepts; null when no load is running.
   */
  private EpgProgramsTask pendingTask;
  private String listKey;

  //------------------------------------------------------------

  private Runnable retryTask = () -> {
    DebugLog.logDebug(EpgProgramsList.TAG, "::retry");
    // A load still in progress is left to finish; check again later.
    if (EpgProgramsList.this.pendingTask != null) {
      EpgProgramsList.this.postDelayed(EpgProgramsList.this.retryTask, TimeUnit.SECONDS.toMillis(5));
      return;
    }
    // Otherwise setChannel runs again and either uses a stored schedule or starts another load and
    // another retry.
    setChannel(EpgProgramsList.this.channel, EpgProgramsList.this.date);
  };

  //----------------------------------------------------------------------------
  //	EpgProgramsList::EpgProgramsList
  //

  public EpgProgramsList(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  //----------------------------------------------------------------------------
  //	EpgProgramsList::setLoadingState
  //

  public void setLoadingState(boolean loading) {
    // Does nothing until setStateViews has supplied both views.
    if (this.loadingView != null && this.contentView != null) {
      if (!loading) {
        this.loadingView.setVisibility(VISIBLE);
        this.contentView.setVisibility(INVISIBLE);
      } else {
        this.loadingView.setVisibility(GONE);
        this.contentView.setVisibility(VISIBLE);
      }
    }
  }

  //----------------------------------------------------------------------------
  //	EpgProgramsList::setStateViews
  //
  public void setStateViews(View loading, View content) {
    this.loadingView = loading;
    this.contentView = content;
  }

  //****************************************************************************
  //	Channel support.
  //

  //----------------------------------------------------------------------------
  //	EpgProgramsList::getChannelMedia
  //

  public Video getChannelMedia() {
    return this.channel;
  }

  //----------------------------------------------------------------------------
  //	EpgProgramsList::setChannel
  //

  public void setChannel(Video channel, Date date) {
    if (EpgProgramsList.traceEnabled)
      DebugLog.logDebugValue(EpgProgramsList.TAG, this, "setChannel");

    if (EpgProgramsList.debugEnabled)
      DebugLog.logDebugValue(EpgProgramsList.TAG, this,
          "\nmTotalOffset = " + this.totalOffset +
              "\nTOTAL_OFFSET = " + FlingGestureHandler.totalOffset
      );

    this.channel = channel;
    this.date = date;

    // Drops any retry already posted, so at most one retry chain is pending.
    this.removeCallbacks(this.retryTask);

    // Cancel the older request. onResult also ignores any task that is no longer pendingTask, so
    // a late result cannot replace this channel's schedule.
    if (this.pendingTask != null) {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }

    // A null channel only cancels pending work; the schedule and adapter are left as they are.
    if (channel != null) {
      String channelId = channel.getContentId();
      this.listKey = channelId;
      this.schedule = null;
      // Clearing the adapter before the lookup stops the previous channel's cells from showing.
      this.setAdapter(null);
      this.reset();

      // Use the schedule stored for this channel and day, if there is one.
      this.schedule = (ChannelSchedule) MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary(
          AppUtils.getConfigValue(EpgProgramsTask.buildCacheKey(channelId, date))).getValue();

      // A stored schedule in strictMode is treated like a missing one and is loaded again.
      if (this.schedule != null && !this.schedule.strictMode) {
        this.setLoadingState(true);

        ListAdapter2 adapter = (ListAdapter2)this.adapter;
        if (adapter == null) {
          adapter = new ListAdapter2(Video.class, this);
          this.setAdapter(adapter);
        }
        // setPosition receives the program count, which gives one cell per program.
        adapter.setPosition(this.schedule.getProgramCount());
      } else {
        this.setLoadingState(false);
        // Load the schedule and retry later.
        if (MainApp.isNetworkConnected()) {
          // EpgChannelsList.totalWidth goes in as the task's offsetMillis, which feeds
          // computeDurations.
          this.pendingTask = new EpgProgramsTask(this, channelId, date,
              EpgChannelsList.totalWidth);
          this.pendingTask.execute();
        }
        // The retry is posted even when offline, so the list keeps checking every 5 seconds.
        this.postDelayed(this.retryTask, TimeUnit.SECONDS.toMillis(5));
      }
    }
  }

  @Override
  public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
    if (EpgProgramsList.traceEnabled)
      DebugLog.logDebugValue(EpgProgramsList.TAG, this, " onListItemUpdateView position: " + position);
    if (this.schedule != null) {
      ProgramInfo program = this.schedule.getProgram(position);
      // A position with no program leaves the cell showing whatever it was last bound to.
      if (program != null) {
        EpgProgram item = (EpgProgram)holder.getRootView();
        item.setProgram(program);

        // The empty check stops an empty selection id from matching a program whose id is also
        // empty.
        if (EpgChannelsList.selectedProgramId.equals(program.getProgramId()) && ! EpgChannelsList.selectedProgramId.isEmpty()) {
          item.setSelected(true);
        } else {
          item.setSelected(false);
        }
      }
    }
  }

  //----------------------------------------------------------------------------
  //	EpgProgramsList::getProgramCount
  //

  @Override
  protected int cellWidthAt(int position) {
    // Without a schedule every cell is 5 units wide; otherwise the width is the duration that
    // computeDurations stored for that position.
    return this.schedule == null ?
        5 :
        this.schedule.getDuration(position);
  }

  //****************************************************************************
  //	ResultListener
  //

  @Override
  public void onResult(Task task, boolean requestWasCancelled) {
    if (EpgProgramsList.traceEnabled)
      DebugLog.logDebugValue(EpgProgramsList.TAG, this, "onReturnFromTask");

    // Results from cancelled or replaced tasks stop here, since setChannel clears pendingTask
    // before it starts another load.
    if (task != this.pendingTask) {
      return;
    }
    this.pendingTask = null;
    // On error nothing changes, and the retry that setChannel posted starts the next attempt.
    if (! task.hasError()) {
      if (this.adapter == null) {
        this.setAdapter(new ListAdapter2(Video.class, this));
      }
      // The task returns its storage entry, and the schedule is that entry's value.
      this.schedule = (ChannelSchedule)((MvpObject2)task.getResult()).getValue();
      if (this.schedule != null) {
        // Posting moves the cell-count update onto the UI thread, and the adapter is checked again
        // because setChannel may clear it in between.
        this.post(() -> {
          if (EpgProgramsList.this.adapter != null) {
            EpgProgramsList.this.setLoadingState(true);
            ((ListAdapter2) EpgProgramsList.this.adapter).setPosition(EpgProgramsList.this.schedule.getProgramCount());
          }
        });
      }
    }
  }

  @Override
  public int itemViewType(CellAdapter adapter, int itemType) {
    // Every cell inflates the same layout, whose root onItemChanged casts to EpgProgram.
    return R.layout.epg_program;
  }

  public ProgramInfo getCurrentProgram() {
    return this.schedule == null ?
        null :
        this.schedule.getCurrentProgram();
  }

  /**
   * Both lookups return null while no schedule is loaded.
   */
  public ProgramInfo getProgramById(String programId) {
    return this.schedule == null ?
        null :
        this.schedule.getProgramById(programId);
  }
}
