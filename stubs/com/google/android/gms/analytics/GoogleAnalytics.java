// Stand-in for Google Play Services' com.google.android.gms.analytics.GoogleAnalytics (not served by
// any registry): the one instance per process that makes trackers. Reaching the service is not rebuilt:
// each hit a tracker sends is recorded in order, and getSentHits() (this stand-in's own, not the
// library's) reads them back. Nothing is batched or dispatched, so the log level, the dispatch period and
// the activity starts and stops are accepted and change nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final List<Map<String, String>> sentHits = Collections.synchronizedList(new ArrayList<>());
    private final Logger logger = level -> { };

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /** Seconds between dispatches of the batched hits. */
    public void setLocalDispatchPeriod(int seconds) {
    }

    /** A tracker configured by the XML resource configResId (its settings are not read). */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }

    /** The hits sent so far by this instance's trackers, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return new ArrayList<>(sentHits);
        }
    }

    void record(Map<String, String> hit) {
        sentHits.add(hit);
    }
}
