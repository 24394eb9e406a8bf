package com.solvodor.duview.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.solvodor.duview.model.JsonPersistable;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Static helpers of the app: text, JSON fields, cache keys, files, dates and the network state.
 */
public final class AppUtils {

    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    public static final SimpleDateFormat DATE_TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static final String TAG = AppUtils.class.getSimpleName();

    private AppUtils() {
    }

    // ---- text

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }

    public static String join(String separator, List<String> parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            if (joined.length() > 0) {
                joined.append(separator);
            }
            joined.append(part);
        }
        return joined.toString();
    }

    /**
     * The key under which a named value is cached, in memory and as a file of the file cache:
     * the name with every character other than letters, digits, '.', '_' and '-' turned into '_'.
     */
    public static String getConfigValue(String name) {
        return name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * A channel id as the guide gives it, possibly URL-encoded, in the form of the channel feed's ids
     * (".../Media/123"), which is how channels are matched and keyed.
     */
    public static String normalizeId(String id) {
        if (id == null) {
            return "";
        }
        try {
            return java.net.URLDecoder.decode(id.trim(), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return id.trim();
        }
    }

    /** The poster image address of the channel with this id in the channel map, or "". */
    public static String getImageUrl(Map<String, Video> channels, String channelId) {
        Video channel = channels != null ? channels.get(normalizeId(channelId)) : null;
        return channel != null && channel.getPosterThumb() != null ? channel.getPosterThumb().getUrl() : "";
    }

    /** Shows the channel's poster in the image view. */
    public static void loadChannelImage(Video channel, com.solvodor.duview.ui.common.MvpImageView view) {
        if (channel != null && view != null && channel.getPosterThumb() != null) {
            view.setData(channel.getPosterThumb().getUrl());
        }
    }

    /** Shows the logo of the channel with this id in the channel map; the programme is the one shown. */
    public static void loadChannelLogo(Map<String, Video> channels, Object program, String channelId,
            com.solvodor.duview.ui.common.MvpImageView view) {
        loadChannelImage(channels != null ? channels.get(normalizeId(channelId)) : null, view);
    }

    /** Whether the channel is in the cached channel map, the line-up the account is shown. */
    public static boolean isChannelAvailable(String channelId) {
        Map<String, Video> channels = MvpObject2.getOrCreateCached(getConfigValue("channels.map")).getValue();
        return channels != null && channels.get(normalizeId(channelId)) != null;
    }

    /** Whether invalidateCache has dropped the cached data since the app started, so held lists are stale. */
    public static boolean isCacheClearRequired() {
        return cacheClearRequired;
    }

    private static volatile boolean cacheClearRequired;

    /** A size in dp as pixels on this screen. */
    public static int scaleDimension(int dp) {
        Context context = appContext();
        return Math.round(dp * (context != null ? context.getResources().getDisplayMetrics().density : 1f));
    }

    /** A free channel (content:FreeTV in the cached channel map) needs no subscribed package. */
    public static boolean isOpenChannel(String channelId) {
        Map<String, Video> channels = MvpObject2.getOrCreateCached(getConfigValue("channels.map")).getValue();
        Video channel = channels != null ? channels.get(normalizeId(channelId)) : null;
        if (channel != null && channel.getCategories() != null) {
            for (int i = 0; i < channel.getCategories().size(); i++) {
                if ("content:FreeTV".equals(channel.getCategories().getItem(i).getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String normalizeUrl(String url) {
        return url == null ? "" : url.trim().replace(" ", "%20");
    }

    // ---- JSON fields; a missing or null field reads as "", 0 or false

    public static String getString(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    public static int getInt(JSONObject json, String key) {
        return json.optInt(key, 0);
    }

    public static long readLong(JSONObject json, String key) {
        return json.optLong(key, 0L);
    }

    public static double getDouble(JSONObject json, String key) {
        return json.optDouble(key, 0.0);
    }

    public static boolean getBoolean(JSONObject json, String key) {
        return json.optBoolean(key, false);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean fallback) {
        return json.optBoolean(key, fallback);
    }

    /** Puts a value; null is written as JSON null. A value JSON can't hold (NaN) is left out. */
    public static void putValue(JSONObject json, String key, Object value) {
        try {
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            DebugLog.logError(TAG, "cannot write " + key + ": " + e.getMessage());
        }
    }

    /** Appends the item, written as a JSON object, to the array. */
    public static void addToArray(JSONArray array, JsonPersistable item, String key)
            throws JSONException, InstantiationException, IllegalAccessException {
        JSONObject json = new JSONObject();
        item.writeJson(json, key);
        array.put(json);
    }

    // ---- streams and files

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    public static String readString(InputStream in) throws IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    /**
     * Drops the cached data, so that it is fetched again: every cached object but the sign-in
     * data and the open media contexts, and every file of the file cache.
     */
    public static void invalidateCache() {
        cacheClearRequired = true;
        MvpObject2.preserveEssential();
        File[] files = new File(DeviceInfo.getInstance().getCacheDirectory()).listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (!files[i].delete()) {
                DebugLog.logError(TAG, "cannot delete " + files[i]);
            }
        }
    }

    /** Makes sure the directory exists and returns its path. */
    public static String resolvePath(String directory) {
        File dir = new File(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            DebugLog.logError(TAG, "cannot create " + directory);
        }
        return dir.getPath();
    }

    // ---- dates

    public static String formatTime(long millis, SimpleDateFormat format) {
        synchronized (format) {
            return format.format(new Date(millis));
        }
    }

    /** Milliseconds of the date text, or 0 when it doesn't match the format. */
    public static long parseDate(String text, SimpleDateFormat format) {
        Date date = parse(text, format);
        return date != null ? date.getTime() : 0L;
    }

    public static Date parseDate(String text, String pattern) {
        return parse(text, new SimpleDateFormat(pattern, Locale.US));
    }

    private static Date parse(String text, SimpleDateFormat format) {
        if (isEmpty(text)) {
            return null;
        }
        try {
            synchronized (format) {
                return format.parse(text);
            }
        } catch (ParseException e) {
            DebugLog.logDebug(TAG, "unparsable date: " + text);
            return null;
        }
    }

    /** A notification's programme start in the form DeepLinkRouter reads (see formatStartDateTime). */
    public static String formatDateTime(String isoDateTime) {
        return formatStartDateTime(isoDateTime);
    }

    /**
     * A link's programme start as DeepLinkRouter reads it: a local date-time "yyyy-MM-ddTHH:mm:ss"
     * (a space for the T, and seconds' fractions or a zone after it, are dropped), or the number
     * of milliseconds as it came; null stays null.
     */
    public static String formatStartDateTime(String startDateTime) {
        if (startDateTime == null || !startDateTime.contains("-")) {
            return startDateTime;
        }
        String text = startDateTime.trim().replace(' ', 'T');
        return text.length() > 19 ? text.substring(0, 19) : text;
    }

    /** Whole minutes in the given text, e.g. "%s min" gives "12 min" (MediaFile passes its format string). */
    public static String formatDuration(int seconds, String format) {
        return String.format(format, seconds / 60);
    }

    /** The device has back and home keys, so no navigation bar takes screen space. */
    public static boolean hasHardwareKeys() {
        return android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_BACK)
                && android.view.KeyCharacterMap.deviceHasKey(android.view.KeyEvent.KEYCODE_HOME);
    }

    /** A bookmark position in seconds as whole minutes in the given text, e.g. "%s min left" gives "12 min left". */
    public static String formatBookmarkText(int seconds, String format) {
        return String.format(format, seconds / 60);
    }

    /** A UTC time shifted by the local time zone's offset at that time. */
    public static long applyTimeZoneOffset(long utcMillis) {
        return utcMillis + TimeZone.getDefault().getOffset(utcMillis);
    }

    public static int roundToInt(double value) {
        return (int) Math.round(value);
    }

    // ---- device and views

    /** Whether the screen point (x, y) lies on the view. */
    public static boolean isPointInView(int x, int y, View view) {
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        return x >= origin[0] && x < origin[0] + view.getWidth()
                && y >= origin[1] && y < origin[1] + view.getHeight();
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Whether analytics reports request errors; the app has no setting that turns tracking off. */
    public static boolean isTrackingEnabled() {
        return true;
    }

    public static boolean isNetworkAvailable() {
        Context context = appContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * The running application (the app's MainApp), as the framework's ActivityThread holds it;
     * reached by name so that these helpers need none of the app's start-up classes. Null before
     * the application is created.
     */
    static Context appContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException | LinkageError e) {
            return null;
        }
    }
}
