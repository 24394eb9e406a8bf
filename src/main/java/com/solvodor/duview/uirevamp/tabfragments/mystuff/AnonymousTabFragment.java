/*
 * Shows the My Stuff tab for an anonymous user as a pager whose adapter serves an AuthFragment at
 * position 0, with swiping turned off and the page driven by setActiveTab. The page index is kept
 * in the state object from getState() under "SECONDARY_TAB". It is written in onPause and
 * onSaveInstanceState and read in onResume and getSelectedIndex. The pager field is set only in
 * onCreateView, so getTabIcon checks it for null, while the lifecycle methods rely on the view
 * having been created first.
 */
package com.solvodor.duview.uirevamp.tabfragments.mystuff;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.ui.AuthFragment;
import com.solvodor.duview.ui.NotificationFragment;
import com.solvodor.duview.ui.common.MvpViewPager;
import com.solvodor.duview.uirevamp.MainActivity;

public class AnonymousTabFragment extends MyStuffTabFragment {

    public static AnonymousTabFragment newInstance() {
        return new AnonymousTabFragment();
    }

    MvpViewPager pager;

    public AnonymousTabFragment() {

    }

    /**
     * Builds the pages in the child fragment manager passed from onCreateView. Because getCount()
     * is 1, the pager requests only position 0 (an AuthFragment), though getItem also maps 1 to a
     * NotificationFragment and any other index to a bare Fragment.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // This is the fallback for indexes other than 0 and 1, and it is returned unchanged
            // when the switch matches no case.
            Fragment mystuffTabFragment = new Fragment();

            switch (position) {
                case 0:
                    mystuffTabFragment = new AuthFragment();
                    break;
                case 1:
                    mystuffTabFragment = new NotificationFragment();
                    break;
            }
            return mystuffTabFragment;
        }

        @Override
        public int getCount() {
            return 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflateContent(R.layout.mvp_pager_layout, container, inflater);

        // The navigator's back stack is cleared each time the view is built, before the pager is
        // set up.
        getNavigator().clearBackStack();

        pager = (MvpViewPager)getContentHolder().findView(R.id.pager);
        // Swiping is off, so the page changes only through setActiveTab or the restore in onResume().
        pager.setPagingEnabled(false);
        // The child fragment manager ties the page fragments to this fragment rather than to the
        // activity.
        pager.setAdapter(new TabPagerAdapter(getChildFragmentManager()));

        ((MainActivity) getActivity()).showContentView();

        return view;
    }


    @Override
    public int getTabCount() {
        return 1;
    }

    @Override
    public int getTabIcon(int index) {
        // Before onCreateView has run there is no pager, so the unselected login icon is returned.
        if (pager == null) {
            return R.drawable.b_login;
        }
        int cur = pager.getCurrentItem();
        switch (index) {
            case 0:
                // The w_login icon is used only for the current page, and the b_login icon otherwise.
                if (index == cur) {
                    return R.drawable.w_login;
                }
                return R.drawable.b_login;
            case 1:
                if (index == cur) {
                    return R.drawable.w_notifications;
                }
                return R.drawable.b_notifications;
        }
        // Any index other than 0 or 1 gets the unselected login icon.
        return R.drawable.b_login;
    }

    @Override
    public String getTabTitle(int index) {
        return null;
    }

    @Override
    public void setActiveTab(int index) {
        // Stops early when getActivity() is null, because it is cast to MainActivity below.
        if (getActivity() == null) {
            return;
        }

        // The title stays empty for indexes other than 0 and 1, so the toolbar title is cleared in
        // that case.
        String title = "";
        switch (index) {
            case 0:
                title = MyStuffFragment2.AUTH_TITLE;
                break;
            case 1:
                title = MyStuffFragment2.NOTIFICATION_TITLE;
                break;
        }

        ((MainActivity) getActivity()).setToolbarTitle(title);
        // Example: setActiveTab(0) sets the toolbar title to MyStuffFragment2.AUTH_TITLE and moves
        // to page 0 with a smooth scroll.
        pager.setCurrentItem(index, true);
    }

    @Override
    public int getSelectedIndex() {
        // Both branches return the stored value as it is. With nothing stored yet, the result is
        // whatever getInt gives for a missing key.
        int selected = getState().getInt("SECONDARY_TAB");
        if (selected == 0) {
            return 0;
        }
        return selected;
    }

    @Override
    public ViewPager getWindowInsets() {
        return null;
    }
    @Override
    public void onResume() {
        // Restores the page saved under "SECONDARY_TAB" in onSaveInstanceState and onPause. A stored 0 is skipped.
        int count = getState().getInt("SECONDARY_TAB", 0);
        if (count != 0) {
            // This runs before super.onResume() and uses the pager from onCreateView, which the
            // fragment lifecycle calls earlier.
            pager.setCurrentItem(count);
        }
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same key is also written in onPause and read back in onResume() and getSelectedIndex.
        getState().putInt("SECONDARY_TAB", pager.getCurrentItem());
        // The index is written to getState(), not to outState.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        // Saving on pause as well keeps the index current when the fragment resumes without going
        // through onSaveInstanceState.
        getState().putInt("SECONDARY_TAB", pager.getCurrentItem());
        super.onPause();
    }
}
