/*
 * Supplies a tab menu with what to show at each position and which tab is selected, and takes back
 * the tab made active.
 */
package com.solvodor.duview.uirevamp;

import android.support.v4.view.ViewPager;

/**
 * Provides information about the main menu tabs.
 */
public interface TabMenuProvider {

    public int getTabCount();

    public int getTabIcon(int position);

    public String getTabTitle(int position);

    public int getSelectedIndex();

    public ViewPager getWindowInsets();

    void setActiveTab(int position);
}
