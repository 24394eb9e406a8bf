/*
 * Places a What's New widget on a shadow home screen with a fresh local backend for each test,
 * then drives it as a host would, through update broadcasts, the list's row factory and clicks on
 * its views. widgetAfter is the shared step: it runs an action and waits until the widget's
 * rendered views show a given view. That tells the list, shown after a successful fetch, apart
 * from the retry text, shown after a failed one. The tests cover opening an item from a row,
 * keeping two widgets apart on reload while one hourly alarm covers both, and a retry after the
 * backend is back.
 */
package com.solvodor.duview.app.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.backend.BackendRule;
import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.uirevamp.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The What's New widget on a home screen, fed by the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WhatsNewWidgetProviderTest {

    /**
     * Widget id bound to the provider before each test; the second test adds id 8.
     */
    private static final int WIDGET = 7;
    private BackendServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);

    @Before
    public void placeWidget() throws Exception {
        server = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, server.getBaseUrl());
        shadowOf(manager).bindAppWidgetId(WIDGET, new ComponentName(app, WhatsNewWidgetProvider.class));
    }

    @After
    public void stopBackend() {
        // The property is cleared too, so a later test does not read this server's address.
        server.stop();
        System.clearProperty(AppConfig.BACKEND_PROPERTY);
    }

    /** Lets the fetch end and its reply reach the main thread; returns the widget's shown views. */
    private View widgetAfter(Runnable action, int shown) throws Exception {
        action.run();
        // Both checks are needed: the widget has no view at all until its first update is applied.
        BackendRule.await(() -> shadowOf(manager).getViewFor(WIDGET) != null
                && shadowOf(manager).getViewFor(WIDGET).findViewById(shown).getVisibility() == View.VISIBLE);
        View widget = shadowOf(manager).getViewFor(WIDGET);
        assertEquals(View.VISIBLE, widget.findViewById(shown).getVisibility());
        return widget;
    }

    private void hostAsksForAnUpdate() {
        // An explicit broadcast to the provider naming only this widget's id.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WhatsNewWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET}));
    }

    /** The host's list, holding a row as the launcher's collection view does. */
    static class HostList extends ListView {
        HostList(Context context) {
            super(context);
        }

        void hold(View row) {
            // addViewInLayout is protected in ViewGroup, hence this subclass; -1, -1 is
            // MATCH_PARENT in both directions.
            addViewInLayout(row, 0, new ListView.LayoutParams(-1, -1));
        }
    }

    @Test
    public void theWidgetListsTheNewItemsAndATappedRowOpensItsItem() throws Exception {
        ListView list = widgetAfter(this::hostAsksForAnUpdate, R.id.widget_main_list).findViewById(R.id.widget_main_list);

        // The host binds the list's service and loads its rows (a row's thumbnail loads off the main thread).
        RemoteViewsService.RemoteViewsFactory rows = Robolectric.setupService(WhatsNewWidgetService.class)
                .onGetViewFactory(new Intent(app, WhatsNewWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, WIDGET));
        rows.onCreate();
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        // getViewAt runs on a worker while this thread idles the main looper, so anything the row
        // load waits for on the main thread gets to run.
        Future<RemoteViews> first = Executors.newSingleThreadExecutor().submit(() -> rows.getViewAt(0));
        while (!first.isDone()) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RemoteViews row = first.get();
        // FLAG_WIDGET_IS_COLLECTION_CHILD, which the host's collection adapter sets on each row.
        RemoteViews.class.getMethod("addFlags", int.class).invoke(row, 2);
        HostList host = new HostList(app);
        // The platform keeps a collection's click template as the list view's tag; copying it onto
        // the host list lets the row's fill-in click find it on its parent.
        host.setTag(list.getTag());
        host.hold(row.apply(app, host));
        host.getChildAt(0).findViewById(R.id.item_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The data string serves as the failure message; the target_url query must name vod-5, the
        // first row's item.
        assertTrue(opened.getDataString(), opened.getData().getQueryParameter("target_url").contains("mediaId=vod-5"));
    }

    @Test
    public void aSecondWidgetLeavesTheFirstOneItsReloadAndTheHourlyUpdate() throws Exception {
        View first = widgetAfter(this::hostAsksForAnUpdate, R.id.widget_main_list);
        int second = WIDGET + 1;
        shadowOf(manager).bindAppWidgetId(second, new ComponentName(app, WhatsNewWidgetProvider.class));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WhatsNewWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{second}));
        BackendRule.await(() -> shadowOf(manager).getViewFor(second) != null);

        first.findViewById(R.id.reload_widget_btn).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The reload broadcast names only the first widget, not both.
        assertArrayEquals(new int[]{WIDGET}, sent.get(sent.size() - 1).getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));
        shadowOf(Looper.getMainLooper()).idle();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        int[] hourly = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent()
                .getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        // Sorted because only the set of ids in the alarm's intent is checked, not their order.
        Arrays.sort(hourly);
        assertArrayEquals(new int[]{WIDGET, second}, hourly);
    }

    @Test
    public void aFailedFetchOffersARetryThatFetchesAgain() throws Exception {
        // Stopping the server before the first update makes the fetch fail, so the retry text
        // shows and the list is gone.
        server.stop();
        View widget = widgetAfter(this::hostAsksForAnUpdate, R.id.retry_text);
        assertEquals(View.GONE, widget.findViewById(R.id.widget_main_list).getVisibility());

        // Back on the same address: the app's network stack is built once.
        server = new BackendServer(Integer.parseInt(server.getBaseUrl().replaceAll(".*:", ""))).start();
        // A click on the retry text must bring the list back once the server answers again.
        widgetAfter(() -> widget.findViewById(R.id.retry_text).performClick(), R.id.widget_main_list);
    }
}
