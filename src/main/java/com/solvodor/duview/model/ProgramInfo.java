/*
 * Models one schedule entry built from a JSON object: ids, title, details URL, description and
 * start/end times parsed with the local-time pattern below. Each time exists in published, current
 * and display forms. readJson sets all three from the published value, but later only the
 * published and display setters exist. Status and liveness compare the clock against the published
 * window. Observers are notified only when the active flag actually changes. A missing channel id
 * is recovered from the details URL's query string.
 */
package com.solvodor.duview.model;

import android.text.TextUtils;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramInfo extends Observable implements JsonPersistable {
    private String channelId;
    private String programId;
    private String detailsUrl;
    private String title;
    private String shortDescription;
    private long reserved = 0;
    private long publishedStart;
    private long currentStart;
    private long displayStart;
    private long publishedEnd;
    private long currentEnd;
    private long displayEnd;
    /**
     * Pattern has no zone field, so parsing and formatting use the formatter's default time zone;
     * the formatter is per instance, not shared.
     */
    public SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd'T'HH:mm:ss");
    private boolean active = false;

    public ProgramInfo () {
    }

    public ProgramInfo (String channelId) {
        this.channelId = channelId;
    }

    @Override
    public void readJson (JSONObject object, String key)
            throws JSONException, InstantiationException, IllegalAccessException {
        programId = AppUtils.getString(object, "@programId");
        // The id is looked up under "@programId" first and under "ProgramId" only when that comes
        // back empty.
        if (programId.isEmpty ()) programId = AppUtils.getString(object, "ProgramId");

        detailsUrl = AppUtils.normalizeUrl (AppUtils.getString(object, "ProgramDetailsURL"));
        title = AppUtils.getString(object, "Title");
        // Must run after detailsUrl is set, because the channel id may be taken from that URL's
        // query.
        channelId = resolveChannelId (object);
        shortDescription = AppUtils.getString(object, "ShortDescription");

        publishedStart = AppUtils.parseDate (AppUtils.getString(object, "PublishedStartTime"), dateFormat);
        // Current and display times start as copies of the published time; setPublishedStart and
        // setPublishedEnd do not update them afterwards.
        currentStart = publishedStart;
        displayStart = publishedStart;

        publishedEnd = AppUtils.parseDate (AppUtils.getString(object, "PublishedEndTime"), dateFormat);
        currentEnd = publishedEnd;
        displayEnd = publishedEnd;
    }

    @Override
    public void writeJson (JSONObject object, String key)
            throws JSONException, InstantiationException, IllegalAccessException {
        AppUtils.putValue (object, "@programId", programId);
        // The id is written under both keys, so readJson finds it whichever key it checks first.
        AppUtils.putValue (object, "ProgramId", programId);
        AppUtils.putValue (object, "ProgramDetailsURL", detailsUrl);
        AppUtils.putValue (object, "Title", title);
        // Writing ChannelId explicitly means a re-read takes it directly, without the URL
        // fallback.
        AppUtils.putValue (object, "ChannelId", channelId);
        AppUtils.putValue (object, "ShortDescription", shortDescription);
        AppUtils.putValue (object, "PublishedStartTime", AppUtils.formatTime (publishedStart, dateFormat));
        AppUtils.putValue (object, "PublishedEndTime", AppUtils.formatTime (publishedEnd, dateFormat));
    }

    @Override
    public String toJsonString () {
        JSONObject object = new JSONObject ();
        String value = "{error}";

        try {
            writeJson (object, null);
        }
        catch (Exception exp) {
            return value;
        }

        value = object.toString ();
        return value;
    }

    public String getProgramId () {
        return programId == null ? "" : programId;
    }

    public String getTitle () {
        // An empty or null title is replaced by the localized "no information provided" text;
        // hasInformation treats that text as having no information.
        return TextUtils.isEmpty (title)
                ? MainApp.getAppResources ().getString (R.string.no_information_provided)
                : title;
    }

    public boolean hasInformation () {
        // Case-insensitive substring check, so a title that merely contains either placeholder
        // text also counts as having no information.
        return !(TextUtils.isEmpty (title)
                || title.toLowerCase ().contains (MainApp.getAppResources ().getString (R.string.no_information).toLowerCase ())
                || title.toLowerCase ().contains (MainApp.getAppResources ().getString (R.string.no_information_provided).toLowerCase ()));
    }

    public String getShortDescription () {
        return shortDescription;
    }

    public long getPublishedStart () {
        return publishedStart;
    }

    public long getCurrentStart () {
        return currentStart;
    }

    public long getPublishedEnd () {
        return publishedEnd;
    }

    public long getCurrentEnd () {
        return currentEnd;
    }

    public long getDisplayStart () {
        return displayStart;
    }

    public long getDisplayEnd () {
        return displayEnd;
    }

    public void setPublishedStart (long time) {
        publishedStart = time;
    }

    public void setPublishedEnd (long time) {
        publishedEnd = time;
    }

    public void setDisplayStart (long time) {
        displayStart = time;
    }

    public void setDisplayEnd (long time) {
        displayEnd = time;
    }

    public String getTimeRangeText () {
        return AppUtils.formatTime (publishedStart, dateFormat) + " - " + AppUtils.formatTime (publishedEnd, dateFormat);
    }

    public boolean isLive () {
        long timeNow = System.currentTimeMillis ();
        // Both bounds are inclusive, so a program is live at exactly its start and end instants.
        return publishedStart <= timeNow && timeNow <= publishedEnd;
    }

    public long getDurationMinutes () {
        // Integer division truncates partial minutes: 5,430,000 ms (90 min 30 s) gives 90.
        return (publishedEnd - publishedStart) / (60 * 1000);
    }

    public String getChannelId () {
        return channelId;
    }

    public int getStatus () {
        return computeStatus (false);
    }

    /**
     * Returns 0 inside the window [start + offset, end + offset], 1 before it and -1 after it.
     * With applyOffset true, the offset is the zone plus DST offset in ms: at UTC+2 with no DST it
     * is 7,200,000, which shifts both bounds two hours later.
     */
    public int computeStatus (Boolean applyOffset) {
        int status = 0;
        int timeZoneOffset = applyOffset
                ? Calendar.getInstance ().get (Calendar.ZONE_OFFSET) + Calendar.getInstance ().get (Calendar.DST_OFFSET)
                : 0;
        long timeNow = System.currentTimeMillis ();
        if (!((publishedStart + timeZoneOffset <= timeNow) && (timeNow <= publishedEnd + timeZoneOffset))) {
            if (timeNow < publishedStart + timeZoneOffset) {
                status = 1;
            }
            else if (timeNow > publishedEnd + timeZoneOffset) {
                status = -1;
            }

        }

        return status;
    }

    private String resolveChannelId (JSONObject object) {
        String channelId = AppUtils.getString(object, "ChannelId");

        if (channelId.isEmpty ()) {
            try {
                // Get Query
                URL url = new URL (detailsUrl);
                String query = url.getQuery ();
                // Get all elements in Query
                String[] pairs = query == null ? new String[0] : query.split ("&");

                Boolean contains = false;
                // Look for our desired key
                for (int i = 0; i < pairs.length && !contains; i++) {
                    String pair = pairs[i];
                    int idx = pair.indexOf ("=");
                    if (idx < 0) continue;
                    String key = URLDecoder.decode (pair.substring (0, idx), "UTF-8");

                    // Compare
                    if (key.toLowerCase ().equals ("ChannelId".toLowerCase ())) {
                        channelId = URLDecoder.decode (pair.substring (idx + 1), "UTF-8");
                        contains = true;
                    }
                }

            }
            catch (MalformedURLException | UnsupportedEncodingException exp) {
                // If detailsUrl cannot be parsed or decoded, the exception is only logged and the
                // empty id is returned.
                if (DebugLog.debugLogging) com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace (exp);
            }
        }
        return channelId;
    }

    public void setActive (boolean value) {
        boolean isActive = isActive ();

        // Observers are notified only on an actual change; setting the same value again is silent.
        if (value != isActive) {
            active = value;
            setChanged ();
            notifyObservers ();
        }
    }

    public boolean isActive () {
        return active;
    }
}
