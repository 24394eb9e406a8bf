/*
 * Builds the tab bar from AuthData and turns tab selection into fragment navigation. Tabs are
 * added in a fixed order: du labs only when 360 is active, then free view, watch now, my stuff and
 * settings. Every visible index therefore shifts down by one when 360 is inactive, and
 * getSelectedTitle, getTabIconRes and TabFragmentFactory all rely on that shift. Selections reach
 * onTabSelected, which asks TabFragmentFactory for the fragment and hands it to the Navigator;
 * programmatic selects set suppressCallback and secondaryTabIndex first. The TabLayout and
 * Navigator are held weakly, so later uses check the referenced object for null.
 */
package com.solvodor.duview.uirevamp;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvodor.duview.R;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.utils.DebugLog;

import java.lang.ref.WeakReference;

/**
 * Sets up the main tabs menu and the drawable state of its tabs.
 *
 */
public class MainTabsMenu extends TabTintHelper implements TabLayout.OnTabSelectedListener {

    private WeakReference<TabLayout> layoutRef;
    private WeakReference<Navigator> navigatorRef;
    /**
     * Secondary tab index for the next navigation; a programmatic select sets it and onTabSelected
     * resets it to 0 after use, so a user tap always opens the first secondary tab.
     */
    private int secondaryTabIndex = 0;

    /**
     * One listener is shared by the tab bar and every tab view, and onTabSelected resets it to
     * cancel any pending long press.
     */
    private MainTabsTouchListener touchListener = new MainTabsTouchListener();

    public MainTabsMenu(TabLayout tabLayout) {
        super(tabLayout);
        layoutRef = new WeakReference<>(tabLayout);
        populateTabs();
        tabLayout.addOnTabSelectedListener(this);

    }

    public int getSelectedPosition() {
        TabLayout tabs = layoutRef.get();
        // Gives -1 when the layout is gone, the same value TabLayout reports when no tab is
        // selected.
        return tabs != null ? tabs.getSelectedTabPosition() : -1;
    }

    public String getSelectedTitle() {
        TabLayout tabs = layoutRef.get();
        if (tabs != null) {
            Resources resources = tabs.getContext().getResources();
            int position = tabs.getSelectedTabPosition();
            boolean is360Active = AuthData.loadCurrent().loadIs360Active();
            // Maps the visible index onto the five-slot order used with 360 active. For example,
            // with 360 inactive, position 0 becomes 1 and returns free_view. A negative position
            // matches no case and falls through to the empty string.
            int passive = is360Active ? 0 : 1;
            switch (position < 0 ? position : position + passive) {
                case 0:
                    return resources.getString(R.string.du_labs);
                case 1:
                    return resources.getString(R.string.free_view);
                case 2:
                    return resources.getString(R.string.watch_now);
                case 3:
                    return resources.getString(R.string.my_stuff);
                case 4:
                    return resources.getString(R.string.settings);
            }
        }
        return "";
    }

    /**
     * navigateToTab reads navigatorRef directly, so this must run before any selection that
     * navigates.
     */
    public void setNavigator(Navigator navigator) {
        navigatorRef = new WeakReference<>(navigator);
    }

    /**
     * Rebuilds the tabs from scratch, so a change in the 360 state changes the tab count and
     * order.
     */
    private void clearTabs() {
        TabLayout tabs = layoutRef.get();
        if (tabs != null) {
            tabs.removeAllTabs();
            populateTabs();
        }
    }

    /**
     * Passing false sets the suppress flag, so the chosen tab is highlighted without navigating.
     */
    public void resetAndSelect(int position) {
        clearTabs();
        selectTab(position, false);
    }

