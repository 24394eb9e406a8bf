/*
 * Shows one of four pages at a time in the R.id.page container of a single frame layout.
 * MyStuffPagerAdapter builds the pages, and setActiveTab swaps them by hand with instantiateItem
 * and finishUpdate instead of through a ViewPager, which is why getWindowInsets returns null.
 * selectedTab is the shared state: onCreateView restores it from the saved bundle or from
 * getState(), and setActiveTab moves it only after the new page is in place. onPause and
 * onSaveInstanceState write it back under SECONDARY_TAB, and onResult and onOptionsItemSelected
 * use it to reach the visible page. onCreateView must run first, because it creates pagerAdapter
 * and the other methods dereference it.
 */
package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.WishListFragment;
import com.solvodor.duview.ui.foryou.ForYouFragment;
import com.solvodor.duview.ui.watchnow.reminders.RemindersFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.CachingFragmentPagerAdapter;
import com.solvodor.duview.utils.DebugLog;

/**
 * Hosts four pages in one container: 0 For You, 1 Reminders, 2 Wishlist, 3 account. getTabIcon,
 * getTabTitle and the adapter's getItem(int) must all keep this same numbering.
 */
public class MyStuffFragment2 extends MyStuffTabFragment {

    /**
     * These titles are resolved once, when the class is initialized, so MainApp resources must be
     * available by then and later resource changes do not reach them. InformationSettingsFragment
     * and SettingsTabsFragment also trigger this initialization when they read NOTIFICATION_TITLE.
     */
    public static final String MY_ACCOUNT_TITLE = MainApp.getAppResources().getString(R.string.my_account);
    public static final String BOOKMARKS_TITLE = MainApp.getAppResources().getString(R.string.bookmarks);
    public static final String REMINDERS_TITLE = MainApp.getAppResources().getString(R.string.reminders);
    public static final String WISHLIST_TITLE = MainApp.getAppResources().getString(R.string.wishlist);
    public static final String NOTIFICATION_TITLE = MainApp.getAppResources().getString(R.string.notification);
    public static final String RECOMMENDED_TITLE = MainApp.getAppResources().getString(R.string.recommended);
    public static final String FOR_YOU_TITLE = MainApp.getAppResources().getString(R.string.for_you);
    public static final String AUTH_TITLE = MainApp.getAppResources().getString(R.string.auth);
    MyStuffPagerAdapter pagerAdapter;

    /**
     * Index of the visible page, 0 to 3. It is the page removed on the next setActiveTab and the
     * page that receives forwarded results and menu items.
     */
    private int selectedTab = 0;

    public static MyStuffFragment2 newInstance() {
        return new MyStuffFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContent(R.layout.simple_frame_layout, container, inflater);
        pagerAdapter = new MyStuffPagerAdapter(getChildFragmentManager());
        // The back stack is cleared each time the view is built, and the cast on the next line
        // requires the host activity to be MainActivity.
        getNavigator().clearBackStack();
        ((MainActivity) getActivity()).showContentView();
        // A saved bundle takes precedence over getState(). Either source falls back to 0 (For You)
        // when SECONDARY_TAB is absent.
        if (savedInstanceState != null) {
            selectedTab = savedInstanceState.getInt("SECONDARY_TAB", 0);
        } else {
            selectedTab = getState().getInt("SECONDARY_TAB", 0);
        }

        return view;
    }

    @Override
    public int getTabCount() {
        return 4;
    }

    @Override
    public int getTabIcon(int position) {
        int resource = 0;

        // The selected tab gets the w_ drawable and every other tab the b_ one. With selectedTab
        // 2, position 2 yields w_wishlist and position 1 yields b_reminder. A position outside 0
        // to 3 returns 0.
        int selected = selectedTab;
        switch (position) {
            case 1: {
                resource = position == selected ? R.drawable.w_reminder :
                        R.drawable.b_reminder;
                break;
            }
            case 2: {
                resource = position == selected ? R.drawable.w_wishlist :
                        R.drawable.b_wishlist;
                break;
            }
            case 0: {
                resource = position == selected ? R.drawable.w_recomended :
                        R.drawable.b_recomended;
                break;
            }
            case 3: {
                resource = position == selected ? R.drawable.w_login :
                        R.drawable.b_login;
                break;
            }
        }

        return resource;
    }

