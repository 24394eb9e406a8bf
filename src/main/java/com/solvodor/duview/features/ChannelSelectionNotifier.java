package com.solvodor.duview.features;

import com.solvodor.duview.uirevamp.MainActivity;

import java.util.Observable;

/**
 * Tells the observers of an activity which channel the user has moved to in the channel details
 * pager. One notifier per activity; a channel is announced only when it differs from the last one.
 */
public class ChannelSelectionNotifier extends Observable {

    private static ChannelSelectionNotifier instance;

    private final MainActivity activity;
    private String selectedChannelId;

    private ChannelSelectionNotifier(MainActivity activity) {
        this.activity = activity;
    }

    public static synchronized ChannelSelectionNotifier getInstance(MainActivity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new ChannelSelectionNotifier(activity);
        }
        return instance;
    }

    public void notifyChannelSelected(String channelId) {
        if (channelId == null || channelId.equals(selectedChannelId)) {
            return;
        }
        selectedChannelId = channelId;
        setChanged();
        notifyObservers(channelId);
    }
}
