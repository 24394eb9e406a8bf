/*
 * Sends the app's usage events to Google Analytics through one process-wide tracker. initialize
 * builds the GoogleAnalytics instance and its Tracker, and every later method builds an event or
 * screen hit and hands it to that tracker. Most events share one category string resource and
 * differ in action and label, which come from string resources. Some labels are formatted with the
 * item title and id, usage-time buckets or request-error details. Streamed media also sends one
 * extra event per named category tag, so one call can produce several hits.
 */
package com.solvodor.duview.analytics;

import android.app.Activity;
import android.content.Context;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.ItemList;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Tag;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.DebugLog;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An enum with a single constant, so INSTANCE owns the only analytics and tracker fields in the
 * process. Every method except initialize and onResume dereferences one of them, so initialize
 * must run before any tracking call.
 */
public enum AnalyticsManager {

    INSTANCE;

    private GoogleAnalytics analytics;
    private Tracker tracker;

    public void initialize(Context context) {
        analytics = GoogleAnalytics.getInstance(context);

        analytics.getLogger().setLogLevel(0);
        // Hits are queued locally and sent in batches every 20 seconds instead of one network call
        // per hit.
        analytics.setLocalDispatchPeriod(20);
        // Tracker settings come from the global_tracker XML resource, not from code.
        tracker = analytics.newTracker(R.xml.global_tracker);
        // Lets the tracker report uncaught exceptions as exception hits, besides the events sent
        // below.
        tracker.enableExceptionReporting(true);
    }

    public void onResume() {

    }

    /**
     * Pairs with the reportActivityStart call in startTracking. AnalyticsProfiler calls it as the
     * last step of onSessionEnded.
     */
    public void trackScreen(Activity activity) {
        analytics.reportActivityStop(activity);
    }