    @Override
    public String getTabTitle(int position) {
        String title = "";

        switch (position) {
            case 1:
                title = REMINDERS_TITLE;
                break;
            case 2:
                title = WISHLIST_TITLE;
                break;
            case 0:
                title = FOR_YOU_TITLE;
                break;
            case 3:
                // Tab 3 is relabelled on each call from the current AuthData: an anonymous session
                // shows AUTH_TITLE and a signed-in one shows MY_ACCOUNT_TITLE. Positions outside 0
                // to 3 return an empty string.
                title = AuthData.loadCurrent().getAnonymous() ? AUTH_TITLE : MY_ACCOUNT_TITLE;
                break;
        }

        return title;
    }

    @Override
    public void setActiveTab(int position) {

        // Without an attached activity the call does nothing, and selectedTab keeps its old value.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {

            int index = selectedTab;
            // The outgoing page is read from selectedTab. Only a page the adapter has already
            // built is handed back, through the adapter's destroyItem, which logs it.
            MvpFragment fragment = pagerAdapter.getFragment(
                    index);
            if (fragment != null) {
                // commitAllowingStateLoss lets the removal go through even after the fragment
                // state has been saved.
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                pagerAdapter.destroyItem((ViewGroup) getContentHolder().findView(R.id.page), selectedTab,
                        fragment);
            }

            // The new page is added only after the old one is removed, and selectedTab is updated
            // last. If instantiateItem throws, the old index stays in place.
            pagerAdapter.instantiateItem((ViewGroup) getContentHolder().findView(R.id.page), position);
            // A failure from finishUpdate() is logged and swallowed, and the selection still moves to
            // position.
            try {
                pagerAdapter.finishUpdate((ViewGroup) getContentHolder().findView(R.id.page));
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

            selectedTab = position;
            // The tab title is shown through the navigator only while the details view is not
            // maximized.
            if (!activity.getLifecycleHelper().hasMaximizedDetails()) {
                String title = getTabTitle(position);
                getNavigator().showMessage(title);
            }
        }
    }

    @Override
    public int getSelectedIndex() {
        // Reads the value persisted in getState() rather than the field, so it reports the tab
        // stored by the last onPause or onSaveInstanceState, and 0 before either has run. The
        // conditional returns that value as it is.
        int selectedTab = getState().getInt("SECONDARY_TAB");
        return selectedTab == 0 ? 0 : selectedTab;
    }

    @Override
    public ViewPager getWindowInsets() {
        return null;
    }

    @Override
    public void onResult(String requestKey, Bundle result) {
        // The base class handles the result first. Then the result goes to the visible page, but
        // only if the adapter has already built it.
        super.onResult(requestKey, result);

        MvpFragment fragment = pagerAdapter.getFragment(selectedTab);
        if (fragment != null) {
            fragment.onResult(requestKey, result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The selection is written before super, so the next onCreateView() can read it back from getState().
        getState().putInt("SECONDARY_TAB", selectedTab);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        getState().putInt("SECONDARY_TAB", selectedTab);
        // The adapter state is stored under ADAPTER_DATA, and onViewStateRestored() reads the same key.
        getState().putParcelable("ADAPTER_DATA", pagerAdapter.saveState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            try {
                pagerAdapter.restoreState(savedInstanceState.getParcelable("ADAPTER_DATA"), null);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = selectedTab;
        // The visible page sees every menu item, but its return value is ignored and the result
        // comes from the base class.
        MvpFragment fragment = pagerAdapter.getFragment(index);
        if (fragment != null) {
            fragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    public class MyStuffPagerAdapter extends CachingFragmentPagerAdapter {

        public MyStuffPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Maps positions to pages in the same order as getTabIcon and getTabTitle. A position
            // outside 0 to 3 yields an empty plain Fragment.
            Fragment fragment = new Fragment();
            String title = "";

            switch (position) {

                case 0:
                    fragment = new ForYouFragment();
                    title = FOR_YOU_TITLE;
                    break;
                case 1:
                    fragment = new RemindersFragment();
                    title = REMINDERS_TITLE;
                    break;
                case 2:
                    fragment = new WishListFragment();
                    title = WISHLIST_TITLE;
                    break;
                case 3:
                    fragment = new MyStuffFragment();
                    title = AuthData.loadCurrent().getAnonymous() ? AUTH_TITLE : MY_ACCOUNT_TITLE;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Tied to getTabCount, so the adapter and the tab bar agree on four pages.
            return getTabCount();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Logs each page release, including the ones requested by setActiveTab, before the
            // base adapter handles it.
            DebugLog.logDebug("UserTabFragment", "::destroyItem");
            super.destroyItem(container, position, object);
        }
    }
}
