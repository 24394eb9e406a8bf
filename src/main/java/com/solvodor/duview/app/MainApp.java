/*
 * Application class that sets up process-wide services at startup and exposes itself through
 * static accessors. onCreate stores the singleton first, then configures image budgets and
 * thumbnail sizes, analytics, DRM, auth data, paging sizes, a crash handler that writes a report
 * to external storage and kills the process, push notifications, Dagger injection of the HTTP
 * client, and an RxJava error policy. Static helpers such as getAppContext and requireAppComponent
 * rely on onCreate having run. It also observes the process lifecycle for foreground and
 * background events, frees bitmaps on memory pressure, and resets signed-in users' auth data on
 * exit or termination.
 */
package com.solvodor.duview.app;

import android.app.ActivityManager;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.task.HttpRequestTask;
import com.solvodor.duview.task.ImageCache;
import com.solvodor.duview.di.component.AppComponent;
import com.solvodor.duview.di.component.DaggerAppComponent;
import com.solvodor.duview.di.module.ApplicationModule;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.player.drm.DrmAgentDelegate;
import com.solvodor.duview.ui.DeepLinkRouter;
import com.solvodor.duview.ui.common.MvpHorizontalListView;
import com.solvodor.duview.ui.common.MvpVerticalListView;
import com.solvodor.duview.ui.common.MvpViewPager;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.social.ImageCacheManager;
import com.solvodor.duview.ui.watchnow.EpgChannelsList;
import com.solvodor.duview.utils.AppInitializer;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.CallbackHelper;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.NetworkTypeHelper;
import com.solvodor.duview.app.onesignal.NotificationOpenedListener;
import com.solvodor.duview.app.onesignal.NotificationReceivedHandler;
import com.onesignal.OneSignal;

