/*
 * Runs the app's single-activity page flow: pages are MvpFragment instances swapped into
 * R.id.content_frame by startActivityAnimated. A BackStack of page class, tag and arguments is
 * kept in the getSavedState() bundle, and onBackPressed uses it to replay earlier pages. onCreate
 * restores or starts that flow, and onResume picks the first page from deep links, the
 * device-registration flag and remembered sign-in data. Device registration runs as a
 * RegisterDeviceTask whose result comes back through onResult, which hides the loading dialog and
 * may call onAuthFinished, a hook left empty here. It also handles sign-out, anonymous entry,
 * beacon location permissions, sticky in-app messages and exit analytics.
 */
package com.solvodor.duview.app;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.app.estimotebeacon.BeaconDetectorService;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.gamification.GamificationTasks;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.NotificationItem;
import com.solvodor.duview.model.ParentalControl;
import com.solvodor.duview.model.SessionManager;
import com.solvodor.duview.player.RegisterDeviceTask;
import com.solvodor.duview.task.GetRequestTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.DeepLinkRouter;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.BackStack;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.common.PagedDataCache;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.social.SocialShareManager;
import com.solvodor.duview.ui.watchnow.reminders.ReminderAnnouncer;
import com.solvodor.duview.uirevamp.MainTabsMenu;
import com.solvodor.duview.utils.AppService;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.LoadingDialogFragment;
import com.solvodor.duview.utils.LogOffDialogView;
import com.solvodor.duview.utils.ParentalPinDialog;
import com.solvodor.duview.wear.WearService;
import com.onesignal.OneSignal;

import java.util.List;
import java.util.concurrent.TimeUnit;

public abstract class MainFragmentActivity extends BaseActivity implements AppNavigator, ResultListener {

    /**
     * Set in onCreate and cleared in onDestroy; handleBeaconSettings and StickyClickListener reach
     * the activity through it, so it is null before the first onCreate and after the last
     * onDestroy.
     */
    private static MainFragmentActivity instance;
    /**
     * Copied once when the class loads, so a later change to DebugLog.debugLogging is not seen
     * here; most logging in this class checks this flag first.
     */
    public static boolean debugEnabled = DebugLog.debugLogging;

    public static MainFragmentActivity getInstance() {
        return MainFragmentActivity.instance;
    }
    private static final String TAG = MainFragmentActivity.class.getSimpleName();

    /**
     * Set only through setTimerEnabled, which onCreate calls with false; onOptionsItemSelected
     * reads it to decide whether the home button hides the keyboard.
     */
    private boolean menuEnabled;
    /**
     * Opens a two-second window after the first back press on the last page; a second press inside
     * it exits the app.
     */
    private boolean backPressedOnce;
    private android.support.v7.app.ActionBar actionBar;

    /**
     * Held so onResult can match the finished task by identity and ignore results from any other
     * task.
     */
    private RegisterDeviceTask registerTask;

    /**
     * Non-null while a loading dialog created here is shown, which keeps showLoadingDialog from
     * stacking a second one; hideLoadingDialog sets it back to null.
     */
    private LoadingDialogFragment loadingDialog;

    private String currentTitle = "";

    /**
     * Turned on after every committed page transition and off when back pops a page, so a back
     * press on a single-entry stack reaches onFallback at most once before the exit prompt.
     */
    private boolean fallback = false;
    private String fallbackTag;
    private Class fallbackClass;

    private TextView titleView;
    private ImageView logoView;
    protected DetailsController detailsController;
    private BackStack backStack;

    /**
     * Title to show again once a details page is closed; applyPendingTitle shows it only when it
     * is not empty.
     */
    private String titleBeforeDetails = "";

    /**
     * Lets the first non-401 HTTP error from device registration pass silently; later ones reset
     * the session and show a toast.
     */
    private boolean skipFirstError = true;
    private boolean authRedirectAllowed = true;

    private boolean fromRotation = false;

    /**
     * Tag of the last page requested through startActivityAnimated, mirrored into the saved-state
     * bundle as CURRENT_FRAGMENT_TAG; onResult compares it with "AuthFragment".
     */
    private String currentFragmentTag = "";
    /**
     * Counts setPreference calls, so each generated fallback message text is different.
     */
    private int messageCounter;

    /**
     * Notification behind the next sticky message; setPreference passes it to StickyClickListener
     * through getCurrentNotification.
     */
    protected NotificationItem currentNotification;

