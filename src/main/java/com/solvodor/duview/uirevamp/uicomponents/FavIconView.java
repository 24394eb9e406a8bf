/*
 * Favourite toggle button for one Video that uses a ChannelRecordClickListener as its click
 * handler and observes the Video so it can redraw. When an action starts, it asks for channels
 * again, flips the Video's selected flag at once and updates the cached favourites data. When the
 * action finishes it updates the data a second time, and both events are passed on to a weakly
 * held listener. Which data path is used depends on AuthData's favourites flag. With the flag set,
 * it edits the cached favourites list, the filtered channel page and the country, genre, language
 * and package maps. Otherwise it edits the favourites id list and copies the selected flag into
 * the all-channels and filtered pages.
 */
package com.solvodor.duview.uirevamp.uicomponents;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.solvodor.duview.R;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ChannelList;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpPage;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.MvpCustomImgButton;
import com.solvodor.duview.ui.watchnow.ChannelListItem;
import com.solvodor.duview.ui.watchnow.ChannelRecordClickListener;
import com.solvodor.duview.ui.watchnow.ProgramEntryList;
import com.solvodor.duview.ui.watchnow.TaskGetTvChannels;
import com.solvodor.duview.utils.AppUtils;

import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class FavIconView extends MvpCustomImgButton implements ChannelRecordClickListener.Listener, Observer {


    private ChannelRecordClickListener clickHandler;
    private Video channel;
    /**
     * A weak reference so the listener is not kept alive by this view. init sets it to an empty
     * reference, so get() returns null until a listener is set.
     */
    private WeakReference<ChannelRecordClickListener.Listener> actionListener;
    /**
     * When not null, this tag is sent to the listener in place of the tag from the click handler.
     */
    private Object favoriteTag;


    public FavIconView(Context context) {
        super(context);
    }

    public FavIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FavIconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FavIconView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        actionListener = new WeakReference<>(null);
    }

    @Override
    public boolean isInEditMode() {
        return true;
    }

    public void setActionCompletedListener(ChannelRecordClickListener.Listener listener) {
        this.actionListener = new WeakReference<>(listener);
    }


    public void setFavTag(Object tag) {
        this.favoriteTag = tag;
    }


    /**
     * This drops the old observer registration and click handler before it binds the new Video, so
     * a reused view reacts only to its latest channel. viewModel must not be null.
     */
    public FavIconView bind(Video viewModel) {
        if (this.channel != null) {
            this.channel.deleteObserver(this);
        }

        actionUp();

        this.channel = viewModel;
        this.channel.addObserver(this);
        this.clickHandler = new ChannelRecordClickListener(this, this.channel, channel.getName());
        this.clickHandler.setListener(this);
        setOnClickListener(this.clickHandler);
        refreshIcon();

        return this;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.channel != null) {
            this.channel.deleteObserver(this);
        }
    }

    private void actionUp() {
        if (this.clickHandler != null) {
            this.clickHandler.release();
            this.clickHandler = null;
            setOnClickListener(null);
        }
    }

    @Override
    public void onFinished(Object tag, String state) {
        // The favourites data is updated again with the final state before the listener hears
        // about it. The listener gets favoriteTag when it is set, and the handler's tag otherwise.
        updateFavorites(state);

        ChannelRecordClickListener.Listener listener = actionListener.get();
        if (listener != null) {
            listener.onFinished(favoriteTag != null ? favoriteTag : tag, state);
        }
    }

    @Override
    public void onStarted(Object tag, String state) {
        // The steps run in this order. First a channel request is made, then the view is briefly
        // hidden, and actionDown flips the selected flag and shows the view again. Next the cached
        // lists are changed to match the state, and last the listener is told.
        TaskGetTvChannels.getInstance(null).requestChannels(false);
        this.setVisibility(View.INVISIBLE);
        actionDown();
        ChannelRecordClickListener.Listener listener = actionListener.get();
        updateFavorites(state);
        if (listener != null) {
            listener.onStarted(favoriteTag != null ? favoriteTag : tag, state);
        }
    }

    @Override
    public void onReset() {
    }

    private void actionDown() {
        // The flag is flipped before the server answers, so the icon shows the new state at once.
        channel.setSelected(!channel.isSelected());
        setVisibility(View.VISIBLE);
        refreshIcon();
    }


    private void refreshIcon() {
        // View changes must run on the main thread, so a call from any other thread is posted to
        // the view's queue.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            applyIconState(this);
        } else {
            post(() -> applyIconState(FavIconView.this));
        }
    }

    private void applyIconState(MvpCustomImgButton imgButton) {
        // An anonymous user always sees the "off" icons and the add text, whatever the selection
        // is. A signed-in user sees on/remove when the channel is selected and off/add when it is
        // not.
        AuthData authData = AuthData.loadCurrent();
        imgButton.setmSelectedImgSrc(authData.getAnonymous() == true ? R.drawable.m_favorites_off
                : channel.isSelected() ? R.drawable.m_favorites_on : R.drawable.m_favorites_off);
        imgButton.setSelectedImgSrc(authData.getAnonymous() == true ? R.drawable.b_favorites_off
                : channel.isSelected() ? R.drawable.b_favorites_on : R.drawable.b_favorites_off);
        imgButton.setText(authData.getAnonymous() == true ? getContext().getString(R.string.favorite_add_text)
                : channel.isSelected() ? getContext().getString(R.string.favorite_remove_text)
                : getContext().getString(R.string.favorite_add_text));

        // Inside a ChannelListItem the icon is hidden once the channel is deselected, and shown
        // only while it is selected.
        if (this.actionListener.get() instanceof ChannelListItem) {
            this.setVisibility(channel.isSelected() ? View.VISIBLE : View.GONE);
        }
    }

    private void updateFavorites(String requestType) {
        channel.getName();
        // This flag picks the path: the full custom-favourites update below, or the simpler
        // id-list update in updateFavoriteLists.
        boolean useCustomFavorites = AuthData.loadCurrent().loadFavoritesFlag();

        if (useCustomFavorites) {
            MvpObject2 favoritesObject = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.favorites"));
            ChannelList favoritesList = (ChannelList) favoritesObject.getValue();
            // indexOf gives -1 when the channel is not in the favorites list; a post then adds it,
            // and a delete removes it only when it is present.
            int channelPosition = favoritesList != null ? favoritesList.indexOf(channel) : -1;

            // Only "post" and "delete" change the lists. Any other state leaves the favourites
            // list and the filtered page unchanged, but the sort, the map pruning and the
            // notifications below still run.
            if (requestType.equals("post")) {
                if (favoritesList != null && channelPosition == -1) {
                    favoritesList.add(channel);
                }
            } else if (requestType.equals("delete")) {
                if (channelPosition != -1) {
                    favoritesList.remove(channelPosition);
                }
            }

            // Add/remove the channel to/from the filtered channels list.
            MvpObject2 filteredChannelsObject = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));
            MvpPage filteredChannelsPage = (MvpPage) filteredChannelsObject.getValue();

            if (requestType.equals("post")) {
                filteredChannelsPage.addItem(channel);
            } else if (requestType.equals("delete")) {
                filteredChannelsPage.removeItem(channel);
            }
            // When the filtered page ends up empty, the listener is told through onReset.
            if (filteredChannelsPage.getSize() == 0) {
                ChannelRecordClickListener.Listener listener = actionListener.get();
                if (listener != null) {
                    listener.onReset();
                }
            }

            // Sorts by ascending lineup id. For example, ids 5 and 3 give 5 - 3 = 2, which is
            // positive, so the channel with id 3 comes first.
            filteredChannelsPage.sort((Comparator<Video>) (o1, o2) -> {
                Video first = o1;
                Video second = o2;
                return (first).getLineUpId() - (second).getLineUpId();
            });

            // These objects are only relevant with custom favorites.
            MvpObject2 channelCountryMapObject = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_MAP_COUNTRY");
            MvpObject2 channelGenreMapObject = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_MAP_GENRE");
            MvpObject2 channelLanguageMapObject = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_MAP_LANGUAGE");
            MvpObject2 channelPackageMapObject = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_MAP_PACKAGE");

            MvpObject2 channelCountryObject = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_DISPLAY_COUNTRY");
            MvpObject2 channelGenreObject = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_DISPLAY_GENRE");
            MvpObject2 channelLanguageObject = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_DISPLAY_LANGUAGE");
            MvpObject2 channelPackageObject = MvpObject2.getOrCreateCached("OBJPREFIX_CHANNEL_DISPLAY_PACKAGE");

            // Each of the four category maps is paired with its display list, and the channel is
            // pruned from each pair in the same way.
            updateChannelMaps(channelCountryMapObject, channelCountryObject);
            updateChannelMaps(channelGenreMapObject, channelGenreObject);
            updateChannelMaps(channelLanguageMapObject, channelLanguageObject);
            updateChannelMaps(channelPackageMapObject, channelPackageObject);

            // Observers of the filtered page are told only after the page and all the maps have
            // been updated.
            filteredChannelsObject.notifyObservers();

        } else {
            updateFavoriteLists(requestType);
        }
    }

    // This is only relevant for custom favorites, otherwise it will be bypassed.
    private void updateChannelMaps(MvpObject2 channelMapObject, MvpObject2 channelDisplayObject) {
        // channelMap maps a category name to the MvpPage of channels in that category.
        // channelDisplay is the displayed list for that category type.
        Map channelMap = (Map) channelMapObject.getValue();
        ProgramEntryList channelDisplay = (ProgramEntryList) channelDisplayObject.getValue();

        // Loop through each filtered channel list in the channelMap and remove this channel.
        Iterator<Map.Entry<String, Object>> iterator = channelMap.entrySet().iterator();
        // Entries are removed through the iterator, because removing them straight from the map
        // while looping over it would throw a ConcurrentModificationException.
        while (iterator.hasNext()) {
            Map.Entry mapEntry = iterator.next();
            Object mapObject = channelMap.get(mapEntry.getKey());
            MvpPage filteredList = (MvpPage) mapObject;
            if (filteredList.removeItem(channel)) {
                channelDisplay.removeProgram(channel);

                if (filteredList.getSize() == 0) {
                    // When the channel was the last one in a category, both the category's map
                    // entry and its display row, looked up by key name, are removed.
                    iterator.remove();
                    channelDisplay.removeByName((String) mapEntry.getKey());
                }
            }
        }

        // Both objects notify their observers even when nothing was removed.
        channelMapObject.notifyObservers();
        channelDisplayObject.notifyObservers();
    }

    /**
     * Here the favourites list holds channel names, not Video objects. The selected flag is set
     * from the request type, and not toggled.
     */
    private void updateFavoriteLists(String requestType) {
        MvpObject2 favoritesObject = MvpObject2.getOrCreateCached(AppUtils.getConfigValue("TpMpxFeedUrl.favorites"));
        ChannelList favoriteList = (ChannelList) favoritesObject.getValue();

        MvpObject2 filteredChannelsObject = MvpObject2.getCached(AppUtils.getConfigValue("TpMpxFeedUrl.filtered_channels"));
        MvpPage filteredChannelsPage = (MvpPage) filteredChannelsObject.getValue();

        MvpObject2 allChannelsObject = MvpObject2.getCached(AppUtils.getConfigValue("TpMpxFeedUrl.channels.ALL"));
        MvpPage allChannelsPage = (MvpPage) allChannelsObject.getValue();

        // The channel's name is used as the id that is added to and removed from the favourites
        // list.
        String mpxId = channel.getName();

        if (requestType.equals("post")) {
            channel.setSelected(true);
            if (favoriteList != null)
                favoriteList.add(mpxId);
        } else if (requestType.equals("delete")) {
            if (favoriteList != null)
                favoriteList.remove(mpxId);
            channel.setSelected(false);
        }

        // Other pages may hold their own Video instance for the same channel. That instance is
        // found through indexOf and given the bound channel's selected flag, so all the lists
        // agree.
        if (allChannelsPage != null) {
            Video allChannel = (Video) allChannelsPage.getItem(allChannelsPage.indexOf(channel));
            if (allChannel != null) {
                allChannel.setSelected(channel.isSelected());
            }
        }


        if (filteredChannelsPage != null) {
            Video filteredChannel = (Video) filteredChannelsPage.getItem(filteredChannelsPage.indexOf(channel));
            if (filteredChannel != null) {
                filteredChannel.setSelected(channel.isSelected());
            }
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Only a notice from a Video with the same name as the bound channel triggers a redraw.
        if (observable instanceof Video) {
            if (((Video) observable).getName().equals(channel.getName())) {
                refreshIcon();
            }
        }
    }
}
