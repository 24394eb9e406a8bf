/*
 * Holds the signed-in user's session values and per-user settings, keeps most of them in the app's
 * default SharedPreferences, and shares one instance through the cached MvpObject2 entry
 * "MvpAuthData". The constructor copies the settings from whatever instance that cache already
 * holds. loadFromPreferences reads every stored field back, most setters write their own key at
 * once, and saveToPreferences and resetSession write whole batches. Many keys are built by
 * buildPrefKey from the current anonymous flag and authUser, so those two must be right before any
 * user-scoped key is read or written. Observers added here are also registered on the cache entry,
 * update relays cache changes to this object's observers, and readJson notifies them after filling
 * the sign-in fields.
 */
package com.solvodor.duview.model;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.ui.StatusList;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Authentication data stored and retrieved from {@link android.content.SharedPreferences}.
 */

public class AuthData extends Observable implements JsonPersistable, Observer
{

    /**
     * Log tag, used by loadChannelMap when a single stored channel fails to parse.
     */
    private static final String TAG = AuthData.class.getSimpleName();
    /**
     * Null until setSubscriptions, copyFrom or loadFromPreferences sets it; loadFromPreferences
     * leaves it null when the user has no stored set, and resetSession sets it back to null.
     */
    private Set<String> subscriptions= null;
    /**
     * Built by the constructor with the single entry "BasicTVBundle" and returned by
     * getActiveSubscriptions whenever the user is anonymous.
     */
    private Set<String> defaultSubscriptions = null;

    /**
     * userName, userId and token come only from readJson or loadFromPreferences and are emptied by
     * resetSession; copyFrom does not copy them.
     */
    private String userName = "", userId = "", token = "", logoUrl = "";
    private String counters = "", authUser = "", twitterUserName = "", twitterUserToken = "";

    /**
     * showHelp starts true; the four filter flags are stored under user-prefixed keys, so each
     * account keeps its own values.
     */
    private boolean showHelp = true, remember = false, pkgFilter = false, genreFilter = false, countryFilter = false, languageFilter = false;

    /**
     * anonymous starts true and picks both the preference key prefix and the subscription set.
     * production starts false, but loadFromPreferences falls back to true when the key is missing,
     * and resetSession sets it back to true.
     */
    private boolean anonymous = true, production = false;
    private boolean imageEnabled = false;
    private boolean fbImageEnabled = false,is360Active=false;

    /**
     * Held in memory only; no preference key is read or written for it.
     */
    private int pageIndex=0;

    public int getPageIndex(){
        return pageIndex;
    }

    public void setPageIndex(int pageIndex){
        this.pageIndex=pageIndex;
    }


    /**
     * Held in memory only, set and read through its accessors.
     */
    private boolean widgetRefresh = false;
    //Boolean is used instead of primitive boolean
    private Boolean favoritesEnabled = false;

    /**
     * dirty and parentalLevel (initially -1) are held in memory only; copyFrom is the only way
     * they move between instances.
     */
    private boolean dirty = false;
    /**
     * Distinct from userParentalLevel, which is the value loaded from preferences.
     */
    private int parentalLevel = -1;
    /**
     * Held in memory only.
     */
    private String lastQuery = "";

    // Keep the time stamp of the session
    private long sessionTimestamp = 0L;

    /**
     * Stored under an unprefixed key, so the popup flag is shared by every user on the device.
     */
    private Boolean beaconPopupShown = false;
    /**
     * Held in memory only.
     */
    private boolean refreshPending = false;

    // Favorites
    private ArrayList favoriteItems = new ArrayList();

    // Watch History
    private ArrayList watchHistory = new ArrayList();

    // Restore Facebook login
    private Boolean restoreFacebookLogin = false;

    //TAG_SETTINGS_NIGHT_MODE
    private boolean nightMode = false;
    /**
     * Stored unprefixed, like nightMode, so it is shared across users.
     */
    private boolean autoNightMode = false;
    /**
     * Stored per user; getKidsMode reports it only for a signed-in user.
     */
    private boolean kidsMode = false;
    /**
     * Held in memory only.
     */
    private boolean confirmed = false;
    /**
     * Mirror of the per-user IS_FAV_ENABLED key, written by setFavoritesFlag and read by
     * loadFavoritesFlag.
     */
    private boolean favoritesFlag = false;
    /**
     * Stored under a user-prefixed key.
     */
    private boolean activeParental = false;


    /**
     * catalog and currentChannel are held in memory only and are not copied or persisted.
     */
    private ProgramInfo catalog;
    private Video currentChannel;

    /**
     * Cleared by resetSession.
     */
    private Map<String, Boolean> channelFlags = new HashMap<String, Boolean>();

    // Map containing the channels associated with the user
    private Map<String, Video> channelMap = new HashMap<String, Video>();

