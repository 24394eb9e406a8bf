/*
 * Persists, in one private preference file, whether the first-launch event was delivered and in
 * which month the playback event was last delivered. CountlyImpl writes these values after a
 * successful send and reads them before sending.
 */
package com.obmelia.drmagent.v2.internal.countly;

import android.content.Context;

import java.util.Calendar;

/**
 * Methods related to persisting first launch and monthly events having been delivered successfully.
 */
final class CountlyPrefs {

  static synchronized void markFirstLaunchSent(Context context) {
    context.getSharedPreferences("drm_countly_private_preferences", Context.MODE_PRIVATE).edit()
            .putBoolean("was_first_launch_event_sent", true).commit();
  }

  static boolean isMonthlyEventSent(Context context) {
    final String lastMonthEventSent = context.getSharedPreferences("drm_countly_private_preferences", Context
            .MODE_PRIVATE).getString("month_and_year_event_was_sent", "");
    return currentMonthYear().equals(lastMonthEventSent);
  }

  static synchronized void markMonthlyEventSent(Context context) {
    context.getSharedPreferences("drm_countly_private_preferences", Context.MODE_PRIVATE).edit().putString
            ("month_and_year_event_was_sent", currentMonthYear()).commit();
  }

  private static String currentMonthYear() {
    // Calendar.MONTH starts at zero, and the int addition runs before the string join, so January
    // yields 1_ followed by the year.
    return Calendar.getInstance().get(Calendar.MONTH) + 1 + "_" + Calendar.getInstance().get(Calendar.YEAR);
  }
}
