/*
 * Parses an on-now/next response into per-channel program info and builds views of it from cached
 * channel data. readJson keeps only the channels found in the cached channel map and orders them
 * by the cached channel feed. It may move the widget update time, groups the channels into package
 * rows for each active subscription, and then notifies MvpObserver. The getters and groupChannels
 * read the lists built there, so those lists are filled only after readJson has run; writeJson
 * writes back just the channels that passed the map check.
 */
package com.solvodor.duview.model;

import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MvpOnNowNext implements JsonPersistable {

    /**
     * Channels that passed the channel-map check and also appear in the channel feed, in feed
     * order; a channel is added once for each feed entry whose id matches it.
     */
    private ItemList<MvpOnNowNextChannel> matchedChannels = new ItemList<MvpOnNowNextChannel>(MvpOnNowNextChannel.class);
    private ItemList<MvpOnNowNextChannel> packageChannels = new ItemList<MvpOnNowNextChannel>(MvpOnNowNextChannel.class);
    private ItemList<MvpOnNowNextChannel> secondaryChannels = new ItemList<MvpOnNowNextChannel>(MvpOnNowNextChannel.class);
    /**
     * Channels from the response whose normalized id is a key of the cached channel map, in
     * response order.
     */
    private ItemList<MvpOnNowNextChannel> filteredChannels = new ItemList<MvpOnNowNextChannel>(MvpOnNowNextChannel.class);
    private ItemList<MvpOnNowNextChannel> unusedChannels = new ItemList<MvpOnNowNextChannel>(MvpOnNowNextChannel.class);
    private ItemList<MvpOnNowNextChannel> hiddenChannels = new ItemList<MvpOnNowNextChannel>(MvpOnNowNextChannel.class);
    private JSONObject json;
    public MvpOnNowNextChannel channel = new MvpOnNowNextChannel();

    /**
     * Display rows: for each active subscription, one header item with index -1 and no channel,
     * followed by that package's channel items.
     */
    private ArrayList<MvpOnNowNextItem> nowNextItems = new ArrayList<MvpOnNowNextItem>();
    private ArrayList<MvpOnNowNextItem> pendingItems = new ArrayList<MvpOnNowNextItem>();
    private ArrayList<MvpOnNowNextItem> staleItems = new ArrayList<MvpOnNowNextItem>();
    private ArrayList<MvpOnNowNextItem> retainedItems = new ArrayList<MvpOnNowNextItem>();

    @Override
    public void readJson(JSONObject json, String key) throws JSONException, InstantiationException, IllegalAccessException {
        DebugLog.logDebug(MvpOnNowNext.class.getSimpleName(), "OnNow MvpOnNowNext::fromJson start");
        this.json = json;
        JSONArray channelArray = json.getJSONArray("Channel");

        // The feed is the favorites feed when the auth data's favorites flag is set, otherwise the
        // full channel feed, and both names come from configuration. This feed and the channel map
        // below are read directly in the loops, so both are expected to hold values already.
        MvpObject2 channeles = AuthData.loadCurrent().loadFavoritesFlag() ?
                MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl" +
                        ".favorites.media")) :
                MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl" +
                        ".channels"));

        MvpObject2 channelsMedia = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("channels.map"));
        MvpPage<Video> vlist = channeles.getValue();
        Map<String, Video> typedChannelsMedia = channelsMedia.getValue();

        for (int i = 0, length = channelArray.length(); i < length; i++) {
            JSONObject channelJson = channelArray.getJSONObject(i);
            MvpOnNowNextChannel item = new MvpOnNowNextChannel();
            item.readJson(channelJson,"Channel");
            // After the loop this field holds the last parsed channel.
            channel=item;
            if (typedChannelsMedia.containsKey(AppUtils.normalizeId(channel.getChannelId()))) {
                filteredChannels.add(channel);
            }
        }

        for (int i = 0, length = vlist.getSize(); i < length; i++) {

            for (int j = 0; j < filteredChannels.size(); j++) {
                Video v = vlist.getItem(i);
                if (v.getContentId().equals(AppUtils.normalizeId(filteredChannels.getItem(j).getChannelId()))) {
                    MvpOnNowNextChannel item = filteredChannels.getItem(j);
                    matchedChannels.add(item);
                    long scheduleEnd = AppUtils.applyTimeZoneOffset(item.getNowPlaying().getPublishedEnd());
                    long scheduleEndInMillis = System.currentTimeMillis();
                    AuthData authData = AuthData.loadCurrent();
                    // The stored widget update time moves to this end time when the end is still
                    // in the future and the stored time lies outside the range from now to that
                    // end. Example: with now 100, a stored 500 and ends of 300 then 200, 300
                    // replaces 500 because 500 > 300, then 200 replaces 300 because 300 > 200.
                    if (scheduleEnd != 0 && scheduleEnd > scheduleEndInMillis) {
                        if (authData.getLastWidgetUpdate() > scheduleEnd || authData.getLastWidgetUpdate() < scheduleEndInMillis) {
                            authData.setLastWidgetUpdate(scheduleEnd);
                        }
                    }

                }
            }
        }

        // Shared across all packages, so channel items are numbered 0, 1, 2 and so on through the
        // whole row list, never restarting per package.
        int map_index = 0;
        for (String pkg : AuthData.loadCurrent()
                .getActiveSubscriptions()) {

            MvpPage<Video> resolvedPackageChannels = new
                    MvpPage<Video>(Video.class, PagedFeed.class);

            // The header is added before its channels are known and is removed again below if none
            // of them match.
            MvpOnNowNextItem packageItem = new MvpOnNowNextItem();
            packageItem.setIndex(-1);
            packageItem.setChannel(null);
            packageItem.setPackageName(pkg);
            nowNextItems.add(packageItem);

            boolean foundAChannel = false;
            for (int i = 0; i < matchedChannels.size(); i++) {
                MvpOnNowNextChannel item = matchedChannels.getItem(i);
                Video v = typedChannelsMedia.get(AppUtils.normalizeId(item.getChannelId()));
                // A matched channel belongs to the package when its channel-map entry lists that
                // package, so a channel in several subscribed packages appears under each of them
                // and is added to packageChannels once per package.
                if (v != null && v.getPackages().contains(pkg)) {
                    resolvedPackageChannels.addItem(v);
                    packageChannels.add(item);
                    foundAChannel = true;
                    MvpOnNowNextItem nnItem = new MvpOnNowNextItem();
                    nnItem.setIndex(map_index++);
                    nnItem.setChannel(item);
                    nowNextItems.add(nnItem);

                    nnItem.setPackageName(pkg);
                }
            }
            if (!foundAChannel) {
                DebugLog.logDebug(MvpOnNowNext.class.getSimpleName(),
                        "::fromJson parsing the package list did not found " +
                                "anything so deleted" + pkg);
                // The header just added is still the last row, because no channel item followed
                // it.
                nowNextItems.remove(nowNextItems.size() - 1);
            }
         }
        // MvpObserver's observers are told only after all the lists are built.
        MvpObserver.getInstance().updateData();
        DebugLog.logDebug(MvpOnNowNext.class.getSimpleName(), "OnNow MvpOnNowNext::fromJson end");
    }

    @Override
    public void writeJson(JSONObject json, String key) throws JSONException, InstantiationException, IllegalAccessException {
        JSONArray channelArray = new JSONArray();
        for (MvpOnNowNextChannel filteredChannel : filteredChannels) {
            AppUtils.addToArray(channelArray, filteredChannel, null);
        }
        json.put("Channel", channelArray);
    }

    @Override
    public String toJsonString() {
        return null;
    }

    /** The channels with their now/next, in the order of the channel feed. */
    public ItemList<MvpOnNowNextChannel> getChannels() {
        return matchedChannels;
    }

    public ItemList<MvpOnNowNextChannel> getGenreChannels() {
        return groupChannels("OBJPREFIX_CHANNEL_MAP_GENRE");
    }

    public ItemList<MvpOnNowNextChannel> getCountryChannels() {
        return groupChannels("OBJPREFIX_CHANNEL_MAP_COUNTRY");
    }

    public ItemList<MvpOnNowNextChannel> getLanguageChannels() {
        return groupChannels("OBJPREFIX_CHANNEL_MAP_LANGUAGE");
    }

    /**
     * The channels grouped as in the cached channel map of that name (TaskGetTvChannels keeps one
     * per genre, country and language): group by group, each group in its own channel order.
     */
    private ItemList<MvpOnNowNextChannel> groupChannels(String mapName) {
        ItemList<MvpOnNowNextChannel> grouped = new ItemList<MvpOnNowNextChannel>(MvpOnNowNextChannel.class);
        // When the named cached entry has no value, the result is empty; a channel listed in
        // several groups appears once in each of them.
        Map<String, MvpPage<Video>> groups = MvpObject2.getOrCreateCached(mapName).getValue();
        if (groups != null) {
            for (MvpPage<Video> group : groups.values()) {
                for (int i = 0; i < group.getSize(); i++) {
                    for (MvpOnNowNextChannel channel : matchedChannels) {
                        if (group.getItem(i).getContentId().equals(AppUtils.normalizeId(channel.getChannelId()))) {
                            grouped.add(channel);
                        }
                    }
                }
            }
        }
        return grouped;
    }

    public ItemList<MvpOnNowNextChannel> getMatchedChannels() {
        return matchedChannels;
    }

    public ItemList<MvpOnNowNextChannel> getSecondaryChannels() {
        return secondaryChannels;
    }

    public ItemList<MvpOnNowNextChannel> getPackageChannels() {
        return packageChannels;
    }

    public ItemList<MvpOnNowNextChannel> getHiddenChannels() {
        return hiddenChannels;
    }

    public ItemList<MvpOnNowNextChannel> getUnusedChannels() {
        return unusedChannels;
    }

    @Override
    public boolean equals(Object object) {
        boolean equals = false;

        if (object instanceof MvpOnNowNext) {
            MvpOnNowNext item = (MvpOnNowNext) object;
            // Two instances are equal when they matched the same number of channels and their
            // stored response objects are equal by JSONObject.equals.
            if (item.getMatchedChannels().size() == getMatchedChannels().size()) {
                equals = json.equals(((MvpOnNowNext) object).json);
            }
        }
        return equals;
    }

    /**
     * One channel from the response: its id and the program now playing.
     */
    public class MvpOnNowNextChannel implements JsonPersistable {

        private String channelId;
        private ProgramInfo nowPlaying = new ProgramInfo();
        private ProgramInfo nextPlaying = new ProgramInfo();

        @Override
        public void readJson(JSONObject json, String key) throws JSONException, InstantiationException, IllegalAccessException {
            DebugLog.logDebug("MvpOnNowNextChannels", "OnNow MvpOnNowNextChannels::fromJson start");
            channelId = AppUtils.getString(json,"ChannelId");
            // Now may arrive as an array, of which only the first entry is read, or as a single
            // object; with neither, nowPlaying stays a fresh ProgramInfo.
            JSONArray now = json.optJSONArray("Now");
            if (now != null && now.length() > 0) {
                nowPlaying.readJson(now.getJSONObject(0),"Now");
            } else if (json.optJSONObject("Now") != null) {
                nowPlaying.readJson(json.getJSONObject("Now"),"Now");
            }
            DebugLog.logDebug("MvpOnNowNextChannels", "OnNow MvpOnNowNextChannels::fromJson end");
        }

        @Override
        public void writeJson(JSONObject json, String key) throws JSONException, InstantiationException, IllegalAccessException {
            // Writes the id and the now-playing program as a single Now object, a form that
            // readJson accepts back.
            AppUtils.putValue(json,"ChannelId",channelId);
            JSONObject nowJson = new JSONObject();
            nowPlaying.writeJson(nowJson,"Now");
            json.put("Now",nowJson);
        }

        @Override
        public String toJsonString() {
            return null;
        }

        public ProgramInfo getNowPlaying() {
            return nowPlaying;
        }

        public String getChannelId() {
            return channelId;
        }

        /**
         * Matches by channel id against another item's channel, another channel, a Video's content
         * id, or a string equal to the id or to its UTF-8 URL-decoded form. Any exception raised
         * while comparing, such as one from a null id, yields false.
         */
        @Override
        public boolean equals(Object object) {
            boolean equals = false;
            try {

            if (object instanceof MvpOnNowNextItem) {
                    equals = ((MvpOnNowNextItem) object).getChannel().getChannelId().equals(getChannelId());
            } else if (object instanceof MvpOnNowNextChannel) {
                    equals = ((MvpOnNowNextChannel) object).getChannelId()
                            .equals(getChannelId());
            } else if (object instanceof Video) {
                    equals = ((Video) object).getContentId()
                            .equals(getChannelId());
            } else if (object instanceof String) {
                    try {
                        if (object.equals(getChannelId()) ||
                                object.equals(URLDecoder.decode(getChannelId(), "UTF-8"))) {
                        equals = true;
                    }
                    } catch (UnsupportedEncodingException e) {
                    ThrowableExtension.printStackTrace(e);
                }
                } else {
                equals = super.equals(object);
            }
            } catch (Exception e) {
            }
            return equals;
        }
    }

    /**
     * One display row: a package header when its channel is null and its index is -1, otherwise a
     * channel listed under that package.
     */
    public class MvpOnNowNextItem {
        private int index = -1;
        private MvpOnNowNextChannel channel;
        private String packageName = "";

        private void setIndex(int index) {
            this.index = index;
        }

        public MvpOnNowNextChannel getChannel() {
            return channel;
        }

        private void setChannel(MvpOnNowNextChannel channel) {
            this.channel = channel;
        }

        public void setPackageName(String packagePrivilege) {
            this.packageName = packagePrivilege;
        }

        /**
         * Compares by its channel's id the same way MvpOnNowNextChannel.equals does, but with no
         * catch around the comparisons, so exceptions raised by them reach the caller.
         */
        @Override
        public boolean equals(Object object) {
            boolean equals = false;
            if (object instanceof MvpOnNowNextItem) {
                equals = ((MvpOnNowNextItem) object).getChannel().getChannelId().equals(getChannel().getChannelId());
            } else if (object instanceof MvpOnNowNextChannel) {
                equals = ((MvpOnNowNextChannel) object).getChannelId().equals(getChannel().getChannelId());
            } else if (object instanceof Video) {
                equals = ((Video) object).getContentId().equals(getChannel().getChannelId());
            } else if (object instanceof String) {
                try {
                    if (object.equals(getChannel().getChannelId()) || object.equals(URLDecoder.decode(getChannel().getChannelId(), "UTF-8"))) {
                        equals = true;
                    }
                } catch (UnsupportedEncodingException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            } else {
                equals = super.equals(object);
            }
            return equals;
        }
    }
}