    /**
     * Each tab view is tagged with its visible index, and each counter is set right after its tab
     * is added, since setTabCounter finds the tab by position. Tabs are added unselected, so
     * building them fires no selection callback.
     */
    public void populateTabs() {
        TabLayout tabLayout = layoutRef.get();
        AuthData authData = AuthData.loadCurrent();
        if (tabLayout != null) {
            Resources res = tabLayout.getContext().getResources();

            boolean is360Active = AuthData.loadCurrent().loadIs360Active();
            int passive = is360Active ? 0 : 1;
            if (is360Active) {
                // Only for du labs operated users
                TabLayout.Tab labs_tab = tabLayout.newTab();
                labs_tab.setCustomView(createTabView(tabLayout.getContext(), getTabIconRes(0), R.string.du_labs, 0));
                tabLayout.addTab(labs_tab, false);
            }

            TabLayout.Tab vod_tab = tabLayout.newTab();
            vod_tab.setCustomView(createTabView(tabLayout.getContext(), getTabIconRes(1 - passive), R.string.free_view, 1 - passive));
            tabLayout.addTab(vod_tab, false);
            // Free view shows the favourite count and watch now the watch-history count;
            // onTabSelected refreshes both.
            setTabCounter(authData.getFavoriteItems().size(), 1 - passive);
            TabLayout.Tab tv_tab = tabLayout.newTab();
            tv_tab.setCustomView(createTabView(tabLayout.getContext(), getTabIconRes(2 - passive), R.string.watch_now, 2 - passive));
            tabLayout.addTab(tv_tab, false);
            setTabCounter(authData.getWatchHistory().size(), 2 - passive);
            TabLayout.Tab my_stuff_tab = tabLayout.newTab();
            my_stuff_tab.setCustomView(createTabView(tabLayout.getContext(), getTabIconRes(3 - passive), R.string.my_stuff, 3 - passive));
            tabLayout.addTab(my_stuff_tab, false);
            TabLayout.Tab settings_tab = tabLayout.newTab();
            settings_tab.setCustomView(createTabView(tabLayout.getContext(), getTabIconRes(4 - passive), R.string.settings, 4 - passive));
            tabLayout.addTab(settings_tab, false);
            tabLayout.setOnTouchListener(touchListener);
        }

    }

    /**
     * Takes the visible index; with 360 inactive the table starts at free view, and any index
     * outside the table returns 0.
     */
    private int getTabIconRes(int tabPosition) {
        int ret = 0;
        boolean is360Active = AuthData.loadCurrent().loadIs360Active();
        if (is360Active) {
            switch (tabPosition) {
                case 0:
                    ret = R.drawable.b_du_labs360;
                    break;
                case 1:
                    ret = R.drawable.b_free_view;
                    break;
                case 2:
                    ret = R.drawable.b_watch_tv;
                    break;
                case 3:
                    ret = R.drawable.b_my_stuff;
                    break;
                case 4:
                    ret = R.drawable.b_settings;
            }
        } else {  // 360 is Inactive
            switch (tabPosition) {
                case 0:
                    ret = R.drawable.b_free_view;
                    break;
                case 1:
                    ret = R.drawable.b_watch_tv;
                    break;
                case 2:
                    ret = R.drawable.b_my_stuff;
                    break;
                case 3:
                    ret = R.drawable.b_settings;
                    break;
            }
        }
        return ret;
    }

    /**
     * Inflates one tab view with its icon tinted and its title coloured as unselected; the tag is
     * the visible index from populateTabs, and the shared touch listener reads it.
     */
    public View createTabView(Context context, int iconRes, int textRes, Object tag) {
        View v = LayoutInflater.from(context).inflate(R.layout.menu_custom_view, null, false);

        ViewHelper vh = new ViewHelper(v);
        ImageView iconView = vh.findView(R.id.menu_icon);
        iconView.setImageResource(iconRes);
        tintDrawable(iconView.getDrawable(), false);

        TextView textView = vh.findView(R.id.menu_title);
        textView.setText(textRes);
        textView.setTextColor(unselectedColor);

        v.setTag(tag);
        v.setOnTouchListener(touchListener);
        return v;
    }

    /**
     * Set by selectTabWithSecondary to the inverse of its argument, and cleared by onTabSelected
     * after each selection.
     */
    private boolean suppressCallback = false;
    /**
     * True only while selectTabWithSecondary runs, so onTabReselected acts only on reselects
     * raised by that call.
     */
    private boolean selectingProgrammatically = false;
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        DebugLog.logDebug("MainTabsMenu", "::onTabSelected start ");
        try {
            // A pending widget refresh skips navigation for this selection; the flag is cleared at
            // the end of the method.
            if (!suppressCallback) {
                if (!AuthData.loadCurrent().getWidgetRefresh()) {
                    navigateToTab(tab, secondaryTabIndex);
                }
                secondaryTabIndex = 0;
            }

            suppressCallback = false;
            updateTabColor(true, tab);
            if (touchListener != null)
                touchListener.reset();
            DebugLog.logDebug("MainTabsMenu", "::onTabSelected end ");
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }

