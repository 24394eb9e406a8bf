/*
 * Tracks the fragment at each pager position while it is instantiated, so getFragment can hand out
 * the live instance that FragmentPagerAdapter created or restored.
 */
package com.solvodor.duview.uirevamp.tabfragments;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import com.solvodor.duview.ui.MvpFragment;

import java.util.HashMap;

public abstract class CachingFragmentPagerAdapter extends FragmentPagerAdapter
{
    private HashMap<Integer, Fragment> fragmentCache = new HashMap<>();

    public CachingFragmentPagerAdapter(FragmentManager fm)
    {
        super(fm);
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentCache.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        super.destroyItem(container, position, object);
        // Removing the entry on destroy keeps the map limited to fragments the pager still holds.
        fragmentCache.remove(position);
    }

    public MvpFragment getFragment(int index)
    {
        // Returns null for a position not currently instantiated; the cast fails if the fragment
        // is not an MvpFragment.
        return (MvpFragment) fragmentCache.get(index);
    }
}
