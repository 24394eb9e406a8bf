/*
 * A Task that turns the user's reminders into alerts shown five minutes before each programme
 * starts. onExecute first tells NotificationsService to empty its queue, then, unless markLoaded
 * was called, starts a ReminderTask whose result returns through onResult. From there each
 * reminder in the cached ReminderStore goes to scheduleReminder. A reminder starting within 15
 * minutes gets a notification that opens MainActivity with a JSON data string, and that
 * notification is handed to NotificationsService to be posted at its alert time. When loaded and
 * requestStop are both set, a run stops that service instead of fetching.
 */
package com.solvodor.duview.ui.watchnow.reminders;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.solvodor.duview.R;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ReminderAnnouncer extends Task {

    private ReminderTask fetchTask;
    private ReminderStore store;
    /**
     * Set to null in taskCompleted; execute does nothing while it is null, so an announcer cannot
     * run again after it completes.
     */
    private Context context;
    private String tag = ReminderAnnouncer.class.getSimpleName();
    /**
     * Set from outside before execute; onExecute uses them to choose between fetching and stopping
     * the service.
     */
    private Boolean loaded = false, stopRequested = false;

    String datePattern = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * The pattern has no zone, so SimpleDateFormat reads start times in the device's default time
     * zone.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat(datePattern, Locale.US);

    public ReminderAnnouncer(ResultListener listener, Context context) {
        super(listener);
        this.context = context;
    }

    public void markLoaded() {
        this.loaded = true;
    }

    public void requestStop() {
        this.stopRequested = true;
    }

    @Override
    public void execute() {
        DebugLog.logDebug(tag, "::execute");
        if (context != null) {
            super.execute();
        }
    }

    @Override
    protected void onExecute() {
        DebugLog.logDebug(tag, "::onExecute");
        // The queue is emptied on every run before anything is scheduled, so the service holds
        // only what this run sends rather than old entries.
        clearServiceAlarms();
        if (!loaded) {
            // The fetch reports back to this announcer, which is its ResultListener.
            fetchTask = new ReminderTask(this);
            fetchTask.refresh(true);
        } else {
            // When loaded but no stop was requested, the run only clears the queue.
            if (stopRequested) {
                stopAlarmService();
            }
        }
    }

    @Override
    protected void onReset() {
        DebugLog.logDebug(tag, "::onResetData");
        // Drops the fetched store and task; context is kept, so the announcer can run again unless
        // it has completed.
        store = null;
        fetchTask = null;
    }

    @Override
    protected void taskCompleted() {
        DebugLog.logDebug(tag, "::taskCompleted");
        context = null;
    }

    @Override
    public void onResult(Task task, boolean success) {
        DebugLog.logDebug(tag, "::onReturnFromTask");
        // Only results reported with success false are handled.
        if (!success) {
            // A single Reminder result is scheduled directly, a ReminderTask GET schedules the
            // whole cached store, and any other task ends this announcer through taskCompleted.
            if (task.getResult() instanceof Reminder) {
                Reminder reminder = (Reminder) task.getResult();
                scheduleReminder(reminder);
            } else if (task instanceof ReminderTask) {
                if (((ReminderTask) task).getAction() == ReminderTask.Action.GET) {
                    checkForRemindersToStart();
                } else {
                    DebugLog.logDebug(tag, "::onReturnFromTask got here from an other action");
                }
            } else {
                DebugLog.logDebug(tag, "::onReturnFromTask got here from an other task");
                taskCompleted();
            }
        }
    }

    private void checkForRemindersToStart() {
        DebugLog.logDebug(tag, "::checkForRemindersToStart");
        // Reads the store held in the shared cache entry, not the fetch task's own result; it is
        // null if the cache has no value yet, and then nothing is scheduled.
        MvpObject2 mvpRemindersObject = MvpObject2.getOrCreateCached("MvpRemindersObject");
        store = (ReminderStore) mvpRemindersObject.getValue();
        if (store != null) {
            for (int i = 0; i < store.size(); i++) {
                scheduleReminder(store.get(i));
            }
        }
    }

    public void scheduleReminder(Reminder reminder) {
        if (reminder != null) {
            // Example: start 20:10 at 19:58 gives 12 minutes to start (under 15) and an alert at
            // 20:05 that is still ahead, so it is scheduled. Start 20:02 at 19:58 gives an alert
            // at 19:57, already past, so it is skipped.
            long reminderTime =  AppUtils.parseDate(reminder.getStartTime(), dateFormat);
            long now = System.currentTimeMillis();
            long timeUntilStart = reminderTime - now;
            long fiveMinutesBeforeStart = reminderTime - 300000L;
            //only for programs starting within the next 15 minutes whose alert time is still ahead
            if (timeUntilStart > 0 &&
                    timeUntilStart < 900000L && fiveMinutesBeforeStart > now) {
                String messageToPrint = String.format("%1$s is about to start in 5 minutes", reminder.getProgramTitle());
                // The id comes from the reminder key, so the same programme keeps the same
                // notification id and PendingIntent request code.
                showNotification(messageToPrint, fiveMinutesBeforeStart, computeNotificationId(reminder.getKey()), reminder);
            }
        }
    }

    private void showNotification(String messageToPrint, long alertTime, int notificationId, Reminder reminder) {
        DebugLog.logDebug(tag, "::printNotification content: " + messageToPrint);
        Bundle extras = new Bundle();

        // This JSON string goes into the notification extras, the tap intent and the service
        // queue, where NotificationsService uses it for duplicate checks and passes it to the open
        // screen.
        String dataString = "{ \"alert\": \"" + messageToPrint + "\", \"channelId\": \"" + reminder.getChannelId()+ "\",\"menuName\": \"EPG\", \"startDateTime\": \"" + reminder.getStartDateTime() + "\" }";
        extras.putString("com.parse.Data", dataString);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(getNotificationIcon())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_a))
                .setContentTitle("Program starting soon").setContentText(messageToPrint)
                .setWhen(alertTime)
                .setExtras(extras)
                // AppService's high-importance channel; NotificationsService makes sure it exists.
                .setChannelId("second")
                .setAutoCancel(true);

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(extras);

        // notificationId as request code keeps one PendingIntent per reminder; FLAG_UPDATE_CURRENT
        // overwrites the extras of an existing one with this call's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        scheduleNotification(builder.build(), alertTime, notificationId, dataString);
    }


    private int getNotificationIcon() {
        // Lollipop and later get a separate small icon; older versions reuse the large icon
        // drawable.
        boolean useLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        if (useLollipop) {
            return R.drawable.icon_notification;
        } else {
            return R.drawable.icon_a;
        }

    }

    /**
     * Sends command code 1 with the id, notification, time and data extras under the keys
     * NotificationsService reads.
     */
    private void scheduleNotification(Notification notification, long time, int id, String extraData) {
        Intent notificationIntent = new Intent(context, NotificationsService.class);
        notificationIntent.setAction(NotificationsService.class.getName());
        notificationIntent.putExtra("PARSE_NOTIFICATION_ID", id);
        notificationIntent.putExtra("PARSE_NOTIFICATION", notification);
        notificationIntent.putExtra("PARSE_NOTIFICAITON_TIME_PARAM_NAME", time);
        notificationIntent.putExtra("com.parse.Data", extraData);

        notificationIntent.putExtra("PARSE_NOTIFICAITON_ADD_REMINDER", 1);

        // startService creates NotificationsService if needed; a null result means no matching
        // service was found, which is only logged.
        ComponentName referToNotificationServce = context.startService(notificationIntent);
        if (referToNotificationServce != null) {
            DebugLog.logDebug(tag, "::scheduleNotification response from starting service:" + referToNotificationServce.getClassName());
        } else {
            DebugLog.logDebug(tag, "::scheduleNotification no component created when starting the NotificationsService");
        }
    }

    /**
     * Takes the last path segment of the URL-decoded key, splits it on underscores and adds the
     * first two numbers, each reduced modulo Integer.MAX_VALUE. Long.decode also accepts 0x and #
     * hex forms. Example: a key ending in 12_345 gives 12 + 345 = 357. Only an encoding error
     * falls back to 0; other parse errors propagate.
     */
    private int computeNotificationId(String locator){
        String s = "0";
        try {
            s = URLDecoder.decode(locator, "UTF-8");

            String[] split = s.split("/");
            String last = split[split.length-1];
            String[] parts = last.split("_");
            int channelId = (int) ((Long.decode(parts[0]) % Integer.MAX_VALUE));
            int programId = (int) ((Long.decode(parts[1]) % Integer.MAX_VALUE));
            int returnVal = (programId + channelId) % Integer.MAX_VALUE;
            return returnVal;
        } catch (UnsupportedEncodingException e) {
            ThrowableExtension.printStackTrace(e);
        }
            return 0;
    }

    /**
     * Command code 2 makes NotificationsService drop every queued notification.
     */
    private void clearServiceAlarms() {
        Intent notificationIntent = new Intent(context, NotificationsService.class);
        notificationIntent.setAction(NotificationsService.class.getName());

        notificationIntent.putExtra("PARSE_NOTIFICAITON_ADD_REMINDER", 2);

        ComponentName referToNotificationServce = context.startService(notificationIntent);
        if (referToNotificationServce != null) {
            DebugLog.logDebug(tag, "::clearServiceAlarms response from starting service with clear alarms:" + referToNotificationServce.getClassName());
        } else {
            DebugLog.logDebug(tag, "::clearServiceAlarms no component created when starting the NotificationsService");
        }
    }

    private void stopAlarmService() {
        Intent notificationIntent = new Intent(context, NotificationsService.class);
        notificationIntent.setAction(NotificationsService.class.getName());
        // Stopping the service also ends its worker thread through onDestroy, and any
        // notifications still queued are never posted.
        context.stopService(notificationIntent);
    }

}
