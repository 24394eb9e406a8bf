/*
 * Loads one channel's program schedule for one calendar day and stores it under a key built from
 * the channel id and the date. onExecute reserves the storage entry, builds a time range covering
 * the whole day and runs an HttpTask as a sub-task. onResult receives that HttpTask, turns its
 * response or error into a ChannelSchedule, computes the durations and writes the schedule into
 * the entry before calling finish. getResult returns the entry, so a listener reads the schedule
 * through its value.
 */
package com.solvodor.duview.ui.watchnow;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

//****************************************************************************
//	EpgProgramsTask
//

// This is to get the http data for the programs list of the indicated channel.

public class EpgProgramsTask extends Task implements ResultListener {
  public static boolean debugEnabled = DebugLog.debugLogging;
  public static final String TAG = EpgProgramsTask.class.getSimpleName();

  // Fields.
  private SimpleDateFormat dateFormat =
      new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
  private HttpTask httpTask = null;
  private MvpObject2 result;
  private String channelId;
  /**
   * Passed to computeDurations along with the day; EpgProgramsList supplies
   * EpgChannelsList.totalWidth here.
   */
  private long offsetMillis;
  private Date date;

  //----------------------------------------------------------------------------
  //	EpgProgramsTask::EpgProgramsTask
  //

  public EpgProgramsTask(
      ResultListener listener, String channelId, Date date, long offsetMillis) {
    super(listener);
    if (EpgProgramsTask.debugEnabled)
      DebugLog.logDebugValue(TAG, this, "ctor()");

    this.offsetMillis = offsetMillis;
    // A null date means the current day.
    if (date != null) {
      this.date = date;
    } else {
      this.date = new Date(System.currentTimeMillis());
    }

    this.channelId = channelId;
  }

  //****************************************************************************
  //	Task internals
  //

  //----------------------------------------------------------------------------
  //	EpgProgramsTask::resetData
  //

  @Override
  protected void onReset() {
    if (EpgProgramsTask.debugEnabled)
      DebugLog.logDebugValue(TAG, this, "resetData");

    // Only the sub-task reference is cleared; the stored result entry stays.
    this.httpTask = null;
  }

  /**
   * The key is the channel id followed directly by the year, then the zero-based month and the day
   * of the month joined with dots, passed through AppUtils.getConfigValue; day 5 of the third
   * month of year Y gives channelId + Y + ".2.5".
   */
  public static String buildCacheKey(String channelId, Date date) {
    Calendar calendarDate = Calendar.getInstance();
    calendarDate.setTime(date);
    return AppUtils.getConfigValue(
        "Over.ch." + channelId
            + calendarDate.get(Calendar.YEAR)
            + "." + calendarDate.get(Calendar.MONTH)
            + "." + calendarDate.get(Calendar.DATE));
  }

  //----------------------------------------------------------------------------
  //	EpgProgramsTask::onExecute
  //

  @Override
  protected void onExecute() {
    if (EpgProgramsTask.debugEnabled)
      DebugLog.logDebugValue(TAG, this, "onExecute");

    // The storage entry is taken before the request; onResult fills it in later.
    this.result = MvpObjectStorage.MVP_OBJECT_STORAGE
        .getOrCreateTemporary(EpgProgramsTask.buildCacheKey(this.channelId, this.date));

    // Local time zone offset at the requested date, including daylight saving.
    int baseTimeZoneOffsetMillis =
        TimeZone.getDefault().getOffset(this.date.getTime());

    // Align the calendar to the beginning of the day.
    Calendar startTime = Calendar.getInstance();
    startTime.setTime(this.date);
    startTime.set(Calendar.HOUR_OF_DAY, 0);
    startTime.set(Calendar.MINUTE, 0);
    startTime.set(Calendar.SECOND, 0);
    // Start is local midnight plus 1 ms, and the format drops milliseconds, so it prints as
    // 00:00:00 before the shift.
    startTime.set(Calendar.MILLISECOND, 1);

    // Align the calendar to the end of the day.
    Calendar endTime = Calendar.getInstance();
    endTime.setTime(this.date);
    endTime.set(Calendar.HOUR_OF_DAY, 23);
    endTime.set(Calendar.MINUTE, 59);
    endTime.set(Calendar.SECOND, 59);
    endTime.set(Calendar.MILLISECOND, 0);

    // Both ends are moved back by the zone offset before formatting; with an offset of +2 hours,
    // the start prints as 22:00:00 of the previous day and the end as 21:59:59.
    String dateTimeStart =
        this.dateFormat.format(new Date(
            startTime.getTimeInMillis() - baseTimeZoneOffsetMillis));
    String dateTimeEnd =
        this.dateFormat.format(new Date(
            endTime.getTimeInMillis() - baseTimeZoneOffsetMillis));

    // Request params.
    RequestParams httpRequestParms = new RequestParams();
    httpRequestParms.put("channelId", this.channelId);
    httpRequestParms.put("type", "tv");
    httpRequestParms.put("startDateTime", dateTimeStart);
    httpRequestParms.put("endDateTime", dateTimeEnd);

    // The response is parsed as a ChannelSchedule and reported to this task's onResult.
    this.httpTask = new HttpTask(this, ChannelSchedule.class, AppConfig.getInstance().getProgramsUrl(), httpRequestParms);
    this.runSubTask(this.httpTask);
  }

  //----------------------------------------------------------------------------
  //	EpgProgramsTask::getReturnData
  //

  @Override
  public Object getResult() {
    if (EpgProgramsTask.debugEnabled)
      DebugLog.logDebugValue(TAG, this, "getReturnData");

    return this.result;
  }

  //****************************************************************************
  //	ResultListener
  //

  @Override
  public void onResult(Task task, boolean requestWasCancelled) {
    // super.onResult runs first for every sub-task; only the HttpTask is handled below.
    super.onResult(task, requestWasCancelled);
    DebugLog.logDebug(TAG, "OnNow TaskGetPrograms::onReturnFromTask start");

    if (task == this.httpTask) {
      ChannelSchedule schedule;

      if (this.httpTask.hasError()) {  // handle error
        this.setError(this.httpTask.getError());
        // On error a ChannelSchedule is still built, flagged by whether the error came from HTTP,
        // so the entry gets a value in both cases.
        schedule = new ChannelSchedule(this.getError().getType() == TypedValue2.Origin.Http);
      } else  { // handle success
        schedule = (ChannelSchedule)this.httpTask.getResult();
      }

      // A null schedule can come only from a successful request with no result, and it finishes
      // without touching the stored entry.
      if (schedule == null) {
        this.finish();
      } else {
        // The day and durations are set before storing, so the stored schedule already holds them
        // when listeners read it.
        schedule.setDay(this.date);
        schedule.computeDurations(this.date, this.offsetMillis);
        this.result.setValue(schedule);

        // setValue runs before finish, so the entry already holds the schedule when finish runs.
        this.finish();
        DebugLog.logDebug(TAG, "OnNow TaskGetPrograms::onReturnFromTask end");

      }
    }
  }
}
