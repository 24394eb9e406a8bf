/*
 * Maps a visible tab position to the fragment shown for it and to that fragment's tag, in the same
 * order MainTabsMenu builds. With 360 active the du labs tab takes position 0; otherwise every
 * other tab moves down by one. Both lookups read the 360 state again on each call, so they must
 * agree with the tabs currently built. The default-tab methods choose only by whether the user is
 * anonymous, with no position involved.
 */
package com.solvodor.duview.uirevamp;

import android.os.Bundle;

import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.player.panframe.DuLabsTabFragment;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.uirevamp.tabfragments.PartThreeFragment;
import com.solvodor.duview.uirevamp.tabfragments.tv.TvTabFragment;
import com.solvodor.duview.uirevamp.tabfragments.vod.VodTabFragment;
import com.solvodor.duview.uirevamp.tabfragments.mystuff.MyStuffTabFragment;
import com.solvodor.duview.uirevamp.tabfragments.settings.SettingsFragment;

/**
 * Creates tab fragments based on the given indexes, while ensuring proper handling of "du labs"
 * hiding.
 *
 */
public class TabFragmentFactory {

    /**
     * Starts from a PartThreeFragment, which is returned for any position outside the table, such
     * as 4 with 360 inactive. For example, position 1 yields VodTabFragment with 360 active and
     * TvTabFragment without. The args bundle, which carries SECONDARY_TAB from MainTabsMenu, goes
     * to the chosen fragment.
     */
    public static MvpFragment createTabFragment(int tabPosition, Bundle args) {
        MvpFragment tabFragment = PartThreeFragment.newInstance();
        boolean is360Active = AuthData.loadCurrent().loadIs360Active();
        if (is360Active) {
            switch (tabPosition) {
                case 0:
                    tabFragment = DuLabsTabFragment.newInstance(args);
                    break;
                case 1:
                    tabFragment = VodTabFragment.newInstance(args);
                    break;
                case 2:
                    tabFragment = TvTabFragment.newInstance(args);
                    break;
                case 3:
                    tabFragment = MyStuffTabFragment.newInstance(args);
                    break;
                case 4:
                    tabFragment = SettingsFragment.create(args);
                    break;
            }
        } else {
            switch (tabPosition) {
                case 0:
                    tabFragment = VodTabFragment.newInstance(args);
                    break;
                case 1:
                    tabFragment = TvTabFragment.newInstance(args);
                    break;
                case 2:
                    tabFragment = MyStuffTabFragment.newInstance(args);
                    break;
                case 3:
                    tabFragment = SettingsFragment.create(args);
                    break;
            }
        }
            return tabFragment;
    }

    /**
     * Uses the same position mapping as createTabFragment, and an unmapped position gets the tag
     * MvpFragment. The my stuff tag comes from MyStuffTabFragment itself.
     */
    public static String getTabTag(int tabPosition) {
        boolean is360Active = AuthData.loadCurrent().loadIs360Active();
        String tag = "MvpFragment";
        if (is360Active) {
            switch (tabPosition) {
                case 0:
                    tag = "DuLabsTabFragment";
                    break;
                case 1:
                    tag = "VODTabFragment";
                    break;
                case 2:
                    tag = "TVTabFragment";
                    break;
                case 3:
                    tag = MyStuffTabFragment.getTabTag();
                    break;
                case 4:
                    tag = "SettingsTabFragment";
                    break;
            }
        } else {
            switch (tabPosition) {
                case 0:
                    tag = "VODTabFragment";
                    break;
                case 1:
                    tag = "TVTabFragment";
                    break;
                case 2:
                    tag = MyStuffTabFragment.getTabTag();
                    break;
                case 3:
                    tag = "SettingsTabFragment";
                    break;
            }
        }
        return tag;
    }

    /**
     * Anonymous users get free view and signed-in users my stuff, each with an empty bundle, so no
     * secondary tab index is set.
     */
    public static MvpFragment getDefaultTabFragment() {
        MvpFragment tabFragment;
        if (AuthData.loadCurrent().getAnonymous()) {
            tabFragment = VodTabFragment.newInstance(new Bundle());
        } else {
            tabFragment = MyStuffTabFragment.newInstance(new Bundle());
        }
        return tabFragment;
    }

    /**
     * Chooses the tag by the same anonymous check as getDefaultTabFragment.
     */
    public static String getDefaultTabTag() {
        String tag;
        if (AuthData.loadCurrent().getAnonymous()) {
            tag = "VODTabFragment";
        } else {
            tag = "MyStuffFragment";
        }
        return tag;
    }


}
