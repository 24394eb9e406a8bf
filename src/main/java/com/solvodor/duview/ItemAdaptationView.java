package com.solvodor.duview;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The adaptation that will be applied to the use by the ListView as it scrolls
 * up and down. 
 *
 */
public final class ItemAdaptationView extends FrameLayout implements WearableListView.OnCenterProximityListener {
    final TextView text;
    
    public ItemAdaptationView(Context context, int itemLayout) {
        super(context);
 
        // Inflates itemLayout into this frame. The layout must hold a TextView with id text, or
        // both proximity callbacks throw.
        inflate(context, itemLayout, this);
        
        text = (TextView) findViewById(R.id.text);        
    }

   
	@Override
    public void onCenterPosition(boolean animate) {
        text.animate().scaleX(1f).scaleY(1f).alpha(1);
    }

    @Override
    public void onNonCenterPosition(boolean animate) {
        // Rows away from the centre shrink to 80% and fade to 60% opacity. onCenterPosition
        // restores full size and opacity.
        text.animate().scaleX(0.8f).scaleY(0.8f).alpha(0.6f);
    }
}
