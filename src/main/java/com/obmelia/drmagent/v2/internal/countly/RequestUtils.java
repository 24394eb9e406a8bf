package com.obmelia.drmagent.v2.internal.countly;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

/**
 * HTTP communications utilities.
 */
final class RequestUtils {

  /**
   * True only for a non-null, non-empty string that java.net.URL accepts, which includes having a
   * known protocol.
   */
  static boolean isValidUrl(String url) {
    if (null != url && url.length() > 0) {
      try {
        new URL(url);
        return true;
      } catch (MalformedURLException e) {
        // Will return false.
      }
    }
    return false;
  }

  /**
   * Outgoing current time method.
   *
   * @return number of seconds since 1970.
   */
  static int currentTimeSeconds() {
    return (int) (System.currentTimeMillis() / 1000);
  }

  /**
   * Outgoing "hour" field method.
   *
   * @return the hour (24h) value for the "hour" outgoing parameter.
   */
  static int currentHour() {
    return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
  }

  /**
   * Outgoing "dow" (day of week) field method.
   *
   * @return the day of week as an integer from 0-6 (Sun-Sat).
   */
  static int currentDayOfWeek() {
    final Calendar calendar = Calendar.getInstance();
    final int day;

    // Calendar numbers days 1 (Sunday) to 7 (Saturday). This maps them to 0-6 with Sunday as 0, so
    // Calendar.MONDAY (2) becomes 1.
    switch (calendar.get(Calendar.DAY_OF_WEEK)) {
      case Calendar.MONDAY:
        day = 1;
        break;
      case Calendar.TUESDAY:
        day = 2;
        break;
      case Calendar.WEDNESDAY:
        day = 3;
        break;
      case Calendar.THURSDAY:
        day = 4;
        break;
      case Calendar.FRIDAY:
        day = 5;
        break;
      case Calendar.SATURDAY:
        day = 6;
        break;
      case Calendar.SUNDAY:
        day = 0;
        break;
      default:
        day = 0;
        break;
    }

    return day;
  }

  /**
   * Serializes the events as a JSON array and URL-encodes it. An empty list yields the encoded
   * form of "[]".
   */
  static String encodeEvents(List<Event> events) {
    final JSONArray eventsJson = new JSONArray();
    for (Event event : events) {
      eventsJson.put(event.toJson());
    }

    final String rawEventsJson = eventsJson.toString();
    final String encodedEventsJson;

    try {
      encodedEventsJson = URLEncoder.encode(rawEventsJson, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new CountlyException(e.getMessage());
    }

    return encodedEventsJson;
  }
}
