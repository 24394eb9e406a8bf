/*
 * Talks to the gamification server for the current AuthData user. Each public method adds its own
 * query parameters to a GET request against either the profile URL or the action URL. The request
 * runs as a subtask, and its text reply is parsed as JSON in onResult. The parsed model is stored
 * in the MvpObject2 cache under a fixed key such as "GamificationProfile", where other code can
 * read it. The profile fetches and every action send store their reply through parseProfile.
 */
package com.solvodor.duview.gamification;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.task.BaseRequestTask;
import com.solvodor.duview.task.HttpRequestTask;
import com.solvodor.duview.task.PayloadType;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one gamification HTTP request per start. Each fetch or send method builds the request,
 * stores a code in pendingTask and starts the task, and onResult picks the parser from that code.
 * Calling a second method on the same instance replaces request and pendingTask.
 */
public class GamificationTasks extends Task {

    /**
     * Static, so it is shared by every instance in the process. Calendar.DAY_OF_YEAR is never 0,
     * so the first daily-visit check after the process starts always passes.
     */
    private static int lastDay = 0;

    /**
     * The subtask for the current call. readResponseJson reads its error state and text, so it
     * must be set before execute.
     */
    private BaseRequestTask request;
    /**
     * -1 means nothing has been requested, and onExecute then starts no subtask. The value chosen
     * by each method selects the parser in onResult.
     */
    private int pendingTask = -1;

    public GamificationTasks(ResultListener resultListener) {
        super(resultListener);
    }

    /**
     * Uses the same profile URL as fetchProfile with detailed=byAction added. Code 7 sends the
     * reply through parseProfile, so it replaces the cached profile.
     */
    public void fetchActionSummary() {
        AuthData authData = AuthData.loadCurrent();

        RequestParams params = new RequestParams();
        params.put("userID", authData.getUserId());
        params.put("detailed", "byAction");

        request = new HttpRequestTask("GET", AppConfig.getInstance().getGamificationProfileUrl(), params, PayloadType.String);
        pendingTask = 7;
        execute();
    }

    public void fetchProfile() {
        AuthData authData = AuthData.loadCurrent();

        RequestParams params = new RequestParams();
        params.put("userID", authData.getUserId());

        request = new HttpRequestTask("GET", AppConfig.getInstance().getGamificationProfileUrl(), params, PayloadType.String);

        pendingTask = 1;
        execute();
    }

    /**
     * Sends a visit action with today's formatted date, at most once per calendar day of year
     * across all instances.
     */
    public void sendDailyVisit() {
        long currentTimeMillis = System.currentTimeMillis();

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        int currDay = calendar.get(Calendar.DAY_OF_YEAR);

        AuthData authData = AuthData.loadCurrent();
        // Compared by day of year only. For example, a visit on day 45 followed by another call on
        // day 45 sends nothing the second time.
        if (currDay != lastDay) {
            String userID = authData.getUserId();
            // With no user id, nothing is sent and lastDay is left unchanged, so a later call
            // after login can still send today's visit.
            if (userID != null && !userID.isEmpty()) {
                // lastDay is updated before the request runs, so today counts as sent whatever the
                // request's outcome.
                lastDay = currDay;
                String currentDate = AppUtils.formatTime(System.currentTimeMillis(), AppUtils.DATE_FORMAT);

                RequestParams params = new RequestParams();
                params.put("userID", userID);
                params.put("date", currentDate);


                request = new HttpRequestTask("GET", AppConfig.getInstance().getGamificationActionUrl(), params, PayloadType.String);

                pendingTask = 2;
                execute();
            }
        }
    }

    /**
     * The watched time is sent as a decimal string; for example, 95 becomes "95".
     */
    public void sendStreamed(String mediaID, int streamedFor) {
        AuthData authData = AuthData.loadCurrent();

        RequestParams params = new RequestParams();
        params.put("userID", authData.getUserId());
        params.put("mediaID", mediaID);
        params.put("streamedFor", "" + streamedFor);

        request = new HttpRequestTask("GET", AppConfig.getInstance().getGamificationActionUrl(), params, PayloadType.String);

        pendingTask = 3;
        execute();
    }

