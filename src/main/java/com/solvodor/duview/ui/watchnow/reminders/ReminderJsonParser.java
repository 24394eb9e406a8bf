/*
 * Parses the server's JSON reply to one ReminderTask action and records whether it succeeded.
 * readJson first checks for an isException marker; such a reply is read into an HttpResponse and
 * counts as failure. Otherwise it dispatches on the action. A GET reply becomes Reminder objects
 * added to the task, which is held through a soft reference. SET, DELETE and DELETE_ALL replies
 * share one check of the error and Response fields. Callers read the outcome through getSuccess
 * and, for exception replies, getResponseParser.
 */
package com.solvodor.duview.ui.watchnow.reminders;

import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.JsonPersistable;
import com.solvodor.duview.utils.DebugLog;

import java.lang.ref.SoftReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderJsonParser implements JsonPersistable {

    private ReminderTask.Action action;
    /**
     * If the task has been collected, a GET reply adds nothing and success keeps its previous
     * value.
     */
    private SoftReference<ReminderTask> taskRef;
    /**
     * Starts false; each parse sets it again, except a GET with no task or a parse that throws.
     */
    private Boolean success = false;
    private HttpResponse responseParser;

    public ReminderJsonParser(ReminderTask.Action action, ReminderTask task) {
        this.action = action;
        taskRef = new SoftReference<ReminderTask>(task);
    }

    /**
     * The switch in readJson reads action, so it must be set before parsing to reuse this parser
     * for another action.
     */
    public void setAction(ReminderTask.Action action) {
        this.action = action;
    }

    public Boolean getSuccess() {
        return success;
    }

    @Override
    public void readJson(JSONObject object, String className) throws JSONException, InstantiationException, IllegalAccessException {
        DebugLog.logDebug("ReminderJsonParser", "::fromJson start parsing");

        // An exception reply skips the action switch entirely.
        if (!handleException(object)) {
            switch (action) {
                case GET:
                    parseGetResponse(object, className);
                    break;
                case SET:
                    parseSetResponse(object, className);
                    break;
                case DELETE:
                    parseDeleteResponse(object, className);
                    break;
                case DELETE_ALL:
                    parseDeleteAllResponse(object, className);
                    break;
                default:
                    DebugLog.logDebug("ReminderJsonParser", "::fromJson hit the default");
                    break;
            }
        }
    }

    private boolean handleException(JSONObject object) throws IllegalAccessException, JSONException, InstantiationException {
        boolean handled = false;
        if (object.has("isException")) {
            responseParser = new HttpResponse();
            // The error details stay available through getResponseParser; responseParser stays
            // null until an exception reply is seen.
            responseParser.readJson(object, null);
            success = false;
            handled = true;
        }
        return handled;
    }

    @Override
    public void writeJson(JSONObject object, String s) throws JSONException, InstantiationException, IllegalAccessException {
        //not used for writing
    }

    @Override
    public String toJsonString() {
        //not supported
        return null;
    }

    private void parseGetResponse(JSONObject object, String className) throws JSONException, InstantiationException, IllegalAccessException {
        ReminderTask task = taskRef.get();

        if (task != null) {
            DebugLog.logDebug("ReminderJsonParser", "::parseGET");

            // A missing error field counts as success, and so does the literal OK; any other error
            // string fails the GET without reading reminders.
            String error = "";
            if (object.has("error")) {
                error = object.getString("error");
            }
            if (error.equals("") || error.equals("OK")) {
                // Once the error check passes, reminders must be present and each item must have
                // all four string fields, or a JSONException propagates out of readJson.
                JSONArray remindersJsonArray = object.getJSONArray("reminders");
                for (int i = 0; i < remindersJsonArray.length(); i++) {
                    JSONObject itemObject = remindersJsonArray.getJSONObject(i);

                    String startTime = itemObject.getString("startTime");
                    String programId = itemObject.getString("tpProgramId");
                    String programTitle = itemObject.getString("tpProgramTitle");
                    String tpChannelId = itemObject.getString("tpChannelId");

                    // Items are not read for a user id; every reminder takes the current user's id
                    // from the stored auth data.
                    Reminder reminder = new Reminder(AuthData.loadCurrent().getUserId(), tpChannelId, programId, programTitle, startTime);
                    task.addReminder(reminder);
                }
                // Set only after every item was added; a throw midway leaves success unchanged
                // while earlier items stay added to the task.
                success = true;
            } else {
                success = false;
            }
        }
    }

    private void parseSetResponse(JSONObject object, String className) throws JSONException, InstantiationException, IllegalAccessException {
        parseSimpleResponse(object, className);
    }

    private void parseDeleteResponse(JSONObject object, String className) throws JSONException, InstantiationException, IllegalAccessException {
        parseSimpleResponse(object, className);
    }

    private void parseDeleteAllResponse(JSONObject object, String className) throws JSONException, InstantiationException, IllegalAccessException {
        parseSimpleResponse(object, className);
    }

    private void parseSimpleResponse(JSONObject object, String className) throws JSONException, InstantiationException, IllegalAccessException {
        String error = "";
        if (object.has("error")) {
            error = object.getString("error");
        }
        // Examples: {"error":"OK","Response":"OK"} gives true, {"error":"OK"} gives false,
        // {"Response":"FAIL"} gives false. With no error field, a missing Response makes getString
        // throw.
        if (error.equals("") || (error.equals("OK") && object.has("Response"))) {
            success = object.getString("Response").equals("OK");
        } else {
            success = false;
        }

    }

    public HttpResponse getResponseParser() {
        return responseParser;
    }
}
