/*
 * Part of the backend stand-in (see BackendServer): the small data set it ships (data.json beside
 * this class), turned into feed entries in the form the app reads: VOD items, channels in two
 * packages, categories, today's programmes of each channel, and the accounts.
 */
package com.solvodor.duview.backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class DataSet {
    /** Feed ids are addresses whose seventh '/'-separated part is the item's own id. */
    static final String ID_BASE = "http://data.feed.example/media/data/Media/";

    private final String baseUrl;
    private final JSONObject data;
    private final List<JSONObject> media = new ArrayList<>();
    private final List<JSONObject> channels = new ArrayList<>();
    private final List<JSONObject> categories = new ArrayList<>();
    private final List<JSONObject> accounts = new ArrayList<>();

    DataSet(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        try (InputStream in = DataSet.class.getResourceAsStream("data.json")) {
            if (in == null) {
                throw new IOException("data.json is missing");
            }
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONArray items = data.getJSONArray("media");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                JSONArray genres = item.getJSONArray("genres");
                JSONArray tags = new JSONArray().put(category("content", "content:VoD"));
                for (int g = 0; g < genres.length(); g++) {
                    tags.put(category("genre", genres.getString(g)));
                }
                JSONArray filters = item.optJSONArray("filters");
                for (int f = 0; filters != null && f < filters.length(); f++) {
                    tags.put(category("filter", filters.getString(f)));
                }
                media.add(entry(item, tags, "MPEG4", item.getInt("minutes") * 60));
            }
            JSONArray list = data.getJSONArray("channels");
            for (int i = 0; i < list.length(); i++) {
                JSONObject channel = list.getJSONObject(i);
                JSONArray tags = new JSONArray()
                        .put(category("content", "content:LiveTV"))
                        .put(category("Package", channel.getString("package")));
                channels.add(entry(channel, tags, "M3U", 0));
            }
            JSONArray cats = data.getJSONArray("categories");
            for (int i = 0; i < cats.length(); i++) {
                categories.add(cats.getJSONObject(i));
            }
            JSONArray users = data.getJSONArray("accounts");
            for (int i = 0; i < users.length(); i++) {
                accounts.add(users.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException("data.json is not valid", e);
        }
    }

    private static JSONObject category(String scheme, String name) throws JSONException {
        return new JSONObject().put("scheme", scheme).put("name", name).put("label", name);
    }

    /** A feed entry: the item's own fields plus its categories, media file, poster and rating. */
    private JSONObject entry(JSONObject item, JSONArray tags, String format, int seconds) throws JSONException {
        JSONObject entry = new JSONObject(item.toString());
        String id = item.getString("id");
        entry.remove("genres");
        entry.remove("filters");
        entry.remove("schedule");
        entry.put("id", ID_BASE + id);
        entry.put("categories", tags);
        entry.put("content", new JSONArray().put(new JSONObject()
                .put("url", baseUrl + "/streams/" + id + (format.equals("M3U") ? ".m3u8" : ".mp4") + "?format=SMIL")
                .put("format", format).put("width", 1280).put("height", 720).put("duration", seconds)
                .put("isProtected", item.optBoolean("isProtected")).put("assetTypes", new JSONArray().put("Video"))
                .put("releases", new JSONArray().put(new JSONObject().put("pid", id)))));
        if (item.has("trailerMinutes")) { // a trailer: the same stream, marked as the item's trailer asset
            entry.getJSONArray("content").put(new JSONObject().put("url", baseUrl + "/streams/" + id + ".mp4?format=SMIL")
                    .put("format", format).put("width", 1280).put("height", 720).put("duration", item.getInt("trailerMinutes") * 60)
                    .put("assetTypes", new JSONArray().put("Trailer")).put("releases", new JSONArray().put(new JSONObject().put("pid", id))));
        }
        entry.put("thumbnails", new JSONArray().put(new JSONObject()
                .put("url", baseUrl + "/images/" + id + ".png").put("width", 300).put("height", 300)
                .put("assetTypes", new JSONArray().put("Thumbnail"))));
        entry.put("ratings", new JSONArray().put(new JSONObject()
                .put("scheme", "urn:age").put("rating", String.valueOf(item.optInt("alu-parentalcontrol$ageRating")))));
        entry.put("credits", new JSONArray());
        return entry;
    }

    /** The item's own id: the last part of its feed id (or of any id given whole or as a path). */
    static String plainId(String id) {
        return id.substring(id.lastIndexOf('/') + 1);
    }

    String getBaseUrl() {
        return baseUrl;
    }

    List<JSONObject> getMedia() {
        return media;
    }

    List<JSONObject> getChannels() {
        return channels;
    }

    /** The VOD items and the channels, in one feed. */
    List<JSONObject> getContent() {
        List<JSONObject> content = new ArrayList<>(media);
        content.addAll(channels);
        return content;
    }

    List<JSONObject> getCategories() {
        return categories;
    }

    List<JSONObject> getAccounts() {
        return accounts;
    }

    /**
     * Today's programmes of every channel: each channel's schedule repeated from local midnight to
     * the next one (programmeId "<line-up number>_<start>" as the reminder alerts read it,
     * channelId, title, start and end in milliseconds).
     */
    List<JSONObject> getPrograms() throws JSONException {
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long dayStart = midnight.getTimeInMillis();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        long dayEnd = midnight.getTimeInMillis();
        List<JSONObject> programs = new ArrayList<>();
        JSONArray list = data.getJSONArray("channels");
        for (int c = 0; c < list.length(); c++) {
            JSONObject channel = list.getJSONObject(c);
            JSONArray schedule = channel.getJSONArray("schedule");
            long start = dayStart;
            for (int i = 0; start < dayEnd; i = (i + 1) % schedule.length()) {
                JSONObject slot = schedule.getJSONObject(i);
                long end = Math.min(dayEnd, start + slot.getInt("minutes") * 60000L);
                programs.add(new JSONObject()
                        .put("programId", channel.getInt("alu-epg$lineUpId") + "_" + start)
                        .put("channelId", channel.getString("id"))
                        .put("title", slot.getString("title"))
                        .put("alu-parentalcontrol$ageRating", channel.optInt("alu-parentalcontrol$ageRating"))
                        .put("start", start)
                        .put("end", end));
                start = end;
            }
        }
        return programs;
    }
}
