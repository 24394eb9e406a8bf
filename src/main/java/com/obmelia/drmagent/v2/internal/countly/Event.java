/*
 * Holds one analytics event and turns it into the JSON object placed in the events array of a
 * request. create stamps the current time, hour and day of week, sets count to 1 and sum to 0, and
 * adds OS fields to the given segmentation map. toJson serializes these fields and leaves out
 * segmentation when it is null. equals and hashCode compare every field, type included.
 */
package com.obmelia.drmagent.v2.internal.countly;

import android.os.Build;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not very OOP, but holds the data. Object is POJO like as it only overrides <tt>equals</tt> and <tt>hashCode</tt>.
 * Fields are accessed directly without getters and setters.
 */
final class Event {
  /**
   * The different fire once types of events.
   */
  public enum EventType {
    FIRST_LAUNCH,
    FIRST_PLAYBACK,
  }

  /**
   * Used to choose the duplicate check and the preference flag; toJson does not send it.
   */
  public Event.EventType type;
  public String key;
  public Map<String, String> segmentation;
  public int count;
  public double sum;
  /**
   * Seconds since 1970, truncated to an int by RequestUtils.currentTimeSeconds.
   */
  public int timestamp;
  public int hour;
  /**
   * 0 for Sunday through 6 for Saturday.
   */
  public int dayOfWeek;

  /**
   * Generate a JSONObject for the API call.
   *
   * @return JSON object representing the event
   */
  final JSONObject toJson() {
    final JSONObject json = new JSONObject();

    try {
      json.put("key", key);
      json.put("count", count);
      json.put("timestamp", timestamp);
      json.put("hour", hour);
      json.put("dow", dayOfWeek);

      if (segmentation != null) {
        json.put("segmentation", new JSONObject(segmentation));
      }

      json.put("sum", sum);
    } catch (JSONException je) {
      // JSON errors are rethrown unchecked as CountlyException.
      throw new CountlyException(je.getMessage());
    }

    return json;
  }

  static Event create(EventType type, String name, Map<String, String> map) {
    final Event event = new Event();
    event.type = type;
    event.key = name;
    event.timestamp = RequestUtils.currentTimeSeconds();
    event.hour = RequestUtils.currentHour();
    event.dayOfWeek = RequestUtils.currentDayOfWeek();
    event.count = 1;
    event.sum = 0;
    // Writes into the caller's map, which then becomes the event's segmentation as the same
    // object; a null map or an unmodifiable map throws here.
    map.put("OS_type", "Android");

    if (Build.VERSION.RELEASE != null) {
      map.put("OS_version", Build.VERSION.RELEASE);
    }

    event.segmentation = map;
    return event;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Event)) {
      return false;
    }

    final Event event = (Event) o;

    return count == event.count &&
            Double.compare(event.sum, sum) == 0 &&
            timestamp == event.timestamp &&
            hour == event.hour &&
            dayOfWeek == event.dayOfWeek &&
            type == event.type &&
            (event.key != null ? event.key.equals(key) : key == null) &&
            (segmentation != null ? segmentation.equals(event.segmentation) : event.segmentation == null);
  }

  @Override
  public final int hashCode() {
    int hash = type != null ? type.hashCode() : 0;
    hash = 31 * hash + (key != null ? key.hashCode() : 0);
    hash = 31 * hash + (segmentation != null ? segmentation.hashCode() : 0);
    hash = 31 * hash + count;
    final long sumTemp = Double.doubleToLongBits(sum);
    // Folds the 64-bit pattern of the double into 32 bits by XOR-ing its high half with its low
    // half.
    hash = 31 * hash + (int) (sumTemp ^ (sumTemp >>> 32));
    hash = 31 * hash + timestamp;
    hash = 31 * hash + hour;
    hash = 31 * hash + dayOfWeek;
    return hash;
  }
}
