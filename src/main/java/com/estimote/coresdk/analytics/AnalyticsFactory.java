/*
 * Hands out the shared EventTracker singleton as the Tracker for any context.
 */
package com.estimote.coresdk.analytics;

import android.content.Context;

public class AnalyticsFactory {
  public Tracker create(Context context) {
    return EventTracker.getInstance(context);
  }
}
