/*
 * Background service that, once created, registers a receiver for stop and forwarded-notification
 * broadcasts and posts four randomized reminder notifications on a timer. onCreate runs setup,
 * which creates the notification channels and schedules the first NotificationTask two days out.
 * Each task run formats a random message with the user's name and shows it. It then cancels its
 * timer and schedules a fresh task on a new Timer, using the next entry of notificationIntervals.
 * After the last entry the timer is stopped; onDestroy also stops it and unregisters the receiver,
 * and the timer field is shared between the main thread and the timer threads.
 */
package com.solvodor.duview.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.uirevamp.MainActivity;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class AppService extends Service {
    /**
     * Copied from DebugLog when the class loads; every log call below is skipped when it is false.
     */
    private static final boolean debug = DebugLog.debugLogging;
    private static final String tag = AppService.class.getSimpleName();
    /**
     * One receiver per service instance: setup registers it, onDestroy unregisters it, and it
     * reaches back to this service through setService to call stopSelf.
     */
    private final NotifyServiceReceiver notifyReceiver = new NotifyServiceReceiver();
    private static final Random random = new Random();
    /**
     * Delays between reminders. The first entry delays the first task after setup, and entry n
     * delays the task scheduled by the n-th run, so reminders arrive 2, 9, 11 and 15 days after
     * setup before the timer stops.
     */
    private static final long notificationIntervals[] = {
        TimeUnit.DAYS.toMillis(2),
        TimeUnit.DAYS.toMillis(7),
        TimeUnit.DAYS.toMillis(2),
        TimeUnit.DAYS.toMillis(4)
    };
    /**
     * Guards onDestroy so unregisterReceiver runs only after setup has registered the receiver.
     */
    private boolean receiverRegistered = false;
    /**
     * The first task is scheduled on this instance; each NotificationTask run replaces it with a
     * new Timer and stopTimer sets it to null.
     */
    private Timer timer = new Timer();


    @Override
    public void onCreate() {
        if (debug)
            DebugLog.logDebugValue(tag, this, "onCreate");
        // The receiver needs the service before it can handle a stop request, so it is linked
        // before setup registers it.
        this.notifyReceiver.setService(this);
        this.setup();
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void setup() {
        if (debug)
            DebugLog.logDebugValue(tag, this, "starCommand");
        this.receiverRegistered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction("NotifyServiceAction");
        registerReceiver(this.notifyReceiver, filter);
        if (debug)
            DebugLog.logDebugValue(tag, this, "onStartCommand");

        // On Android O and later the "default" channel used by createNotificationBuilder must
        // exist before a notification posted to it can appear.
        createChannels(this);

        // A count of 0 makes the first run schedule its successor with notificationIntervals[1]; a
        // TimerTask can be scheduled only once, so later runs create new task objects.
        this.notificationTask.retryCount = 0;
        this.timer.schedule(this.notificationTask, AppService.notificationIntervals[0]);
    }

    /** The app's notification channels: "default", and "second" (high importance), which the reminders' alerts use. */
    public static void createChannels(Context context) {
        // Channels do not exist below Android O, so nothing is created there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel defaultChannel = new NotificationChannel("default",
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            defaultChannel.setLightColor(Color.GREEN);
            defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            manager.createNotificationChannel(defaultChannel);
            NotificationChannel secondChannel = new NotificationChannel("second",
                context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
            secondChannel.setLightColor(Color.BLUE);
            secondChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            manager.createNotificationChannel(secondChannel);
        }
    }

    @Override
    public void onDestroy() {
        if (debug)
            DebugLog.logDebugValue(tag, this, "onDestroy");

        // Stopping the timer first keeps any pending reminder from running after the service is
        // gone.
        stopTimer();
        if (this.receiverRegistered) {
            // Cleared before unregistering so a repeated onDestroy does not unregister twice; any
            // exception from the receiver calls is printed and destruction continues.
            this.receiverRegistered = false;
            try {
                unregisterReceiver(this.notifyReceiver);
                this.notifyReceiver.abortBroadcast();
                this.notifyReceiver.clearAbortBroadcast();
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
        super.onDestroy();
    }

    /** The field is cleared before the timer is cancelled, so the main and timer threads never cancel a null one. */
    private void stopTimer() {
        Timer currentTimer = this.timer;
        this.timer = null;
        // Null when the last task or an earlier onDestroy has already stopped it; purge drops the
        // cancelled tasks from the queue.
        if (currentTimer != null) {
            currentTimer.cancel();
            currentTimer.purge();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service's work begins in onCreate.
        if (AppService.debug)
            DebugLog.logDebugValue(tag, this, "onBind");
        return null;
    }

    // Shows a notification in the notification bar
    private void showNotification(String bigText,String subTitle) {
        int icon = R.drawable.icon_notification;
        long when = System.currentTimeMillis();
        Intent intent = this.createMainActivityIntent();
        PendingIntent pendingIntent = PendingIntent.getActivity(getBaseContext(), 0, intent,
                                                                0);
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        // Below O the support-library notification makes this a foreground service under id 1;
        // from O on it is posted as an ordinary notification under id 1100, so each reminder
        // replaces the one before it.
        if (apiLevel < Build.VERSION_CODES.O) {
            // setDefaults(3) combines the sound (1) and vibrate (2) defaults; below Lollipop the
            // icon_a drawable is used instead of the notification icon.
            android.support.v4.app.NotificationCompat.Builder builder =
                new android.support.v4.app.NotificationCompat.Builder(this.getApplicationContext()).
                    setSmallIcon((apiLevel < Build.VERSION_CODES.LOLLIPOP)?R.drawable.icon_a:icon).setWhen(when).
                    setContentTitle((CharSequence) subTitle).setStyle(new android.support.v4.app.NotificationCompat.BigTextStyle().
                    bigText(bigText)).setContentText((CharSequence) bigText).setDefaults(3).
                    setContentIntent(pendingIntent);
            this.startForeground(1, builder.build()); // start service in foreground
        } else {
            Notification.Builder builder = this.createNotificationBuilder(subTitle, bigText);
            // createNotificationBuilder returns null below O.
            if (builder != null) {
                builder.setContentIntent(pendingIntent);
                postNotification(1100, builder);
            }
        }
    }

    private Intent createMainActivityIntent() {
        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    private NotificationManager notificationManager;

    private NotificationManager getNotificationManager() {
        // Looked up once and cached for later notifications.
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager)getSystemService(Context
                                                                                .NOTIFICATION_SERVICE);
        }
        return this.notificationManager;
    }

    public void postNotification(int id, Notification.Builder builder) {
        this.getNotificationManager().notify(id, builder.build());
    }

    private int getNotificationIcon() {
        return (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
               ?R.drawable.icon_a:R.drawable.icon_notification;
    }

    public Notification.Builder createNotificationBuilder(String contentTitle, String
        contentText) {
        // Targets the "default" channel and auto-cancels when tapped; below O it returns null
        // because channels are unavailable.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)?
            new Notification.Builder(this.getApplicationContext(), "default").
                setContentTitle(contentTitle).setContentText(contentText).
                setSmallIcon(getNotificationIcon()).
                setAutoCancel(true):null);
    }


    /**
     * Each instance runs once on the current timer's thread; the chain of tasks carries retryCount
     * forward as the index of the next delay.
     */
    public class NotificationTask extends TimerTask {
        public final String tag = NotificationTask.class.getSimpleName();
        public int retryCount;

        @Override
        public void run() {
            AuthData authData = AuthData.loadCurrent();
            // Anonymous users are addressed as "Friend"; the chosen array entry is a format string
            // whose placeholder receives the name.
            String userName = ( !authData.getAnonymous())?authData.getAuthUser():"Friend";
            String[] messages = MainApp.getAppResources().getStringArray(R.array.notification_list_messages);
            // Uniform over the entries; an empty array would make nextInt throw
            // IllegalArgumentException.
            int index = AppService.random.nextInt(messages.length);
            String notificationMessage = String.format(messages[index],userName);
            AppService.this.showNotification(notificationMessage,"Sample TV");
            // Example: the run started from setup has count 0, raises it to 1 and schedules the
            // next run 7 days later with notificationIntervals[1]; the run that raises it to 4
            // stops the timer instead.
            this.retryCount++;
            if (this.retryCount < AppService.notificationIntervals.length) {
                try {
                    // A cancelled Timer accepts no new tasks, so the next run goes on a fresh
                    // Timer; cancelling the old one from inside its own task lets this run finish
                    // and ends that timer's thread.
                    Timer previousTimer = AppService.this.timer;
                    AppService.this.timer = new Timer();
                    if (previousTimer != null)
                        previousTimer.cancel();
                    NotificationTask newNotificationTask = new NotificationTask();
                    newNotificationTask.retryCount = this.retryCount;
                    AppService.this.timer.schedule(newNotificationTask,
                                                   AppService.notificationIntervals[this
                                                       .retryCount]);
                } catch (Exception e) {
                    // A failure while rescheduling ends the chain and is logged only when debug
                    // logging is on.
                    if (AppService.debug) {
                        DebugLog.logDebugValue(this.tag, this, "Exception: " + e);
                    }
                }
            } else {
                // All delays have been used, so the chain ends and the shared field is cleared.
                AppService.this.stopTimer();
            }
        }
    }

    /**
     * Created with the service object, before onCreate, and scheduled by setup.
     */
    private NotificationTask notificationTask = new NotificationTask();
}