    /**
     * Reports a finished media item with its duration, sent as text under the completedAmediaOf
     * parameter.
     */
    public void sendCompleted(String mediaID, int mediaDuration) {
        AuthData authData = AuthData.loadCurrent();

        RequestParams params = new RequestParams();
        params.put("userID", authData.getUserId());
        params.put("mediaID", mediaID);
        params.put("completedAmediaOf", "" + mediaDuration);

        request = new HttpRequestTask("GET", AppConfig.getInstance().getGamificationActionUrl(), params, PayloadType.String);

        pendingTask = 4;
        execute();
    }

    public void sendEasterEgg(String value) {
        AuthData authData = AuthData.loadCurrent();

        RequestParams params = new RequestParams();
        params.put("userID", authData.getUserId());
        params.put("easterEggUsed", value);

        request = new HttpRequestTask("GET", AppConfig.getInstance().getGamificationActionUrl(), params, PayloadType.String);

        pendingTask = 5;
        execute();
    }

    public void sendSessionDuration() {
        // Measures time since MainApp's start time. For example, 95,500 ms gives 95 seconds after
        // integer division, which is then sent as the closed-after value.
        long sessionDuration = System.currentTimeMillis() - MainApp.getStartTime();
        int seconds = (int) (sessionDuration / 1000);
        sendClosedAfter(seconds);
    }

    public void sendClosedAfter(int closedAfter) {
        AuthData authData = AuthData.loadCurrent();

        RequestParams params = new RequestParams();
        params.put("userID", authData.getUserId());
        params.put("closedAppAfter", "" + closedAfter);

        request = new HttpRequestTask("GET", AppConfig.getInstance().getGamificationActionUrl(), params, PayloadType.String);

        pendingTask = 6;
        execute();
    }

    @Override
    protected void onExecute() {
        // Both guards are needed: pendingTask is -1 until a method has built a request, and
        // without a request there is no subtask to run.
        if (pendingTask != -1 && request != null) {
            runSubTask(request);
        }
    }

    @Override
    public void onResult(Task task, boolean succeded) {
        // The base Task handling runs before the parse step, and finish is called only after
        // parsing, so any parse error is already set when the task completes.
        super.onResult(task, succeded);

        if (debug) {
            DebugLog.logDebugValue("GamificationTasks", this, "onReturnFromTask");
        }

        // Codes 1 and 7 parse the reply directly as a profile. Codes 2 to 6 reach parseProfile
        // through their one-line wrappers, so every value set in this class ends in the
        // "GamificationProfile" cache entry.
        switch (pendingTask) {
            case 0:
                parseLevels();
                break;
            case 1:
            case 7:
                parseProfile();
                break;
            case 2:
                parseDailyVisit();
                break;
            case 3:
                parseStreamed();
                break;
            case 4:
                parseCompleted();
                break;
            case 5:
                parseEasterEgg();
                break;
            case 6:
                parseClosedAfter();
                break;
            case 8:
                parseActions();
                break;
        }

        finish();
    }

    /**
     * Reads the reply into an ActionList stored under the "GamificationActions" cache key. Any
     * readJson failure, or a null reply, marks the task with a Parser error.
     */
    private void parseActions() {
        JSONObject jsonObject = readResponseJson();
        if (jsonObject != null) {
            try {
                MvpObject2 detail = MvpObject2.getOrCreateCached("GamificationActions");
                ActionList actionList = new ActionList();
                actionList.readJson(jsonObject, "");
                detail.setValue(actionList);

            } catch (JSONException e) {
                DebugLog.logDebug("GamificationTasks", "::parseGetLevelsResponse error parsing the response into a json object");
                setError(new TypedValue2(TypedValue2.Origin.Parser));
                e.printStackTrace();
            } catch (InstantiationException e) {
                DebugLog.logDebug("GamificationTasks", "::parseGetLevelsResponse InstantiationException thrown while parsing the response");
                setError(new TypedValue2(TypedValue2.Origin.Parser));
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                DebugLog.logDebug("GamificationTasks", "::parseGetLevelsResponse IllegalAccessException thrown while parsing the response");
                setError(new TypedValue2(TypedValue2.Origin.Parser));
                e.printStackTrace();
            }
        } else {
            setError(new TypedValue2(TypedValue2.Origin.Parser));
        }
    }

