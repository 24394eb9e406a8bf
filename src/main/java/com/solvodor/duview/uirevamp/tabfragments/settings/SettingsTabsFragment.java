/*
 * Shows one of three settings pages at a time in R.id.page, built by SettingsTabsPagerAdapter and
 * swapped by hand in setActiveTab rather than through a ViewPager. The inherited secondaryTab
 * holds the selection: onCreateView restores it only from the saved bundle, and setActiveTab moves
 * it after the new page is in place. onPause and onSaveInstanceState write it to getState(), and
 * onResult and onOptionsItemSelected use it to reach the visible page. Titles are shown from
 * getTabTitle in setActiveTab and again by getItem when the adapter builds a page.
 */
package com.solvodor.duview.uirevamp.tabfragments.settings;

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
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.NotificationFragment;
import com.solvodor.duview.ui.common.ResultCallback2;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.CachingFragmentPagerAdapter;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.uirevamp.tabfragments.settings.callbacks.ParentalPinFragment;
import com.solvodor.duview.uirevamp.tabfragments.settings.callbacks.ShareAndInfoFragment;

/**
 * Three pages: 0 parental control (ParentalPinFragment), 1 information (ShareAndInfoFragment) and
 * 2 notifications. getTabIcon, getTabTitle and the adapter's getItem(int) must keep this numbering.
 */
public class SettingsTabsFragment extends SettingsFragment implements ResultCallback2 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflateContent(R.layout.simple_frame_layout, container, inflater);
        getNavigator().clearBackStack();
        // A new adapter replaces the inherited one on every view creation, and all later methods
        // depend on it.
        adapter = new SettingsTabsPagerAdapter(getChildFragmentManager());
        // Only a saved bundle restores the selection, and a bundle without the key gives 0. A
        // fresh view keeps whatever secondaryTab already holds.
        if (savedInstanceState != null) {
            secondaryTab = savedInstanceState.getInt("SECONDARY_TAB", 0);
        }
        ((MainActivity) getActivity()).showContentView();

        return view;
    }


    @Override
    public int getTabCount() {
        return 3;
    }

    @Override
    public int getTabIcon(int position) {
        int resource = 0;

        // With secondaryTab 0, position 0 gets w_parental_control and positions 1 and 2 get their
        // b_ drawables. Positions outside 0 to 2 return 0.
        int selected = secondaryTab;
        switch (position) {
            case 1: {
                resource = position == selected ? R.drawable.w_information :
                        R.drawable.b_information;
                break;
            }
            case 0: {
                resource = position == selected ? R.drawable.w_parental_control :
                        R.drawable.b_parental_control;
                break;
            }
            case 2: {
                resource = position == selected ? R.drawable.w_notifications :
                        R.drawable.b_notifications;
                break;
            }
        }

        return resource;
    }

    @Override
    public String getTabTitle(int position) {
        String title = "";

        switch (position) {
            case 0:
                // Titles are read from resources on each call, except the notifications title,
                // which is MyStuffFragment2's class-level constant. Out-of-range positions give an
                // empty string.
                title = MainApp.getAppResources().getString(R.string.parental_setting_title);
                break;
            case 1:
                title = MainApp.getAppResources().getString(R.string.information);
                break;
            case 2:
                title = MyStuffFragment2.NOTIFICATION_TITLE;
                break;
        }

        return title;
    }

    @Override
    public void setActiveTab(int position) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {

            // The title is computed and shown before the page swap, and only when details are not
            // maximized. Without an activity nothing happens at all.
            String title = getTabTitle(position);
            if (!activity.getLifecycleHelper().hasMaximizedDetails()) {
                getNavigator().showMessage(title);
            }
            int index = secondaryTab;
            MvpFragment fragment = adapter.getFragment(index);
            if (fragment != null) {
                // The outgoing page is the one at the old secondaryTab, removed only if the
                // adapter built it. commitAllowingStateLoss lets this run after state has been
                // saved.
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                adapter.destroyItem((ViewGroup) getContentHolder().findView(R.id.page), secondaryTab,
                        fragment);
            }

            adapter.instantiateItem((ViewGroup) getContentHolder().findView(R.id.page), position);
            // Failures from finishUpdate() are logged and swallowed, and the selection still moves.
            try {
                adapter.finishUpdate((ViewGroup) getContentHolder().findView(R.id.page));
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }


            // Updated last, so if instantiateItem throws the old index stays.
            secondaryTab = position;
        }
    }

    @Override
    public int getSelectedIndex() {
        // Reads what onPause or onSaveInstanceState last stored in getState(), not the live field.
        // A missing key gives 0, and the conditional returns the value unchanged.
        int selectedTab = getState().getInt("SECONDARY_TAB");
        return selectedTab == 0 ? 0 : selectedTab;
    }

    @Override
    public ViewPager getWindowInsets() {
        return null;
    }

    @Override
    public void onResult(String requestKey, Bundle result) {
        super.onResult(requestKey, result);

        // The base class handles the result first, then the visible page gets it if the adapter
        // has built it.
        MvpFragment fragment = adapter.getFragment(secondaryTab);
        if (fragment != null) {
            fragment.onResult(requestKey, result);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        getState().putInt("SECONDARY_TAB", secondaryTab);
        getState().putParcelable("ADAPTER_DATA", adapter.saveState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        if (savedInstanceState != null) {
            try {
                // A failed restore is logged, and the view continues without the adapter state.
                adapter.restoreState(savedInstanceState.getParcelable("ADAPTER_DATA"), null);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public void onPause() {
        // The selection is persisted before super, so the next onCreateView() can read it back.
        getState().putInt("SECONDARY_TAB", secondaryTab);
        super.onPause();
    }

    public void refreshInformationPage(){
        // Index 2 is the notifications page in this adapter, so the cast matches getItem. If that
        // page has not been built, nothing is reloaded.
        MvpFragment fragment = adapter.getFragment(2);
        if (fragment != null) {
            ((NotificationFragment) fragment).reloadNotifications();
        }
    }

    public class SettingsTabsPagerAdapter extends CachingFragmentPagerAdapter {

        public SettingsTabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Out-of-range positions yield an empty plain Fragment with an empty title.
            Fragment fragment = new Fragment();
            String title = "";

            switch (position) {
                case 0:
                    fragment = new ParentalPinFragment();
                    title = MainApp.getAppResources().getString(R.string.parental_setting_title);
                    break;
                case 1:
                    fragment = new ShareAndInfoFragment();
                    title = MainApp.getAppResources().getString(R.string.information);
                    break;
                case 2:
                    fragment = new NotificationFragment();
                    title = MyStuffFragment2.NOTIFICATION_TITLE;
                    break;
            }
            // Each page gets its title under "title" through setArguments(args). Building a page also posts
            // that title through showMessage.
            Bundle args = new Bundle();
            args.putString("title", title);
            fragment.setArguments(args);
            getNavigator().showMessage(title);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only defers to the base adapter and, unlike MyStuffPagerAdapter, logs nothing.
            super.destroyItem(container, position, object);

        }

        @Override
        public int getCount() {
            // Tied to getTabCount, so the adapter and the tab bar agree on three pages.
            return getTabCount();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = secondaryTab;
        // Forwards every menu item to the visible page, ignores its return value and returns the
        // base class result.
        MvpFragment fragment = adapter.getFragment(index);
        if (fragment != null) {
            fragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }
}
