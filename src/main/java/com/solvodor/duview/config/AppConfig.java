package com.solvodor.duview.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's service addresses and feed settings, read from app_config.properties shipped beside
 * this class. Each address is the backend's base address followed by the path the file gives for
 * it. The base address is the file's "backend" setting unless the system property
 * "duview.backend" (BACKEND_PROPERTY) gives another one; the start and the tests set it to the
 * local backend.
 */
public class AppConfig {

    public static final String BACKEND_PROPERTY = "duview.backend";
    private static final String SETTINGS_FILE = "app_config.properties";

    private static AppConfig instance;

    private final Properties settings = new Properties();

    private AppConfig() {
        try (InputStream in = AppConfig.class.getResourceAsStream(SETTINGS_FILE)) {
            if (in == null) {
                throw new IllegalStateException(SETTINGS_FILE + " is missing");
            }
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SETTINGS_FILE, e);
        }
    }

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private String value(String key) {
        return settings.getProperty(key, "");
    }

    /** The backend's base address followed by the path set under key. */
    private String url(String key) {
        String backend = System.getProperty(BACKEND_PROPERTY, value("backend"));
        if (backend.endsWith("/")) {
            backend = backend.substring(0, backend.length() - 1);
        }
        return backend + value(key);
    }

    public String getBaseUrl() {
        return url("mediaFeed");
    }

    public String getFeedUrl() {
        return url("mediaFeed");
    }

    public String getMediaFeedUrl() {
        return url("mediaFeed");
    }

    public String getContentFeedUrl() {
        return url("contentFeed");
    }

    public String getFeedRequest() {
        return url("mediaFeed");
    }

    public String getApiConfig() {
        return url("mediaFeed");
    }

    public String getApiClient() {
        return url("apiBase");
    }

    public String getApiUrl() {
        return url("api");
    }

    public String getCategoryFeedUrl() {
        return url("categoryFeed");
    }

    public String getChannelsFeedUrl() {
        return url("channelsFeed");
    }

    public String getProgramsUrl() {
        return url("programsFeed");
    }

    public String getNowNextUrl() {
        return url("nowNext");
    }

    public String getEpgServiceUrl() {
        return url("epgService");
    }

    public String getServerUrl() {
        return url("server");
    }

    public String getAccountBaseUrl() {
        return url("accountBase");
    }

    public String getLogoutUrl() {
        return url("logout");
    }

    public String getBookmarkBaseUrl() {
        return url("bookmarkBase");
    }

    public String getBookmarkRefreshUrl() {
        return url("bookmarkRefresh");
    }

    public String getDeleteAllUrl() {
        return url("deleteAll");
    }

    public String getCheckPinUrl() {
        return url("checkPin");
    }

    public String getChangePinUrl() {
        return url("changePin");
    }

    public String getLevelUrl() {
        return url("level");
    }

    public String getSetLevelUrl() {
        return url("setLevel");
    }

    public String getWatchlistUrl() {
        return url("watchlist");
    }

    public String getRemindersUrl() {
        return url("reminders");
    }

    public String getFavoritesUrl() {
        return url("favorites");
    }

    public String getSubscriptionsUrl() {
        return url("subscriptions");
    }

    public String getRegisterDevicesUrl() {
        return url("registerDevices");
    }

    public String getClearDevicesUrl() {
        return url("clearDevices");
    }

    public String getRecordUrl() {
        return url("record");
    }

    public String getFilterServiceUrl() {
        return url("filterService");
    }

    public String getGamificationActionUrl() {
        return url("gamificationAction");
    }

    public String getGamificationProfileUrl() {
        return url("gamificationProfile");
    }

    public String getNicknameServiceUrl() {
        return url("nicknameService");
    }

    public String getMediaServiceUrl() {
        return url("mediaService");
    }

    public String getCrmUrl() {
        return url("crm");
    }

    public String getTermsUrl() {
        return url("terms");
    }

    /** The beacon SDK's cloud; its proximity lookup is under it at /proximity. */
    public String getBeaconCloudUrl() {
        return url("beaconCloud");
    }

    /** The DRM agent's analytics (countly) server; its requests go to /i under it. */
    public String getCountlyUrl() {
        return url("countly");
    }

    public String getCountlyAppKey() {
        return value("countlyAppKey");
    }

    public String getAccount() {
        return value("account");
    }

    public String getAccountId() {
        return value("accountId");
    }

    public String getCategoryScheme() {
        return value("categoryScheme");
    }

    /** The full title of the category that holds the VOD tab's pages ("<root>/Highlights", ...). */
    public String getCategoryRoot() {
        return value("categoryRoot");
    }

    public String getDirectory() {
        return value("directory");
    }

    public String getFavoritesAccount() {
        return value("favoritesAccount");
    }

    public String getSubscriptionsAccount() {
        return value("subscriptionsAccount");
    }

    /** The feed a series' episodes are read from (PlayerViewPagerFragment passes it as the feed's address). */
    public String getId() {
        return url("mediaFeed");
    }

    public String getSessionId() {
        return value("sessionId");
    }

    public String getMenuPath() {
        return value("menuPath");
    }

    public String getRecentlyAddedCategoryId() {
        return value("recentlyAddedCategoryId");
    }

    public String getWhatsNewFeedId() {
        return value("whatsNewFeedId");
    }
}
