/*
 * Reads or sets the current user's nickname through the nickname service and stores the name from
 * the reply in the current AuthData. fetchNick and setNick each build a GET request, record which
 * action is pending and call execute. onExecute runs that request as a subtask. onResult parses
 * the JSON reply with UserProfileParser, records any error and finishes. Both actions share this
 * result handling, so a successful set also updates the stored name from the reply.
 */
package com.solvodor.duview.user.profile;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.task.BaseRequestTask;
import com.solvodor.duview.task.HttpRequestTask;
import com.solvodor.duview.task.PayloadType;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.DebugLog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.json.JSONException;
import org.json.JSONObject;

public class NickNameTask extends Task {

    private static final String TAG = NickNameTask.class.getSimpleName();
    /**
     * -1 means nothing is prepared, 1 a fetch and 2 a set; onExecute checks only that some action
     * was set, not which one.
     */
    private int pendingAction = -1;
    private Task nickTask;

    public NickNameTask(ResultListener resultListener) {
        super(resultListener);
    }

    public boolean fetchNick() {
        DebugLog.logDebug(TAG, "::executeGetNick");
        AuthData authData = AuthData.loadCurrent();
        // Anonymous users get false and no request is made.
        if (authData.getAnonymous()) {
            return false;
        }

        RequestParams rp = new RequestParams();
        rp.put("userID", authData.getUserId());

        nickTask = new HttpRequestTask("GET", AppConfig.getInstance().getNicknameServiceUrl(), rp, PayloadType.String);

        pendingAction = 1;
        execute();
        return true;
    }

    public boolean setNick(String nickname) {
        DebugLog.logDebug(TAG, "::executeSetNick");
        AuthData authData = AuthData.loadCurrent();
        if (authData.getAnonymous()) {
            return false;
        }
        // A null name is refused, but an empty one is sent as it is.
        if (nickname == null) {
            return false;
        }

        RequestParams rp = new RequestParams();
        rp.put("userID", authData.getUserId());
        rp.put("username", nickname);

        // Same endpoint and method as fetchNick; only the extra username parameter tells the two
        // apart.
        nickTask = new HttpRequestTask("GET", AppConfig.getInstance().getNicknameServiceUrl(), rp, PayloadType.String);
        pendingAction = 2;
        execute();
        return true;
    }

    @Override
    protected void onExecute() {
        if (debug) {
            DebugLog.logDebugValue(TAG, this, "onExecute");
        }

        // Without both a prepared action and a request, nothing runs.
        if (pendingAction != -1 && nickTask != null) {
            runSubTask(nickTask);
        }
    }

    @Override
    public void onResult(Task subtask, boolean canceled) {

        if (debug) {
            DebugLog.logDebugValue(TAG, this, "onReturnFromTask");

        }

        super.onResult(subtask, canceled);
        // A null or failed subtask becomes this task's error, and the stored name is left
        // unchanged.
        if (subtask != null) {
            if (subtask.hasError()) {
                DebugLog.logDebug(TAG, "::onReturnFromTask subtask returned with error ");
                setError(subtask.getError());

            } else {
                UserProfileParser profileParser = new UserProfileParser();
                try {
                    // The subtask is cast to BaseRequestTask to read its raw reply text, which
                    // must parse as a JSON object.
                    profileParser.readJson(new JSONObject(((BaseRequestTask) subtask).getText()), "");
                    // The parser defaults to "", and a null name is also stored as "", so the
                    // stored name is never null after a successful reply.
                    if (profileParser.getUsername() != null) {
                        AuthData.loadCurrent().setConfigureUserName(
                                profileParser.getUsername());
                    } else {
                        AuthData.loadCurrent().setConfigureUserName("");
                    }

                } catch (JSONException e) {

                    DebugLog.logDebug(TAG, "::onReturnFromTask JSONException caught");
                    ThrowableExtension.printStackTrace(e);
                    // Malformed JSON becomes a System-origin error; the two reflection exceptions
                    // below are only logged and set no error.
                    setError(new TypedValue2(TypedValue2.Origin.System));
                } catch (InstantiationException e) {
                    DebugLog.logDebug(TAG, "::onReturnFromTask InstantiationException caught");
                    ThrowableExtension.printStackTrace(e);
                } catch (IllegalAccessException e) {
                    DebugLog.logDebug(TAG, "::onReturnFromTask IllegalAccessException caught");
                    ThrowableExtension.printStackTrace(e);
                }
            }

        } else {
            DebugLog.logDebug(TAG, "::onReturnFromTask the passed subtask is null");
            setError(new TypedValue2(TypedValue2.Origin.System));
        }
        // Reached on every path, including errors and a null subtask.
        finish();
    }
}
