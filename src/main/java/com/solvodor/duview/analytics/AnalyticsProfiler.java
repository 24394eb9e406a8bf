/*
 * Gives the rest of the app one entry point for tracking. Most methods forward to the
 * AnalyticsManager singleton. Some also start side requests: streamed media is recorded with a new
 * ContentFilterTask, and streamed time and daily visits go to a new GamificationTasks. Login
 * outcomes update the OneSignal user tags. At session end, elapsed time since the session
 * timestamp in AuthData is reported as an app-usage bucket.
 */
package com.solvodor.duview.analytics;

import android.app.Activity;
import android.content.Context;

import com.solvodor.duview.analytics.filter.ContentFilterTask;
import com.solvodor.duview.gamification.GamificationTasks;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.AppUtils;
import com.onesignal.OneSignal;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single-constant enum, so PROFILER is the only instance. It holds no state of its own; all
 * tracker state lives in AnalyticsManager.INSTANCE.
 */
public enum AnalyticsProfiler {

    PROFILER;

    public void initialize(Context context) {
        AnalyticsManager.INSTANCE.initialize(context);
    }

    public void trackScreen(Activity activity) {
        AnalyticsManager.INSTANCE.trackScreen(activity);
    }

    public void trackConnectionType(String connectionType) {
        // For example, "wifi" yields the label "User on wifi connection".
        String label = "User on " + connectionType + " connection";
        AnalyticsManager.INSTANCE.trackEventLabel(label);
    }

    public void onResume() {
        AnalyticsManager.INSTANCE.onResume();
    }

    public void startTracking(Activity activity) {
        AnalyticsManager.INSTANCE.startTracking(activity);
    }

    public void trackMediaViewed(Video media) {
        AnalyticsManager.INSTANCE.trackMediaViewed(media);
    }

    /**
     * Besides the analytics hits, each call creates a new ContentFilterTask with a null listener,
     * so no result is delivered back to the caller.
     */
    public void trackMediaStreamed(Video media) {
        AnalyticsManager.INSTANCE.trackMediaStreamed(media);

        new ContentFilterTask(null).addFilter(media);
    }

    /**
     * Runs the full streamed path first, including the content filter, and then sends the streamed
     * duration to gamification. A long value is truncated to int by the cast.
     */
    public void trackMediaStreamedFor(Video media, long seconds) {
        trackMediaStreamed(media);
        new GamificationTasks(null).sendStreamed(media.getContentId(), (int) seconds);
    }

    public void trackTrailer(Video media) {
        AnalyticsManager.INSTANCE.trackTrailerStreamed(media);
    }

    public void trackChannelViewed(ProgramInfo programInfo) {
        AnalyticsManager.INSTANCE.trackChannelViewed(programInfo);
    }

    public void trackChannelStreamed(Video program) {
        AnalyticsManager.INSTANCE.trackChannelStreamed(program);
        // Channels go through addFilterEntries, while on-demand media uses addFilter.
        new ContentFilterTask(null).addFilterEntries(program);
    }

    public void trackScreenView(String screenName) {
        AnalyticsManager.INSTANCE.trackScreenView(screenName);
    }

    /**
     * Skipped login, failed login and logout all reset the OneSignal tags to the anonymous values.
     * Only a successful login sends the user's id and name.
     */
    public void onLoginSkipped() {
        AnalyticsManager.INSTANCE.trackLoginSkipped();
        reportAnonymousUser();
    }

    public void onLogout() {
        reportAnonymousUser();
    }

    public void onLoginSuccess() {
        //Google Analytics
        AnalyticsManager.INSTANCE.trackLoginSuccess();
        reportUserIdentity();
        //Gamification Daily Visit
        GamificationTasks gamificationTasks = new GamificationTasks(null);
        // sendDailyVisit sends at most once per day of year per process, and only for a non-empty
        // user id, so repeated logins on the same day send nothing more.
        gamificationTasks.sendDailyVisit();
    }

    public void onLoginFailed() {
        AnalyticsManager.INSTANCE.trackLoginFailed();
        reportAnonymousUser();
    }

    public void trackStop() {
        AnalyticsManager.INSTANCE.trackStop();
    }

    public void trackAppUsage(long seconds) {
        AnalyticsManager.INSTANCE.trackAppUsage(seconds);
    }

    public void trackFacebookMedia(String mediaName) {
        AnalyticsManager.INSTANCE.trackFacebookMedia(mediaName);
    }

    /**
     * This is the only method here gated by AppUtils.isTrackingEnabled.
     */
    public void trackRequestError(Task task, String query, String errorResponse) {
        if (AppUtils.isTrackingEnabled()) {
            if (AppUtils.isTrackingEnabled()) {
                AnalyticsManager.INSTANCE.trackRequestError(task, query, errorResponse);
            }
        }
    }

    /**
     * Sends the stop event first, then the usage bucket, then reports the activity stop. For
     * example, a session timestamp 125,000 ms ago gives 125 seconds, which trackAppUsage buckets
     * as "Under 5 minutes".
     */
    public void onSessionEnded(Activity activity) {
        AuthData activityAuth = AuthData.loadCurrent();
        PROFILER.trackStop();

        long startTimeStamp = activityAuth.getSessionTimestamp();

        long sessionUsage = System.currentTimeMillis() - startTimeStamp;

        long seconds = TimeUnit.MILLISECONDS.toSeconds(sessionUsage);

        PROFILER.trackAppUsage(seconds);

        PROFILER.trackScreen(activity);
    }

    private void reportUserIdentity() {
        // Reads the current user's id and name from AuthData and sends them as OneSignal tags
        // marked as not anonymous.
        AuthData authData = AuthData.loadCurrent();
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("userId", authData.getUserId());
            userInfo.put("userName", authData.getUserName());
            userInfo.put("Anonymous", "No");

            OneSignal.sendTags(userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the same three keys as reportUserIdentity but with empty id and name, so the tags
     * left by an earlier identified user are overwritten.
     */
    private void reportAnonymousUser() {
        JSONObject userInfo = new JSONObject();
        try {
            userInfo.put("userId", "");
            userInfo.put("userName", "");
            userInfo.put("Anonymous", "Yes");

            OneSignal.sendTags(userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
