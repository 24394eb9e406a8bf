package com.solvodor.duview.app.onesignal;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.ui.StatusList;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores each received push in the guide settings, the list that NotificationFragment shows, as
 * the JSON that NotificationItem reads. Stored order is oldest first.
 */
public class NotificationReceivedHandler implements OneSignal.NotificationReceivedHandler {

    private static final String TAG = NotificationReceivedHandler.class.getSimpleName();

    @Override
    public void notificationReceived(OSNotification notification) {
        String data = toNotificationData(notification);
        DebugLog.logDebug(TAG, "::notificationReceived " + data);
        AuthData authData = AuthData.loadCurrent();
        StatusList notifications = authData.getGuideSettings();
        // The list observes the guide settings, so the add refreshes a shown list.
        notifications.addStatus(data);
        authData.saveGuideSettings();
    }

    /**
     * The push's custom data (menuName, mediaId, channelId, startDateTime, special) with the shown
     * text as "alert" and the arrival time as "pushTime", unless the data carries them.
     */
    static String toNotificationData(OSNotification notification) {
        JSONObject data = new JSONObject();
        if (notification.payload != null) {
            if (notification.payload.additionalData != null) {
                try {
                    data = new JSONObject(notification.payload.additionalData.toString());
                } catch (JSONException e) {
                    DebugLog.logError(TAG, e.getMessage());
                }
            }
            if (!data.has("alert") && !AppUtils.isEmpty(notification.payload.body)) {
                AppUtils.putValue(data, "alert", notification.payload.body);
            }
        }
        if (!data.has("pushTime")) {
            AppUtils.putValue(data, "pushTime", System.currentTimeMillis());
        }
        return data.toString();
    }
}
