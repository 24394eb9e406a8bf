/*
 * Resolves the selected and unselected icon colors once, from the tab layout's context, and gives
 * subclasses tintDrawable to recolor a tab icon with either one.
 */
package com.solvodor.duview.uirevamp;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;

import com.solvodor.duview.R;

public class TabTintHelper
{
    // Icon colors
    protected int selectedColorRes = R.color.white, unselectedColorRes = R.color.menu_night_color_unselected, selectedColor = -1, unselectedColor = -1;

    public TabTintHelper(TabLayout tabLayout)
    {
        Context context = tabLayout.getContext();
        selectedColor = ContextCompat.getColor(context, selectedColorRes);
        unselectedColor = ContextCompat.getColor(context, unselectedColorRes);
    }

    // Tints a tab icon drawable with the selected or unselected color
    protected void tintDrawable(Drawable drawable, boolean active)
    {
        int tintId = active ? selectedColor : unselectedColor;
        // mutate gives this drawable its own state, so the color filter does not spread to other
        // drawables loaded from the same resource; SRC_IN keeps the icon's shape and alpha and
        // replaces its color.
        drawable = drawable.mutate();
        drawable.setColorFilter(tintId, PorterDuff.Mode.SRC_IN);
    }
}