    /**
     * Created and restored lazily by getGuideSettings, then reused for the life of this object.
     */
    private StatusList guideSettings;

    // User Parental Level
    private int userParentalLevel = 10000;

    // Idle timeout from the sign-in response.
    private long idleTimeout = 0;

    // Time stamp indicating when we retrieved Mvp authentication response.
    private long mvpAuthRetrievalTime = 0;

    // Session duration from the sign-in response.
    private long duration = 0;

    /**
     * Held in memory only.
     */
    private boolean cleanedUp = false;

    // True if reload channels should be performed.
    private boolean reloadPending = false;

    // Last time the widget was refreshed
    private long lastWidgetUpdate = 0L;

    /**
     * Empty means no custom name, so getDisplayName falls back to authUser.
     */
    private String configureUserName = "";
    /**
     * Reread from preferences on each getFirstLogin call, so this field is just the last value
     * seen.
     */
    private Boolean firstLogin = true;

    /**
     * Held in memory only.
     */
    private boolean pendingSync = false;

    /**
     * Default SharedPreferences of the application context, fetched in the constructor; every
     * persisting method in this class writes through it.
     */
    private SharedPreferences prefs;

    public AuthData()
    {
        // Must be assigned first, because every later persisting call in this object depends on
        // it.
        prefs = PreferenceManager.getDefaultSharedPreferences(MainApp.getInstance().getApplicationContext());
        // Gets the instance the cache currently holds, if any; loadCurrent registers that cached
        // instance, not this new one, as an observer of the cache entry.
        AuthData authsaved = loadCurrent();

        if (authsaved != null) {

            // Only the fields copyFrom lists come across; sign-in values such as token,
            // idleTimeout and duration stay at their defaults until readJson or
            // loadFromPreferences fills them.
            copyFrom(authsaved);
        }
        // Built after the copy, so each instance gets its own default set and never the cached
        // instance's set.
        defaultSubscriptions = new HashSet<String>();
        defaultSubscriptions.add("BasicTVBundle");
        // Every new instance starts with a widget update time of 0.
        setLastWidgetUpdate(0);
    }

    @Override
    public synchronized void addObserver(Observer o) {
        // The observer is registered both here and on the shared cache entry, so it hears this
        // object's own notifications and changes to the cache entry; deleteObserver must remove it
        // from both.
        super.addObserver(o);
        MvpObject2.getOrCreateCached("MvpAuthData").addObserver(o);
    }

    @Override
    public synchronized void deleteObserver(Observer o) {
        // Mirrors addObserver so the observer is dropped from both places.
        super.deleteObserver(o);
        MvpObject2.getOrCreateCached("MvpAuthData").deleteObserver(o);
    }

    public void copyFrom (AuthData authData)
    {
        // Reads go mostly through the source's getters. autoNightMode is read from the field
        // directly. configureUserName comes through resolveDisplayName(true), so an empty name
        // stays empty rather than becoming authUser. If the source is anonymous,
        // getActiveSubscriptions returns its default set, and that same set object becomes
        // subscriptions here.
        this.authUser = authData.getAuthUser();
        this.mvpAuthRetrievalTime = authData.getMvpAuthRetrievalTime();
        this.logoUrl = authData.getLogoUrl();
        this.showHelp = authData.getShowHelp();
        this.remember = authData.getRemember();
        this.nightMode = authData.getNightMode();
        this.autoNightMode = authData.autoNightMode;
        this.kidsMode = authData.getKidsMode();
        this.activeParental = authData.getActiveParental();
        this.anonymous = authData.getAnonymous();
        this.production = authData.getProduction();
        this.parentalLevel = authData.getParentalLevel();
        this.dirty = authData.getDirty();
        this.favoritesEnabled = authData.getFavoritesEnabled();
        this.genreFilter = authData.getGenreFilter();
        this.pkgFilter = authData.getPkgFilter();
        this.countryFilter = authData.getCountryFilter();
        this.languageFilter = authData.getLanguageFilter();
        this.restoreFacebookLogin = authData.getRestoreFacebookLogin();
        this.subscriptions = authData.getActiveSubscriptions();
        this.sessionTimestamp = authData.getSessionTimestamp();
        this.beaconPopupShown = authData.getBeaconPopupShown();
        this.configureUserName = authData.resolveDisplayName(true);
        this.imageEnabled = authData.getImageEnabled();
        this.fbImageEnabled =  authData.getFbImageEnabled();
    }
    public void setRefreshPending(boolean pending) {
        // Held in memory only.
        this.refreshPending = pending;
    }

    public String getUserName ()
    {
        return userName;
    }

    public String getUserId ()
    {
        return userId;
    }
    
    public void setSubscriptions(Set<String> set)
    {
    	// Copies into a new HashSet, so later changes to the caller's set do not reach this
    	// object; a null argument makes the HashSet constructor throw NullPointerException.
    	subscriptions= new HashSet<String>(set);
    }


