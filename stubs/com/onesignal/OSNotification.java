/*
 * Stand-in for OneSignal 3's received-notification type (see OneSignal): the parameter type of
 * NotificationReceivedHandler; the stand-in delivers none.
 */
package com.onesignal;

public class OSNotification {

    public OSNotificationPayload payload;
}
