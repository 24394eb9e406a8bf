/*
 * One row of the options menu: a FrameLayout that inflates the given layout into itself and keeps
 * its R.id.text and R.id.image_view children. The list scales and fades these as the row moves to
 * and from the center, so both must exist in the layout.
 */
package com.solvodor.duview;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The adaptation that will be applied to the use by the ListView as it scrolls
 * up and down. 
 *
 */
public final class StaticItemAdaptationView extends FrameLayout implements WearableListView.OnCenterProximityListener {
    final TextView text;
    final ImageView imageView;
    
    public StaticItemAdaptationView(Context context, int itemLayout) {
        super(context);
 
        inflate(context, itemLayout, this);
        
        text = (TextView) findViewById(R.id.text); 
        imageView = (ImageView) findViewById(R.id.image_view); 
    }

   
	@Override
    public void onCenterPosition(boolean animate) {
        text.animate().scaleX(1f).scaleY(1f).alpha(1);
        imageView.animate().scaleX(1f).scaleY(1f).alpha(1);
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        // Away from the center, both children shrink to 80% size and fade to 60% opacity;
        // onCenterPosition returns them to full size and opacity.
        text.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.6f);
        imageView.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.6f);
    }
}
