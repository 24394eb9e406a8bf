/*
 * Holds reminder notifications in a synchronized list and posts each one from a background thread
 * once its alert time is near. Start intents carry a command extra: code 1 builds a
 * ScheduledNotification from the intent's extras and queues it unless an equal one is already
 * there, and code 2 empties the queue. The worker thread wakes once a minute. Under the same lock
 * that onStartCommand takes, it posts every entry due within the next 30 seconds through
 * NotificationManager, removes that entry, and hands its data string to whichever of the main,
 * player or 360 screens is open. onCreate creates that shared lock and starts the thread.
 */
package com.solvodor.duview.ui.watchnow.reminders;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solvodor.duview.player.PlayerActivity;
import com.solvodor.duview.player.panframe.Simple360MediaFullScreenActivity;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppService;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.TaggedLock;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class NotificationsService extends Service{

    /**
     * Queue shared by onStartCommand and the worker thread; the list itself is synchronized, but
     * compound steps such as the worker's scan-and-remove also hold lock.
     */
    private List<ScheduledNotification> scheduled = Collections.synchronizedList(new ArrayList<ScheduledNotification>());
    /**
     * Created in onCreate and held around every change to scheduled, so an add or clear cannot
     * interleave with the worker's index-based removal loop.
     */
    private ReentrantLock lock;
    private NotificationRunnable notificationRunnable;

    public NotificationsService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers reach the service only through startService intents
        // carrying the command extra.
        return null;
    }

    @Override
    public void onCreate() {
        DebugLog.logDebug(NotificationsService.class.getName(), "::onCreate");
        notificationRunnable = new NotificationRunnable();
        lock = new TaggedLock();
        new Thread(notificationRunnable).start();
        // The reminders' alerts go to AppService's "second" channel, made here too in case AppService has not run.
        AppService.createChannels(this);

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(NotificationsService.class.getName(), "::onDestroy");
        // Only clears the flag: the thread exits at its next check of the loop condition, which
        // can be up to a minute away while it sleeps.
        notificationRunnable.stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DebugLog.logDebug(NotificationsService.class.getName(), "::onStartCommand");
        lock.lock();
        try {
            // Null intents and intents without the command extra change nothing.
            if (intent != null) {
                if (intent.hasExtra("PARSE_NOTIFICAITON_ADD_REMINDER")) {
                    int code = intent.getIntExtra("PARSE_NOTIFICAITON_ADD_REMINDER", 0);
                    // 1 queues one notification (sent by ReminderAnnouncer.scheduleNotification),
                    // 2 drops every queued one (sent by clearServiceAlarms); other codes are
                    // ignored.
                    if (code == 1) {
                        extractNotificationFromIntent(intent);
                    } else if (code == 2) {
                        scheduled.clear();
                    }
                }
            }
        } finally {
            lock.unlock();
        }
        // If the system kills the service it is not recreated for this start, so the in-memory
        // queue is lost.
        return START_NOT_STICKY;
    }

    /**
     * Missing id and time extras fall back to 0, and an entry with time 0 is due on the worker's
     * next pass.
     */
    private void extractNotificationFromIntent(Intent intent) {
        ScheduledNotification s = new ScheduledNotification();
        s.notification = intent.getParcelableExtra("PARSE_NOTIFICATION");
        s.id = intent.getIntExtra("PARSE_NOTIFICATION_ID", 0);
        s.time = intent.getLongExtra("PARSE_NOTIFICAITON_TIME_PARAM_NAME", 0L);
        s.data = intent.getStringExtra("com.parse.Data");

        // contains relies on ScheduledNotification.equals, so re-sending the same reminder (same
        // data, id and time) does not queue it twice.
        if (!scheduled.contains(s)) {
            scheduled.add(s);
        }
        DebugLog.logDebug(NotificationsService.class.getName(), "::extractNotificationFromIntent extracted intent with string " + s.data);
    }

    /**
     * Queue entry; equality compares data, id and time and ignores the Notification object.
     */
    public class ScheduledNotification {
        int id;
        long time;
        String data;
        Notification notification;
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof ScheduledNotification) {
                ScheduledNotification s = (ScheduledNotification) o;
                if (s.data.equals(data) && s.id == id && s.time == time) {
                    result = true;
                }
            }
            return result;
        }
    }

    class NotificationRunnable implements Runnable {
        private volatile Boolean running = true;
        @Override
        public void run() {
            DebugLog.logDebug(NotificationRunnable.class.getSimpleName(), "::run first run on thread :" + Thread.currentThread().getId());
            while (running) {
                lock.lock();
                try {
                    long now = System.currentTimeMillis();
                    DebugLog.logDebug(NotificationRunnable.class.getSimpleName(), "::run on time: " + now);
                    // size() is read again on each pass because due entries are removed in place.
                    for (int i = 0; i < scheduled.size(); i++) {
                        ScheduledNotification s = scheduled.get(i);
                        // Due once the alert time is at most 30 s away. With polls a minute apart,
                        // an entry is posted between 30 s early and 30 s late: alert at 100 s with
                        // polls at 60 s and 120 s is skipped at 60 (90 < 100) and posted at 120,
                        // 20 s late.
                        if (now + 30000L >= s.time) {
                            //time to show the notification
                            printNotification(s);
                            scheduled.remove(i);
                            // Step back so the element that shifted into slot i is checked too.
                            i--;
                        }
                    }
                } finally {
                    lock.unlock();
                }

                try {
                    // The sleep is outside the lock so onStartCommand is not blocked while the
                    // thread waits.
                    Thread.sleep(60000L);
                } catch (InterruptedException e) {
                    // An interrupt only ends this sleep early; the loop continues while running is
                    // true.
                    ThrowableExtension.printStackTrace(e);
                }
            }
            DebugLog.logDebug(NotificationRunnable.class.getSimpleName(), "::run reminder notification thread has ended :" + Thread.currentThread().getId());
        }

        public void stop() {
            running = false;
        }

        /**
         * Posts under the entry's id, so a later notification with the same id replaces it, then
         * forwards the data string to one open screen.
         */
        private void printNotification(ScheduledNotification notification) {
            DebugLog.logDebug(NotificationRunnable.class.getSimpleName(), "::printNotification announcing " + notification.data);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(notification.id, notification.notification);

            if (notification.data != null && !notification.data.equals("")) {
                // Screens are tried in order: MainActivity, then PlayerActivity, then the 360
                // full-screen activity; any exception from the last, including from a missing
                // instance, is caught and logged. This runs on the worker thread.
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().updateDetailsAndSettings(notification.data, false);
                } else if (PlayerActivity.getInstance() != null){
                    PlayerActivity.getInstance().handleNotification(notification.data, false);
                } else {
                    try {
                        Simple360MediaFullScreenActivity.getInstance().handleNotification(notification.data, false);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        }
    }
}
