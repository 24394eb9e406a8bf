/*
 * Stand-in for OneSignal 3's opened-notification type (see OneSignal): the parameter type of
 * NotificationOpenedHandler; the stand-in delivers none.
 */
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;
}
