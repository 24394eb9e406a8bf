package com.solvodor.duview.uirevamp;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.analytics.ContentListManager;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.app.MainFragmentActivity;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.NotificationItem;
import com.solvodor.duview.task.ImageCache;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.DeepLinkRouter;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.common.PlayerViewPagerMinHelper;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.uirevamp.tabfragments.settings.InformationSettingsFragment;
import com.solvodor.duview.uirevamp.tabfragments.settings.SettingsTabsFragment;
import com.solvodor.duview.utils.ActivityState;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.DeviceInfo;

import java.io.File;

/**
 * The launcher and main activity: the start-up flow of {@link MainFragmentActivity} (start page,
 * device registration, beacon permission, watch service, double back to exit) with the tabbed
 * screen on top of it. The main tabs ({@link MainTabsMenu}) put each tab's fragment into
 * R.id.content_frame, the secondary tabs of that fragment show in the tool bar, and the
 * {@link DetailsController} runs the two details slots over the content.
 */
public class MainActivity extends MainFragmentActivity implements MainTabsMenu.Navigator,
        ContentListManager.ChangeListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    private static MainActivity instance;

    /** Told when the activity's search view is ready (the search page waits for it). */
    public interface MainActivityCallback {
        void onActivityAttached(MainActivity activity);

        void onSearchReset();
    }

    /** Set by the app component (MainActivityHelper): whether the device is online. */
    ActivityState networkMonitor;

    private MainTabsMenu mainTabs;
    private TabLayoutPagerBinder secondaryTabs;
    private Toolbar toolbar;
    private TextView pageNumberView;
    private SearchView searchView;
    private MainActivityCallback callback;
    private String pageTitle = "";
    private boolean visible;
    /** The tool bar's menu items (R.menu.main_menu) that the pages show: id to shown. */
    private final SparseBooleanArray shownItems = new SparseBooleanArray();
    private boolean filterActive;
    private boolean favoritesActive;
    private ResultCallback2 pageCallback;
    private String pageCallbackTag = "";
    /** A page opened over its caller (openFragment, startActivityWithCallback): its name until it attaches, then it. */
    private String closingPageTag = "";
    private Fragment closingPage;
    private String callerTag = "";
    /** What the page that closed left for its caller: its name and state. */
    private String resultName;
    private Bundle result;

    public static MainActivity getInstance() {
        return instance;
    }

    @Override
    protected int getContentLayout() {
        return R.layout.activity_main;
    }

    @Override
    public void onCreate(Bundle bundle) {
        instance = this;
        detailsController = new DetailsController(this);
        PlayerViewPagerMinHelper.initDimens(getResources());
        DeepLinkRouter.INSTANCE.setActivity(this);
        MainApp.requireAppComponent().inject(this);
        super.onCreate(bundle);
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new PageClosing(), false);
        toolbar = findViewById(R.id.main_toolbar);
        if (toolbar == null) {
            // onCreate stopped early for the forced portrait switch; the recreated activity builds the screen
            return;
        }
        setSupportActionBar(toolbar);
        pageNumberView = findViewById(R.id.toolbar_page_number);
        findViewById(R.id.toolbar_back).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.toolbar_close).setOnClickListener(v -> onBackPressed());
        searchView = findViewById(R.id.toolbar_search_view);
        secondaryTabs = new TabLayoutPagerBinder((TabLayout) findViewById(R.id.secondary_tabs));
        mainTabs = new MainTabsMenu((TabLayout) findViewById(R.id.main_tabs));
        mainTabs.setNavigator(this);
        // A page put onto the fragment manager's back stack (addFragment) or back from it: the secondary tabs are its.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getFragment() != null) {
                secondaryTabs.setPager(getFragment());
            }
        });
        showMessage("");
        if (networkMonitor != null) {
            networkMonitor.addListener(state -> {
                if (!state.isActive()) {
                    showToast(getString(R.string.internet_no_connection));
                }
            });
        }
        if (callback != null) {
            callback.onActivityAttached(this);
        }
    }

    @Override
    protected void onResume() {
        visible = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The start page when no page is shown yet, or when a remembered start shows the sign-in page while the device
     * registers: the default tab (VOD when anonymous, else My Stuff). It opens after the pages already posted, so a
     * sign-in page still on its way doesn't cover it.
     */
    @Override
    public void onAuthFinished() {
        mainHandler.post(() -> {
            Fragment page = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if (mainTabs != null && (page == null || page instanceof AuthFragment)) {
                openDefaultTab();
            }
        });
    }

    /** Tabs for the current user, at the default tab (VOD when anonymous, else My Stuff), which opens. */
    private void openDefaultTab() {
        mainTabs.resetAndSelect(-1);
        mainTabs.selectDefaultTab();
        openSelectedTab();
    }

    private void openSelectedTab() {
        TabLayout.Tab tab = ((TabLayout) findViewById(R.id.main_tabs)).getTabAt(mainTabs.getSelectedPosition());
        if (tab != null) {
            mainTabs.navigateToTab(tab, 0);
        }
    }

    /** MainTabsMenu.Navigator: shows a tab's fragment and binds its secondary tabs. */
    @Override
    public void navigate(MvpFragment tabFragment, String tag) {
        if (!isActivityOn() || tabFragment == null) {
            return;
        }
        detailsController.clearDetailsPages();
        clearBackStack();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, tabFragment, tag).commitAllowingStateLoss();
        secondaryTabs.setPager(tabFragment);
        showContentView();
    }

    /** New VOD or live items since the last visit: the count shows on the Free View or Watch Now tab. */
    @Override
    public void onListChanged(int count, boolean isVodList) {
        int passive = AuthData.loadCurrent().loadIs360Active() ? 0 : 1;
        mainHandler.post(() -> mainTabs.setTabCounter(count, (isVodList ? 1 : 2) - passive));
    }

    /** Back from the first page opened over a tab: the tab again. */
    @Override
    protected void onFallback() {
        openSelectedTab();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items of the pages' own menus keep the visibility their page gives them.
            item.setVisible(shownItems.get(item.getItemId(), item.isVisible()));
        }
        menu.findItem(R.id.grid_default_tv_filter).setTitle(filterActive ? R.string.toolbar_filter_on : R.string.toolbar_filter);
        menu.findItem(R.id.grid_default_favorites).setTitle(favoritesActive ? R.string.toolbar_favorites_on : R.string.toolbar_favorites);
        return true;
    }

    /**
     * A tool-bar item goes to the pages shown (the content's and the details' fragments); a tab hands it on to its
     * own page. It is handled here, so no page (nor a page's own menu) hears it twice.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!super.onOptionsItemSelected(item)) {
            dispatchToPages(getSupportFragmentManager(), item);
        }
        return true;
    }

    private static void dispatchToPages(FragmentManager manager, MenuItem item) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment != null && fragment.isVisible() && fragment.onOptionsItemSelected(item)) {
                return;
            }
        }
    }

    private void showItem(int id, boolean shown) {
        shownItems.put(id, shown);
        supportInvalidateOptionsMenu();
    }

    public DetailsController getLifecycleHelper() {
        return detailsController;
    }

    @Override
    public MainTabsMenu getController() {
        return mainTabs;
    }

    /** Brings the main tabs back over the content (details pages cover them while they move). */
    public void resetMainTabs() {
        mainTabs.setVisibility(View.VISIBLE);
        mainTabs.bringToFront();
    }

    /** The tabs again for the user's state (signed in or not, the 360 tab), at the same tab, which stays. */
    public void refreshMenu() {
        mainTabs.resetAndSelect(mainTabs.getSelectedPosition());
    }

    /** Scrolls the secondary tab strip to the given offset (0: its start). */
    public void setTabPosition(int position) {
        findViewById(R.id.secondary_tabs).scrollTo(position, 0);
    }

    public void openUserTab(String tag) {
        mainTabs.selectTab(AuthData.loadCurrent().loadIs360Active() ? 3 : 2, true);
    }

    public void switchToVod() {
        mainTabs.selectTab(AuthData.loadCurrent().loadIs360Active() ? 1 : 0, true);
    }

    /** The session ended on the server: the user goes on anonymously, at the VOD tab. */
    public void switchToAnonymous() {
        resetSession(AuthData.loadCurrent());
        switchToVod();
    }

    public void resetSession(AuthData authData) {
        performLogOut(authData);
        skipLogin();
    }

    public void finishLogin() {
        detailsController.clearDetailsPages();
        openDefaultTab();
    }

    /** The player came back asking for memory: the images are dropped and the screen is built again. */
    public void resetApp() {
        ImageCache.clearCache();
        recreate();
    }

    /** AppNavigator: a request ended (or failed), so the loading dialog goes. */
    @Override
    public void restart() {
        hideLoadingDialog();
    }

    /** AppNavigator: a request starts (a log in, a PIN check), under the loading dialog. */
    @Override
    public void dismiss() {
        showLoadingDialog();
    }

    @Override
    public void trackScreen(String screen) {
        AnalyticsProfiler.PROFILER.trackScreenView(screen);
    }

    /** Empties the image cache and the cached feed files. */
    public void clearAppCache() {
        ImageCache.clearCache();
        File[] files = new File(DeviceInfo.getInstance().getCacheDirectory()).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /**
     * A notification arrived (from any thread): it is kept for a later tap, announced unless the
     * user opened it, and the information page refreshes when it shows.
     */
    public void updateDetailsAndSettings(String data, boolean fromOpen) {
        mainHandler.post(() -> {
            currentNotification = new NotificationItem(data);
            if (!fromOpen) {
                setPreference(currentNotification.getAlert(), true);
            }
            MvpFragment fragment = getFragment();
            if (fragment instanceof InformationSettingsFragment) {
                ((InformationSettingsFragment) fragment).refreshInformationPage();
            } else if (fragment instanceof SettingsTabsFragment) {
                ((SettingsTabsFragment) fragment).refreshInformationPage();
            }
        });
    }

    public void clearDetails() {
        detailsController.clearDetailsPages();
    }

    public void restoreHelperState(Bundle args) {
        detailsController.openDetailsOfType(args, 0);
    }

    /** Opens the page as startActivityAnimated does; the callback becomes the page's result listener as it attaches. */
    @Override
    public void startActivityWithCallback(Class pageClass, String pageName, Bundle args, ResultCallback2 callback) {
        pageCallback = callback;
        pageCallbackTag = pageName;
        openFragment(pageClass, pageName, args, true);
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (pageCallback != null && fragment instanceof MvpFragment && pageCallbackTag.equals(fragment.getTag())) {
            ((MvpFragment) fragment).setListener(pageCallback);
            pageCallback = null;
        }
        if (closingPageTag.equals(fragment.getTag())) {
            closingPage = fragment;
            closingPageTag = "";
        }
    }

    /** Opens a page for the one shown, its caller, to which it goes back when it closes itself. */
    public void openFragment(Class pageClass, String pageName, Bundle args, Boolean addToBackStack) {
        closingPageTag = pageName;
        callerTag = getCurrentFragmentTag();
        result = null;
        startActivityAnimated(pageClass, pageName, args == null ? new Bundle() : args,
                addToBackStack == null || addToBackStack);
    }

    public void addFragment(MvpFragment fragment, String tag, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * A page opened over its caller that closes itself (dismiss, which only removes it) goes back to the caller, as
     * the tool bar's close does; the caller, shown again, gets the page's result when the page has no listener.
     */
    private class PageClosing extends FragmentManager.FragmentLifecycleCallbacks {
        @Override
        public void onFragmentDetached(FragmentManager manager, Fragment fragment) {
            if (fragment != closingPage) {
                return;
            }
            closingPage = null;
            MvpFragment page = (MvpFragment) fragment;
            String pageName = page.getTag();
            if (page.isRemoving()) {
                mainHandler.post(() -> {
                    if (isActivityOn() && getFragment() == null) {
                        resultName = pageName;
                        result = page.isListenerUnset() ? page.getState() : null;
                        onBackPressed();
                    }
                });
            }
        }

        @Override
        public void onFragmentViewCreated(FragmentManager manager, Fragment fragment, View view, Bundle savedState) {
            if (result != null && fragment.getId() == R.id.content_frame) {
                Bundle pageResult = result;
                result = null;
                if (callerTag.equals(fragment.getTag())) {
                    ((MvpFragment) fragment).onResult(resultName, pageResult);
                }
            }
        }
    }

    public String getCurrentFragmentTag() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        return fragment == null || fragment.getTag() == null ? "" : fragment.getTag();
    }

    public FragmentManager getFragmentManagerCompat() {
        return getSupportFragmentManager();
    }

    public void dismissDialogs() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            // The pages are DialogFragments too (MvpFragment); only those shown as dialogs go.
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getShowsDialog()) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
    }

    public boolean hasOpenDialog() {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getShowsDialog() && fragment.isAdded()) {
                return true;
            }
        }
        return false;
    }

    public boolean isActivityVisible() {
        return visible;
    }

    // The content, the tabs and the tool bar

    public void showContentView() {
        setViewVisible(R.id.content_frame, true);
    }

    public void hideContentView() {
        setViewVisible(R.id.content_frame, false);
    }

    public void setMainLayoutVisible(Boolean isVisible) {
        setViewVisible(R.id.main_layout, isVisible);
    }

    public void restoreMainLayout() {
        setMainLayoutVisible(true);
        showContentView();
        showTabs(true);
        showToolbar(true);
    }

    public void restoreUi() {
        restoreMainLayout();
        resetToolbar();
    }

    /** AppNavigator: the tool bar's action bar has no hide-on-scroll (it throws), so only the show/hide animation follows. */
    @Override
    public void setHidden(boolean mode) {
        getSupportActionBar().setShowHideAnimationEnabled(mode);
    }

    public void setSecondaryTabsVisible(boolean isVisible) {
        secondaryTabs.setContainerVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void showTabs(boolean show) {
        mainTabs.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setBottomNavigationVisibility(int visibility) {
        mainTabs.setVisibility(visibility);
    }

    public void showToolbar(boolean show) {
        setViewVisible(R.id.main_toolbar, show);
    }

    public void setToolbarVisibility(int visibility) {
        showToolbar(visibility == View.VISIBLE);
    }

    /** The tool bar as a tab shows it: the title, no buttons. */
    public void resetToolbar() {
        for (int id : new int[]{R.id.toolbar_back, R.id.toolbar_close, R.id.toolbar_page_number,
                R.id.toolbar_search_view, R.id.toolbar_remote}) {
            setViewVisible(id, false);
        }
        shownItems.clear();
        supportInvalidateOptionsMenu();
        showToolbar(true);
        setToolbarTitle(mainTabs.getSelectedTitle());
    }

    public void invalidateToolbar() {
        supportInvalidateOptionsMenu();
    }

    /** Mode 0 is the tabs' tool bar; any other mode is a page of its own with a back button. */
    public void setToolbarMode(int mode) {
        showBackButton(mode != 0);
    }

    public void setDetailsMode(boolean detailsMode) {
        showTabs(!detailsMode);
        setSecondaryTabsVisible(!detailsMode);
    }

    public void enterImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        showToolbar(false);
        showTabs(false);
    }

    public void exitImmersiveMode() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        showToolbar(true);
        showTabs(true);
    }

    /** The title in the tool bar ("" shows the logo, "NoTitle" neither); the page title is what shows. */
    @Override
    public void showMessage(String message) {
        pageTitle = "NoTitle".equals(message) ? "" : message;
        super.showMessage(message);
    }

    public void setToolbarTitle(String title) {
        showMessage(title == null ? "" : title);
    }

    public String getPageTitle() {
        return pageTitle;
    }

    public void setHomeAsUpEnabled(boolean enabled) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
    }

    public void setLogoVisible(boolean isVisible) {
        setViewVisible(R.id.app_logo, isVisible);
    }

    public void setToolbarElevation(int elevation) {
        ViewCompat.setElevation((View) findViewById(R.id.main_toolbar).getParent(), elevation);
    }

    public void setTitleEnabled(boolean enabled) {
        setViewVisible(R.id.action_title, enabled);
    }

    public void showBackButton(boolean show) {
        setViewVisible(R.id.toolbar_back, show);
    }

    public void setBackEnabled(boolean enabled) {
        findViewById(R.id.toolbar_back).setEnabled(enabled);
    }

    public void setCloseButtonVisible(boolean isVisible) {
        setViewVisible(R.id.toolbar_close, isVisible);
    }

    public void setSearchVisible(boolean isVisible) {
        showItem(R.id.grid_search, isVisible);
    }

    public void setSearchEnabled(boolean enabled) {
        setViewVisible(R.id.toolbar_search_view, enabled);
        if (!enabled && callback != null) {
            callback.onSearchReset();
        }
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public void setCallback(MainActivityCallback aCallback) {
        callback = aCallback;
        if (searchView != null && callback != null) {
            setSearchEnabled(true);
            callback.onActivityAttached(this);
        }
    }

    public void setTvFilterVisible(boolean isVisible) {
        showItem(R.id.grid_default_tv_filter, isVisible);
    }

    public void setTvFilterIcon(boolean active) {
        // Only a change rebuilds the menu: the VOD page sets the state while its menu is created.
        if (filterActive != active) {
            filterActive = active;
            supportInvalidateOptionsMenu();
        }
    }

    public void setFavoritesIcon(Boolean active) {
        favoritesActive = active != null && active;
        showItem(R.id.grid_default_favorites, true);
    }

    /** The remote label shows while a channel plays on a remote screen. */
    public void setRemoteIconActive(boolean active) {
        setViewVisible(R.id.toolbar_remote, active);
    }

    public void setGoToEnabled(boolean enabled) {
        showItem(R.id.grid_default_go_to, enabled);
    }

    public void setMoodVisible(boolean isVisible) {
        showItem(R.id.mood, isVisible);
    }

    public void setMoreInfoVisible(boolean isVisible) {
        showItem(R.id.grid_more_info, isVisible);
    }

    /** AppNavigator: the lists that can be emptied (bookmarks, reminders, wish list, notifications) show "delete all" while they hold items. */
    @Override
    public void setLoading(Boolean hasItems) {
        showItem(R.id.grid_delete, hasItems != null && hasItems);
    }

    public TextView getPageNumberView() {
        return pageNumberView;
    }

    public void setPageNumberText(String text) {
        pageNumberView.setText(text);
    }

    public void setPageNumberVisible(boolean isVisible) {
        setViewVisible(R.id.toolbar_page_number, isVisible);
    }

    public void setPageNumberClickListener(View.OnClickListener listener) {
        pageNumberView.setOnClickListener(listener);
    }

    /** In channel select mode the page number is the select-all / deselect-all switch. */
    public void setChannelSelectMode(boolean selectMode) {
        setPageNumberVisible(selectMode);
    }

    public void showProgress() {
        showLoadingDialog();
    }

    public void hideProgress() {
        hideLoadingDialog();
    }

    private void setViewVisible(int id, Boolean isVisible) {
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(isVisible != null && isVisible ? View.VISIBLE : View.GONE);
        } else if (DebugLog.debugLogging) {
            DebugLog.logDebug(TAG, "no view for " + id);
        }
    }
}
