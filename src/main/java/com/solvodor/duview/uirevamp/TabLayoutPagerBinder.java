/*
 * Keeps a TabLayout in step with a TabMenuProvider, which supplies the tab count, icons, titles
 * and start index and is told which tab the user picks. setPager stores the provider and queues
 * syncWithPager, which wires the layout to the provider's ViewPager, builds or refreshes the tabs,
 * selects the start tab and hides the layout when fewer than two tabs exist. The layout and the
 * provider are held only through weak references, so the methods re-read them before use.
 * Selection tints icons through TabTintHelper, hides the soft keyboard and records selectedTab for
 * getCurrentTitle.
 */
package com.solvodor.duview.uirevamp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.lang.ref.WeakReference;

public class TabLayoutPagerBinder extends TabTintHelper implements TabLayout.OnTabSelectedListener
{
    private static final String TAG = TabLayoutPagerBinder.class.getSimpleName();
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 until onTabSelected records an index; syncWithPager resets it to -1.
     */
    private int selectedTab = -1;
    private WeakReference<TabLayout> tabLayoutRef = new WeakReference<>(null);
    private WeakReference<TabMenuProvider> pagerRef = new WeakReference<>(null);

    public TabLayoutPagerBinder(TabLayout tabLayout)
    {
        super(tabLayout);
        tabLayoutRef = new WeakReference<>(tabLayout);
    }

    public void setPager(TabMenuProvider tabMenuProvider)
    {
        pagerRef = new WeakReference<>(tabMenuProvider);
        // Posted rather than run directly, so the sync runs on the main thread after the current
        // call returns, even when setPager is itself called from the main thread.
        mainHandler.post(this::syncWithPager);
    }

    public void setContainerVisibility(int visibilityValue)
    {
        ViewGroup tabLayout = tabLayoutRef.get();
        TabMenuProvider tabMenuProvider = pagerRef.get();
        if(tabLayout != null && tabMenuProvider != null)
        {
            int count = tabMenuProvider.getTabCount();
            // Zero or one tab forces GONE whatever the caller asked for; e.g. a count of 1 with
            // VISIBLE still hides the layout.
            if (count <= 1)
            {
                visibilityValue = tabLayout.GONE;
            }
            tabLayout.setVisibility(visibilityValue);
        }
    }

    private void syncWithPager()
    {
        selectedTab = -1;
        TabMenuProvider tabMenuProvider = pagerRef.get();
        TabLayout tabLayout = tabLayoutRef.get();
        if(tabMenuProvider != null && tabLayout != null)
        {
            ViewPager viewPager = tabMenuProvider.getWindowInsets();
            tabLayout.setupWithViewPager(viewPager);
            // In this class the binder registers itself as the selection listener only here, when
            // there is no pager.
            if (viewPager == null)
            {
                //means no viewPager found
                tabLayout.setOnTabSelectedListener(this);
            }

            int count = tabMenuProvider.getTabCount();
            if (count != 0)
            {
                populateTabs(tabMenuProvider, tabLayout);
            }

            // E.g. two tabs show the layout, while one tab or none hides it.
            tabLayout.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
        }
        else
        {
            if(tabLayout != null)
            {
                tabLayout.setVisibility(View.GONE);
            }
        }
    }

    public String getCurrentTitle()
    {
        String currentTitle = "";
        TabMenuProvider tabMenuProvider = pagerRef.get();
        if(tabMenuProvider != null)
        {
            int count = tabMenuProvider.getTabCount();
            // With no recorded selection, no provider or no tabs, the result is the empty string.
            if (count != 0 && selectedTab >= 0)
                currentTitle = tabMenuProvider.getTabTitle(selectedTab);
        }
        return currentTitle;
    }

    private void populateTabs(TabMenuProvider tabMenuProvider, TabLayout tabLayout)
    {
        for (int tabIndex = 0; tabIndex < tabMenuProvider.getTabCount(); tabIndex++)
        {
            boolean isNew = false;
            TabLayout.Tab tab = null;
            // Existing tabs are reused only when the layout already holds exactly as many tabs as
            // the provider reports; otherwise a new tab is created and appended unselected.
            if (tabLayout.getTabCount() == tabMenuProvider.getTabCount())
                tab = tabLayout.getTabAt(tabIndex);

            if (tab == null)
            {
                tab = tabLayout.newTab();
                isNew = true;
            }
            int iconRes = tabMenuProvider.getTabIcon(tabIndex);
            final TabLayout.Tab eTab = tab;
            // Tabs show only their icons, with the text cleared, and start with the unselected
            // tint.
            tab.setIcon(iconRes);
            tintDrawable(eTab.getIcon(), false);
            tab.setText("");
            if (isNew)
                tabLayout.addTab(eTab, false);
        }

        int defaultTab = tabMenuProvider.getSelectedIndex();
        // -1 falls back to the first tab; e.g. -1 selects index 0, while 2 selects index 2 if that
        // tab exists.
        if (defaultTab == -1)
            defaultTab = 0;
        TabLayout.Tab tab = tabLayout.getTabAt(defaultTab);
        if(tab != null)
        {
            boolean wasSelected = tab.isSelected();
            tab.select();
            // select() on an already selected tab does not report a new selection, so it is applied here.
            if (wasSelected)
                onTabSelected(tab);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        TabMenuProvider tabMenuProvider = pagerRef.get();
        if(tabMenuProvider != null)
        {
            int position = tab.getPosition();
            tabMenuProvider.setActiveTab(position);
            tintDrawable(tab.getIcon(), true);

            // Hide the soft keyboard when switching tabs
            TabLayout tabLayout = tabLayoutRef.get();
            InputMethodManager imm = (InputMethodManager) tabLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(tabLayout.getApplicationWindowToken(), 0);
            selectedTab = position;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {
        tintDrawable(tab.getIcon(), false);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab){}
}
