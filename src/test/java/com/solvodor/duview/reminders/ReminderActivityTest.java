/*
 * Tests the watch's reminder list screen and its exchange with the phone over Wearable data items.
 * connectPhone connects a client in the test process and records, in order, the path of every data
 * item event. The test builds ReminderActivity, which must send a request item on start. It then
 * plays the phone by putting a response item that holds a list of reminder DataMaps. close removes
 * the listener and destroys the activity, so each test must set controller.
 */
package com.solvodor.duview.reminders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.wearable.view.WearableListView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;
import com.solvodor.duview.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderActivityTest {
    private GoogleApiClient phone;
    /**
     * A list, not a set, so the test sees exactly how many requests the screen sent and in what
     * order.
     */
    private final List<String> paths = new ArrayList<>();
    private final DataApi.DataListener phoneListener = events -> {
        for (DataEvent event : events) {
            paths.add(event.getDataItem().getUri().getPath());
        }
    };
    private ActivityController<ReminderActivity> controller;

    @Before
    public void connectPhone() {
        phone = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
        phone.connect();
        idle();
        Wearable.DataApi.addListener(phone, phoneListener);
    }

    @After
    public void close() {
        Wearable.DataApi.removeListener(phone, phoneListener);
        controller.destroy();
    }

    @Test
    public void asksThePhoneOnConnectAndListsItsReply() {
        controller = Robolectric.buildActivity(ReminderActivity.class).setup();
        idle();
        // Exactly one request, on that path and nothing else, is sent once the screen has started.
        assertEquals(List.of("/WEAR_REMINDER_REQUEST"), paths);

        PutDataMapRequest reply = PutDataMapRequest.create("/WEAR_REMINDER_RESPONSE");
        // The token differs on every run, so putting the reply is always a change to the item and
        // the screen is told about it.
        reply.getDataMap().putString("token", "token-" + System.nanoTime());
        ArrayList<DataMap> reminders = new ArrayList<>();
        reminders.add(reminder("News at Nine", "21:00", "p1"));
        reminders.add(reminder("Film", "22:30", "p2"));
        // The reminders go under the key the activity reads, REMINDER_TAG.
        reply.getDataMap().putDataMapArrayList(ReminderActivity.REMINDER_TAG, reminders);
        Wearable.DataApi.putDataItem(phone, reply.asPutDataRequest());
        idle();

        WearableListView list = controller.get().findViewById(R.id.sample_list_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        // The first title, News at Nine, is cut to its first eight characters followed by ...,
        // with the start time on a second line.
        assertEquals("News at ...\n21:00", ((TextView) list.getChildAt(0).findViewById(R.id.text)).getText().toString());
    }

    private static DataMap reminder(String title, String start, String programId) {
        // Builds one reminder the way the phone sends it, with channel c1 for every reminder.
        DataMap map = new DataMap();
        map.putString("channelId", "c1");
        map.putString("title", title);
        map.putString("startDateTime", start);
        map.putString("programId", programId);
        return map;
    }

    private static void idle() {
        // Runs all tasks now due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
