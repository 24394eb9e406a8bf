/*
 * Shows the video-on-demand tab's five secondary pages one at a time in a single frame.
 * VodPagerAdapter maps positions 0 to 4 to a category id and title. It builds each page through
 * createCategoryPage, which gives a VodCategoriesFragment under the configured category root, or a
 * VodListFragment for Trailers. setActiveTab resets the page being left, shows the new title as a
 * message, swaps pages and records the new index in secondaryTab. That index sends category picks,
 * menu items and request results to the shown page, while task results go to all cached pages on
 * the UI thread.
 */
package com.solvodor.duview.uirevamp.tabfragments.vod;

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
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ProgramCategory;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.VodListFragment;
import com.solvodor.duview.ui.vodcategories.CategorySelectionListener;
import com.solvodor.duview.ui.vodcategories.VodCategoriesFragment;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.tabfragments.CachingFragmentPagerAdapter;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class VodTabFragment extends WatchNowFragment implements ResultListener, CategorySelectionListener {
    /**
     * Read once, when the class is initialised, through MainApp's resources; that getter must work
     * by then. Both the title for tab 0 and page 0's title use it.
     */
    private static final String highlightsTitle = MainApp.getAppResources().getString(R.string.whats_new);
    private int secondaryTab = 0;
    VodPagerAdapter pagerAdapter;
    /**
     * Holds the AuthData loaded in setActiveTab and is only written there.
     */
    private AuthData filterOptions;

    public static VodTabFragment newInstance(Bundle args) {
        VodTabFragment f = new VodTabFragment();
        // The same args bundle is passed both as state and as arguments.
        f.setState(args);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.logDebug("VODTabFragment", "::onCreateView start ");
        super.onCreateView(inflater, container, savedInstanceState);
        if (loggingEnabled)
            DebugLog.logDebugValue("VODTabFragment", this, "onCreateView");

        View layout = inflateContent(R.layout.simple_frame_layout, container, inflater);

        pagerAdapter = new VodPagerAdapter(this.getChildFragmentManager());

        // Restores the shown index; without saved state it keeps 0.
        if (savedInstanceState != null) {
            secondaryTab = savedInstanceState.getInt("SECONDARY_TAB", 0);
        }
        DebugLog.logDebug("VODTabFragment", "::onCreateView end ");
        return layout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug("VODTabFragment", "::onCreate ");
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        if (loggingEnabled)
            DebugLog.logDebugValue("VODTabFragment", this, "onResume");

        DebugLog.logDebug("VODTabFragment", "::onResume ");
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saving here keeps getSelectedIndex current even when no instance state is saved.
        getState().putInt("SECONDARY_TAB", secondaryTab);
        super.onPause();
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
    public void onCategorySelected(ProgramCategory category) {
        int index = secondaryTab;
        // Needs the shown page to be a cached VodCategoriesFragment; otherwise the cast or the
        // call throws, and nothing here catches it.
        VodCategoriesFragment page = (VodCategoriesFragment) pagerAdapter.getFragment(index);
        page.onCategorySelected(category);
    }

    /**
     * Filter changes are not passed on to any page.
     */
    @Override
    public void onFilterStateChanged(boolean pFilterEnabled, boolean gFilterEnabled, boolean cFilterEnabled, boolean lFilterEnabled, boolean favFilterEnabled) {
    }

    @Override
    public int getTabCount() {
        // Must match VodPagerAdapter.getCount and the five cases in getTabTitle and getTabIcon.
        return 5;
    }

    @Override
    public int getTabIcon(int position) {
        int icon = 0;

        // The selected tab gets its w_whats_new, w_tv_shows, w_kids, w_movies or w_trailers
        // drawable and others the matching one starting with b (b_whats_new and so on). Positions
        // outside 0..4 give 0.
        final int activeIndex = secondaryTab;
        switch (position) {
            case 0:
                icon = position == activeIndex ? R.drawable.w_whats_new : R.drawable.b_whats_new;
                break;
            case 1:
                icon = position == activeIndex ? R.drawable.w_tv_shows : R.drawable.b_tv_shows;
                break;
            case 2:
                icon = position == activeIndex ? R.drawable.w_kids : R.drawable.b_kids;
                break;
            case 3:
                icon = position == activeIndex ? R.drawable.w_movies : R.drawable.b_movies;
                break;
            case 4:
                icon = position == activeIndex ? R.drawable.w_trailers : R.drawable.b_trailers;
                break;
        }

        return icon;
    }

    /**
     * Example: leaving Kids (2) for Movies (3). Kids is a VodCategoriesFragment, so the current
     * AuthData gets an empty last query, parental level 0 and not dirty, and the Kids page's
     * category is cleared with null. "Movies" is shown as a message unless details are maximised.
     * Kids is then removed and destroyed, Movies is instantiated, set as primary and committed,
     * and secondaryTab becomes 3. Nothing happens without an activity.
     */
    @Override
    public void setActiveTab(int position) {
        final String message = getTabTitle(position);
        final MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            MvpFragment currentFragment = pagerAdapter.getFragment(secondaryTab);

            // Reset the filter options and category of the page being left
            if ((currentFragment != null) && (currentFragment instanceof VodCategoriesFragment)) {
                this.filterOptions = AuthData.loadCurrent();
                filterOptions.setLastQuery("");
                filterOptions.setParentalLevel(0);
                filterOptions.setDirty(false);
                VodCategoriesFragment vc = (VodCategoriesFragment) currentFragment;
                vc.onCategorySelected(null);
            }

            // The tab title message is skipped while the lifecycle helper reports maximised
            // details.
            if (!activity.getLifecycleHelper().hasMaximizedDetails()) {
                getNavigator().showMessage(message);
            }
            // Remove current fragment
            if (currentFragment != null) {
                // The old page leaves through its own transaction and through destroyItem under
                // its old index.
                getChildFragmentManager().beginTransaction().remove(currentFragment).commit();
                pagerAdapter.destroyItem((ViewGroup) getContentHolder().findView(R.id.page), secondaryTab, currentFragment);
            }

            // Display new fragment
            Object page = pagerAdapter.instantiateItem((ViewGroup) getContentHolder().findView(R.id.page), position);
            // The shown page is the adapter's primary item, so its options menu shows.
            pagerAdapter.setPrimaryItem((ViewGroup) getContentHolder().findView(R.id.page), position, page);
            try {
                // An exception from finishUpdate is printed, and secondaryTab is still set
                // afterwards.
                pagerAdapter.finishUpdate((ViewGroup) getContentHolder().findView(R.id.page));
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

            // Update internal reference to current tab
            secondaryTab = position;
        }
    }

    @Override
    public String getTabTitle(int position) {
        // Positions outside 0..4 give an empty title; the others match the titles VodPagerAdapter
        // passes to createCategoryPage.
        String title = "";

        switch (position) {
            case 0: {
                title = highlightsTitle;
                break;
            }
            case 1: {
                title = "TV Shows";
                break;
            }
            case 2: {
                title = "Kids";
                break;
            }
            case 3: {
                title = "Movies";
                break;
            }
            case 4: {
                title = "Trailers";
                break;
            }
        }
        return title;
    }

    @Override
    public int getSelectedIndex() {
        // Reads the state bundle rather than the field and falls back to 0.
        return getState().getInt("SECONDARY_TAB", 0);
    }

    @Override
    public ViewPager getWindowInsets() {
        return null;
    }

    /**
     * Static, so it reads no tab state. Each call builds a new page.
     */
    public static MvpFragment createCategoryPage(String categoryId, String title) {
        WatchNowFragment fragment;
        // "Trailers" has no leading slash and gets a plain list page. Other ids are appended to
        // the categories' root, e.g. "/Movies" gives "free view/Movies". categoryId must not be null.
        if (categoryId.equals("Trailers")) {
            fragment = new VodListFragment();
        } else {
            Bundle args = new Bundle();
            args.putString(VodCategoriesFragment.ROOTCATEGORY_ID_KEY, AppConfig.getInstance().getCategoryRoot() + categoryId);
            args.putString(VodCategoriesFragment.ROOTCATEGORY_TITLE_KEY, title);
            fragment = VodCategoriesFragment.newInstance(args);
        }

        return fragment;
    }

    /**
     * VOD fragment view pager adapter.
     */
    public class VodPagerAdapter extends CachingFragmentPagerAdapter {

        public VodPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0..4 keep the empty id, which createCategoryPage turns into a
            // categories page rooted at the bare category root.
            String categoryId = "";
            String title = "";
            Fragment fragment = new Fragment();
            switch (position) {
                case 0: {
                    categoryId = "/Highlights";
                    title = highlightsTitle;
                    break;
                }
                case 1: {
                    categoryId = "/TV";
                    title = "TV Shows";
                    break;
                }
                case 2: {
                    categoryId = "/Kids";
                    title = "Kids";
                    break;
                }
                case 3: {
                    categoryId = "/Movies";
                    title = "Movies";
                    break;
                }
                case 4: {
                    // Has no leading slash, and createCategoryPage matches exactly this string to
                    // pick the plain list page.
                    categoryId = "Trailers";
                    title = "Trailers";
                    break;
                }
            }
            fragment = createCategoryPage(categoryId, title);
            return fragment;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The cast and call sit inside the try. A null page, or one that isn't a
        // VodCategoriesFragment such as Trailers, only prints a stack trace, and super's result is
        // returned either way.
        int index = secondaryTab;
        try {
            VodCategoriesFragment fragment = (VodCategoriesFragment) pagerAdapter.getFragment(index);
            fragment.onOptionsItemSelected(item);
        }
        catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResult(String requestId, Bundle result) {
        super.onResult(requestId, result);
        // super handles the result first; the shown page, if cached, then gets the same request id
        // and bundle.
        MvpFragment fragment = pagerAdapter.getFragment(secondaryTab);
        if (fragment != null)
            fragment.onResult(requestId, result);
    }

    @Override
    public void onResult(final Task task, final boolean success) {
        // A result that arrives while the fragment has no activity is not delivered to any page.
        if (getActivity() != null) {
            // Delivery is posted to the UI thread. Each cached page from 0 to getCount()-1 gets
            // the task and flag, and uncached positions are skipped.
            getActivity().runOnUiThread(() -> {
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    MvpFragment fragment = pagerAdapter.getFragment(i);
                    if (fragment != null)
                        fragment.onResult(task, success);
                }
            });
        }
    }

}