    public Set<String> getActiveSubscriptions() {
        // Anonymous users always get the default set. Signed-in users get subscriptions, which can
        // be null when nothing has been loaded or set.
        return anonymous ? defaultSubscriptions : subscriptions;
    }

    /**
     * 
     * @return - mvpAuthRetrievalTime
     */
    public long getMvpAuthRetrievalTime ()
    {
        return mvpAuthRetrievalTime;
    }

    public int getUserParentalLevel() {
        return userParentalLevel;
    }

    public void setRestoreFacebookLogin(Boolean restoreFacebookLogin) {
        this.restoreFacebookLogin = restoreFacebookLogin;
    }

    public Boolean getRestoreFacebookLogin() {
        return restoreFacebookLogin;
    }
    /**
     * Modify mvpAuthRetrievalTime to correspond to the current time.
     */
    public void updateRetrievalTime ()
    {
        Date date = new Date();
        // Milliseconds since the epoch at the moment of the call.
        mvpAuthRetrievalTime = date.getTime();
    }

    public Boolean getBeaconPopupShown() {
        return beaconPopupShown;
    }

    public void markBeaconPopupDisplayed() {
        // The flag is set in memory and persisted at once under the shared, unprefixed key.
        beaconPopupShown = true;
        putBooleanPreference("beaconLocationPopupDisplayed", beaconPopupShown);
    }

    public String getAuthUser() {
        return authUser;
    }
    public void setAuthUser(String user) {
        // authUser is set first so buildPrefKey below uses the new user; while anonymous is still
        // true, the prefix stays "anonymous" whatever the user is.
        authUser = user;
        // Example: with anonymous false and authUser " user1 ", the key is "USER1_logo".
        logoUrl = prefs.getString(buildPrefKey("logo"), "");
        kidsMode = prefs.getBoolean(buildPrefKey("KIDSMODE"), false);
    }

    public String getToken() {
        return token;
    }

    /**
     * Return the configured username if it's not null or empty otherwise return the
     * authUser.
     */
    public String getDisplayName() {
        return resolveDisplayName(false);
    }

    /**
     * Return the configured username as is if pickNullValue is set, otherwise the
     * configured username if it's not null or empty, else the authUser.
     */
    public String resolveDisplayName(Boolean pickNullValue) {
        // Trace: pickNullValue true returns configureUserName as stored, even if empty or null.
        // Otherwise configureUserName "" with authUser "user1" yields "user1", and "Bob" yields
        // "Bob". A null Boolean argument throws when it is unboxed.
        return (pickNullValue) ? configureUserName : (configureUserName != null && !configureUserName.isEmpty()) ? configureUserName : authUser;
    }

    public void setConfigureUserName(String userName) {
        configureUserName = userName;
        // Persisted under the current user's prefix, so it must be called after authUser and
        // anonymous are set for that user.
        putStringPreference(buildPrefKey("TAG_CONFIGURE_USER_NAME"), this.configureUserName);
    }

