/*
 * Hosts a one-page tab whose only page is a Simple360MediaListFragment, built by
 * createPageFragment through the nested caching pager adapter. The adapter is created in
 * onCreateView. setActiveTab swaps pages by hand: it removes the fragment cached at the current
 * secondaryTab, instantiates the requested position into the R.id.page view, and then records the
 * new index. secondaryTab is written to the state bundle on pause and when state is saved, and
 * getSelectedIndex reads it back from there. Option selections and results are forwarded to the
 * page at secondaryTab.
 */
package com.solvodor.duview.player.panframe;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.R;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.vodcategories.VodCategoriesFragment;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.CachingFragmentPagerAdapter;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class DuLabsTabFragment extends WatchNowFragment {

    /**
     * setActiveTab, onOptionsItemSelected and onResult all look pages up in it by secondaryTab.
     */
    DuLabsPagerAdapter adapter;
    /**
     * Index of the page now shown, used as the key into adapter. onCreateView restores it from
     * SECONDARY_TAB when there is saved state.
     */
    private int secondaryTab = 0;

    /**
     * The same bundle becomes both the arguments and the state, so onPause and getSelectedIndex
     * write and read that bundle.
     */
    public static DuLabsTabFragment newInstance(Bundle args) {
        DuLabsTabFragment fragment = new DuLabsTabFragment();
        fragment.setState(args);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getTabIcon(int index) {
        int id = 0;

        // Only index 0 has an icon, and which of the two drawables it gets depends on whether it
        // is the selected tab. Any other index returns 0.
        switch (index) {
            case 0:
                if (index == this.secondaryTab)
                    id = R.drawable.w_du_labs360;
                else id = R.drawable.b_du_labs360;
                break;
            default:
                break;
        }

        return id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logDebug("DuLabsTabFragment", "::onCreateView start ");
        super.onCreateView(inflater, container, savedInstanceState);
        if (loggingEnabled) {
            DebugLog.logDebugValue("DuLabsTabFragment", this, "onCreateView");
        }
        View view = this.inflateContent(R.layout.simple_frame_layout, container, inflater);
        // The adapter is rebuilt on each call, bound to the manager from getChildFragmentManager().
        adapter = new DuLabsPagerAdapter(this.getChildFragmentManager());

        // On recreation, the saved index replaces the default 0.
        if (savedInstanceState != null) {
            this.secondaryTab = savedInstanceState.getInt("SECONDARY_TAB", 0);
        }
        DebugLog.logDebug("DuLabsTabFragment", "::onCreateView end ");
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug("DuLabsTabFragment", "::onCreate ");

        super.onCreate(savedInstanceState);
    }

    @Override
    public String getTabTitle(int index) {
        return "du Labs";
    }

    @Override
    public void onResume() {
        DebugLog.logDebug("DuLabsTabFragment", "::onResume ");

        super.onResume();
    }

    @Override
    public int getSelectedIndex() {
        // Read from the state bundle, which onPause and onSaveInstanceState keep in step with secondaryTab.
        return this.getState().getInt("SECONDARY_TAB", 0);
    }

    @Override
    public void onPause() {
        // Keeps the state bundle in step, so getSelectedIndex reports the last shown page after
        // the view goes away.
        this.getState().putInt("SECONDARY_TAB", this.secondaryTab);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        this.getState().putInt("SECONDARY_TAB", this.secondaryTab);
        // The adapter's saved pages go into the state bundle under ADAPTER_DATA, next to the
        // index.
        this.getState().putParcelable("ADAPTER_DATA", this.adapter.saveState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restoring is best effort: any exception, such as one from a missing or mismatched
        // parcel, is only printed.
        if (savedInstanceState != null) {
            try {
                this.adapter.restoreState(savedInstanceState.getParcelable("ADAPTER_DATA"), null);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
    }

    @Override
    public ViewPager getWindowInsets() {
        return null;
    }

    @Override
    public int getTabCount() {
        // Matches DuLabsPagerAdapter.getCount, which also reports one page.
        return 1;
    }

    @Override
    public void setActiveTab(final int position) {
        final String name = this.getTabTitle(position);

        MainActivity activity = (MainActivity) this.getActivity();
        // Nothing changes, not even secondaryTab, while the fragment has no activity.
        if (activity != null) {

            // The old page is looked up with the current secondaryTab, which is replaced only at
            // the end of this method.
            int index = this.secondaryTab;
            MvpFragment lastFragment = adapter.getFragment(index);

            // The tab title is announced only outside fullscreen.
            if (!activity.getLifecycleHelper().isFullscreen()) {
                this.getNavigator().showMessage(name);
            }

            if (lastFragment != null) {
                // The fragment is removed with state loss allowed, so this still works after state
                // has been saved. Then the adapter is told the item is gone.
                this.getChildFragmentManager().beginTransaction().remove(lastFragment).commitAllowingStateLoss();
                ViewGroup page;
                page = (ViewGroup) this.getContentHolder().findView(R.id.page);
                adapter.destroyItem(page, this.secondaryTab, lastFragment);
            }

            // Adds the page for position to the page container. finishUpdate then completes the
            // pending update, and its failures are printed rather than thrown.
            adapter.instantiateItem((ViewGroup) this.getContentHolder().findView(R.id.page), position);

            try {
                adapter.finishUpdate((ViewGroup) this.getContentHolder().findView(R.id.page));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
            // Recorded last, so the next call removes this page.
            this.secondaryTab = position;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int pos = secondaryTab;

        try {

            // Any exception here, including an absent page or one that is not a
            // VodCategoriesFragment, is printed. The item still reaches the superclass below.
            VodCategoriesFragment fragment = (VodCategoriesFragment) adapter.getFragment(pos);

            fragment.onOptionsItemSelected(item);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResult(String action, Bundle args) {
        // The result goes to this fragment first, then to the shown page if the adapter holds one.
        super.onResult(action, args);

        int pos = secondaryTab;

        final MvpFragment newFragment = adapter.getFragment(pos);
        if (newFragment != null)
            newFragment.onResult(action, args);
    }

    /**
     * Each call builds a new page fragment from a fresh bundle holding a single du Labs entry.
     */
    public static MvpFragment createPageFragment(){
        Bundle args = new Bundle();
        args.putString("du Labs", "du Labs");

        return Simple360MediaListFragment.newInstance(args);
    }

    /**
     * Pager adapter with a single page. getItem ignores position and returns a new page from
     * createPageFragment each time, and no page title is given.
     */
    public class DuLabsPagerAdapter extends CachingFragmentPagerAdapter {

        public DuLabsPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return createPageFragment();
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }
}