    /**
     * With no special code, the deep link for the notification opens after a one-second delay on
     * the main looper. With the code "beacons", the app's system settings page opens with request
     * code 13, which onActivityResult handles. Any other code does nothing.
     */
    public static void handleBeaconSettings(final NotificationItem notification) {

        String code = notification.getSpecial();

        if (code == null || code.isEmpty()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(() -> DeepLinkRouter.INSTANCE.gotoFromNotification(notification), 1000);

            return;
        }
        if (code.equals("beacons")) {
            // Initializes intent to go to settings application panel
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.parse("package:" + MainApp.getInstance().getPackageName());
            intent.setData(uri);
            // Needs a live instance; getInstance() returns null before onCreate or after
            // onDestroy.
            MainFragmentActivity.getInstance().startActivityForResult(intent, 13);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 13 is the return from the app settings page opened for beacons. Permissions are
        // checked again without the popup, and DRM starts if either phone-state or storage access
        // is now granted.
        if (requestCode == 13) {

            requestBeaconPermissions(false);

            int permSt = this.getApplicationContext().checkCallingOrSelfPermission(
                    Manifest.permission.READ_PHONE_STATE);

            int permExt = this.getApplicationContext().checkCallingOrSelfPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permSt == PackageManager.PERMISSION_GRANTED || permExt == PackageManager.PERMISSION_GRANTED) {
                MainApp.getInstance().initDrm();
                // Returning here skips super and the social share callback for this request; when
                // neither permission is granted the code falls through to them.
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
        // Passes every other result, such as a share or login screen, to the social share callback
        // manager.
        SocialShareManager.INSTANCE.getCallbackManager().onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle bundle) {
        if (debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "onCreate");
        }
        // The Facebook SDK is initialized before the share manager and before super.onCreate, so
        // both are ready before any layout or fragment is restored.
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());
        SocialShareManager.INSTANCE.init(this);
        super.onCreate(bundle);
        // Set after super.onCreate, so static callers only see this activity once the base class
        // is set up.
        instance = this;
        SocialShareManager.INSTANCE.addListener(shareListener);

        if (bundle != null) {
            // Key written by onSaveInstanceState; on a fresh start the field keeps false.
            fromRotation = bundle.getBoolean("IS_FROM_ROTATION", false);
        }

        // Sends a line such as "User on WiFi connection" from describeNetworkConnection as an
        // analytics event label on each creation.
        com.solvodor.duview.analytics.AnalyticsManager.INSTANCE.trackEventLabel(this.describeNetworkConnection(getApplicationContext()));

        // Defaults are written only when absent, so a registration flag or page tag already in the
        // saved-state bundle survives recreation.
        if (!getSavedState().containsKey("IS_DEVICE_REGISTERED")) {
            getSavedState().putBoolean("IS_DEVICE_REGISTERED", false);
        }

        if (getSavedState().getString("CURRENT_FRAGMENT_TAG") == null) {
            getSavedState().putString("CURRENT_FRAGMENT_TAG", currentFragmentTag);
        }

        try {
            // AppService is started when the user exits through onBackPressed; stopping it here
            // ends that service when the app comes back. A failure is only logged.
            stopService(new Intent(this, AppService.class));
        } catch (Exception e) {
            if (debugEnabled) {
                DebugLog.logErrorWithException(TAG, this.toString(), e);
            }
        }
        // Turns the menu flag off, so the home button does not hide the keyboard until
        // setTimerEnabled(true) is called.
        setTimerEnabled(false);

        // Gives PagedDataCache a main-thread handler for posting its results.
        PagedDataCache.mainHandler = new Handler(Looper.getMainLooper());

        // A null bundle means a first launch; any saved bundle means recreation, unless the
        // forced-orientation mark below turns it back into a fresh start.
        boolean isNew = true;

        if (bundle != null) {
            isNew = false;
        }

        setContentView(getContentLayout());

        // Orientation is locked only while the app is not yet initialized: full sensor on tablets,
        // portrait on phones.
        if (!MainApp.getInstance().isInitialized()) {
            if (MainApp.isTablet()) {
                if (debugEnabled) {
                    DebugLog.logDebug(TAG, " TABLET device ");
                }

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            } else {
                if (debugEnabled) {
                    DebugLog.logDebug(TAG, " SMARTPHONE device ");
                }

                int currentOrientation = MainApp.getAppResources().getConfiguration().orientation;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                // A phone started in landscape records its old orientation and returns at once,
                // skipping page setup. The next onCreate with a saved bundle finds
                // FORCEDORIENTATION, removes it and starts fresh.
                if (currentOrientation != Configuration.ORIENTATION_PORTRAIT) {
                    getSavedState().putInt("FORCEDORIENTATION", currentOrientation);
                    return;
                }
            }
        }

        if (!isNew) {
            // Reuses a loading dialog that survived recreation, so hideLoadingDialog can still
            // remove it.
            DialogFragment loading = (DialogFragment) getSupportFragmentManager().findFragmentByTag("loading_dialog");

            if (loading instanceof LoadingDialogFragment) {
                loadingDialog = (LoadingDialogFragment) loading;
            }

            Bundle savedState = getSavedState();

            try {
                // A failing read of the stored stack falls back to an empty BackStack rather than
                // stopping the restore.
                backStack = (BackStack) savedState.getParcelable("stack");
            } catch (Exception e) {
                backStack = new BackStack();
            }
            titleBeforeDetails = savedState.getString("TITLE_BEFORE_DETAILS", "");
            restoreFallbackState();

            if (savedState.containsKey("FORCEDORIENTATION")) {
                savedState.remove("FORCEDORIENTATION");
                // Recreation after the forced portrait switch counts as a first start, so
                // performFragmentStart builds a new stack.
                isNew = true;
            }

        }

        if (isNew) {
            DebugLog.logDebug(TAG, "::onCreate isNew");
            performFragmentStart();
        } else {
            DebugLog.logDebug(TAG, "::onCreate isNew=false");

            // A restored activity with nothing in content_frame also starts the flow again.
            if (getFragment() == null) {
                DebugLog.logDebug(TAG, "::onCreate current fragment null");

                performFragmentStart();
            }
        }

        if (detailsController != null) {
            // Receives the raw bundle, which is null on a first launch.
            detailsController.restoreState(bundle);
        }

        // Passing true allows the one-time location popup; the return from settings calls it again
        // with false.
        requestBeaconPermissions(true);
        // The wear service is started on every creation.
        startService(new Intent(this, WearService.class));

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("TITLE_BEFORE_DETAILS", titleBeforeDetails);
        // Written under the same key onCreate reads, so the rotation flag survives recreation.
        outState.putBoolean("IS_FROM_ROTATION", fromRotation);
        if (detailsController != null) {
            detailsController.saveState(outState);
        }
    }


