/*
 * Drives a home-screen widget listing entries fetched from a feed endpoint, caching the response
 * JSON in default shared preferences and the widget ids in MvpObjectStorage. Update broadcasts
 * reach onUpdate through super.onReceive. onUpdate arms a one-hour refresh alarm, then either
 * reloads list views from cached data less than ten hours old or fetches anew under goAsync.
 * Fetches run on the io scheduler and report on the main thread, saving data and showing list
 * views on success or retry views on failure. Custom actions handle row clicks, retries and a
 * refresh whose outcome returns as another broadcast.
 */
package com.solvodor.duview.app.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Single;

import com.solvodor.duview.R;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.app.widget.model.WhatsNewEndpointInterface;
import com.solvodor.duview.app.widget.model.WhatsNewResponse;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Implementation of App Widget functionality.
 */
public class WhatsNewWidgetProvider extends AppWidgetProvider {
	/**
	 * Refresh interval in ms
	 */
	private final static long REFRESH_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);
	/**
	 * Package-visible so WhatsNewEndpointInjector can assign it; otherwise filled by the app
	 * component in injectDependencies at the start of onReceive and onUpdate.
	 */
	@Inject
	WhatsNewEndpointInterface endpoint;

	/**
	 * showRetryView and showListView use this without a null check, so each path reaching them
	 * assigns it first.
	 */
	private AppWidgetManager appWidgetManager;
	/**
	 * Read by isCacheValid and saveData to reach the default shared preferences; set in onReceive
	 * and onUpdate.
	 */
	private Context appContext;
	private AlarmManager alarmManager;
	private PendingIntent alarmIntent;

	public WhatsNewWidgetProvider() {
		super();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		appContext = context.getApplicationContext();
		injectDependencies(context);

		// Broadcasts without an action skip the custom dispatch.
		if (intent.getAction() == null)
			super.onReceive(context, intent);
		else {

			DebugLog.logDebug("WhatsNewWidgetProvider", "::onReceive " + intent.getAction());
			DebugLog.logDebug("WhatsNewWidgetProvider", "::onReceive " + context.getApplicationContext());
			if (intent.getAction().equals("CLICK_ACTION")) {
				DebugLog.logDebug("WhatsNewWidgetProvider", "::widget clickAction");
				openMediaItem(context, intent.getStringExtra("MEDIA_ID"));
			} else if (intent.getAction().equals("RETRY_ACTION")) {
				retryFetch(context, intent);
			} else if (intent.getAction().equals("DATA_AVAILABLE_AFTER_RETRY")) {
				notifyDataChanged(context);
			} else if (intent.getAction().equals("DATA_NOT_AVAILABLE_AFTER_RETRY")) {
				showRetryViews(context);
			} else if (intent.getAction().equals("REFRESH_DATA_EXTRA")) {
				DebugLog.logDebug("WhatsNewWidgetProvider", "::REFRESH_DATA_EXTRA");
				refreshData(context);
			}
			// These standard actions are only logged here; the real handling, such as calling
			// onUpdate for APPWIDGET_UPDATE, happens in super.onReceive below, which ignores the
			// custom actions.
			if (intent.getAction().equals("android.appwidget.action.APPWIDGET_DELETED")) {
				DebugLog.logDebug("WhatsNewWidgetProvider", "::widget deleted");
			}

			if (intent.getAction().equals("android.appwidget.action.APPWIDGET_ENABLED")) {
				DebugLog.logDebug("WhatsNewWidgetProvider", "::widget enabled");
			}

			if (intent.getAction().equals("android.appwidget.action.APPWIDGET_UPDATE")) {
				DebugLog.logDebug("WhatsNewWidgetProvider", "::widget updated");
			}

			super.onReceive(context, intent);
		}
	}

	private void refreshData(Context context) {
		// The outcome is passed on as a DATA_AVAILABLE_AFTER_RETRY or
		// DATA_NOT_AVAILABLE_AFTER_RETRY broadcast to this provider, handled by notifyDataChanged
		// or showRetryViews.
		fetchWhatsNew()
				.subscribe(response -> onDataFetched(context, response), error -> onFetchFailed(error, context));

		scheduleRefresh(context);
	}

	private Single<WhatsNewResponse> fetchWhatsNew() {
		// Requests items 1-30, matching the 30-row cap in the view factory's getCount; results
		// arrive on the main thread, where the handlers update views and preferences.
		return endpoint.getWhatNew(AppConfig.getInstance().getWhatsNewFeedId(), "1-30", "id,title,description,thumbnails,defaultThumbnailUrl,alu-du$seriesName")
				.subscribeOn(io.reactivex.schedulers.Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread());
	}

	private void showRetryViews(Context context) {
		appWidgetManager = AppWidgetManager.getInstance(context);
		// Uses the ids saved by the last updateWidgets, so an empty store shows no retry views.
		int[] appWidgetIds = getWidgetIds();

		for (int appWidgetId : appWidgetIds) {
			showRetryView(appWidgetId, context, appWidgetIds);
		}
	}

	private void notifyDataChanged(Context context) {
		appWidgetManager = AppWidgetManager.getInstance(context);
		int[] appWidgetIds = getWidgetIds();

		for (int appWidgetId : appWidgetIds) {
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_main_list);
		}
	}

	private void retryFetch(Context context, Intent intent) {
		// A missing extra yields -1 and the retry is skipped; otherwise the id is only checked,
		// since every stored widget gets the result.
		final int retryWidgetId = intent.getIntExtra("RETRY_WIDGET_ID_EXTRA", -1);
		if (retryWidgetId != -1) {
			appWidgetManager = AppWidgetManager.getInstance(context);
			final PendingResult pendingResult = goAsync();

			// getWidgetIds runs inside each callback, so the ids are those stored when the fetch
			// finishes, not when it starts.
			fetchWhatsNew()
					.subscribe(response -> handleFetchSuccess(response, pendingResult, getWidgetIds(), context),
							error -> handleFetchError(context, error, getWidgetIds(), pendingResult));
		}
	}

	private void onFetchFailed(Throwable error, Context context) {
		broadcastDataUnavailable(context);
	}

	private void onDataFetched(Context context, WhatsNewResponse response) {
		saveData(response);
		broadcastDataAvailable(context);
	}

	private void broadcastDataAvailable(Context context) {
		Intent intent = new Intent(context, WhatsNewWidgetProvider.class);
		intent.setAction("DATA_AVAILABLE_AFTER_RETRY");
		context.sendBroadcast(intent);
	}

	private void broadcastDataUnavailable(Context context) {
		Intent intent = new Intent(context, WhatsNewWidgetProvider.class);
		intent.setAction("DATA_NOT_AVAILABLE_AFTER_RETRY");
		context.sendBroadcast(intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		appContext = context.getApplicationContext();
		DebugLog.logDebug("WhatsNewWidgetProvider", "::onUpdate");
		DebugLog.logDebug("WhatsNewWidgetProvider", "::onUpdate " + context.getApplicationContext());
		DebugLog.logDebug("WhatsNewWidgetProvider", "::onUpdate appWidgetId=" + Arrays.toString(appWidgetIds));
		DebugLog.logDebug("WhatsNewWidgetProvider", "::onUpdate typeof is array=" + appWidgetIds.getClass().isArray());

		injectDependencies(context);

		this.appWidgetManager = appWidgetManager;
		scheduleRefresh(context);
		updateWidgets(appWidgetIds, context);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	private void updateWidgets(int[] appWidgetIds, Context context) {
		if (isCacheValid()) {
			for (int appWidgetId : appWidgetIds) {
				// Ids stored by an earlier update just have their list reloaded through the
				// factory's onDataSetChanged; unseen ids get the full list layout and remote
				// adapter.
				if (containsWidgetId(appWidgetId)) {
					appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_main_list);
				} else {
					showListView(appWidgetId, context);
				}
			}
		} else {
			// goAsync keeps the broadcast alive after onUpdate returns; both fetch handlers call
			// finish on it.
			final PendingResult pendingResult = goAsync();

			fetchWhatsNew().subscribe(response -> handleFetchSuccess(response, pendingResult, appWidgetIds, context),
					error -> handleFetchError(context, error, appWidgetIds, pendingResult));
		}

		// Runs right after the fetch starts, before its callbacks. It replaces the stored ids with
		// the ids of all this provider's widgets.
		saveWidgetIds(appWidgetManager.getAppWidgetIds(new ComponentName(context, WhatsNewWidgetProvider.class)));
	}

	private boolean containsWidgetId(int appWidgetId) {
		int[] widgetIds = getWidgetIds();
		boolean retVal = false;

		for (int widgetId : widgetIds) {
			if (widgetId == appWidgetId) {
				retVal = true;
				break;
			}
		}

		return retVal;
	}

	private boolean isCacheValid() {
		boolean retVal = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

		// Without stored data the creation time is not consulted and the cache counts as invalid.
		if (prefs.contains("WIDGET_DATA")) {
			long creationTime = prefs.getLong("WIDGET_DATA_CREATION", 0);
			// The lifetime is ten refresh intervals, 36,000,000 ms: with a creation time of
			// 1,000,000 the cache is valid while the clock reads below 37,000,000. The creation
			// time is the response's timestamp, measured against the device clock.
			retVal = creationTime + (REFRESH_INTERVAL_MS * 10) > System.currentTimeMillis();
		}

		return retVal;
	}

	private void handleFetchError(Context context, Throwable error, int[] appWidgetIds, PendingResult pendingResult) {
		DebugLog.logDebug("WhatsNewWidgetProvider", "::receivedError " + error.toString());
		error.printStackTrace();
		for (int appWidgetId : appWidgetIds) {
			showRetryView(appWidgetId, context, appWidgetIds);
		}

		// Ends the goAsync started by updateWidgets or retryFetch, after the views are pushed.
		pendingResult.finish();
	}

	/**
	 * The click intent carries the whole id array, so tapping retry on one widget requests an
	 * update for all of them.
	 */
	private void showRetryView(int appWidgetId, Context context, int[] appWidgetIds) {
		// show error with try again button
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.whats_new_widget_initial_layout);

		views.setViewVisibility(R.id.retry_text, View.VISIBLE);
		views.setViewVisibility(R.id.widget_main_list, View.GONE);
		views.setViewVisibility(R.id.empty_text, View.GONE);

		Intent intent = new Intent(context, WhatsNewWidgetProvider.class);
		intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		// The PendingIntent matches on action, component and request code 0, not extras. Retry
		// and the alarm therefore share one PendingIntent, and FLAG_UPDATE_CURRENT makes
		// the latest ids win.
		views.setOnClickPendingIntent(R.id.retry_text,
				PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	private void showListView(int appId, Context context) {

		// Specify the service to provide data for the collection widget, with the widget id
		// embedded in the data.
		Intent intent = new Intent(context, WhatsNewWidgetService.class);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appId);
		// Intent equality ignores extras, so without this URI every widget's service intent would
		// match and could share one factory.
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

		Intent clickIntentTemplate = new Intent(context, WhatsNewWidgetProvider.class);
		clickIntentTemplate.setAction("CLICK_ACTION");
		clickIntentTemplate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appId);
		// Every widget shares request code 0 for this template; each row's fill-in intent adds
		// MEDIA_ID, which onReceive passes to openMediaItem.
		PendingIntent clickPendingIntentTemplate = PendingIntent.getBroadcast(context, 0,
				clickIntentTemplate,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Construct the RemoteViews object
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.whats_new_widget_initial_layout);

		// empty_text shows while the factory's getCount returns 0, such as before any data is
		// loaded.
		views.setEmptyView(R.id.widget_main_list, R.id.empty_text);
		views.setRemoteAdapter(R.id.widget_main_list, intent);

		views.setViewVisibility(R.id.retry_text, View.GONE);
		views.setViewVisibility(R.id.widget_main_list, View.VISIBLE);
		views.setPendingIntentTemplate(R.id.widget_main_list, clickPendingIntentTemplate);

		int[] appWidgetIds = new int[] { appId };
		Intent reloadIntent = new Intent(context, WhatsNewWidgetProvider.class);
		reloadIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		reloadIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		// The widget id is the request code, so each reload button keeps its own pending intent:
		// widget 42 gets code 42 and ids [42].
		views.setOnClickPendingIntent(R.id.reload_widget_btn,
				PendingIntent.getBroadcast(context, appId, reloadIntent, PendingIntent.FLAG_UPDATE_CURRENT));

		// Instruct the widget manager to update the widget
		appWidgetManager.updateAppWidget(appId, views);
	}

	private void handleFetchSuccess(WhatsNewResponse response, PendingResult pendingResult, int[] appWidgetIds, Context context) {
		// Data is stored before the views are built so the factory, which reads WIDGET_DATA from
		// preferences, finds it.
		saveData(response);
		showListViews(appWidgetIds, context);

		pendingResult.finish();
	}

	private void showListViews(int[] appWidgetIds, Context context) {
		for (int appWidgetId : appWidgetIds) {
			showListView(appWidgetId, context);
		}
	}

	private void saveData(WhatsNewResponse response) {
		// Only fields marked for exposure are written; the factory reads the string back with a
		// plain Gson.
		String jsonData = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(response);
		DebugLog.logDebug("WhatsNewWidgetProvider", jsonData);
		Collections.shuffle(response.getEntries());
		// The creation time saved here is what isCacheValid compares.
		PreferenceManager.getDefaultSharedPreferences(appContext).edit().
				putString("WIDGET_DATA", jsonData).
				putLong("WIDGET_DATA_CREATION", response.timestamp).
				apply();
	}

	private void scheduleRefresh(Context context) {
		if (alarmManager == null)
			alarmManager = ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

		Intent update = new Intent(context, WhatsNewWidgetProvider.class);
		update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		// Read before updateWidgets stores the current set, so the alarm carries the ids saved by
		// an earlier update.
		int[] appWidgetIds = getWidgetIds();
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
		alarmIntent = PendingIntent.getBroadcast(context, 0, update, PendingIntent.FLAG_UPDATE_CURRENT);

		// Cancelling first leaves at most one one-shot refresh pending; it fires an hour of
		// elapsed time from now and wakes the device.
		alarmManager.cancel(alarmIntent);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + REFRESH_INTERVAL_MS, alarmIntent);
	}

	private int[] getWidgetIds() {
		// A missing list is created empty, so the result is a zero-length array rather than null.
		MvpObject2 storedInfo = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("WIDGET_IDS_OBJECT_ID");

		ArrayList<Integer> list = (ArrayList<Integer>) storedInfo.getValue();

		if (list == null) {
			list = new ArrayList<>();
			storedInfo.setValue(list);
		}
		int[] retVal = new int[list.size()];

		for (int i = 0; i < list.size(); i++) {
			retVal[i] = list.get(i);
		}

		return retVal;
	}

	private void saveWidgetIds(int[] widgetIds) {
		MvpObject2 storedInfo = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateTemporary("WIDGET_IDS_OBJECT_ID");

		ArrayList<Integer> list = (ArrayList<Integer>) storedInfo.getValue();
		if (list == null) {
			list = new ArrayList<>();
			storedInfo.setValue(list);
		}

		// The held list is cleared and refilled in place; a new list is set on the stored object
		// only when none existed.
		list.clear();
		for (int widgetId : widgetIds) {
			list.add(widgetId);
		}
	}

	private void injectDependencies(Context context) {
		// Outside MainApp nothing is injected and endpoint keeps whatever was assigned, such as by
		// WhatsNewEndpointInjector.
		if (context.getApplicationContext() instanceof MainApp) {
			((MainApp) context.getApplicationContext()).getAppComponent().inject(this);
		}
	}

	private void openMediaItem(Context context, String mediaId) {
		if (mediaId != null && !mediaId.equals("")) {
			// The media id goes unchanged into the URL that MainActivity receives as its data; a
			// null or empty id opens nothing.
			String targetUrl = String.format("http://mediaapp.example?target_url=https://fb.me/FB_APP_LINK_ID?mediaId=%s&menuName=What's new", mediaId);
			Intent intent = new Intent();
			intent.setData(Uri.parse(targetUrl));
			intent.setClassName("com.solvodor.duview", MainActivity.class.getName());
			// NEW_TASK is required because the start comes from a receiver context, not an
			// activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
