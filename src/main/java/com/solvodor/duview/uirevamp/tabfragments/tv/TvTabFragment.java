/*
 * Shows the TV tab's two secondary pages, an OnNowListFragment at position 0 and a ChannelListItem
 * at position 1, one at a time inside a single frame. The host calls setActiveTab to switch pages.
 * It removes the cached page for secondaryTab, instantiates the new one through TvPagerAdapter,
 * and then records the new index. That index is the state shared by the other methods. It sends
 * filter changes, menu items and results to the shown page, and it picks the w or b icon for each
 * tab. It is written into getState() on pause and on save, and it is read back in onCreateView.
 */
package com.solvodor.duview.uirevamp.tabfragments.tv;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.ProgramCategory;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.DetailsController;
import com.solvodor.duview.ui.vodcategories.CategorySelectionListener;
import com.solvodor.duview.ui.watchnow.ChannelListItem;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.onnow.OnNowListFragment;
import com.solvodor.duview.uirevamp.tabfragments.CachingFragmentPagerAdapter;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class TvTabFragment extends WatchNowFragment implements DetailsController.DetailsListener, CategorySelectionListener {
    /**
     * Position of the page now shown, 0 or 1, starting at 0. Only onCreateView (from saved state)
     * and the end of setActiveTab change it.
     */
    private int secondaryTab = 0;
    /**
     * A new adapter is built in each onCreateView over the child fragment manager. Every method
     * that reads it needs onCreateView to have run first.
     */
    private TvPagerAdapter pagerAdapter;

    /**
     * Copies args into the state bundle, so a SECONDARY_TAB entry in args is what getSelectedIndex
     * returns until onPause or a save overwrites it.
     */
    public static TvTabFragment newInstance(Bundle args) {
        TvTabFragment f = new TvTabFragment();
        f.getState().putAll(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        DebugLog.logDebugValue("TVTabFragment", this, "onCreateView");

        View layout = inflateContent(R.layout.simple_frame_layout, container, inflater);
        // A fresh adapter knows no pages yet; pages from an earlier view reach it only through
        // restoreState in onViewStateRestored.
        pagerAdapter = new TvPagerAdapter(this.getChildFragmentManager());

        if (savedInstanceState != null) {
            secondaryTab = savedInstanceState.getInt("SECONDARY_TAB", 0);
        }

        // The navigator's back stack is cleared each time this view is built, and the activity is
        // then told to show its content view.
        getNavigator().clearBackStack();
        ((MainActivity) getActivity()).showContentView();
        return layout;
    }

    @Override
    public void onResume() {
        if (loggingEnabled)
            DebugLog.logDebugValue("TVTabFragment", this, "onResume");
        super.onResume();
    }

    @Override
    public void onCategorySelected(ProgramCategory category) {

    }

    @Override
    public void onFilterStateChanged(boolean pFilterEnabled, boolean gFilterEnabled, boolean cFilterEnabled, boolean lFilterEnabled, boolean favFilterEnabled) {
        // Propagate filter state to the current page
        int index = secondaryTab;
        // getFragment gives null when the page at that index isn't cached, and then the change is
        // dropped. A cached page that isn't a CategorySelectionListener makes this cast throw.
        CategorySelectionListener categorySelectionListener = (CategorySelectionListener) pagerAdapter.getFragment(index);
        if (categorySelectionListener != null) {
            categorySelectionListener.onFilterStateChanged(pFilterEnabled, gFilterEnabled, cFilterEnabled, lFilterEnabled, favFilterEnabled);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both the tab index and the adapter's saved state go into getState() before super runs.
        getState().putInt("SECONDARY_TAB", secondaryTab);
        Parcelable savedState = pagerAdapter.saveState();
        getState().putParcelable("ADAPTER_DATA", savedState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // Any exception while restoring the adapter is printed and not rethrown, so the view
            // still comes up.
            try {
                Parcelable savedState = savedInstanceState.getParcelable("ADAPTER_DATA");
                pagerAdapter.restoreState(savedState, null);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

    }

    @Override
    public void onPause() {
        if (loggingEnabled)
            DebugLog.logDebugValue("TVTabFragment", this, "onPause");
        // Saving here keeps getSelectedIndex current even when no instance state is saved.
        getState().putInt("SECONDARY_TAB", secondaryTab);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (loggingEnabled)
            DebugLog.logDebugValue("TVTabFragment", this, "onDestroy");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int index = secondaryTab;
        // The active page, if cached, sees the item first. Its return value is ignored, and super's
        // result is returned.
        MvpFragment fragment = pagerAdapter.getFragment(index);
        if (fragment != null) {
            fragment.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getSelectedIndex() {
        // Reads the state bundle rather than the field; Bundle.getInt gives 0 when SECONDARY_TAB
        // was never stored.
        int secondaryTab = getState().getInt("SECONDARY_TAB");
        if (secondaryTab == 0) {
            secondaryTab = 0;
        }
        return secondaryTab;
    }

    @Override
    public ViewPager getWindowInsets() {
        return null;
    }

    @Override
    public void onResult(String requestId, Bundle result) {
        super.onResult(requestId, result);
        // super handles the result first; the shown page, if cached, then gets the same request id
        // and bundle.
        MvpFragment fragment = pagerAdapter.getFragment(secondaryTab);
        if (fragment != null) {
            fragment.onResult(requestId, result);
        }
    }

    @Override
    public int getTabCount() {
        // Must match TvPagerAdapter.getCount and the two cases of getTabTitle and getTabIcon.
        return 2;
    }

    @Override
    public String getTabTitle(int position) {
        // Positions other than 0 and 1 give an empty title.
        String title = "";

        switch (position) {
            case 0: {
                title = MainApp.getAppResources().getString(R.string.watch_on_now_next);
                break;
            }
            case 1: {
                title = MainApp.getAppResources().getString(R.string.watch_now_epg);
                break;
            }
        }
        return title;
    }

    @Override
    public int getTabIcon(int position) {
        // Positions outside 0..1 give 0. The selected tab gets w_on_now or w_guide, others b_on_now or b_guide.
        int icon = 0;

        switch (position) {
            case 0:
                icon = position == secondaryTab ? R.drawable.w_on_now : R.drawable.b_on_now;
                break;
            case 1:
                icon = position == secondaryTab ? R.drawable.w_guide : R.drawable.b_guide;
                break;
        }
        return icon;
    }

    /**
     * Does nothing when the fragment has no activity. Example: with secondaryTab 0 and position 1,
     * the cached OnNowListFragment is removed and destroyed as item 0. The page for position 1
     * comes from instantiateItem and is committed by finishUpdate, then gets onUiPrepared, and
     * secondaryTab becomes 1.
     */
    @Override
    public void setActiveTab(int position) {
        getTabTitle(position);
        MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            int index = secondaryTab;
            MvpFragment currentFragment = pagerAdapter.getFragment(index);

            // Remove current fragment
            if (currentFragment != null) {
                // The old page leaves through its own transaction and through destroyItem under
                // its old index. When position equals secondaryTab, the same page is removed and
                // then instantiated again.
                getChildFragmentManager().beginTransaction().remove(currentFragment).commit();
                pagerAdapter.destroyItem((ViewGroup) getContentHolder().findView(R.id.page), secondaryTab, currentFragment);
            }

            // Display new fragment
            MvpFragment fragment = (MvpFragment) pagerAdapter.instantiateItem((ViewGroup) getContentHolder().findView(R.id.page), position);
            try {
                // finishUpdate completes the adapter's pending work. An exception from it or from
                // onUiPrepared is printed, and secondaryTab is still set afterwards.
                pagerAdapter.finishUpdate((ViewGroup) getContentHolder().findView(R.id.page));
                // onUiPrepared is skipped if the fragment lost its activity or no page was
                // produced.
                if (getActivity() != null && fragment != null) {
                    fragment.onUiPrepared();
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            // Update internal reference to current tab
            secondaryTab = position;
        }
    }

    /**
     * TV tab view pager adapter.
     */
    public class TvPagerAdapter extends CachingFragmentPagerAdapter {
        public TvPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null.
            DebugLog.logDebug("TVTabFragment", "::getItem for position: " + position);
            WatchNowFragment fragment = null;

            switch (position) {
                case 0: {
                    fragment = new OnNowListFragment();
                    MainApp.getAppResources().getString(R.string.watch_on_now_next);
                    break;
                }
                case 1: {
                    fragment = new ChannelListItem();
                    MainApp.getAppResources().getString(R.string.watch_now_epg);
                    break;
                }
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages carry no titles; tab text comes from getTabTitle.
            return null;
        }
    }

}
