package com.solvodor.duview.app.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.bumptech.glide.Glide;
import com.solvodor.duview.R;
import com.solvodor.duview.app.widget.model.WhatsNewEntry;
import com.solvodor.duview.app.widget.model.WhatsNewResponse;
import com.solvodor.duview.utils.DebugLog;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Builds rows from the JSON cached under WIDGET_DATA in the default preferences. The rows follow
 * the fetched order.
 */
public class WhatsNewWidgetViewFactory implements RemoteViewsService.RemoteViewsFactory {
	private final Context context;
	private List<WhatsNewEntry> items;

	/**
	 * The intent is only logged. Every widget therefore shows the same cached list.
	 */
	public WhatsNewWidgetViewFactory(Context context, Intent intent) {
		DebugLog.logDebug("WhatsNewWidgetViewFactory", "::ctor");
		DebugLog.logDebug("WhatsNewWidgetViewFactory", "::ctor " + context);
		DebugLog.logDebug("WhatsNewWidgetViewFactory", "::WhatsNewWidgetViewFactory intent: " + intent.getAction());
		this.context = context;
	}

	/**
	 * If nothing is stored or the JSON has no entries, items keeps its earlier list.
	 */
	private void loadWidgetData() {
		String restoredString = PreferenceManager.getDefaultSharedPreferences(context).getString("WIDGET_DATA", null);

		if (restoredString != null) {
			Gson gson = new Gson();
			WhatsNewResponse response = gson.fromJson(restoredString, WhatsNewResponse.class);
			if (response != null && response.getEntries() != null) {
				items = response.getEntries();
			}
		}
	}

	@Override
	public void onCreate() {
		DebugLog.logDebug("WhatsNewWidgetViewFactory", "::onCreate");
	}

	@Override
	public void onDataSetChanged() {
		DebugLog.logDebug("WhatsNewWidgetViewFactory", "::onDataSetChanged");
		// Reloading happens here, so new data appears only after notifyAppWidgetViewDataChanged.
		loadWidgetData();
	}

	@Override
	public void onDestroy() {
		// Triggered when you remove the
		// widget from the host
	}

	@Override
	public int getCount() {
		// At most 30 rows, matching the requested "1-30" range.
		int retVal = 30;

		if (items == null) {
			retVal = 0;
		} else {
			retVal = items.size();
			if (retVal > 30)
				retVal = 30;
		}

		return retVal;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		RemoteViews row;

		// Positions past the count get the placeholder row.
		if (position >= getCount()) {
			row = getLoadingView();
		} else {
			final String urlToImage;
			row = new RemoteViews(context.getPackageName(), R.layout.whats_new_widget_row);
			WhatsNewEntry entry = items.get(position);
			urlToImage = entry.getThumbnailUrl();

			try {
				// The thumbnail loads synchronously. On failure, the row is shown without an
				// image.
				Bitmap thumbnail = Glide.with(context)
						.asBitmap()
						.load(urlToImage)
						.submit(300, 300)
						.get();

				row.setImageViewBitmap(R.id.item_image, thumbnail);
			} catch (InterruptedException | ExecutionException e) {
				e.printStackTrace();
			}

			// Next, set a fill-intent, which will be used to fill in the pending intent template
			// which is set on the collection view in WhatsNewWidgetProvider.
			Bundle extras = new Bundle();
			extras.putInt("EXTRA_ITEM", position);
			// The provider reads MEDIA_ID when handling CLICK_ACTION.
			extras.putString("MEDIA_ID", entry.getFileName());
			Intent fillInIntent = new Intent(context, WhatsNewWidgetProvider.class);

			fillInIntent.putExtras(extras);
			// Make it possible to distinguish the individual on-click
			// action of a given item
			row.setOnClickFillInIntent(R.id.item_image, fillInIntent);

			DebugLog.logDebug("WhatsNewWidgetViewFactory", "::getViewAt: " + position + " setting text: " + entry.getTitle());
		}
		return row;
	}

	@Override
	public RemoteViews getLoadingView() {
		// You can create a custom loading view (for instance when
		// getViewAt() is slow.) If you return null here, you will get the
		// default loading view.
		return new RemoteViews(context.getPackageName(), R.layout.whats_new_widget_row);
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
}
