// Stand-in for Google Play Services' com.google.android.gms.analytics.Logger (not served by any registry):
// the library's own log, of which only the level is set.
package com.google.android.gms.analytics;

public interface Logger {
    void setLogLevel(int level);
}
