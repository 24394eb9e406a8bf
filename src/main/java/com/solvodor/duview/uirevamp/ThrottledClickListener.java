package com.solvodor.duview.uirevamp;

import android.os.SystemClock;
import android.view.View;

public abstract class ThrottledClickListener implements View.OnClickListener {

    /** No click yet: far enough back that the first click always fires, however soon after boot. */
    private long lastClickTime = Long.MIN_VALUE / 2;

    public abstract void onThrottledClick(View v);

    @Override
    public final void onClick(View v) {
        long currentTime = SystemClock.uptimeMillis();
        long timeElapsed = currentTime - lastClickTime;
        lastClickTime = currentTime;
        // A click within 600 ms of the previous one is dropped. Every click resets the timer, so
        // steady taps under 600 ms apart never fire.
        if (timeElapsed > 600) {
            onThrottledClick(v);
        }
    }
}