    /**
     * Uses the same category and action as the start event, so only the free-text label tells
     * these hits apart. AnalyticsProfiler passes connection-type labels here.
     */
    public void trackEventLabel(String label) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_action_start_message))
                .setLabel(label)
                .build());
    }

    /**
     * Marks the activity as started before it sends the start event, so the start hit belongs to
     * that activity's session.
     */
    public void startTracking(Activity activity) {
        analytics.reportActivityStart(activity);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_action_start_message))
                .setLabel(MainApp.getAppResources().getString(R.string.notification_label_start_message))
                .build());
    }

    /**
     * The media label resource is formatted with the title first and the content id second. For
     * example, title "Intro" with id "42" fills the two arguments in that order.
     */
    public void trackMediaViewed(Video video) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_action_media_viewed_message))
                .setLabel(MainApp.getAppResources().getString(R.string.notification_label_media_message, video.getTitle(), video.getContentId()))
                .build());
    }

    /**
     * Sends the streamed event first and then one event per tag. A video with three named tags
     * therefore produces four hits.
     */
    public void trackMediaStreamed(Video video) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_action_media_streamed_message))
                .setLabel(MainApp.getAppResources().getString(R.string.notification_label_media_message, video.getTitle(), video.getContentId()))
                .build());

        trackStreamedTags(video);
    }

    /**
     * Sends one hit per category tag under a separate streamed-category resource. The tag name is
     * used as the label, so reports can be grouped by tag.
     */
    public void trackStreamedTags(Video video) {
        ItemList<Tag> tags = video.getCategories();

        // A null tag list sends no tag hits at all, and an empty list sends none through the loop.
        if (tags != null) {
            for (int j = 0; j < tags.size(); j++) {
                Tag tag = tags.get(j);
                String categoryValue = tag.getName();

                // Tags whose name is null or empty are skipped. For names "Drama", "" and "Kids",
                // two hits are sent.
                if (categoryValue != null && !categoryValue.isEmpty()) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(MainApp.getAppResources().getString(R.string.notification_streamed_category_message))
                            .setAction(MainApp.getAppResources().getString(R.string.notification_action_category_streamed_message))
                            .setLabel(categoryValue)
                            .build());
                }
            }
        }
    }

    public void trackTrailerStreamed(Video video) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_action_trailer_streamed_message))
                .setLabel(MainApp.getAppResources().getString(R.string.notification_label_media_message, video.getTitle(), video.getContentId())).build());
        trackStreamedTags(video);
    }

    /**
     * Uses the ProgramInfo program id as the second label argument, where the media methods use
     * the Video content id.
     */
    public void trackChannelViewed(ProgramInfo programInfo) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_action_channel_viewed_message))
                .setLabel(MainApp.getAppResources().getString(R.string.notification_label_media_message, programInfo.getTitle(), programInfo.getProgramId()))
                .build());
    }

    /**
     * Builds the same kind of label as the media events, then adds the per-tag events through
     * trackStreamedTags.
     */
    public void trackChannelStreamed(Video program) {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_action_channel_streamed_message))
                .setLabel(MainApp.getAppResources().getString(R.string.notification_label_media_message, program.getTitle(), program.getContentId()))
                .build());
        trackStreamedTags(program);
    }

    public void trackScreenView(String screenName) {
        // The screen name stays set on the tracker, so later hits from this tracker also carry it
        // until another screen name is set.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * The login, stop and usage events share the start action with startTracking, so the label
     * alone identifies the outcome.
     */
    public void trackLoginSkipped() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_action_start_message))
                .setLabel(MainApp.getAppResources().getString(R.string.notification_login_skipped))
                .build());
    }

    public void trackLoginSuccess() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_action_start_message))
                .setLabel(MainApp.getAppResources().getString(R.string.notification_login_success))
                .build());
    }

    public void trackLoginFailed() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_action_start_message))
                .setLabel(MainApp.getAppResources().getString(R.string.notification_login_fail))
                .build());
    }

    public void trackStop() {
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_action_start_message))
                .setLabel(MainApp.getAppResources().getString(R.string.notification_label_stop_message))
                .build());
    }

    /**
     * Groups session length into coarse buckets and sends a single event. Its label is built from
     * limitLabel, timeLabel and unityName, for example "Under", "15", "minutes".
     */
    public void trackAppUsage(long seconds) {
        String timeLabel = "1";
        String unityName = "minutes";
        String limitLabel = "Under";
        // Integer division truncates. For example, 299 seconds becomes 4 minutes and falls in the
        // under-5 bucket, and 59 seconds becomes 0.
        int minutes = (int) (seconds / 60);
        // Zero or negative minutes land here and keep the defaults, giving "Under", "1", "minute".
        // For example, 45 seconds gives 0 minutes.
        if (minutes < 1) {
            DebugLog.logDebug("AnalyticsManager", "::appUsage under 1 minute of usage");
            unityName = "minute";
        } else if (minutes < 5) {
            DebugLog.logDebug("AnalyticsManager", "::appUsage under 5 minute of usage");
            timeLabel = "5";
        } else if (minutes < 15) {
            DebugLog.logDebug("AnalyticsManager", "::appUsage under 15 minute of usage");
            timeLabel = "15";
        } else if (minutes < 30) {
            DebugLog.logDebug("AnalyticsManager", "::appUsage under 30 minute of usage");
            timeLabel = "30";
        } else if (minutes < 60) {
            DebugLog.logDebug("AnalyticsManager", "::appUsage under 1 hour of usage");
            timeLabel = "1";
            unityName = "hour";
        } else if (minutes < 120) {
            DebugLog.logDebug("AnalyticsManager", "::appUsage under 2 hour of usage");
            timeLabel = "2";
            unityName = "hours";
        } else if (minutes < 300) {
            DebugLog.logDebug("AnalyticsManager", "::appUsage under 5 hour of usage");
            timeLabel = "5";
            unityName = "hours";
        } else if (minutes >= 300) {
            DebugLog.logDebug("AnalyticsManager", "::appUsage over 5 hour of usage");
            timeLabel = "5";
            unityName = "hours";
            limitLabel = "Over";
        }
        // The usage label resource receives limitLabel, timeLabel and unityName in that order.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_action_start_message))
                .setLabel(MainApp.getAppResources().getString(R.string.notification_label_usage_message, limitLabel, timeLabel, unityName))
                .build());
    }

    public void trackFacebookMedia(String mediaName) {
        // The action comes from a label resource, not from an action resource like the other
        // events. The media name is formatted into the label.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(MainApp.getAppResources().getString(R.string.notification_category_message))
                .setAction(MainApp.getAppResources().getString(R.string.notification_label_facebook_message))
                .setLabel(MainApp.getAppResources().getString(R.string.notification_label_facebook_media_message, mediaName))
                .build());
    }

    /*When Requests fail we have to track the information*/
    public void trackRequestError(Task task, String query, String errorResponse) {
        // All request errors share one category. The query becomes the action, so errors can be
        // grouped per endpoint.
        String category = MainApp.getAppResources().getString(R.string.notification_category_req_error_message);
        // String concatenation turns a null query into "null?". For example, "login" becomes
        // "login?".
        String action = query + "?";
        String label = "";
        String errorType = "";

        // The branches below pick errorType and label from the task's recorded error.
        TypedValue2 errorValue = task.getError();

        // This check must come before the TypedValue2 check. errorValue is typed TypedValue2, so
        // any non-null HttpResponse would also match the generic branch.
        if (errorValue instanceof HttpResponse) {
            // For HTTP errors, the numeric status code becomes the error type and the request data
            // becomes the label.
            errorType = String.valueOf(((HttpResponse) errorValue).getStatusCode());
            try {
                // A failure while reading the request data, such as a null result, is caught here,
                // and the label falls back to "DATA IS NULL".
                String request = task.getRequestData().toString();
                label = request;
            } catch (Exception e) {
                e.printStackTrace();
                label = "DATA IS NULL";
            }
        }

        else if (errorValue instanceof TypedValue2) {
            errorType = errorValue.getType().toString();
            label = errorValue.toString();
        }

        else {
            try {
                // With no typed error, the raw error response is parsed as JSON to look for a
                // responseCode field.
                JSONObject requestJson = new JSONObject(errorResponse);
                if (requestJson.has("responseCode")) {
                    errorType = requestJson.getString("responseCode");
                }
            } catch (JSONException e) {
                // A response that is not valid JSON is logged. errorType keeps its value and stays
                // empty unless a responseCode was read first.
                DebugLog.logError("AnalyticsManager", e.getMessage());
            }
            // The raw response becomes the label whether or not JSON parsing succeeded.
            label = errorResponse;
        }


        // The error label resource receives errorType first and label second.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(MainApp.getAppResources().getString(R.string.notification_label_req_error_message, errorType, label))
                .build());
    }
}
