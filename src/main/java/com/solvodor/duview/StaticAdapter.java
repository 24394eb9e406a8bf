/*
 * Shows a fixed menu of StaticItem entries in a WearableListView. Each row is a new
 * StaticItemAdaptationView inflated from the constructor's layout id. Binding writes the entry's
 * title into R.id.text and its image resource into R.id.image_view. The adapter keeps no state
 * beyond the list, context and layout id passed in.
 */
package com.solvodor.duview;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Static array adapter for our options menu
 *
 */
public class StaticAdapter extends WearableListView.Adapter {

	private final Context context;
    private final List<StaticItem> items;
    private final int itemLayout;
    private static final String TAG = "Adapter";
    
    public StaticAdapter(Context context, List<StaticItem> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WearableListView.ViewHolder(new StaticItemAdaptationView(context, itemLayout));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {

        Log.d(TAG, "::onBindViewHolder binding for position:" + position);
        
        StaticItemAdaptationView itemView = (StaticItemAdaptationView) holder.itemView;
        StaticItem item = items.get(position);
	    Log.d(TAG, "::onBindViewHolder setting title:" + item.title);
        TextView itemText = (TextView)itemView.findViewById(R.id.text);
        itemText.setText(item.title);    
        
        ImageView imgView = (ImageView)itemView.findViewById(R.id.image_view);
        
        // imgId must name a drawable resource of this app. It is set as the view's background
        // rather than its image content, so it is drawn to the view's full bounds.
        imgView.setBackground(context.getResources().getDrawable(item.imgId));
        
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