import okhttp3.OkHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class MainApp extends android.support.multidex.MultiDexApplication implements LifecycleObserver {
    public static final String TAG = MainApp.class.getSimpleName();
    /**
     * Copied once when the class loads; later changes to DebugLog.debugLogging are not seen here.
     */
    public static boolean debugEnabled = DebugLog.debugLogging;
    /**
     * Set at the start of onCreate; until then getInstance returns null and the static helpers
     * that go through it throw.
     */
    private static MainApp instance;
    private static boolean tablet = false;
    private static long startTime = 0L;
    private boolean initialized = false;
    /**
     * Filled by appComponent.inject(this) in onCreate and then handed to
     * HttpRequestTask.initialize.
     */
    protected OkHttpClient rootComponent;
    /**
     * Timestamp for each writeLog entry: four-digit year, month, day, a dash, then
     * hours:minutes:seconds.
     */
    private SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyyMMdd'-'HH:mm:ss");
    private AppComponent appComponent;
    private boolean enabled = true;

    public static MainApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return getInstance().getApplicationContext();
    }

    public static Resources getAppResources() {
        return getAppContext().getResources();
    }

    public static boolean isTablet() {
        return tablet;
    }

    public static long getStartTime() {
        return startTime;
    }

    public MainApp() {
        DebugLog.resetFlags();
    }

    /**
     * Depth-first: children are removed before their directory because File.delete fails on a
     * non-empty directory; the walk stops and returns false at the first child that cannot be
     * deleted, leaving the rest in place. A plain file is deleted directly.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean ok = false;
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (String f : fileOrDirectory.list())
                if (!deleteRecursive(new File(fileOrDirectory, f))) {
                    return ok;
                }
        }
        ok = fileOrDirectory.delete();

        return ok;

    }

    /**
     * For signed-in users, clears the pending-sync flag, empties favorites and watch history, and
     * stores the current time in counters; the 360 flag is cleared for every user. onTerminate
     * performs the same reset.
     */
    public static void exitApplication() {
        if (debugEnabled) {
            DebugLog.logDebugValue(TAG, instance, "exitApplication");
        }
        AuthData authData = AuthData.loadCurrent();
        boolean anonymous = authData.getAnonymous();
        if (!anonymous) {

            AuthData.loadCurrent().setPendingSync(false);
            long dateNow = System.currentTimeMillis();
            Date now = new Date();
            Date parsedDate = new Date();
            now.setTime(dateNow);
            // Pattern is year-month-day, a literal T, then hours:minutes:seconds, formatted in
            // Locale.US so digits stay ASCII on any device locale.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            String date = fmt.format(now);
            String originalDate = AuthData.loadCurrent().getCounters();
            try {
                SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss",
                        Locale.US);
                // A counters value that does not match the pattern only prints a stack trace; the
                // reset below still runs.
                parsedDate = myFmt.parse(originalDate);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
            authData.setFavoriteItems(new ArrayList<>());
            authData.setWatchHistory(new ArrayList<>());
            authData.setCounters(date);

        }
        authData.set360Active(false);
    }

    public static boolean isNetworkConnected() {

        ConnectivityManager con_manager
                = (ConnectivityManager) getAppContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network_info
                = con_manager.getActiveNetworkInfo();
        // No active network yields null, which counts as disconnected.
        return (network_info != null && network_info.isConnected());
    }

    /**
     * Appends one entry to duView/log.txt under external storage, starting a new line with the
     * timestamp; append mode keeps entries from earlier runs. Write failures are swallowed and
     * printed only when debugging is enabled.
     */
    public void writeLog(String info) {

        final String FILENAME = "log.txt";
        FileOutputStream fos = null;
        try {
            String date = logDateFormat.format(new Date());
            File dirFile = Environment.getExternalStorageDirectory();
            String path = dirFile + "/duView";
            AppUtils.resolvePath(path);
            path += "/" + FILENAME;

            fos = new FileOutputStream(new File(path), true);
            fos.write(("\n" + date + " ").getBytes());
            fos.write(info.getBytes());
            fos.close();
        } catch (FileNotFoundException e) {
            if (MainApp.debugEnabled) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        } catch (IOException e) {
            if (MainApp.debugEnabled) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * The parent of the cache directory is the app's private data directory; every entry in it
     * except "lib" is deleted recursively, and any exception is only printed.
     */
    public void deleteAppData() {
        try {
            File file = getCacheDir();
            File dir = new File(file.getParent());

            if (dir.exists()) {
                String[] children = dir.list();

                for (String s : children) {
                    if (s.equals("lib")) {
                        continue;
                    }
                    File dataFile = new File(dir, s);
                    deleteRecursive(dataFile);
                    DebugLog.logDebug("TAG", "**************** File /data/data/" +
                            "APP_PACKAGE/" + s + " DELETED *******************");
                }
            }
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Must come right after super.onCreate: later steps such as the isTablet lookup and
        // loadDisplayMetrics go through getAppContext, which reads this field.
        MainApp.instance = this;
        CallbackHelper.reset();
        AppInitializer.initialize(this);
        if (MainApp.debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "onCreate");
        }
        startTime = System.currentTimeMillis();
        // Registering with ProcessLifecycleOwner makes onAppForegrounded and onAppBackgrounded
        // fire for the whole process, not for a single activity.
        ProcessLifecycleOwner.get()
                .getLifecycle()
                .addObserver(this); // Register lifecycle observer
        this.configureImageSizes();
        EpgChannelsList.computeDimensions(this);
        DeepLinkRouter.INSTANCE.clearPendingParams();

        AnalyticsProfiler.PROFILER.initialize(this);

        initDrm();

        // Read from a boolean resource, so the value follows the resource qualifiers matching the
        // device.
        tablet = getAppResources().getBoolean(R.bool.isTablet);
        this.initialized = false;
        this.initAuthData();
        Calendar.getInstance();
        // All three paging widgets take the cache's page size so they page and preload in the same
        // steps as PagedDataCache.
        MvpViewPager.pageRange = PagedDataCache.pageSize;
        MvpHorizontalListView.cacheSize = PagedDataCache.pageSize;
        MvpVerticalListView.preloadCount = PagedDataCache.pageSize;

        writeLog("\nDate: " + new SimpleDateFormat("yyyyMMdd_HHmmss").format(
                new Date(System.currentTimeMillis())));

        // Crash report contents: version name (empty if the package lookup fails), manufacturer,
        // model, OS release, thread id and full stack trace; after writeLog the process is killed.
        // The RxJava handler below forwards some errors here.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e, pw);

            String versionName = "";
            try {
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionName = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e1) {
            }
            String log = "\n" + versionName;
            log += "\n" + android.os.Build.MANUFACTURER;
            log += "\n" + android.os.Build.MODEL;
            log += "\n" + android.os.Build.VERSION.RELEASE;
            log += "\n\n" + "Thread " + thread.getId();
            log += "\n" + sw.toString();
            writeLog(log);
            android.os.Process.killProcess(android.os.Process.myPid());
        });

        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        ImageCacheManager.INSTANCE.initialize(this);

        OneSignal.startInit(this)
                .autoPromptLocation(false)
                .setNotificationReceivedHandler(new NotificationReceivedHandler())
                .setNotificationOpenedHandler(new NotificationOpenedListener())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        com.bumptech.glide.request.target.ViewTarget.setTagId(R.id.glide_tag);

        // inject fills rootComponent, so HttpRequestTask.initialize has to come after it or it
        // would receive null.
        this.appComponent = DaggerAppComponent.builder()
                .applicationModule(new ApplicationModule(this))
                .build();

        appComponent.inject(this);

        HttpRequestTask.initialize(rootComponent);

        // Unwraps UndeliverableException to its cause before deciding. IO and interrupt errors are dropped.
        // NPE, illegal-argument and illegal-state errors go to the thread's handler, which, unless
        // the thread has its own, is the default handler above and ends the process. Anything else
        // is only logged.
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(e -> {

            if (e instanceof io.reactivex.exceptions.UndeliverableException) {
                e = e.getCause();
            }

            if (e instanceof IOException || e instanceof InterruptedException) {
                return;
            }

            if (e instanceof NullPointerException || e instanceof IllegalArgumentException) {
                Thread.currentThread().getUncaughtExceptionHandler()
                        .uncaughtException(Thread.currentThread(), e);
                return;
            }

            if (e instanceof IllegalStateException) {
                Thread.currentThread().getUncaughtExceptionHandler()
                        .uncaughtException(Thread.currentThread(), e);
                return;
            }
            DebugLog.logWarningWithThrowable(TAG, "Undeliverable exception", e);
        });
    }

    /**
     * Prepares object storage, then places a new AuthData under the cached "MvpAuthData" key and
     * loads its fields from preferences; calling it again replaces the stored AuthData with a
     * freshly loaded one.
     */
    public void initAuthData() {
        String MvpObject2Key = "MvpAuthData";

        MvpObjectStorage storage = MvpObjectStorage.MVP_OBJECT_STORAGE;
        storage.prepare();

        MvpObject2 authInfo = MvpObject2.getOrCreateCached(MvpObject2Key);
        AuthData authData = new AuthData();
        authInfo.setValue(authData);
        authData.loadFromPreferences();
    }

    @Override
    public void onTerminate() {
        if (MainApp.debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "onTerminate");
        }
        AnalyticsProfiler.PROFILER.onResume();

        AuthData authData = AuthData.loadCurrent();
        boolean anonymous = authData.getAnonymous();
        // Same signed-in reset as exitApplication, without parsing the old counters value.
        if (!anonymous) {
            AuthData.loadCurrent().setPendingSync(false);
            long dateNow = System.currentTimeMillis();
            Date now = new Date();
            now.setTime(dateNow);
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            String date = fmt.format(now);
            authData.setFavoriteItems(new ArrayList<>());
            authData.setWatchHistory(new ArrayList<>());
            authData.setCounters(date);
        }
        authData.set360Active(false);
        super.onTerminate();
    }

    @Override
    public void onTrimMemory(final int level) {
        if (MainApp.debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "onTrimMemory");
        }
        // Bitmaps are released at every trim level, not just the severe ones.
        MvpObject2.releaseBitmaps();
        super.onTrimMemory(level);
    }

    @Override
    public void onLowMemory() {
        if (MainApp.debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "onLowMemory");
        }
        MvpObject2.releaseBitmaps();
        super.onLowMemory();
    }

    /**
     * Returns the PlayReady device id from the DRM agent, or the fixed UUID(4, 4) when no agent
     * has been acquired.
     */
    public UUID getPlayReadyDeviceId() {
        UUID agentId;
        if (DrmAgentDelegate.agent == null) {
            agentId = new UUID(4, 4);
        } else {
            UUID prId = DrmAgentDelegate.agent.getPlayReadyDeviceID();
            agentId = prId;
        }

        return agentId;
    }

    /**
     * Runs only while no agent exists, so repeated calls do nothing after a successful acquire. It
     * sets the client id, the raw resource named "inside" (getIdentifier returns 0 if absent) and
     * the key resources, then acquires the agent; any exception is logged and swallowed so startup
     * continues without DRM.
     */
    public void initDrm() {
        if (DrmAgentDelegate.agent == null) {
            if (MainApp.debugEnabled) {
                DebugLog.logDebugValue(TAG, MainApp.instance, "iniDRM");
            }
            DrmAgentDelegate.setClientId("EXOPLAYER");
            DrmAgentDelegate.setRadResId(getApplicationContext().getResources().getIdentifier(
                    "inside", "raw",
                    getApplicationContext().getPackageName()
            ));
            DrmAgentDelegate.keyResources = new DrmAgentDelegate.KeyResources() {
                @Override
                public int getPrivateKeyResId() {
                    return R.raw.pr_privatekey;
                }

                @Override
                public int getCertificateResId() {
                    return R.raw.pr_certificate;
                }

                @Override
                public String toString() {
                    return TAG;
                }
            };
            try {
                DrmAgentDelegate.acquireAgent(getAppContext());
            } catch (Exception ex) {
                DebugLog.logError(TAG, "::exception caught during DRM initialization");
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
            }
        }
    }

    public AppComponent getAppComponent() {
        return appComponent;
    }

    /**
     * Valid only after onCreate has built the component; before that getInstance is null and this
     * throws.
     */
    public static AppComponent requireAppComponent() {
        return getInstance().getAppComponent();
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    public void configureImageSizes() {
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        // One eighth of the per-app memory class, converted from megabytes to bytes; a 192 MB
        // class gives 192 * 1024 * 1024 / 8 = 25,165,824 bytes for the image cache.
        int maxMemory = (am.getMemoryClass() * 1024 * 1024) / 8;
        ImageCache.totalSpace = maxMemory;
        if (DebugLog.debugLogging) {
            DebugLog.logDebug(this.TAG, "::selectImagesProfiles set " +
                    "MvpImageFactory.TotalSpace=" + ImageCache.totalSpace);
        }
        // Base thumbnail indices 0, 1, 1 suit screens whose longer side is at most 900 px; the
        // checks below raise them.
        Video.primaryThumbIndex = 0;
        Video.fallbackThumbIndex = 1;
        Video.tertiaryThumbIndex = 1;

        this.loadDisplayMetrics();

        int horizontalPosterItemWidth = getResources().getDimensionPixelSize(
                R.dimen.horizontal_poster_item_width
        );

        int horizontalPagerItemWidth = getResources().getDimensionPixelSize(
                R.dimen.horizontal_pager_item_width
        );

        int maxW = getResources().getDisplayMetrics().widthPixels;
        int maxH = getResources().getDisplayMetrics().heightPixels;
        // The longer side is used so the choice does not change with orientation.
        int max = maxW > maxH ? maxW : maxH;

        // Thresholds stack: a 1080x1920 screen has max 1920, passes all three, and ends with
        // primary 2, fallback 3 and tertiary 4; a 720x1280 screen gets 2, 3, 3. The first check is
        // strict, the others inclusive.
        if (max > 900.0) {
            Video.primaryThumbIndex += 1;
            Video.fallbackThumbIndex += 1;
            Video.tertiaryThumbIndex += 1;
        }
        if (max >= 1280) {
            Video.primaryThumbIndex += 1;
            Video.fallbackThumbIndex += 1;
            Video.tertiaryThumbIndex += 1;
        }
        if (max >= 1920) {
            Video.tertiaryThumbIndex += 1;
        }

        if (DebugLog.debugLogging) {
            DebugLog.logDebug(this.TAG, "::selectImagesProfiles set " +
                    "MvpMedia.selectedDetails=" + Video.tertiaryThumbIndex);
            DebugLog.logDebug(this.TAG, "::selectImagesProfiles set " +
                    "MvpMedia.selectedThumbLand=" + Video.fallbackThumbIndex);
            DebugLog.logDebug(this.TAG, "::selectImagesProfiles set " +
                    "MvpMedia.selectedThumbPortrait=" + Video.primaryThumbIndex);
        }
    }

    private void loadDisplayMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = ((WindowManager) getAppContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        display.getMetrics(metrics);

    }

    @android.arch.lifecycle.OnLifecycleEvent(android.arch.lifecycle.Lifecycle.Event.ON_START)
    protected void onAppForegrounded() {
        // App in foreground
        DebugLog.logDebug(TAG, "App in foreground");
        // On each process start, reports the current network type to analytics.
        AnalyticsProfiler.PROFILER.trackConnectionType(NetworkTypeHelper.getNetworkType(this));
    }

    @android.arch.lifecycle.OnLifecycleEvent(android.arch.lifecycle.Lifecycle.Event.ON_STOP)
    protected void onAppBackgrounded() {
        // App in background
        DebugLog.logDebug(TAG, "App in background");
    }

}
