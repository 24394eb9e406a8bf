/*
 * Passes a received push with a body, a menu name and a media id to the handler. It then reads the
 * newest entry of the current user's guide-settings status list back as a notification item. The
 * entry should keep all three fields, start unviewed, and also appear last in a list restored from
 * the default shared preferences.
 */
package com.solvodor.duview.app.onesignal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.preference.PreferenceManager;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationPayload;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.NotificationItem;
import com.solvodor.duview.ui.StatusList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceivedHandlerTest {

    @Test
    public void aReceivedPushIsStoredWhereTheNotificationListReadsIt() throws Exception {
        OSNotification push = new OSNotification();
        push.payload = new OSNotificationPayload();
        push.payload.body = "New episodes of Sea Stories";
        push.payload.additionalData = new JSONObject().put("menuName", "TV Shows").put("mediaId", "m7");

        new NotificationReceivedHandler().notificationReceived(push);

        StatusList shown = AuthData.loadCurrent().getGuideSettings();
        // getCount() - 1 is the newest entry, the one this push is expected to have added.
        NotificationItem item = new NotificationItem(shown.getStatus(shown.getCount() - 1));
        assertEquals("New episodes of Sea Stories", item.getAlert());
        assertEquals("TV Shows", item.getMenuName());
        assertEquals("m7", item.getMediaId());
        assertFalse(item.isViewed());
        // Kept across restarts: a list restored from the preferences holds it too.
        StatusList stored = new StatusList();
        stored.restoreFrom(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()));
        // The two lists' last raw entries are compared, not parsed items.
        assertEquals(shown.getStatus(shown.getCount() - 1), stored.getStatus(stored.getCount() - 1));
    }
}
