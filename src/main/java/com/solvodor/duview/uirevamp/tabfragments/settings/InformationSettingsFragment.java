/*
 * Shows one of two settings pages at a time in R.id.page, building them through
 * SettingsPagerAdapter and swapping them by hand in setActiveTab instead of through a ViewPager.
 * The selection is kept in the inherited secondaryTab, which is written to getState() under
 * SECONDARY_TAB on pause and on state save. onCreateView does not read it back. getTabTitle
 * returns null, so each page instead gets its title from the adapter, which stores it with
 * setState and shows it through the navigator when it builds the page.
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
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.CachingFragmentPagerAdapter;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffFragment2;
import com.solvodor.duview.uirevamp.tabfragments.settings.callbacks.ShareAndInfoFragment;

/**
 * Two pages: 0 information (ShareAndInfoFragment) and 1 notifications. getTabIcon and the
 * adapter's getItem(int) must keep this numbering.
 */
public class InformationSettingsFragment extends SettingsFragment {
    /**
     * Resolved once, at class initialization, from MainApp resources.
     */
    public static final String INFORMATION_TITLE = MainApp.getAppResources().getString(R.string.information);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContent(R.layout.simple_frame_layout, container, inflater);
        getNavigator().clearBackStack();
        // Replaces the inherited adapter each time the view is built. Every later method relies on
        // this having run.
        adapter = new SettingsPagerAdapter(getChildFragmentManager());

        ((MainActivity) getActivity()).showContentView();
        return view;
    }

    @Override
    public int getTabCount() {
        return 2;
    }

    @Override
    public int getTabIcon(int position) {
        int resource = 0;

        // The selected tab gets the w_ drawable and the other tab the b_ one. With secondaryTab 1,
        // position 1 yields w_notifications and position 0 yields b_information. Other positions
        // return 0.
        int selected = secondaryTab;
        switch (position) {
            case 0: {
                resource = position == selected ? R.drawable.w_information :
                        R.drawable.b_information;
                break;
            }
            case 1: {
                resource = position == selected ? R.drawable.w_notifications :
                        R.drawable.b_notifications;
                break;
            }
        }

        return resource;
    }

    @Override
    public String getTabTitle(int position) {
        // Returns null for every position.
        return null;
    }

    @Override
    public void setActiveTab(int position) {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            // Removes the page at the old index if the adapter built it, adds the new one, then
            // updates secondaryTab. Without an activity nothing changes, and no title is shown
            // from here.
            int index = secondaryTab;
            MvpFragment fragment = adapter.getFragment(index);
            if (fragment != null) {
                getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                adapter.destroyItem((ViewGroup) getContentHolder().findView(R.id.page), secondaryTab,
                        fragment);
            }

            adapter.instantiateItem((ViewGroup) getContentHolder().findView(R.id.page), position);
            // A failure in finishUpdate() is logged, and the selection still changes.
            try {
                adapter.finishUpdate((ViewGroup) getContentHolder().findView(R.id.page));
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }

            secondaryTab = position;
        }
    }

    @Override
    public int getSelectedIndex() {
        // Reads the persisted value, not the field, so it matches the last onPause or
        // onSaveInstanceState. A missing key gives 0, and the conditional returns the value
        // unchanged.
        int selectedTab = getState().getInt("SECONDARY_TAB");
        return selectedTab == 0 ? 0 : selectedTab;
    }

    @Override
    public ViewPager getWindowInsets() {
        return null;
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
                // A missing or unreadable adapter state is logged and ignored.
                adapter.restoreState(savedInstanceState.getParcelable("ADAPTER_DATA"), null);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public void onPause() {
        getState().putInt("SECONDARY_TAB", secondaryTab);
        super.onPause();
    }

    public void refreshInformationPage(){
        // Index 1 is the notifications page, so the cast matches getItem. Nothing happens if that
        // page has not been built yet.
        MvpFragment fragment = adapter.getFragment(1);
        if (fragment != null) {
            ((NotificationFragment) fragment).reloadNotifications();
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

    @Override
    public void onResult(String requestKey, Bundle result) {
        super.onResult(requestKey, result);

        // Results go to the base class first, then to the visible page if the adapter has built
        // it.
        MvpFragment fragment = adapter.getFragment(secondaryTab);
        if (fragment != null) {
            fragment.onResult(requestKey, result);
        }
    }

    public class SettingsPagerAdapter extends CachingFragmentPagerAdapter {

        public SettingsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // An out-of-range position yields a plain MvpFragment with an empty title. Position 1
            // reads NOTIFICATION_TITLE, which initializes MyStuffFragment2 and all of its resource
            // titles.
            MvpFragment fragment = new MvpFragment();
            String title = "";

            switch (position) {
                case 0:
                    fragment = new ShareAndInfoFragment();
                    title = INFORMATION_TITLE;
                    break;
                case 1:
                    fragment = new NotificationFragment();
                    title = MyStuffFragment2.NOTIFICATION_TITLE;
                    break;
            }
            Bundle args = new Bundle();
            args.putString("title", title);
            fragment.setState(args);
            // Building a page also shows its title, which is the only way a title reaches the
            // navigator in this fragment.
            getNavigator().showMessage(title);
            return fragment;
        }

        @Override
        public int getCount() {
            return getTabCount();
        }
    }
}
