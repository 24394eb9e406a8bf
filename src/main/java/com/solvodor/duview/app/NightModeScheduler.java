/*
 * Applies time-based night mode to one BaseActivity on the main thread, using a task that calls
 * setNightMode every minute and then reposts itself. BaseActivity starts it with setActive(false)
 * on resume and stops it with setActive(true) on pause.
 */
package com.solvodor.duview.app;

import android.os.Handler;
import android.os.Looper;

import java.util.Calendar;

class NightModeScheduler {

    private BaseActivity  activity;
    private Handler handler;
    private Runnable refreshTask;

    NightModeScheduler(BaseActivity activity) {
        this.activity = activity;
        handler = new Handler(Looper.getMainLooper());
        // Re-evaluates the night mode once a minute while active
        refreshTask = new Runnable() {
            @Override
            public void run() {
                NightModeScheduler.this.activity.setNightMode(NightModeScheduler.this.isNightTime());
                handler.postDelayed(this, 1000 * 60);
            }
        };
    }

    void setActive(boolean active) {
        if (!active)
            handler.post(refreshTask);
        else
            handler.removeCallbacks(refreshTask);
    }

    private boolean isNightTime() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Night runs from 22:00 through 06:59, so hour 6 counts as night and hour 7 as day.
        if (hour < 7 || hour >= 22)
            return true;
        return false;
    }
}
