// Stand-in for Google Play Services' com.google.android.gms.analytics.Tracker (not served by any registry):
// sends hits, each with the tracker's screen name ("&cd") when one is set, to its GoogleAnalytics, which
// records them instead of reaching the service.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private final GoogleAnalytics analytics;
    private String screenName;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Accepted; this stand-in reports no exceptions. */
    public void enableExceptionReporting(boolean enable) {
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>();
        if (screenName != null) hit.put("&cd", screenName);
        hit.putAll(params);
        analytics.record(hit);
    }
}