    public boolean getNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean on) {
        nightMode = on;
        // Unprefixed key, so night mode is device-wide rather than per user.
        putBooleanPreference("TAG_SETTINGS_NIGHT_MODE", nightMode);
    }

    public boolean getAutoNightMode() {
        return autoNightMode;
    }

    public void setAutoNightMode(boolean on) {
        autoNightMode = on;
        putBooleanPreference("TAG_SETTINGS_AUTO_NIGHT_MODE", autoNightMode);
    }

    public boolean getFavoritesEnabled() {
        return favoritesEnabled;
    }
    /**
     * Set to true if the favorites were configured.
     */
    public void setFavoritesEnabled (boolean exists)
    {
        favoritesEnabled = exists;
        // Also writes the per-user IS_FAV_ENABLED flag, while FAVORITES_ENABLED below is
        // unprefixed.
        setFavoritesFlag(favoritesEnabled);
        putBooleanPreference("FAVORITES_ENABLED", favoritesEnabled);
    }

    /**
     * Get the cached authentication data object and let it observe the cache.
     * @return AuthData that was retrieved.
     */
    public static AuthData loadCurrent ()
    {
        // Returns null when nothing has been stored in the cache entry yet.
        MvpObject2 mvpObject = MvpObject2.getOrCreateCached("MvpAuthData");
        AuthData authData = (AuthData) mvpObject.getValue();
        if (authData != null) {
            // Registering the returned instance lets its update method relay cache changes to its
            // own observers; java.util.Observable ignores an observer that is already registered,
            // so repeated calls do not stack.
            mvpObject.addObserver(authData);
        }
        return authData;
    }

    /**
     * Make an object cached out of the current instance and
     * notify the observers of the new instance of AuthData.
     */
    public void publish ()
    {
        // Stores this instance as the value of the shared entry, which loadCurrent and the
        // constructor read back later.
        MvpObject2.getOrCreateCached("MvpAuthData").setValue(this);
    }

    /*
     * Read this object from a json
     */
    @Override
    public void readJson(JSONObject jsonRootIn, String key)
            throws JSONException, InstantiationException, IllegalAccessException
    {
        //read the sign-in response.
        JSONObject se = jsonRootIn.getJSONObject("signInResponse");

        if (se != null) {
            // Fields are read from the nested "signInResponse" object, the same layout writeJson
            // produces; the key argument is not used.
            userName = AppUtils.getString(se, "userName");
            userId = AppUtils.getString(se, "userId");
            token = AppUtils.getString(se, "token");
            idleTimeout = AppUtils.readLong(se, "idleTimeout");
            duration = AppUtils.readLong(se, "duration");
            //notify the subscribers
            this.setChanged();
            this.notifyObservers();
        }
    }

    /*
     * Get the json out
     */
    @Override
    public void writeJson(JSONObject jsonRootOut, String key)
            throws JSONException, InstantiationException, IllegalAccessException
    {
        //serialize the sign-in response.
        JSONObject se = new JSONObject();
        // Writes only the five sign-in fields, so a readJson round trip restores just these
        // values.
        AppUtils.putValue(se, "userName", userName);
        AppUtils.putValue(se, "userId", userId);
        AppUtils.putValue(se, "token", token);
        AppUtils.putValue(se, "idleTimeout", idleTimeout);
        AppUtils.putValue(se, "duration", duration);
        // Nested under "signInResponse" to match what readJson expects.
        jsonRootOut.put("signInResponse", se);
    }

    /*
     * Convert to a json string
     */
    @Override
    public String toJsonString()
    {
        JSONObject jsonObj = new JSONObject();
        // Returned unchanged if writeJson throws.
        String jsonStr = "{error}";

        try
        {
            // The key is passed as null because writeJson ignores it.
            writeJson(jsonObj, null);
        }
        catch (Exception e)
        {
            return jsonStr;

        }

        jsonStr = jsonObj.toString();
        return jsonStr;
    }

    /**
     * Determines if help should be shown post authentication by default.
     * @return the value set from user preferences / settings
     */
    public Boolean getShowHelp() {
        return showHelp;
    }

    /**
     * Sets the showHelp variable
     * @param value whether help should be shown by default
     */
    public void setShowHelp(Boolean value) {
        showHelp = value;
        // Stored per user, so each account keeps its own help choice.
        putBooleanPreference(buildPrefKey("help"), showHelp);
    }

    public Boolean getFirstLogin() {
        // Default is true when the key has never been written, so a fresh install reports a first
        // login.
        firstLogin = prefs.getBoolean("TAG_FIRST_LOGIN", true);
        return firstLogin;
    }

    public void setFirstLogin(Boolean value) {
        firstLogin = value;
        // Unprefixed key, shared by all users on the device.
        putBooleanPreference("TAG_FIRST_LOGIN", value);
    }

    public Boolean getAnonymous() {
        return anonymous;
    }

    /**
     * Store the anonymous flag and reset the user dependent values.
     * @param value
     */
    public void setAnonymous(boolean value) {
        // Changing this flag also changes the prefix that buildPrefKey produces, so later
        // user-scoped reads and writes go to the other account's keys.
        anonymous = value;
        // Written unprefixed, so it can be read before any user prefix is known.
        putBooleanPreference("anonymous", anonymous);
        // Reset values
        userParentalLevel = 10000;
        kidsMode = false;
    }

    /**
     * Get the url for the logo image.
     * @return String
     */
    public String getLogoUrl() {
        return logoUrl;
    }

    /**
     * Set the url for the logo image.
     * @param value - logo url
     */
    public void setLogoUrl(String value) {
        logoUrl = value;
        // Per-user key, the same one that setAuthUser and loadFromPreferences read.
        putStringPreference(buildPrefKey("logo"), logoUrl);
    }

    public boolean getRemember() {
        return remember;
    }
    /**
     * Store the remember flag.
     * @param value - boolean
     */
    public void setRemember(boolean value) {
        // Kept in memory here; it is persisted only by saveToPreferences.
        remember = value;
    }

    public void loadFromPreferences() {
        // anonymous and authUser are read before everything else because buildPrefKey in the lines
        // below depends on them; reordering would read another user's keys.
        anonymous = prefs.getBoolean("anonymous", true);
        authUser = prefs.getString("MvpAuthUser", "");
        userName = prefs.getString("userName", "");
        userId = prefs.getString("userId", "");
        counters = prefs.getString(buildPrefKey("TAG_COUNTERS"), "");
        token = prefs.getString("token", "");
        // Numeric values default to 0 when absent.
        idleTimeout = prefs.getLong("idleTimeout", 0);
        mvpAuthRetrievalTime = prefs.getLong("MvpAuthRetrievalTime", 0);
        duration = prefs.getLong("duration", 0);
        logoUrl = prefs.getString(buildPrefKey("logo"), "");
        showHelp = prefs.getBoolean(buildPrefKey("help"), true);
        remember = prefs.getBoolean("remember", false);
        nightMode = prefs.getBoolean("TAG_SETTINGS_NIGHT_MODE", false);
        autoNightMode = prefs.getBoolean("TAG_SETTINGS_AUTO_NIGHT_MODE", false);
        kidsMode = prefs.getBoolean(buildPrefKey("KIDSMODE"), false);
        activeParental = prefs.getBoolean(buildPrefKey("ACTIVE_PARENTAL"), false);
        // Falls back to true when the key is missing, unlike the field's initial false.
        production = prefs.getBoolean("production", true);
        favoritesEnabled = prefs.getBoolean("FAVORITES_ENABLED", false);
        genreFilter = prefs.getBoolean(buildPrefKey("IS_GENRE_FILTER"), false);
        pkgFilter = prefs.getBoolean(buildPrefKey("IS_PKG_FILTER"), false);
        countryFilter = prefs.getBoolean(buildPrefKey("IS_COUNTRY_FILTER"), false);
        languageFilter = prefs.getBoolean(buildPrefKey("IS_LANGUAGE_FILTER"), false);
        restoreFacebookLogin = prefs.getBoolean("RESTORE_FACEBOOK_LOGIN", false);
        // Null when the user has no stored set, which leaves getActiveSubscriptions returning null
        // for a signed-in user.
        subscriptions = prefs.getStringSet(buildPrefKey("subscriptions"), null);
        // 10000 is the same default that setAnonymous restores.
        userParentalLevel = prefs.getInt(buildPrefKey("user_parental_level"), 10000);
        beaconPopupShown = prefs.getBoolean("beaconLocationPopupDisplayed", false);
        twitterUserName = prefs.getString("TWITER_USER_NAME", "");
        twitterUserToken = prefs.getString("TWITER_USER_TOKEN", "");
        configureUserName = prefs.getString(buildPrefKey("TAG_CONFIGURE_USER_NAME"), "");
        imageEnabled = prefs.getBoolean(buildPrefKey("USER_IMAGE_ENABLE"), false);
        fbImageEnabled = prefs.getBoolean(buildPrefKey("USER_FB_IMG_ENABLE"), false);
    }

    public void saveToPreferences() {
        // All values go through one editor and are committed together by the single apply at the
        // end.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("MvpAuthUser", authUser);
        editor.putString("userName", userName);
        editor.putString("userId", userId);
        editor.putString("token", token);
        editor.putString("TWITER_USER_NAME", twitterUserName);
        editor.putString("TWITER_USER_TOKEN", twitterUserToken);
        editor.putLong("idleTimeout", idleTimeout);
        editor.putLong("MvpAuthRetrievalTime", mvpAuthRetrievalTime);
        editor.putLong("duration", duration);
        editor.putBoolean("remember", remember);
        editor.putBoolean("TAG_SETTINGS_NIGHT_MODE", nightMode);
        editor.putBoolean("TAG_SETTINGS_AUTO_NIGHT_MODE", autoNightMode);
        editor.putBoolean("anonymous", anonymous);
        editor.putBoolean("production", production);
        editor.putBoolean("FAVORITES_ENABLED", favoritesEnabled);
        editor.putBoolean("RESTORE_FACEBOOK_LOGIN", restoreFacebookLogin);
        editor.putBoolean("beaconLocationPopupDisplayed", beaconPopupShown);

        // A null set is skipped rather than removed, so any set already stored for the user is
        // left as it is.
        if (subscriptions != null) {
            editor.putStringSet(buildPrefKey("subscriptions"), subscriptions);
        }
        // The level is taken from ParentalControl's server level, not from userParentalLevel.
        editor.putInt(buildPrefKey("user_parental_level"), ParentalControl.getInstance().getServerLevel());
        editor.putBoolean(buildPrefKey("USER_IMAGE_ENABLE"), imageEnabled);
        editor.putBoolean(buildPrefKey("USER_FB_IMG_ENABLE"), fbImageEnabled);
        editor.apply();
    }

    public void clearAuthPreferences() {
        // Removes only unprefixed session keys; per-user keys such as logo, filters and
        // subscriptions are kept.
        prefs
                .edit()
                .remove("MvpAuthUser")
                .remove("userName")
                .remove("token")
                .remove("idleTimeout")
                .remove("MvpAuthRetrievalTime")
                .remove("duration")
                .remove("remember")
                .remove("TAG_SETTINGS_NIGHT_MODE")
                .remove("FAVORITES_ENABLED")
                .apply();
        // The current anonymous and production values are written back right after the removals.
        putBooleanPreference("anonymous", anonymous);
        putBooleanPreference("production", production);
    }

    public void logout() {
        // The session is reset before the channel observer is stopped.
        resetSession();
        // Stop the the observer on the filtered channels view which could change when a user log outs
       SessionManager.INSTANCE.stopChannelObserver();
    }

    public void resetSession() {
        // The first save keeps the outgoing user's values under that user's prefix before anything
        // is cleared and before the prefix switches to anonymous.
        saveToPreferences();
        pkgFilter = false;
        genreFilter = false;
        countryFilter = false;
        languageFilter = false;
        remember = false;
        userId = "";
        userName = "";
        counters = "";
        token = "";
        idleTimeout = 0;
        mvpAuthRetrievalTime = 0;
        duration = 0;
        // Held in memory only, so clearing the map is enough.
        channelFlags.clear();
        // Called before setConfigureUserName below, so the empty name is written under the
        // "anonymous" prefix and not under the outgoing user's.
        setAnonymous(true);

        // Set the production flag back to true when signing out
        setProduction(true);
        // Setting the field to null makes the final save skip the subscriptions key.
        if (subscriptions != null) {
            subscriptions.clear();
            subscriptions = null;
        }
        setConfigureUserName("");
        // The widget timestamp is reset on the cached instance, which can be a different object
        // from this one.
        AuthData current = loadCurrent();
        if (current != null) {
            current.setLastWidgetUpdate(0);
        }
        // The second save writes the emptied values: unprefixed keys such as token get the emptied
        // values, and user-prefixed ones land under the "anonymous" prefix.
        saveToPreferences();
    }

    private void putStringPreference(String key, String value) {
        // Each call makes and applies its own edit, so back-to-back setters commit separately.
        prefs.edit().putString(key, value).apply();
    }

    private void putBooleanPreference(String key, Boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public boolean getDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public int getParentalLevel() {
        return parentalLevel;
    }

    public void setParentalLevel(int level) {
        parentalLevel = level;
    }

    public String getLastQuery() {
        return lastQuery;
    }

    public void setLastQuery(String query) {
        lastQuery = query;
    }

    public boolean getProduction() {
        return production;
    }

    public void setProduction(boolean production) {
        this.production = production;
        putBooleanPreference("production", production);
    }

    public long getSessionTimestamp() {
        return sessionTimestamp;
    }

    public void setSessionTimestamp(long value) {
        sessionTimestamp = value;
    }

    public boolean getKidsMode() {
        // Kids mode is reported only for a signed-in user; the field keeps its value while
        // anonymous.
        return !getAnonymous() && kidsMode;
    }

    public void setKidsMode(boolean kidsMode) {
        this.kidsMode = kidsMode;
        putBooleanPreference(buildPrefKey("KIDSMODE"), kidsMode);
    }

    public boolean getActiveParental() {
        return activeParental;
    }

    public void setActiveParental(boolean activeParental) {
        this.activeParental = activeParental;
        putBooleanPreference(buildPrefKey("ACTIVE_PARENTAL"), activeParental);
    }

    public Set<String> getLockedChannels() {
        // Returns an empty set when the user has no locked channels stored.
        return prefs.getStringSet(buildPrefKey("LOCK_CHANNELS"), new HashSet<String>());
    }

    public void setLockedChannels(Set<String> set) {
        SharedPreferences.Editor editor = prefs.edit();
        // The remove is applied before the new set is put, and both go through the same editor.
        editor.remove(buildPrefKey("LOCK_CHANNELS")).apply();
        editor.putStringSet(buildPrefKey("LOCK_CHANNELS"), set);
        editor.apply();
    }

    public Map<String, Video> getChannelMap() {
        // Loads lazily from preferences while the map is empty, so an empty stored map is re-read
        // on every call.
        if (channelMap.isEmpty()) {
            Map<String, Video> tmp = this.loadChannelMap();
            // loadChannelMap never returns null in the shown code, so the check only guards the
            // assignment.
            if (tmp != null) { channelMap = tmp;
            }
        }
        return channelMap;
    }

    public void setChannelMap(Map<String, Video> channelMap) {
        // The map is serialized under the per-user TAG_CHANNELS key before it replaces the field,
        // so a reload returns the same channels.
        saveChannelMap(channelMap, buildPrefKey("TAG_CHANNELS"));
        this.channelMap = channelMap;
    }

    public ProgramInfo getCatalog() {
        return catalog;
    }

    public void setCatalog(ProgramInfo catalog) {
        this.catalog = catalog;
    }

    private void saveChannelMap(Map<String, Video> channelMap, String key) {
        Map<String, JSONObject> jsonMap = new HashMap<String, JSONObject>();
        // Each Video becomes its own JSONObject, and the whole map is stored as one JSON string.
        serializeChannels(channelMap, jsonMap);
        JSONObject jsonObj = new JSONObject(jsonMap);
        String jsonString = jsonObj.toString();
        SharedPreferences.Editor editor = prefs.edit();
        // The old value is removed and applied first; the new string is then put with the same
        // editor.
        editor.remove(key).apply();
        editor.putString(key, jsonString);
        editor.apply();
    }

    private void serializeChannels(Map<String, Video> map, Map<String, JSONObject> jsonMap) {
        // Null maps produce no output. A null Video, or one whose writeJson throws, is left out,
        // and the loop continues with the rest.
        if (jsonMap != null && map != null) {
            Set<String> keys = map.keySet();
            for (String key : keys) {
                Video v = map.get(key);
                if (v != null) {
                    JSONObject vjson = new JSONObject();
                    try {
                        v.writeJson(vjson, null);
                        jsonMap.put(key, vjson);
                    } catch (JSONException e) {
                        ThrowableExtension.printStackTrace(e);
                    } catch (InstantiationException e) {
                        ThrowableExtension.printStackTrace(e);
                    } catch (IllegalAccessException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        }
    }

    private Map<String, Video> loadChannelMap() {
        Map<String, Video> channels = new HashMap<String, Video>();
        try {
            // Defaults to an empty JSON object when nothing is stored, which yields an empty map.
            String jsonString = prefs.getString(buildPrefKey("TAG_CHANNELS"), new JSONObject().toString());
            JSONObject jsonObj = new JSONObject(jsonString);
            Iterator<String> iter = jsonObj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                Video v = new Video();
                // A per-entry try means one unparseable channel is logged and skipped while the
                // others still load.
                try {
                    JSONObject element = jsonObj.getJSONObject(key);
                    v.readJson(element, null);
                    channels.put(key, v);
                } catch (Exception e) {
                    DebugLog.logDebug(TAG, "::loadChannelsMap exception caught while parsing channel");
                    ThrowableExtension.printStackTrace(e);
                }
            }
        } catch (Exception e) {
            // If the stored string itself cannot be parsed, the channels gathered so far are
            // returned.
            ThrowableExtension.printStackTrace(e);
        }

        return channels;
    }

    /**
     * Load the status list.
     * @return the current status list.
     */
    public StatusList getGuideSettings () {
        // Created and restored once; later calls return the same object even after the user
        // changes.
        if (guideSettings == null) {
            guideSettings = new StatusList();
            guideSettings.restoreFrom(prefs);
        }
        return guideSettings;
    }

    /**
     * Save the guide settings to preferences.
     */
    public void saveGuideSettings () {
        // Nothing is written if getGuideSettings was never called.
        if (guideSettings != null) {
            SharedPreferences.Editor editor = prefs.edit();
            guideSettings.saveTo(editor);
            editor.apply();
        }
    }

    private String buildPrefKey(String suffix) {
        // Example: while anonymous, "help" becomes "anonymous_help"; signed in as " viewer1 ", it
        // becomes "VIEWER1_help", because the name is trimmed and upper-cased.
        String key = anonymous ? "anonymous" : authUser.trim().toUpperCase();
        key += "_";
        key += suffix;
        return key;
    }

    public boolean loadFavoritesFlag() {
        // Read from the per-user key, default false, and cached in favoritesFlag.
        favoritesFlag = prefs.getBoolean(buildPrefKey("IS_FAV_ENABLED"), false);
        return favoritesFlag;
    }

    public void setFavoritesFlag(boolean favoritesFlag) {
        this.favoritesFlag = favoritesFlag;
        // Per-user key, so each account keeps its own favorites flag.
        this.putBooleanPreference(buildPrefKey("IS_FAV_ENABLED"), favoritesFlag);
    }

    public String getTwitterUserName() {
        return twitterUserName;
    }

    public void setTwitterUserName(String twitterUserName) {
        // twitterUserName and twitterUserToken are held in memory and persisted by
        // saveToPreferences.
        this.twitterUserName = twitterUserName;
    }

    public void setTwitterUserToken(String twitterUserToken) {
        this.twitterUserToken = twitterUserToken;
    }

    public Video getCurrentChannel() {
        return currentChannel;
    }

    public void setCurrentChannel(Video channel) {
        this.currentChannel = channel;
    }

    public boolean getCleanedUp() {
        return cleanedUp;
    }

    public void setCleanedUp(boolean status) {
        // Held in memory only.
        cleanedUp = status;
    }

    public boolean getReloadPending() {
        return reloadPending;
    }

    public void setReloadPending(boolean status) {
        // Held in memory only.
        reloadPending = status;
    }

    public boolean getGenreFilter() {
        return genreFilter;
    }

    public void setGenreFilter(boolean genreFilter) {
        this.genreFilter = genreFilter;
        // Each filter flag is stored under the current user's prefix, matching
        // loadFromPreferences.
        putBooleanPreference(buildPrefKey("IS_GENRE_FILTER"), this.genreFilter);
    }

    public boolean getPkgFilter() {
        return pkgFilter;
    }

    public void setPkgFilter(boolean pkgFilter) {
        this.pkgFilter = pkgFilter;
        putBooleanPreference(buildPrefKey("IS_PKG_FILTER"), pkgFilter);
    }

    public boolean getLanguageFilter() {
        return languageFilter;
    }

    public void setLanguageFilter(boolean languageFilter) {
        this.languageFilter = languageFilter;
        putBooleanPreference(buildPrefKey("IS_LANGUAGE_FILTER"), this.languageFilter);
    }

    public boolean getCountryFilter() {
        return countryFilter;
    }

    public void setCountryFilter(boolean countryFilter) {
        this.countryFilter = countryFilter;
        putBooleanPreference(buildPrefKey("IS_COUNTRY_FILTER"), this.countryFilter);
    }

    public String getCounters() {
        return counters;
    }

    public void setCounters(String counters) {
        this.counters = counters;
        // Per-user key, the same one loadFromPreferences reads.
        putStringPreference(buildPrefKey("TAG_COUNTERS"), this.counters);
    }

    public boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    public boolean loadIs360Active() {
        // Unprefixed key, default false.
        is360Active = prefs.getBoolean("TAG_360_ACTIVE", false);
        return is360Active;
    }

    public void set360Active(boolean is360Active) {
        // The old key is removed and applied before the new value is written by
        // putBooleanPreference.
        prefs.edit().remove("TAG_360_ACTIVE").apply();
        this.is360Active = is360Active;
        putBooleanPreference("TAG_360_ACTIVE", is360Active);
    }



    public boolean getFbImageEnabled() {
        return fbImageEnabled;
    }

    public void setFbImageEnabled(boolean fbImageEnabled) {
        this.fbImageEnabled = fbImageEnabled;
        // Per-user key, also written by saveToPreferences.
        putBooleanPreference(buildPrefKey("USER_FB_IMG_ENABLE"), fbImageEnabled);
    }

    public boolean getImageEnabled() {
        return imageEnabled;
    }

    public void setImageEnabled(boolean imageEnabled) {
        this.imageEnabled = imageEnabled;
        putBooleanPreference(buildPrefKey("USER_IMAGE_ENABLE"), imageEnabled);
    }

    public boolean getWidgetRefresh() {
        return widgetRefresh;
    }

    public void setWidgetRefresh(boolean widgetRefresh) {
        // Held in memory only.
        this.widgetRefresh = widgetRefresh;
    }

    @Override
    public void update(Observable o, Object arg) {
        // Relays a notification from the cache entry to this object's own observers; setChanged is
        // required for notifyObservers to deliver.
        this.setChanged();
        this.notifyObservers();
    }

    public long getLastWidgetUpdate() {
        return lastWidgetUpdate;
    }

    public void setLastWidgetUpdate(long value) {
        // Held in memory; the constructor and resetSession set it to 0.
        lastWidgetUpdate = value;
    }

    public void refreshWidgetData(boolean clearWidgetData) {
        // The 360 flag and widget data are captured first, because the clear below wipes the whole
        // preferences file, including every user's keys.
        boolean is360 = loadIs360Active();
        String widgetData = prefs.getString("WIDGET_DATA", null);
        Long creationTimestamp = prefs.getLong("WIDGET_DATA_CREATION", 0);
        prefs.edit().clear().apply();
        // The 360 flag is restored only when clearWidgetData is false.
        if (!clearWidgetData) { set360Active(is360); }
        // Widget data and its creation timestamp (default 0) are put back whenever they existed,
        // whatever clearWidgetData is.
        if (widgetData != null) {
            prefs.edit().putString("WIDGET_DATA", widgetData).putLong("WIDGET_DATA_CREATION", creationTimestamp).apply();
        }
    }

    public void setFavoriteItems(ArrayList favoriteItems) {
        // favoriteItems and watchHistory are untyped lists held in memory only.
        this.favoriteItems = favoriteItems;
    }

    public void setWatchHistory(ArrayList watchHistory) {
        this.watchHistory = watchHistory;
    }

    public ArrayList getFavoriteItems() {
        return favoriteItems;
    }

    public ArrayList getWatchHistory() {
        return watchHistory;
    }

    public void setPendingSync(boolean pending) {
        // Held in memory only.
        this.pendingSync = pending;
    }

    public boolean getPendingSync() {
        return this.pendingSync;
    }

}