    @Override
    protected void onNewIntent(final Intent intent) {
        // To receive the info of the last onNewIntent call

        super.onNewIntent(intent);
        DebugLog.logDebug(TAG, "::onNewIntent data: " + intent.getDataString());
        // Replaces the activity's intent, so later getIntent() calls return this one instead of
        // the launching intent.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        DebugLog.logDebug(TAG, " onresume");
        super.onResume();

        // Reloads the page tag from the saved-state bundle, so a tag written before recreation is
        // the one onResult compares.
        currentFragmentTag = getSavedState().getString("CURRENT_FRAGMENT_TAG");

        // A true result from the router means a deep link is being handled, and the normal
        // first-page choice below is skipped.
        boolean noParams = !DeepLinkRouter.INSTANCE.handleIntent();

        if (noParams) {
            DebugLog.logDebug(TAG, "::onResume no params");

            // Registered device: show the sign-in page only when no page is on screen yet. It is
            // posted, so it runs after onResume returns.
            if (getSavedState().getBoolean("IS_DEVICE_REGISTERED", false)) {
                DebugLog.logDebug(TAG, "::onResume registered go to auth");
                if (getFragment() == null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            startActivityAnimated(AuthFragment.class, "AuthFragment", new Bundle(), true);
                        }
                    });
                }
            } else {
                DebugLog.logDebug(TAG, "::onResume not registered go to auth");
                AuthData authData = AuthData.loadCurrent();

                // Remembered sign-in with a token: open the sign-in page unless registration has
                // already finished by the time the post runs.
                if (authData.getRemember() && !authData.getToken().isEmpty()) {
                    if (getFragment() == null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The device registration may have ended before this runs: then the start page opens
                                // at once, as onResult opens it when the sign-in page is shown.
                                if (getSavedState().getBoolean("IS_DEVICE_REGISTERED", false)) {
                                    onAuthFinished();
                                    return;
                                }
                                startActivityAnimated(AuthFragment.class, "AuthFragment", new Bundle(), false);
                            }
                        });
                    }
                    // Only written here; set whenever remembered credentials exist, even if no
                    // page is opened.
                    this.authRedirectAllowed = false;
                } else {

                    // No remembered token: when no page is shown, the app enters as an anonymous
                    // user through skipLogin.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            DebugLog.logDebug(TAG, "::onResume moving to AuthFragment ");
                            if (getFragment() == null) {
                                DebugLog.logDebug(TAG, "::onResume current fragment null ");

                                MainFragmentActivity.this.skipLogin();
                            }
                        }
                    });

                }
            }
        } else {
            DebugLog.logDebug(TAG, "::onResume there are some params so the app will be redirented");
        }
        if (detailsController != null) {
            detailsController.onResume();
        }
    }

    @Override
    protected void onPause() {
        DebugLog.logDebug(TAG, " onpause");
        super.onPause();
        if (detailsController != null) {
            detailsController.onPause();
        }
    }

    /**
     * Starts the app flow with a new back stack.
     */
    private void performFragmentStart() {
        DebugLog.logDebug(TAG, "::performFragmentStart");

        // initialize a new back stack
        backStack = new BackStack();
        // The new stack goes into the saved-state bundle under "stack", the key onCreate reads on
        // recreation.
        getSavedState().putParcelable("stack", backStack);

        // A session is started only when the user asked to be remembered; otherwise onResume
        // decides the first page.
        if (AuthData.loadCurrent().getRemember()) {
            initializeSession();
        }
    }

    /** The layout that holds R.id.content_frame. */
    protected int getContentLayout() {
        return R.layout.content_frame;
    }

    /**
     * Makes the next onResume act as if the device were not registered; performLogOut calls it
     * last.
     */
    public void clearRegistrationFlag() {
        getSavedState().putBoolean("IS_DEVICE_REGISTERED", false);

    }

    private void registerDevice() {
        if (debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "registerDevice");
        }

        // The loading dialog stays up until the registration result reaches onResult.
        showLoadingDialog();

        // A new task is created per call; onResult only answers the most recent one because it
        // compares by identity.
        registerTask = new RegisterDeviceTask(this);
        registerTask.execute();
    }

    /**
     * Starts device registration, the session and reminder loading together. Registration
     * completes later in onResult, so the session may start before the device is registered.
     */
    public void initializeSession() {
        registerDevice();

        SessionManager.INSTANCE.startSession();

        ReminderAnnouncer ra = new ReminderAnnouncer(this, this);
        ra.execute();
    }

    /** Schedules the alert of a reminder the user has just set (ReminderTask hands it here). */
    public void scheduleReminder(com.solvodor.duview.ui.watchnow.reminders.Reminder reminder) {
        // Builds a fresh announcer for each reminder instead of keeping one.
        new ReminderAnnouncer(this, this).scheduleReminder(reminder);
    }

    @Override
    protected void onUserLeaveHint() {
        if (debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "onUserLeaveHint");
        }

        super.onUserLeaveHint();
    }

    @Override
    public void startActivityWithCallback(final Class pageClass, final String pageName, final Bundle args, final ResultCallback2 callback) {
    }

    @Override
    public void startActivityAnimated(final Class pageClass, final String pageName, final Bundle args, final boolean addToBackStack) {
        if (debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "goTo  " + pageName);
        }

        // A missing active network only shows a toast; the page change still goes ahead.
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

        if (networkInfo == null) {
            Toast.makeText(this, MainApp.getAppResources().getString(R.string.internet_no_connection), Toast.LENGTH_LONG).show();
        }

        // Checked twice, here and inside the posted runnable, because the activity may start
        // finishing between the call and the post.
        if (!isActivityOn()) {
            if (debugEnabled) {
                DebugLog.logDebug(TAG, "can not perform in finishing state");
            }

            return;
        }

        MvpFragment fragmentToAdd = null;
        try {
            // Reflection needs a public no-argument constructor; either failure leaves
            // fragmentToAdd null and the call ends without a change.
            fragmentToAdd = (MvpFragment) pageClass.newInstance();
        } catch (InstantiationException e) {
            if (debugEnabled) {
                DebugLog.logDebug(TAG, "error: " + e);
            }
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            if (debugEnabled) {
                DebugLog.logDebug(TAG, "error: " + e);
            }
            e.printStackTrace();
        }

        if (fragmentToAdd == null) {
            if (debugEnabled) {
                DebugLog.logDebug(TAG, "null fragment");
            }

            return;
        }

        if (detailsController != null) {
            // Any open details pages are closed before the main page changes.
            detailsController.clearDetailsPages();
        }

        // The same args bundle is given to the page state, the fragment arguments and, when added,
        // the back stack entry.
        fragmentToAdd.setState(args);
        fragmentToAdd.setArguments(args);
        currentFragmentTag = pageName;
        // The tag is stored at request time, before the posted transaction runs.
        getSavedState().putString("CURRENT_FRAGMENT_TAG", currentFragmentTag);

        final Fragment fragment = fragmentToAdd;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (debugEnabled) {
                    DebugLog.logDebug(TAG, "transition to " + pageName);
                }

                if (!isActivityOn()) {
                    if (debugEnabled) {
                        DebugLog.logDebug(TAG, "runable: can not perform in finishing state");
                    }

                    return;
                }

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Only transitions not added to the stack slide in from the left; back navigation
                // from onBackPressed always passes false, so returning pages slide while new pages
                // do not.
                if (!addToBackStack) {
                    transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
                }

                transaction.replace(R.id.content_frame, fragment, pageName);
                if (addToBackStack) {
                    // Only this activity's BackStack records the page; the fragment manager's back
                    // stack is left alone.
                    backStack.push(pageClass, pageName, args);
                }
                transaction.commit();

                fallback = true;
                getSavedState().putBoolean("FALLBACK", fallback);
            }
        });
    }

    /**
     * Restores the title saved before details were opened. Passing false keeps it for a later
     * call; true clears it once shown.
     */
    public void applyPendingTitle(boolean clearPendingTitle) {

        if (!titleBeforeDetails.equals("")) {
            showMessage(titleBeforeDetails);
        }

        if (clearPendingTitle) {
            titleBeforeDetails = "";
        }
    }

    @Override
    public void onBackPressed() {
        if (debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "onBackPressed");
        }

        boolean propagate = true;

        // The details controller returns false when it consumed the press; the page title is then
        // restored and nothing else happens.
        if (detailsController == null) {
        } else if (!detailsController.handleBackPressed()) {
            propagate = false;
            applyPendingTitle(false);
        }

        if (!propagate) {
            return;
        }

        propagate = false;

        MvpFragment page = (MvpFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);

        // The page works the same way: true means it did not handle the press and the activity
        // should go on.
        if (page == null || page.handleBackPressed()) {
            propagate = true;
        }

        // A page added onto the fragment manager's back stack under its tag (MainActivity.addFragment) goes back
        // to the page it replaced.
        int added = getSupportFragmentManager().getBackStackEntryCount();
        // Pops the fragment manager only when the top entry's name equals the shown page's tag;
        // otherwise the activity's own BackStack decides.
        if (propagate && page != null && added > 0
                && String.valueOf(page.getTag()).equals(getSupportFragmentManager().getBackStackEntryAt(added - 1).getName())) {
            getSupportFragmentManager().popBackStack();
            propagate = false;
        }

        if (propagate) {

            // With more than one entry, the top entry is dropped and the one now on top is
            // rebuilt. Example: [Home, Search] becomes [Home], and Home is started again without
            // being pushed, so the size stays 1.
            if (backStack.size() > 1) {
                fallback = false;
                if (page != null) {
                    page.onReady();
                }

                // reload the page
                backStack.pop();
                BackStack.Entry topPage = backStack.top();
                startActivityAnimated(topPage.pageClass, topPage.pageName, topPage.args, false);

            } else if (fallback) {
                fallback = false;
                onFallback();
            } else {
                if (backPressedOnce) {
                    try {
                        // Restarts AppService before exiting; onCreate stops it on the next
                        // launch.
                        startService(new Intent(this, AppService.class));
                    } catch (Exception e) {
                        DebugLog.logErrorWithException(TAG, "ui creation problem", e);
                    }
                    AnalyticsProfiler.PROFILER.trackStop();
                    AuthData ad = AuthData.loadCurrent();

                    long start = ad.getSessionTimestamp();
                    long end = System.currentTimeMillis();
                    long diff = end - start;

                    // Usage time is whole seconds since the session timestamp; e.g. a gap of
                    // 125,400 ms becomes 125 s after truncation.
                    long duration = TimeUnit.MILLISECONDS.toSeconds(diff);
                    AnalyticsProfiler.PROFILER.trackAppUsage(duration);
                    AnalyticsProfiler.PROFILER.trackScreen(this);
                    // The gamification profile records the closing, with the seconds since the app started, while
                    // the user is still signed in.
                    new GamificationTasks(null).sendSessionDuration();

                    // Users who are neither remembered nor anonymous are signed out before the app
                    // exits.
                    if (!ad.getRemember() && !ad.getAnonymous()) {
                        performLogOut(ad);
                    }

                    MainApp.exitApplication();
                    super.onBackPressed();

                } else {
                    this.backPressedOnce = true;
                    Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
                    // Resets the flag after 2000 ms, so the second press has to come within two
                    // seconds of the first.
                    mainHandler.postDelayed(() -> backPressedOnce = false, 2000);
                }
            }

        }
    }

    @Override
    public void reload() {
        // The stored page history is cleared before the current page is asked to refresh through
        // onReady.
        backStack.clear();

        Fragment currentFragment = null;
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // With no fragment list, the method returns after clearing the stack, and onReady is not
        // called.
        if (fragments == null) {
            return;
        }
        currentFragment = getFragment();
        if (currentFragment instanceof MvpFragment) {
            ((MvpFragment) currentFragment).onReady();
        }
        for (int index = 0; index < fragments.size(); index++) {
            Fragment fragment = fragments.get(index);

            if (fragment == null) {
                continue;
            }
            if (currentFragment == fragment) {
                continue;
            }
            if (fragment instanceof MvpFragment) {
                currentFragment = (MvpFragment) fragment;
            }
        }
    }

    public void showLoadingDialog() {
        if (debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "showLoadingDialog");
        }

        // Posted to the main handler like hideLoadingDialog, so calls from any thread run in the
        // order they were made.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isActivityOn()) {
                    return;
                }

                // Only one dialog at a time: while the field is set, more calls show nothing.
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialogFragment.newInstance();
                    try {
                        if (!loadingDialog.isAdded()) {
                            loadingDialog.show(getSupportFragmentManager(), "loading_dialog");
                        }
                    } catch (Exception e) {
                        if (debugEnabled) {
                            DebugLog.logDebugValue(TAG, this, "showLoadingDialog" + e.getMessage());
                        }
                    }
                }
            }
        });
    }

    public void hideLoadingDialog() {
        if (debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "hideLoadingDialog" + this);
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isActivityOn()) {
                    return;
                }

                if (loadingDialog != null) {
                    try {
                        if (loadingDialog.isAdded()) {
                            // Removes the fragment found by tag rather than the field, so a dialog
                            // restored after recreation is also closed; if none is found the field
                            // stays set.
                            Fragment frg = getSupportFragmentManager().findFragmentByTag("loading_dialog");
                            if (frg == null) {
                                return;
                            }

                            FragmentTransaction Ft = getSupportFragmentManager().beginTransaction();
                            Ft.remove(frg);
                            Ft.commit();

                            loadingDialog = null;
                        }
                    } catch (Exception e) {
                        if (debugEnabled) {
                            DebugLog.logDebugValue(TAG, this, "showLoadingDialog" + e.getMessage());
                        }

                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Respond to the action bar's up/home button
            case android.R.id.home:
                // The home button is always consumed; it only hides the keyboard while the menu
                // flag is on.
                if (menuEnabled) {
                    hideKeyboard();
                }
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Inflates a fresh custom view on each call and replaces titleView and logoView, so earlier
     * references no longer show on screen.
     */
    private void initCustomActionBar() {

        LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View actionContentView = inflater.inflate(R.layout.actionbar_custom_view, null);
        ViewHelper vd = new ViewHelper(actionContentView);
        logoView = (ImageView) vd.findView(R.id.app_logo);

        titleView = (TextView) vd.findView(R.id.action_title);

        android.support.v7.app.ActionBar.LayoutParams params = new android.support.v7.app.ActionBar.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        actionBar = MainFragmentActivity.this.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);

        actionBar.setBackgroundDrawable(MainFragmentActivity.this.getResources().getDrawable(R.drawable.action_bar_gradient));
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setHomeAsUpIndicator(MainFragmentActivity.this.getResources().getDrawable(R.drawable.menu));

        actionBar.setCustomView(actionContentView, params);

    }

    @Override
    public void showMessage(String message) {
        // A non-empty title that is already shown returns early; an empty title, or the first call
        // when titleView is null, always rebuilds the bar.
        if (titleView != null && !message.equals("")) {
            if (message.equals(titleView.getText())) {
                return;
            }
        }

        initCustomActionBar();

        // "NoTitle" clears the text but still hides the logo, since it is not empty; only an empty
        // string shows the logo.
        if (message.equals("NoTitle")) {
            titleView.setText("");
        } else {
            titleView.setText(message);
        }

        if (message.equals("")) {
            logoView.setVisibility(ImageView.VISIBLE);
        } else {
            logoView.setVisibility(ImageView.GONE);
        }

    }

    @Override
    public MainTabsMenu getController() {
        return null;
    }

    @Override
    public MvpFragment getFragment() {
        // The cast assumes the page in content_frame is an MvpFragment; an empty frame gives null,
        // which onCreate and onResume use as "no page yet".
        MvpFragment fms = (MvpFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return fms;
    }

    @Override
    public void setTimerEnabled(boolean enable) {
        if (debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "setMenuEnabled");
        }

        this.menuEnabled = enable;
    }

    @Override
    public void setNightModeValue(int mode) {
        if (debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "setActionBarVisibility");
        }

        // Mode 0 shows the action bar; any other value hides it.
        if (mode == 0) {
            this.getSupportActionBar().show();
        } else {
            this.getSupportActionBar().hide();
        }
    }

    @Override
    public void setHidden(boolean mode) {
        {
            // Turns scroll hiding and the show/hide animation on or off together.
            this.getSupportActionBar().setHideOnContentScrollEnabled(mode);
            this.getSupportActionBar().setShowHideAnimationEnabled(mode);
        }
    }

    @Override
    public void setFullscreen(boolean mode) {
    }

    @Override
    public void setLandscape(boolean landscape) {

    }

    @Override
    public void setAlwaysOn(Boolean result) {

    }

    @Override
    public void setVisible(final Boolean result) {
    }

    @Override
    public void clearBackStack() {
        // The null check covers calls before a BackStack has been created.
        if (backStack != null) {
            backStack.clear();
        }
    }

    /** A back press on the first page: the host shows what lies under it (nothing here). */
    protected void onFallback() {
    }

    @Override
    public void setEnabled(Boolean result) {
    }

    @Override
    public void setLocked(Boolean result) {
    }

    @Override
    public void setLoading(Boolean result) {

    }

    @Override
    public void setOffline(boolean mode) {
    }


    @Override
    public void logEvent(String code) {
        // Closes a popup found by the tag "dlg_" plus the code, zooming it out; a missing popup or
        // one not added is ignored.
        Fragment popup = getSupportFragmentManager().findFragmentByTag("dlg_" + code);
        if (popup != null && popup.isAdded()) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.dlg_zoom_in, R.anim.dlg_zoom_out);
            ft.remove(popup);
            ft.commit();
        }
    }

    @Override
    public void onResult(final Task task, boolean cancelled) {
        // Only the device registration task is handled; the cancelled flag is not consulted.
        if (task == registerTask) {
            hideLoadingDialog();

            if (task.hasError()) {

                Object results = task.getError();
                if (results instanceof HttpResponse) {

                    HttpResponse resp = (HttpResponse) results;
                    DebugLog.logDebug(TAG, "::onReturnFromTask back from taskRegDevice ");

                    // A 401 status gets no handling here; other HTTP errors are skipped once, then
                    // reset the session and show the server message.
                    if (resp.getStatusCode() != 401) {
                        if (skipFirstError) {
                            skipFirstError = false;
                        } else {
                            AuthData.loadCurrent().resetSession();
                            Toast.makeText(MainFragmentActivity.this, resp.getErrorMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Errors that are not HTTP responses open a log-off dialog with the error
                    // text.
                    LogOffDialogView lo = LogOffDialogView.newInstance(false, task.getError().toString(), getSavedState(), false);
                    lo.show(getSupportFragmentManager(), "");
                }
            } else {
                // A success marks the device as registered; if the sign-in page is showing, auth
                // finishes at once, otherwise onResume's posted check picks it up.
                getSavedState().putBoolean("IS_DEVICE_REGISTERED", true);

                if (currentFragmentTag.equals("AuthFragment")) {
                    onAuthFinished();
                }
            }
        }
    }

    public void onAuthFinished() {

    }

    /**
     * Reads the fallback values written to the saved-state bundle, where startActivityAnimated
     * stores FALLBACK.
     */
    private void restoreFallbackState() {
        Bundle bundle = getSavedState();
        fallback = bundle.getBoolean("FALLBACK");
        fallbackClass = (Class) bundle.getSerializable("FALLBACK_CLASS");
        fallbackTag = bundle.getString("FALLBACK_TAG");
    }

    public void performLogOut(AuthData ad) {
        // Guide statuses are cleared and saved before the session is torn down.
        ad.getGuideSettings().clearStatuses();
        ad.saveGuideSettings();
        if (SocialShareManager.INSTANCE.isLoggedIn()) {
            com.facebook.login.LoginManager.getInstance().logOut();
        }

        // Runs before ad.logout(), so logOutServer still reads the current token.
        logOutServer();

        ad.logout();
        ParentalControl.release();
        // The announcer is marked loaded and asked to stop before it runs, which ends reminder
        // work for the signed-out user.
        ReminderAnnouncer ra = new ReminderAnnouncer(this, this);
        ra.markLoaded();
        ra.requestStop();
        ra.execute();
        reload();
        // Cleared last, so the next onResume takes the unregistered path.
        clearRegistrationFlag();
    }

    protected void logOutServer() {
        if (debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "serverLogOut");
        }

        // Sends the token with version "1.0" and format "json" to the configured logout URL. No
        // listener is attached, so the outcome is not handled here.
        RequestParams lparams = new RequestParams("1.0", "json");
        AuthData ad = AuthData.loadCurrent();
        lparams.put("_token", ad.getToken());

        GetRequestTask logoutTask = new GetRequestTask(
                AppConfig.getInstance().getLogoutUrl(), lparams);

        logoutTask.execute();
    }

    /**
     * Registered in onCreate and removed in onDestroy, so the share manager does not keep a
     * destroyed activity.
     */
    private SocialShareManager.ShareListener shareListener = new SocialShareManager.ShareListener() {
        @Override
        public void onLoggedOut() {
        }

        @Override
        public void onStatusChanged(Boolean HasSession, Boolean ChangedToSession) {

        }
    };

    @Override
    protected void onDestroy() {
        SocialShareManager.INSTANCE.removeListener(shareListener);
        // Cleared only while it still points here, so a newer instance that already set itself in
        // onCreate is kept.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    public void showToast(String input) {
        showToastMessage(input);
    }

    public void showToastMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setPreference(String notiMessage, Boolean val) {
        // Counts before the check, so the generated text for an empty message carries this call's
        // number, e.g. the third call ends with "providedMsg#3".
        messageCounter++;

        if (notiMessage.toString().isEmpty()) {
            notiMessage = "4 " + Integer.MAX_VALUE + " providedMsg#" + messageCounter;
        }

        AppMessage am;
        AppMessage.AppMessageStyle customStyle;
        boolean slides = false;
        // With the style fixed at 4, the sticky layout branch builds the message and the make call
        // after the switch is not needed.
        int appMsgStyle = 4;
        switch (appMsgStyle) {
            case 0:
                customStyle = AppMessage.LONG_STYLE;
                am = null;
                break;
            case 1:
                customStyle = AppMessage.SHORT_STYLE;
                am = null;
                break;
            default:
            case 2:
                customStyle = AppMessage.DEFAULT_STYLE;
                am = null;
                break;
            case 3:
                slides = true;
                customStyle = new AppMessage.AppMessageStyle(3000, R.color.regular_du_color);
                am = null;

                break;
            case 4:
                slides = true;
                customStyle = new AppMessage.AppMessageStyle(-1, R.color.regular_du_color);
                am = AppMessage.make(this, notiMessage, customStyle, R.layout.sticky);

                View contentView = am.getView();

                View contentRoot = contentView.findViewById(R.id.body_view);
                // Tapping the body runs StickyClickListener with the current notification; val
                // decides whether beacon handling follows.
                contentRoot.setOnClickListener(new StickyClickListener(am, getCurrentNotification(), val));
                slides = true;
                break;
        }

        if (am == null) {
            am = AppMessage.make(this, notiMessage, customStyle);
        }

        am.setOffset(Integer.MAX_VALUE);
        if (slides) {
            // Only styles that slide set the slide-down entry and fade-out exit.
            am.setAnimations(R.anim.slide_down, android.R.anim.fade_out);
        }

        am.show();
    }

    /**
     * Dismisses a sticky message after four seconds or on tap. A tap also closes any open parental
     * PIN dialog and, when asked, routes the notification through handleBeaconSettings.
     */
    static class StickyClickListener implements View.OnClickListener {

        private final AppMessage am;
        private final NotificationItem notification;
        private Boolean handleBeacon = false;

        StickyClickListener(AppMessage pam, NotificationItem notify, Boolean val) {
            am = pam;
            notification = notify;
            handleBeacon = val;

            Handler handler = new Handler(Looper.getMainLooper());
            // The timer starts when the listener is built, not when the message appears.
            handler.postDelayed(am::dismiss, 4000);
        }

        @Override
        public void onClick(View v) {
            am.dismiss();
            // Uses the static instance, so a tap after onDestroy finds no activity to work with.
            ParentalPinDialog showParental = (ParentalPinDialog) MainFragmentActivity.getInstance().getSupportFragmentManager().findFragmentByTag("ParentalPinDialogView");
            if (showParental != null) {
                if (MainFragmentActivity.getInstance().getSupportFragmentManager() == null) {
                } else {
                    FragmentTransaction ft = MainFragmentActivity.getInstance().getSupportFragmentManager().beginTransaction();
                    ft.remove(showParental);
                    ft.commit();

                }
            }

            // A null Boolean would throw here on unboxing; a false value skips beacon handling.
            if (handleBeacon == true) {
                handleBeaconSettings(notification);
            }
        }
    }

    public NotificationItem getCurrentNotification() {
        return currentNotification;
    }

    /**
     * Builds the label from the active network: Wi-Fi, a mobile subtype name, or UNKNOWN. Example:
     * mobile with subtype LTE gives "User On LTE connection"; no active network, or a type that is
     * neither Wi-Fi nor mobile, gives "User On UNKNOWN connection".
     */
    public String describeNetworkConnection(Context context) {
        ConnectivityManager connectivityManager = ((ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();

        String connection = "User On UNKNOWN connection";
        if (network != null) {
            if (network.getType() == ConnectivityManager.TYPE_WIFI) {
                connection = "User on WiFi connection";
            } else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
                String netType = "UNKNOWN";
                // Subtypes not listed here, including NETWORK_TYPE_UNKNOWN, fall to "UNKNOWN".
                switch (network.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                        netType = "CDMA1x";
                        break;
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                        netType = "CDMA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        netType = "EDGE";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        netType = "CDMAEVDORev0";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        netType = "CDMAEVDORevA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        netType = "GPRS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                        netType = "HSDPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                        netType = "HSPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                        netType = "HSUPA";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        netType = "UMTS";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        netType = "eHRPD";
                        break;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        netType = "CDMAEVDORevB";
                        break;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        netType = "HSPAP";
                        break;
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = "IDEN";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = "LTE";
                        break;
                    // Unknown
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    default:
                        netType = "UNKNOWN";
                        break;
                }

                connection = "User On " + netType + " connection";
            }
        }

        return connection;
    }

    private void requestBeaconPermissions(Boolean activationPopup) {
        int permCS = this.getApplicationContext().checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_COARSE_LOCATION);

        int permFS = this.getApplicationContext().checkCallingOrSelfPermission(
                Manifest.permission.ACCESS_FINE_LOCATION);

        AuthData ad = AuthData.loadCurrent();

        // The beacon service starts only when both coarse and fine location are granted; otherwise
        // only the popup may show.
        if (permCS != PackageManager.PERMISSION_GRANTED || permFS != PackageManager.PERMISSION_GRANTED) {
            // The popup is shown at most once for the stored auth data, and only when the caller
            // allows it.
            if (activationPopup && !ad.getBeaconPopupShown()) {
                ad.markBeaconPopupDisplayed();
                ResultCallback2 call = new ResultCallback2() {
                    @Override
                    public void onResult(String tag, Bundle data) {
                        // Only the positive button acts: it opens the app settings with request
                        // 13, and onActivityResult checks the permissions again.
                        switch (data.getInt("RETURN_STATE")) {
                            case R.id.item_button_pozitive:
                                try {
                                    // bring up this app setting
                                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    Uri uri = Uri.parse("package:" + MainApp.getInstance().getPackageName());
                                    intent.setData(uri);
                                    MainFragmentActivity.this.startActivityForResult(intent, 13);
                                } catch (ActivityNotFoundException e) {
                                    DebugLog.logDebug(TAG, "::startBeaconDetectionService no activity found at this point");
                                }
                                break;

                        }
                    }
                };

                String message = "To Use Beacons please activate the Location services for DuView";
                String title = "Location activation";
                String cancelTitle = "OK";
                String confirmationTitle = "Cancel";

                showConfirmDialog(message, title, cancelTitle, confirmationTitle, call);
            }

        } else {

            startService(new Intent(this, BeaconDetectorService.class));
        }
    }

    /**
     * Keeps the essential model data before the app data is deleted, so that order must stay.
     */
    public void performPlatformStatus() {
        if(debugEnabled) {
            DebugLog.logDebugValue(TAG, this, "performPlatformStatus");
        }

        MvpObject2.preserveEssential();
        MainApp.getInstance().deleteAppData();
    }

    /**
     * Turns the app into an anonymous session and finishes auth. It wipes app data first, then
     * clears and re-saves the auth preferences before channels reload.
     */
    public void skipLogin() {
        DebugLog.logDebug(TAG, "::skipLogin");

        AuthData authData = AuthData.loadCurrent();

        performPlatformStatus();

        ParentalControl.getInstance().destroy();

        // The session and stored credentials are cleared before the anonymous flag is set and
        // saved, so the saved state holds only the anonymous user.
        authData.resetSession();
        authData.clearAuthPreferences();
        authData.setAnonymous(true);
        authData.setDirty(false);
        authData.publish();
        authData.saveToPreferences();
        authData.loadFromPreferences();
        // Set after the save and reload, on the loaded data.
        authData.setFavoritesEnabled(false);

        AnalyticsProfiler.PROFILER.onLoginSkipped();
        onAuthFinished();

        SessionManager.INSTANCE.reloadChannels();
        // Tags this device as anonymous with the push service.
        OneSignal.sendTag("Anonymous", "true");
    }
}
