/*
 * Tests the watch screen that acts on one reminder by checking the data items it sends to the
 * phone. openSecondReminder connects a GoogleApiClient with the Wearable API in the test process
 * and registers a listener that stores each changed item's DataMap by its path. It then fills the
 * shared reminders list with two items and opens the activity at position 1. Each test clicks one
 * button, idles the main looper so the events reach the listener, and reads the request stored
 * under that action's path.
 */
package com.solvodor.duview.reminders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.wearable.activity.ConfirmationActivity;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.solvodor.duview.Item;
import com.solvodor.duview.R;
import com.solvodor.duview.common.MvpObject;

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
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ReminderActionActivityTest {
    private GoogleApiClient phone;
    /**
     * Keyed by data item path: a later item on the same path replaces the earlier one, so each
     * path keeps its latest request.
     */
    private final Map<String, DataMap> requests = new TreeMap<>();
    /**
     * DataMapItem.fromDataItem reads each event's payload as a DataMap before it is stored.
     */
    private final DataApi.DataListener phoneListener = events -> {
        for (DataEvent event : events) {
            requests.put(event.getDataItem().getUri().getPath(), DataMapItem.fromDataItem(event.getDataItem()).getDataMap());
        }
    };
    private ActivityController<ReminderActionActivity> controller;

    @Before
    public void openSecondReminder() {
        phone = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).addApi(Wearable.API).build();
        phone.connect();
        // Lets the connect callbacks run before the listener is added.
        idle();
        Wearable.DataApi.addListener(phone, phoneListener);
        // The list is wrapped in a new ArrayList so the stored list can be changed; position 1
        // below picks the second item, Film, with channel c2 and programme p2.
        MvpObject.newReference(MvpObject.LIST_OF_REMINDERS).setData(new ArrayList<>(List.of(
                new Item("News", "21:00", "c1", "p1"), new Item("Film", "22:30", "c2", "p2"))));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReminderActionActivity.class)
                .putExtra(ReminderActionActivity.DATA_REMINDER_POSITION, 1);
        controller = Robolectric.buildActivity(ReminderActionActivity.class, intent).setup();
        // Runs the activity's start-up work before any test clicks.
        idle();
    }

    @After
    public void close() {
        // Removes the listener so it collects no events after the test.
        Wearable.DataApi.removeListener(phone, phoneListener);
    }

    @Test
    public void deleteAsksThePhoneToDeleteThatProgramme() {
        controller.get().findViewById(R.id.close_txt).performClick();
        idle();
        // Delete sends only the programme id, and the screen closes.
        assertEquals("p2", requests.get("/WEAR_DELETE_REMINDER_REQUEST").getString("programId"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void openAsksThePhoneToOpenItAndConfirms() {
        controller.get().findViewById(R.id.open_in_app_img).performClick();
        idle();
        DataMap open = requests.get("/REMINDER_WEAR_OPEN_REMINDER");
        assertEquals("c2", open.getString("channelId"));
        assertEquals("22:30", open.getString("startDateTime"));
        // After it sends the open request, the activity starts the confirmation screen with the
        // open-on-phone animation.
        Intent confirmation = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        assertEquals(ConfirmationActivity.OPEN_ON_PHONE_ANIMATION,
                confirmation.getIntExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, 0));
    }

    private static void idle() {
        // Runs all tasks now due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
