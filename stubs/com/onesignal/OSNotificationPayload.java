/*
 * Stand-in for OneSignal 3's notification content (see OneSignal): the text shown and the custom
 * key/value data sent with it.
 */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public String body;
    public JSONObject additionalData;
}
