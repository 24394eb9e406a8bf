/*
 * Shows a list of Item values in a WearableListView. Each row is a new ItemAdaptationView inflated
 * from the constructor's layout id, and binding fills its R.id.text view from the Item at that
 * position. The list is kept by reference, so the row count follows its current size.
 */
package com.solvodor.duview;

import android.content.Context;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * A simple array Adapter that connects the List of items with our ListView widget
 *
 */
public class Adapter extends WearableListView.Adapter {

	protected static final String TAG = Adapter.class.getSimpleName();
    protected final Context context;
    protected final List<Item> items;
    protected final int itemLayout;

    public Adapter(Context context, List<Item> items, int itemLayout) {
        this.context = context;
        this.items = items;
        this.itemLayout = itemLayout;
    }

    @Override
    public WearableListView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new WearableListView.ViewHolder(new ItemAdaptationView(context, itemLayout));
    }

    @Override
    public void onBindViewHolder(WearableListView.ViewHolder holder, int position) {

        Log.d(TAG, "::onBindViewHolder binding for position:" + position);
        
        ItemAdaptationView itemView = (ItemAdaptationView) holder.itemView;
        Item item = items.get(position);
        TextView itemText = null;
	    Log.d(TAG, "::onBindViewHolder setting title:" + item.getTitle());

    	itemText = (TextView)itemView.findViewById(R.id.text);
    	// Rows with a start time get the shortened form from getDisplayString. For example,
    	// "Evening News" at "20:00" shows as "Evening ..." above "20:00", and a short title such
    	// as "News" still gets the dots. Rows with an empty start time show the whole title.
    	if(!item.getStartTime().equals(""))
    		itemText.setText(item.getDisplayString(context));
    	else
    		itemText.setText(item.getTitle());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