    /**
     * Same steps as parseActions, but it stores a LevelList under "GamificationLevels".
     */
    private void parseLevels() {
        JSONObject jsonObject = readResponseJson();
        if (jsonObject != null) {
            try {
                MvpObject2 detail = MvpObject2.getOrCreateCached("GamificationLevels");
                LevelList levelList = new LevelList();
                levelList.readJson(jsonObject, "");
                detail.setValue(levelList);

            } catch (JSONException e) {
                DebugLog.logDebug("GamificationTasks", "::parseGetLevelsResponse error parsing the response into a json object");
                setError(new TypedValue2(TypedValue2.Origin.Parser));
                e.printStackTrace();
            } catch (InstantiationException e) {
                DebugLog.logDebug("GamificationTasks", "::parseGetLevelsResponse InstantiationException thrown while parsing the response");
                setError(new TypedValue2(TypedValue2.Origin.Parser));
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                DebugLog.logDebug("GamificationTasks", "::parseGetLevelsResponse IllegalAccessException thrown while parsing the response");
                setError(new TypedValue2(TypedValue2.Origin.Parser));
                e.printStackTrace();
            }
        } else {
            setError(new TypedValue2(TypedValue2.Origin.Parser));
        }
    }

    /**
     * Replaces the value cached under "GamificationProfile" with a newly read GamificationProfile.
     * Nothing is cached when reading fails or the reply is missing.
     */
    private void parseProfile() {
        JSONObject jsonObject = readResponseJson();
        if (jsonObject != null) {
            try {
                MvpObject2 detail = MvpObject2.getOrCreateCached("GamificationProfile");
                GamificationProfile profile = new GamificationProfile();
                profile.readJson(jsonObject, "");
                detail.setValue(profile);

            } catch (JSONException e) {
                DebugLog.logDebug("GamificationTasks", "::parseGetLevelsResponse error parsing the response into a json object");
                setError(new TypedValue2(TypedValue2.Origin.Parser));
                e.printStackTrace();
            } catch (InstantiationException e) {
                DebugLog.logDebug("GamificationTasks", "::parseGetLevelsResponse InstantiationException thrown while parsing the response");
                setError(new TypedValue2(TypedValue2.Origin.Parser));
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                DebugLog.logDebug("GamificationTasks", "::parseGetLevelsResponse IllegalAccessException thrown while parsing the response");
                setError(new TypedValue2(TypedValue2.Origin.Parser));
                e.printStackTrace();
            }
        } else {
            setError(new TypedValue2(TypedValue2.Origin.Parser));
        }
    }

    /**
     * Action replies share the profile format, so each action wrapper just refreshes the cached
     * profile.
     */
    private void parseDailyVisit() {
        parseProfile();
    }

    private void parseStreamed() {
        parseProfile();
    }

    private void parseCompleted() {
        parseProfile();
    }

    private void parseEasterEgg() {
        parseProfile();
    }

    private void parseClosedAfter() {
        parseProfile();
    }

    /**
     * Returns null when the subtask has an error, when the text is null or empty, or when the text
     * is not valid JSON. Only the invalid-JSON case sets an error here; for the other cases the
     * calling parser sets the Parser error.
     */
    private JSONObject readResponseJson() {
        if (!request.hasError()) {
            String jsonString = request.getText();
            if (jsonString != null && !jsonString.isEmpty()) {
                DebugLog.logDebug("GamificationTasks", "::parseGetLevelsResponse response is not null or empty");

                try {
                    return new JSONObject(jsonString);
                } catch (JSONException e) {
                    DebugLog.logDebug("GamificationTasks", "::parseGetLevelsResponse error parsing the response into a json object");
                    setError(new TypedValue2(TypedValue2.Origin.Parser));
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
