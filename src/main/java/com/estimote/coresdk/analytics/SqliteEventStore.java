/*
 * Keeps beacon events in a single SQLite table in a local database file, capped at maxEvents rows.
 * Reads return the oldest rows first by timestamp, and deletes work by a timestamp cutoff, which
 * is how uploaded batches are pruned. Each call opens the database through the helper, which
 * creates the table on first use and drops and recreates it when the schema version changes.
 */
package com.estimote.coresdk.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.estimote.coresdk.cloud.model.BeaconEvent;
import com.estimote.coresdk.cloud.model.EventType;

import java.util.ArrayList;
import java.util.List;

class SqliteEventStore implements EventStore {

  /**
   * Row cap; add makes room before inserting whenever one more row would exceed it.
   */
  private int maxEvents = 1000;
  private final DatabaseHelper dbHelper;

  SqliteEventStore(Context context) {
    this.dbHelper = new DatabaseHelper(context);
  }

  @Override
  public void add(BeaconEvent event) {
    // Example: with 1000 rows stored, 1000 + 1 > 1000, so rows carrying the oldest timestamp are
    // deleted first; the subquery picks one timestamp value, and every row sharing it is removed.
    if (getCount() + 1 > maxEvents) {
      dbHelper.getWritableDatabase().delete("events", "timestamp in (" + buildQuery(1, "timestamp") + ")", null);
    }
    dbHelper.getWritableDatabase().insert("events", null, toContentValues(event));
  }

  private ContentValues toContentValues(BeaconEvent event) {
    ContentValues values = new ContentValues();
    values.put("deviceId", event.deviceId);
    values.put("event_type", event.eventType.value);
    // Booleans are stored as 1 or 0 and read back as true only for 1.
    values.put("foreground", event.foreground ? 1 : 0);
    values.put("region", event.region);
    // With no location both columns are null, which readEvent treats as no location.
    values.put("latitude", event.location != null ? event.location.latitude : null);
    values.put("longitude", event.location != null ? event.location.longitude : null);
    values.put("timestamp", event.timestamp);
    return values;
  }

  @Override
  public List<BeaconEvent> getEvents(int num) {
    List<BeaconEvent> events = new ArrayList<>();
    // Returns rows oldest first, at most num of them, and fewer or none if the table holds less.
    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(buildQuery(num, "*"), null);
    while (cursor.moveToNext()) {
      events.add(readEvent(cursor));
    }
    cursor.close();
    return events;
  }

  private String buildQuery(int num, String column) {
    return "select " + column + " from events order by timestamp asc limit " + num;
  }

  @Override
  public void deleteOlderThan(long timestamp) {
    dbHelper.getWritableDatabase().delete("events",
        "timestamp <= ?", new String[] {String.valueOf(timestamp)});
  }

  private BeaconEvent readEvent(Cursor cursor) {
    BeaconEvent event = new BeaconEvent();
    event.deviceId = cursor.getString(cursor.getColumnIndex("deviceId"));
    // The event type is stored as its string value and mapped back by EventType.fromString.
    event.eventType = EventType.fromString(cursor.getString(cursor.getColumnIndex("event_type")));
    event.foreground = cursor.getInt(cursor.getColumnIndex("foreground")) == 1;
    event.region = cursor.getString(cursor.getColumnIndex("region"));
    event.location = hasLocation(cursor) ? new BeaconEvent.GpsLocation(
        cursor.getDouble(cursor.getColumnIndex("latitude")),
        cursor.getDouble(cursor.getColumnIndex("longitude"))) : null;
    event.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
    return event;
  }

  @Override
  public int getCount() {
    // count(*) always yields exactly one row, so reading column 0 after one moveToNext is enough.
    Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
        "select count(*) from events", null);
    cursor.moveToNext();
    int count = cursor.getInt(0);
    cursor.close();
    return count;
  }

  private boolean hasLocation(Cursor cursor) {
    // A row has a location if either coordinate is non-null.
    return !cursor.isNull(cursor.getColumnIndex("latitude")) ||
        !cursor.isNull(cursor.getColumnIndex("longitude"));
  }

  private class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context) {
      super(context, "ESTIMOTE_ANALYTICS.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      db.execSQL("CREATE TABLE events (deviceId text, event_type text, foreground integer, " +
          "latitude real, longitude real, region text, timestamp integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
      sqLiteDatabase.execSQL("DROP TABLE IF EXISTS events");
      onCreate(sqLiteDatabase);
    }
  }
}
