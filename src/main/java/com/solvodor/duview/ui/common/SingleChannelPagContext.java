/*
 * Exposes one channel as a one-item paged cache. The channel is the first entry of the cached
 * channel list, keyed by the TpMpxFeedUrl.channels.ALL config value, whose content id or media id
 * equals channelKey. If that list is already loaded at construction, the channel is picked at
 * once. Otherwise this object observes the list and picks the channel in update when the list
 * notifies. Paging requests do nothing.
 */
package com.solvodor.duview.ui.common;

import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.util.Observable;

public class SingleChannelPagContext extends PagedDataCache {

    private String channelKey = "";
    private Video channel = null;

    public SingleChannelPagContext(String channelKey) {
        this.channelKey = channelKey;

        final MvpObject2 channelsListObj = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.channels" +
                ".ALL"));
        final MvpPage<Video> listChannels = (MvpPage<Video>) channelsListObj.getValue();
        // check if already loaded
        if (listChannels != null) {
            DebugLog.logDebug(tag, "::MvpSingleChannelPagContext listChannels not null");
            selectChannel(listChannels);
        } else {
            DebugLog.logDebug(tag, "::MvpSingleChannelPagContext listChannels null");

            // add observer
            channelsListObj.addObserver(this);
        }
    }

    @Override
    public Object getItem(int position) {
        // Position is ignored; the result is null until a matching channel has been found.
        return channel;
    }

    @Override
    public int getTotalResults() {
        // Always reports one result, even before the channel is found.
        return 1;
    }

    @Override
    public void requestPage(int position) {
    }

    @Override
    public void cancelAllRequests() {
    }

    @Override
    public void deletePage(int position) {
    }

    @Override
    public void bindAdapter(final CellAdapter adapter) {
        DebugLog.logDebug(tag, "::bindAdapter");
        super.bindAdapter(adapter);
    }

    @Override
    public void update(final Observable observable, final Object o) {


        DebugLog.logDebug(tag, "::update observable: " + observable.getClass().toString());

        // filter for only channel list
        if (observable instanceof MvpObject2) {

            final MvpObject2 channelsListObj = (MvpObject2) observable;
            // Only notifications from the channel list are handled; the list is read back from the
            // cache by its key, and a null value leaves the channel unchanged.
            if (channelsListObj.getName().equals(AppUtils.getConfigValue("TpMpxFeedUrl.channels" +
                    ".ALL"))) {
                DebugLog.logDebug(tag, "::update notifying");
                final MvpObject2 channelsListObj2 = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.channels" +
                        ".ALL"));
                final MvpPage<Video> listChannels = (MvpPage<Video>) channelsListObj2.getValue();
                if (listChannels != null) {
                    DebugLog.logDebug(tag, "::update listChannels not null");
                    selectChannel(listChannels);
                }
            }
        }

        DebugLog.logDebug(tag, "::update passing to super");

        // Every notification still reaches the base class.
        super.update(observable, o);
    }

    private void selectChannel(final MvpPage<Video> listChannels) {
        if (listChannels != null) {
            DebugLog.logDebug(tag, "::getChannel listChannels not null");
            boolean found = false;
            // The loop stops at the first match; if none matches, channel keeps its earlier value.
            for (int i = 0; (i < listChannels.getSize()) && !found; i++) {
                final Video vd = listChannels.getItem(i);
                if (vd.getContentId().equals(channelKey) || vd.getMediaId().equals(channelKey)) {
                    DebugLog.logDebug(tag, "::getChannel listChannels not null got the channel");
                    found = true;
                    channel = vd;
                }
            }
        }
    }
}
