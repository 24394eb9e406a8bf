/*
 * Turns raw sensor angles into portrait/landscape changes, and calls the listener only when the
 * state flips. The first known reading takes the state from the application's current
 * configuration. After that, the state changes only when the angle crosses set thresholds relative
 * to the previous reading, and the gaps between those thresholds keep small wobbles from flipping
 * it back and forth.
 */
package com.solvodor.duview.utils;

import android.app.Application;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public class OrientationTracker extends OrientationEventListener {

    /**
     * A value of 0 means the state has not been taken from the configuration yet. 0 is
     * Configuration.ORIENTATION_UNDEFINED, so seeding is tried again on each reading until the
     * configuration reports a real orientation.
     */
    private int lastOrientation;
    private int lastDegrees;
    private OrientationListener listener;
    private final Application application;

    static public interface OrientationListener {
        void onRotation(int rotationOrientation);
    }

    public OrientationTracker(Application application) {
        super(application, SensorManager.SENSOR_DELAY_NORMAL);
        this.application = application;
    }

    @Override
    public void onOrientationChanged(int degrees) {

        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        if (lastOrientation == 0) {
            lastOrientation = application.getResources().getConfiguration().orientation;
            if(listener != null)
                listener.onRotation(lastOrientation);
        }
        // Landscape turns to portrait when the angle falls from above 10 to 10 or below (for
        // example 15 then 8), or moves from 271..349 up to 350 or more (for example 340 then 355).
        if ((lastOrientation == Configuration.ORIENTATION_LANDSCAPE) &&
                (((lastDegrees > 10) && (degrees <= 10)) ||
                        ((lastDegrees >= 271) && (lastDegrees <= 349) && (degrees >= 350)))) {
            if(listener != null)
                listener.onRotation(Configuration.ORIENTATION_PORTRAIT);
            lastOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
        // Portrait turns to landscape when the angle rises from below 90 into 90..269 (for example
        // 80 then 95), or falls from above 280 into 181..280 (for example 290 then 275).
        if ((lastOrientation == Configuration.ORIENTATION_PORTRAIT) &&
                (((lastDegrees < 90) && (degrees >= 90) && (degrees < 270)) ||
                        ((lastDegrees > 280) && (degrees <= 280) && (degrees > 180)))) {
            if(listener != null)
                listener.onRotation(Configuration.ORIENTATION_LANDSCAPE);
            lastOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        // This is updated on every known reading. Before the first reading it is 0.
        lastDegrees = degrees;
    }

    public void setListener(OrientationListener listener) {
        this.listener = listener;
    }
}
