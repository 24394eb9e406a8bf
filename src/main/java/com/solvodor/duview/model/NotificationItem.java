/*
 * Holds one push notification, built either from its JSON text or from explicit field values, and
 * turns it back into JSON. parseJson reads whichever keys are present and leaves the defaults for
 * the rest. toJson writes the fields back and caches the text, which getJson then returns. Only
 * the viewed flag has a setter.
 */
package com.solvodor.duview.model;

import org.json.JSONException;
import org.json.JSONObject;

import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

public class NotificationItem {

    private String alert = "";
    private String menuName = "";
    private String channelId = "";
    private String mediaId = "";
    /**
     * Holds the formatted text derived from startDateTime, while startDateTime keeps the raw
     * value; only the raw value goes back into JSON.
     */
    private String startDisplayTime = "";
    private String startDateTime = "";
    private String special = "";
    private String json;
    private boolean isProgram;
    /**
     * In milliseconds once parsed, and 0 when the key is absent.
     */
    private long pushTime;
    /**
     * Every assignment in this class gives it a non-null value, which isViewed relies on when it
     * unboxes the value.
     */
    private Boolean viewed = false;

    /**
     * The raw text is kept as given even if parsing fails partway.
     */
    public NotificationItem(String json) {
        this.json = json;
        parseJson(json);
    }

    /**
     * json stays null and startDateTime stays empty here. getJson therefore returns null until
     * toJson runs, and toJson writes no start time, because only startDisplayTime is set.
     */
    public NotificationItem(String alert, String menuName, String channelId, String mediaId, String startDisplayTime, boolean isViewed) {
        this.alert = alert;
        this.menuName = menuName;
        this.channelId =  channelId;
        this.mediaId =  mediaId;
        this.startDisplayTime =  startDisplayTime;
        this.viewed = isViewed;

    }

    private void parseJson(String json) {
        DebugLog.logDebug("NotificationItemData", "processString");

        // A null string leaves every field at its default.
        if (json != null) {
            try {
                JSONObject notObj = new JSONObject(json);
                // Reset so that a document without isViewed yields an unviewed item.
                this.viewed = false;

                if (notObj.has("alert")) alert =  notObj.getString("alert");
                if (notObj.has("menuName")) menuName =  notObj.getString("menuName");

                if (notObj.has("mediaId")){

                    mediaId = notObj.getString("mediaId");
                }
                // The display text is derived from the raw value through AppUtils.formatDateTime.
                if (notObj.has("startDateTime")) {
                    startDateTime =  notObj.getString("startDateTime");
                    startDisplayTime = AppUtils.formatDateTime(startDateTime);
                }
                if (notObj.has("channelId")) channelId = notObj.getString("channelId");
                if (notObj.has("isViewed")){
                    viewed = notObj.getBoolean("isViewed");
                }

                if (notObj.has("special")) special = notObj.getString("special");

                if (notObj.has("LINK_IS_PROGRAN_PARAM")) isProgram = notObj.getBoolean("LINK_IS_PROGRAN_PARAM");

                if (notObj.has("pushTime")) {
                    pushTime =  notObj.getLong("pushTime");
                    // values in seconds are converted to milliseconds
                    if(pushTime < 1000000000000L){
                        // The threshold is 10^12. 1500000000 is below it and becomes
                        // 1500000000000, while a value at or above it is kept as milliseconds.
                        pushTime = pushTime * 1000;
                    }
                }


            } catch (JSONException jsonEx) {
                // On malformed JSON or a wrongly typed value, the error is logged and parsing
                // stops. Fields read before the failing key keep their new values, and later ones
                // keep their defaults.
                DebugLog.logError("NotificationItemData", jsonEx.getMessage());
            }
        }
    }

    public String toJson() {
        JSONObject notObj = new JSONObject();
        // String fields are written only when AppUtils.isEmpty says they are non-empty, while
        // isViewed, LINK_IS_PROGRAN_PARAM and pushTime are always written.
        if (!AppUtils.isEmpty(this.alert)) AppUtils.putValue(notObj, "alert", this.alert);
        if (!AppUtils.isEmpty(this.menuName)) AppUtils.putValue(notObj, "menuName", this.menuName);
        if (!AppUtils.isEmpty(this.mediaId)) AppUtils.putValue(notObj, "mediaId", this.mediaId);
        if (!AppUtils.isEmpty(this.startDateTime)) AppUtils.putValue(notObj, "startDateTime", this.startDateTime);

        if (!AppUtils.isEmpty(this.channelId)) AppUtils.putValue(notObj, "channelId", this.channelId);
        AppUtils.putValue(notObj, "isViewed", this.viewed);

        if (!AppUtils.isEmpty(this.special)) AppUtils.putValue(notObj, "special", this.special);
        AppUtils.putValue(notObj, "LINK_IS_PROGRAN_PARAM", this.isProgram);
        AppUtils.putValue(notObj, "pushTime", this.pushTime);


        // Caching the text here makes getJson return the most recently serialized form.
        this.json = notObj.toString();

        return this.json;
    }

    /**
     * The startDateTime label shows the formatted display text, not the raw value.
     */
    public String toString(){
        String notificationInfo = "NotificationItemData=>alert:"    + this.alert +
                                "; menuName:"   + this.menuName +
                                "; channelId:"  + this.channelId +
                                "; mediaID:"    + this.mediaId +
                                "; startDateTime:"+ this.startDisplayTime +
                                "; pushTime:"     + this.pushTime;
        return notificationInfo;
    }


    public long getPushTime() {
        return pushTime;
    }


    public String getMenuName() {
        return menuName;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getStartDisplayTime() {
        return startDisplayTime;
    }

    public String getAlert() {
        return alert;
    }

    public String getSpecial() {
        return special;
    }

    public boolean isViewed() {
        return viewed;
    }

    public void setViewed(boolean viewed) {
        this.viewed = viewed;
    }

    public boolean isProgram() {
        return isProgram;
    }

    public String getJson() {
        return json;
    }
}
