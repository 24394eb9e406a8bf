/*
 * Sends the app to a screen from an incoming intent or notification. handleIntent reads the stored
 * activity's intent: a data URI goes to processParams, and otherwise a notification extra is
 * turned into a NotificationItem and passed to gotoFromNotification. Both paths end in
 * startVodNavigation when a media id is given, or gotoProgramPage when a channel id is given. Each
 * of these selects a tab through navigateToMenu and then opens a details screen. The single
 * INSTANCE keeps the parsed ids, menu name and start time in fields between these steps, and
 * setActivity must be called first because every step goes through the stored MainActivity.
 */
package com.solvodor.duview.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.NotificationItem;
import com.solvodor.duview.model.WatchlistManager;
import com.solvodor.duview.ui.common.SingleChannelPagContext;
import com.solvodor.duview.ui.common.SingleMediaContext;
import com.solvodor.duview.ui.watchnow.ProgramsViewPagerFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public enum DeepLinkRouter {
    INSTANCE;

    private static final String TAG = DeepLinkRouter.class.getSimpleName();
    /**
     * Runs on the main looper; openChannelDetails uses it to retry every 100 ms.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by openChannelDetails; left null when startDateTime does not match its date pattern.
     */
    public Date programStartDate;
    private String mediaId = "";
    private String appParam = "";
    private String channelId = "";
    private String startDateTime = "";
    private String menuName = "";
    private MainActivity activity;
    private String parseData = "";
    private NotificationItem pendingNotification;

    public void setActivity(MainActivity value) {
        activity = value;
    }

    /**
     * Resets four fields only; startDateTime and parseData keep their values.
     */
    public void clearPendingParams() {
        appParam = "";
        mediaId = "";
        menuName = "";
        channelId = "";
    }

    /**
     * Returns true only when navigation was started.
     */
    public Boolean handleIntent() {
        Boolean out = false;
        Intent i = this.activity.getIntent();
        String data = i.getDataString();
        parseData = "";
        // The extra is removed after it is read, so the same intent is not routed twice.
        if (i.hasExtra("com.parse.Data")) {
            parseData = i.getExtras().getString("com.parse.Data");
            i.removeExtra("com.parse.Data");
        }
        // A data string takes priority; the extra is used only when there is none, though it is
        // read and removed either way.
        if ((data != null) && !data.equals("")) {
            DebugLog.logDebug(TAG, "::haveParam - App opened with param : " + data);
            // Cleared for the same reason the extra is removed.
            i.setData(null);
            appParam = data;
            out = processParams();
        } else if ((parseData != null) && !parseData.equals("")) {
            out = processParseParams();
        }
        return out;
    }

    public void gotoVodPage(NotificationItem item) {
        DebugLog.logDebug(TAG,
                          "gotoPage: menu: " + AppConfig.getInstance().getMenuPath() + "/" +
                                  item.getMenuName());
        // Stored in fields because startVodNavigation reads them from there.
        menuName = item.getMenuName();
        mediaId = item.getMediaId();
        startVodNavigation();
    }

    public void prepareProgramPage(NotificationItem item) {
        DebugLog.logDebug(TAG, "gotoPage: menu: " + item.getMenuName());
        // Fields read by gotoProgramPage and openChannelDetails.
        channelId = item.getChannelId();
        startDateTime = item.getStartDisplayTime();
        menuName = item.getMenuName();
        gotoProgramPage();
    }

    public void gotoMenuPage(NotificationItem item) {
        DebugLog.logDebug(TAG,
                          "gotoPage: menu: " + AppConfig.getInstance().getMenuPath() + "/" +
                                  item.getMenuName());
        // Passes tab 1 and index 0, but navigateToMenu replaces both for every known menu name.
        navigateToMenu(item.getMenuName(), 1, 0);
    }

    public void gotoFromNotification(NotificationItem item) {
        DebugLog.logDebug(TAG, "::gotoFromNotification");
        // Both channel id and media id must be non-null. A non-empty channel id wins over a media
        // id, and when both are empty the menu page is opened either way.
        if ((item != null) && (item.getChannelId() != null) && (item.getMediaId() != null)) {
            if ((!item.getChannelId().isEmpty()) || (!item.getMediaId().isEmpty())) {
                if (!item.getChannelId().isEmpty()) {
                    DebugLog.logDebug(TAG, "::gotoFromNotification go to program");
                    prepareProgramPage(item);

                } else {
                    DebugLog.logDebug(TAG, "::gotoFromNotification go to VOD");
                    gotoVodPage(item);
                }
            } else {
                if (!item.getMenuName().isEmpty()) {
                    DebugLog.logDebug(TAG,
                                      "::gotoFromNotification go to menu " + item.getMenuName());
                    gotoMenuPage(item);
                } else {
                    gotoMenuPage(item);
                }
            }
        }
    }

    private void gotoProgramPage() {
        DebugLog.logDebug(TAG, "gotoProgramPage: menu: " + menuName);
        // Tab 2 when the 360 flag is active, else 1, with index 1; navigateToMenu still overrides
        // these for known names. Example: "Guide" with the flag off ends at tab 1, index 1.
        int position = 1;
        if (AuthData.loadCurrent().loadIs360Active()) {
            position = 2;
        }
        navigateToMenu(menuName, position, 1);
        openChannelDetails();
    }

    private boolean processParams() {
        DebugLog.logDebug(TAG, "processParams appParam: " + appParam);
        Uri uri;
        Uri outerUri = Uri.parse(appParam);
        // When the outer URI carries a non-empty target_url parameter, the ids are read from the
        // URI it holds instead.
        String targetUrl = outerUri.getQueryParameter("target_url");
        if ((targetUrl != null) && !targetUrl.isEmpty()) {
            DebugLog.logDebug(TAG, "processParams: targetURL:" +
                    outerUri.getQueryParameter("target_url"));
            uri = Uri.parse(Uri
                                    .parse(appParam)
                                    .getQueryParameter("target_url"));
        } else {
            uri = outerUri;
        }
        DebugLog.logDebug(TAG, "processParams:URI: " + uri.toString());
        channelId = uri.getQueryParameter("channelId");
        startDateTime = AppUtils.formatStartDateTime(uri.getQueryParameter("startDateTime"));
        menuName = uri.getQueryParameter("menuName");
        if (menuName == null) {
            // The menu name falls back to the outer URI when the inner one lacks it.
            menuName = outerUri.getQueryParameter("menuName");
        }
        mediaId = uri.getQueryParameter("mediaId");
        DebugLog.logDebug(TAG, "processParams: mMediaID:" + mediaId + " mMenuItem:" + menuName);
        boolean out = false;
        // A menu name is required; a media id is preferred over a channel id, and with neither the
        // method returns false without navigating.
        if ((menuName != null) && !menuName.equals("")) {
            activity.dismissDialogs();
            if ((mediaId != null) && !mediaId.equals("")) {
                DebugLog.logError(TAG, "::gotoVODPage will go to VOD Page");
                out = true;
                startVodNavigation();
            } else if ((channelId != null) && !channelId.equals("")) {
                DebugLog.logError(TAG, "::gotoProgramPage will go to program page");
                out = true;
                gotoProgramPage();
            }
        }
        return out;
    }

    private boolean processParseParams() {
        boolean out = false;
        pendingNotification = parseNotification(parseData);
        // Routing only happens when the parsed notification has a non-empty menu name.
        if ((pendingNotification != null) && !pendingNotification.getMenuName().equals("")) {
            DebugLog.logDebug(TAG, "::processParseParams created notification: " +
                    pendingNotification.toString());
            activity.dismissDialogs();
            out = true;
            this.gotoFromNotification(pendingNotification);
        }

        return out;
    }

    private void startVodNavigation() {
        DebugLog.logDebug(TAG,
                          "gotoPage: menu: " + AppConfig.getInstance().getMenuPath() + "/" +
                                  menuName);

        DebugLog.logDebug(TAG, "going to new page");
        // The minimized index is added to the cache key, and DATA_CONTEXT below names that same
        // key so the details screen can find the context.
        int current = activity.getLifecycleHelper().getMinimizedIndex();
        int position = 0;
        // Tab 1 when the 360 flag is active, else 0, with index 0, before navigateToMenu applies
        // its overrides.
        if (AuthData.loadCurrent().loadIs360Active()) {
            position = 1;
        }
        navigateToMenu(menuName, position, 0);

        SingleMediaContext singleContext =
                new SingleMediaContext(mediaId);
        MvpObject2.getOrCreateCached("SINGLE_DETAILS_PAGER_CONTEXT" + current).setValue(
                singleContext);
        // The watchlist id list is fetched only for signed-in, non-anonymous users.
        if (!AuthData.loadCurrent().getAnonymous()) {
            WatchlistManager.INSTANCE.fetchIdList();
        }
        Bundle arguments = new Bundle();
        arguments.putInt("DATA_POSITION", 0);
        arguments.putString("DATA_CONTEXT", "SINGLE_DETAILS_PAGER_CONTEXT" + current);
        arguments.putString("DATA_VIEWTITLE", "Details");
        DebugLog.logError(TAG, mediaId + "mChannelID" + this.channelId + " mMenuItem:" + menuName);
        activity.getLifecycleHelper().openDetailsOfType(arguments, 4);
    }


    private NotificationItem parseNotification(String data) {
        DebugLog.logDebug(TAG, "::processParseString");
        NotificationItem out = null;
        // A null string gives a null item, which processParseParams treats as nothing to route.
        if (data != null) {
            DebugLog.logDebug(TAG, "::processParseString mData is not null:" + data);
            out = new NotificationItem(data);
            DebugLog.logDebug(TAG,
                              "processParseString created notification: " + out.toString());
        }
        return out;
    }

    /**
     * Works in two steps: the menu name becomes an item number, then the item sets the tab
     * position and secondary index. Known names move one tab to the right when the 360 flag is
     * active, while an unknown name keeps the caller's values. Example: "Kids" gives tab 1, index
     * 2 with the flag on, and tab 0, index 2 with it off.
     */
    private void navigateToMenu(String menuItem, int titleNumber, int indexNumber) {
        int position = titleNumber;
        int index = indexNumber;
        AuthData authData = AuthData.loadCurrent();
        int item = -1;
        switch (menuItem) {
            case "du Labs":
                item = 0;
                break;
            case "What's new":
                item = 1;
                break;
            case "Kids":
                item = 2;
                break;
            case "Movies":
                item = 3;
                break;
            case "TV Shows":
                item = 4;
                break;
            case "Trailers":
                item = 5;
                break;
            case "Guide":
                item = 6;
                break;
            case "On now":
                item = 7;
                break;
            case "Reminders":
                item = 8;
                break;
        }

        switch (item) {
            case 0: //DLabs
                // With the flag active only the position changes, so the caller's index is kept.
                if (!authData.loadIs360Active()) {
                    position = 0;
                    index = 0;
                } else {
                    position = 0;
                }
                break;
            case 1: //WhatIsNew
                position = (authData.loadIs360Active() ? 1 : 0);
                index = 0;
                break;
            case 2: // Kids
                position = (authData.loadIs360Active() ? 1 : 0);
                index = 2;
                break;
            case 3: // Movies
                position = (authData.loadIs360Active() ? 1 : 0);
                index = 3;
                break;
            case 4: // TV Shows
                position = (authData.loadIs360Active() ? 1 : 0);
                index = 1;
                break;
            case 5: // Trailers
                position = (authData.loadIs360Active() ? 1 : 0);
                index = 4;
                break;
            case 6: // Guide
                position = (authData.loadIs360Active() ? 2 : 1);
                index = 1;
                break;
            case 7: // On Now
                index = 0;
                position = (authData.loadIs360Active() ? 2 : 1);
                break;
            case 8: //Reminders
                position = (authData.loadIs360Active() ? 3 : 2);
                index = 1;
                break;
            default:
                break;
        }

        activity.getController().selectTabWithSecondary(position, true, index);
    }

    private void openChannelDetails() {

        // Retry until the channel map has been loaded
        if (MvpObject2
                .getOrCreateCached(AppUtils.getConfigValue("channels.map")).getValue() == null) {
            handler.postDelayed(() -> {
                this.openChannelDetails();
            }, 100);

        } else {

            DebugLog.logDebug(TAG, "::openChannelDetails");
            DebugLog.logDebug(TAG, "::openChannelDetails going to new page");
            // Parses the start time as local date-time text; on failure programStartDate stays
            // null and the numeric fallback below is tried.
            final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale
                    .US);
            programStartDate = null;
            try {
                programStartDate = format.parse(startDateTime);
            } catch (ParseException e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            } catch (Exception e) {
                DebugLog.logDebug(TAG, "::openChannelDetails ");
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            Bundle playArgs = new Bundle();
            DebugLog.logDebug(TAG, "::openChannelDetails creating context");
            SingleChannelPagContext singleChannelContext =
                    new SingleChannelPagContext(channelId);
            // A new holder replaces whatever was cached under this fixed key, so only the latest
            // channel context is kept.
            MvpObject2 singleChannelObj = new MvpObject2();
            singleChannelObj.setValue(singleChannelContext);
            MvpObject2
                    .putCached("SINGLE_CHANNEL_CONTEXT_ID",
                               singleChannelObj);
            playArgs.putString("DATA_CONTEXT", "SINGLE_CHANNEL_CONTEXT_ID");
            playArgs.putString("DATA_CHANNEL_ID", channelId);
            // Milliseconds since the epoch come from the parsed date when possible, otherwise from
            // Long.decode of the raw string; if both fail the key is left out.
            if (programStartDate != null) {
                playArgs.putLong("DATA_PROGRAM_START_TIME", programStartDate.getTime());
            } else {
                try {
                    playArgs.putLong("DATA_PROGRAM_START_TIME", Long.decode(startDateTime));
                } catch (NullPointerException | NumberFormatException e) {
                    DebugLog.logDebug(TAG, "::openChannelDetails no usable start time");
                }
            }
            playArgs.putInt("DATA_POSITION", 0);
            playArgs.putBoolean("DATA_PLAY", false);
            playArgs.putBoolean("PROGRAM_FROM_SEARCH", true);
            playArgs.putBoolean(ProgramsViewPagerFragment.WITH_TIME_ZONE_OFFSET_KEY, false);
            // The activity opens the channel screen from these arguments, with playback off.
            activity.restoreHelperState(playArgs);
        }
    }
}
