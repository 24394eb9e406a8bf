/*
 * Chooses which settings screen to build and keeps its pager state across recreation. The static
 * factory reads the cached auth data and returns the information-only screen for anonymous users
 * or the tabbed screen otherwise. Subclasses supply the adapter and tab index that the save and
 * restore hooks use.
 */
package com.solvodor.duview.uirevamp.tabfragments.settings;

import android.os.Bundle;

import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.ui.watchnow.WatchNowFragment;
import com.solvodor.duview.uirevamp.tabfragments.CachingFragmentPagerAdapter;

public class SettingsFragment extends WatchNowFragment {
    protected int secondaryTab;
    protected CachingFragmentPagerAdapter adapter;

    @SuppressWarnings("Duplicates")
    public static SettingsFragment create(Bundle data) {
        SettingsFragment result;
        AuthData ad = (AuthData) MvpObject2.getCached("MvpAuthData").getValue();
        if (ad.getAnonymous()) {
            result = new InformationSettingsFragment();
        } else {
            result = new SettingsTabsFragment();
        }
        result.setState(data);
        result.setArguments(data);
        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values go into the bundle from getState(), which create() set to the creation data,
        // not into outState. The adapter must already be set by the subclass, or saving throws.
        getState().putInt("SECONDARY_TAB", secondaryTab);
        getState().putParcelable("ADAPTER_DATA", adapter.saveState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                // A failed restore is printed and then ignored, so the pager keeps whatever state
                // it built on its own.
                adapter.restoreState(
                        savedInstanceState.getParcelable("ADAPTER_DATA"), null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