        // Counters are recomputed on every selection, with positions shifted the same way as in
        // populateTabs.
        AuthData authData = AuthData.loadCurrent();
        boolean is360Active = authData.loadIs360Active();
        int passive = is360Active ? 0 : 1;
        setTabCounter(authData.getFavoriteItems().size(), 1 - passive);
        setTabCounter(authData.getWatchHistory().size(), 2 - passive);
        AuthData.loadCurrent().setWidgetRefresh(false);
    }

    public void navigateToTab(TabLayout.Tab tab, int secondaryTabIndex) {
        final Navigator navigator = navigatorRef.get();
        if (navigator != null) {
            Bundle args = new Bundle();
            args.putInt("SECONDARY_TAB", secondaryTabIndex);
            // The fragment and its tag both come from the visible position, so both follow the
            // same 360 shift.
            MvpFragment tabFragment = TabFragmentFactory.createTabFragment(tab.getPosition(), args);
            navigator.navigate(tabFragment, TabFragmentFactory.getTabTag(tab.getPosition()));
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        updateTabColor(false, tab);
        AuthData authData = AuthData.loadCurrent();
        // When AuthData is marked dirty, leaving a tab resets the last query and parental level
        // once, then clears the flag.
        if(authData.getDirty()) {
            authData.setLastQuery("");
            authData.setParentalLevel(0);
            authData.setDirty(false);
        }
    }

    /**
     * Reselect events are only handled for programmatically selected tabs, hence the
     * selectingProgrammatically flag.
     */
    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        if (selectingProgrammatically) {
            onTabSelected(tab);
        }
    }


    public void setVisibility(int visibility) {
        ViewGroup group = layoutRef.get();
        if (group != null) {
            group.setVisibility(visibility);
        }
    }

    /**
     * Selects by visible position and ignores -1 and positions with no tab. Because the field
     * takes the inverse, passing false makes onTabSelected skip navigation, while true navigates
     * with the given secondary index. If the tab is already selected, TabLayout raises a reselect,
     * which onTabReselected forwards while selectingProgrammatically is set.
     */
    public void selectTabWithSecondary(int position, boolean suppressCallback, int secondaryTabIndex) {

        selectingProgrammatically = true;
        if (position != -1) {
            TabLayout layout = layoutRef.get();
            if (layout != null) {
                TabLayout.Tab tab = layout.getTabAt(position);
                if (tab != null) {
                    this.suppressCallback = !suppressCallback;
                    this.secondaryTabIndex = secondaryTabIndex;
                    tab.select();
                }
            }
        }

        selectingProgrammatically = false;
    }

    public void selectTab(int position, boolean suppressCallback){
        selectTabWithSecondary(position, suppressCallback, 0);
    }

    /**
     * Anonymous users land on free view and others on my stuff; the 360 state decides whether that
     * is index 1 or 0, or 3 or 2. Passing false only highlights the tab, without navigation.
     */
    public void selectDefaultTab() {
        if (AuthData.loadCurrent().getAnonymous()) {
            selectTab(AuthData.loadCurrent().loadIs360Active() ? 1 : 0, false);
        } else {
            selectTab(AuthData.loadCurrent().loadIs360Active() ? 3 : 2, false);
        }
    }

    public void bringToFront() {
        TabLayout tabLayout = layoutRef.get();
        if (tabLayout != null) {
            tabLayout.bringToFront();
        }
    }

    private void updateTabColor(boolean selected, TabLayout.Tab tab) {
        View tabView = tab.getCustomView();
        if (tabView != null) {
            TextView titleView = (TextView) tabView.findViewById(R.id.menu_title);
            titleView.setTextColor(selected ? selectedColor : unselectedColor);

            ImageView iconView = (ImageView) tabView.findViewById(R.id.menu_icon);
            tintDrawable(iconView.getDrawable(), selected);
        }

    }

    /**
     * Hides the badge for zero or negative counts and caps the shown number at 999, so 1500 shows
     * as 999.
     */
    public void setTabCounter(int count, int position) {
        TabLayout tabLayout = layoutRef.get();
        if (tabLayout != null) {
            TabLayout.Tab tab = tabLayout.getTabAt(position);
            if (tab != null) {
                View tabView = tab.getCustomView();
                if (tabView != null) {
                    TextView countView = tabView.findViewById(R.id.menu_counters);
                    if (count <= 0) {
                        countView.setVisibility(View.INVISIBLE);
                    } else {
                        countView.setVisibility(View.VISIBLE);
                        if (count > 999) {
                            count = 999;
                        }
                        countView.setText(String.valueOf(count));
                    }
                }
            }
        }
    }

    public static interface Navigator {

        void navigate(MvpFragment tabFragment, String tag);
    }
}
