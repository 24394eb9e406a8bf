/*
 * Moves a bottom TabLayout in step with the AppBarLayout in a CoordinatorLayout, sliding it off
 * the bottom as the app bar scrolls away.
 */
package com.solvodor.duview.uirevamp.tabfragments;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;

import com.solvodor.duview.utils.AppUtils;

public class BottomNavBehaviour extends CoordinatorLayout.Behavior<TabLayout>
{
    private int screenHeight;

    public BottomNavBehaviour(Context context, AttributeSet attrs)
    {
        screenHeight = AppUtils.getScreenHeight(context);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, TabLayout child, View dependency)
    {
        // Declaring the AppBarLayout a dependency is what makes CoordinatorLayout call
        // onDependentViewChanged when it moves.
        return super.layoutDependsOn(parent, child, dependency) || (dependency instanceof AppBarLayout);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, TabLayout child, View dependency)
    {
        boolean b = super.onDependentViewChanged(parent, child, dependency);
        if (dependency instanceof AppBarLayout)
        {
            int fabBottomMargin = ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).bottomMargin;
            int distanceToScroll = child.getHeight() + fabBottomMargin;
            // E.g. a tab bar 56 px high with no margin, an app bar at Y -168 and a 1920 px screen
            // give a ratio of -0.0875 and a translation of 4.9 px downward.
            float ratio = (dependency.getY() / (float) screenHeight);
            child.setTranslationY(-distanceToScroll * ratio);
        }
        return b;
    }
}
