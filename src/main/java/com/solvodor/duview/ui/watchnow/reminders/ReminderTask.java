/*
 * Manages the user's programme reminders against the reminders URL. Each action sends one
 * GetRequestTask carrying the user token and ID, then parses the reply through a JsonParseTask
 * using the shared parser. After a successful SET, DELETE or DELETE_ALL it sends a fresh GET as a
 * sub-task before finishing. onResult routes each returning sub-task by currentAction, while
 * lastAction keeps the action the caller started, so taskCompleted applies that action to the
 * ReminderStore only when the whole chain ends. Each public action method prepares pendingTask,
 * which onExecute then runs.
 */
package com.solvodor.duview.ui.watchnow.reminders;

import android.net.Uri;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.task.BaseRequestTask;
import com.solvodor.duview.task.GetRequestTask;
import com.solvodor.duview.task.JsonParseTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;

import java.util.HashMap;

/**
 * Gets, sets and deletes the user's programme reminders.
 */
public class ReminderTask extends Task {

    private String logTag = "TaskReminder";
    private Reminder reminder = null;
    private String programId = "";
    private HashMap<String, Reminder> reminders =  new HashMap<>();
    /**
     * One parser serves every action: processResponse sets its action before each parse, and its
     * success flag and error value are read when that parse task returns.
     */
    private ReminderJsonParser parser = new ReminderJsonParser(Action.GET, this);
    /**
     * Request built by the latest action method; onExecute runs it, and fetchReminders replaces it
     * with the GET request for the refetch.
     */
    private Task pendingTask;
    /**
     * Action the caller started, and the one taskCompleted applies to the store; the refetch after
     * a change leaves it as is, so a SET chain still ends by adding the reminder.
     */
    private Action lastAction;
    /**
     * Action of the request now in flight, which onResult uses to route responses; it switches to
     * GET during the refetch after a change.
     */
    private Action currentAction;
    private ReminderStore store;
    /**
     * Uses the cached reminder store, creating and caching it when missing.
     * @param owner
     */
    public ReminderTask(ResultListener owner) {
        super(owner);
        store = (ReminderStore) MvpObject2.getOrCreateCached("MvpRemindersObject").getValue();
        if(store == null) {
            store = new ReminderStore(false);
            MvpObject2.getOrCreateCached("MvpRemindersObject").setValue(store);
        }
        reminder = null;
    }

    /**
     * Uses the given store in place of the cached one and leaves the cache untouched.
     */
    public ReminderTask(ResultListener owner, ReminderStore store){
        super(owner);
        this.store = store;
        reminder = null;
    }

    /**
     * Returns the action the caller started, not the one in flight, so during the refetch that
     * follows a SET it still reports SET.
     */
    public Action getAction() {
        return lastAction;
    }

    /**
     * Fetches as the driving action: it records GET and runs this task itself, or finishes at once
     * when the store is fresh and non-empty.
     */
    public void refresh(Boolean forceRefresh){
        fetchReminders(forceRefresh, true);
    }


    /**
     * Sends a GET only when forced, when the store is empty or when it reports itself stale,
     * clearing the store first; otherwise it completes without a request. isDriver is true when
     * the fetch is the caller's own action and false for the refetch after a change, where
     * lastAction must keep the change.
     */
    protected void fetchReminders( Boolean forceRefresh, Boolean isDriver) {
        if(forceRefresh || store.size()==0 || store.isStale()) {
            store.clear();
            AuthData authData = AuthData.loadCurrent();
            String userId = authData.getUserId();
            DebugLog.logDebug(logTag, "::executeGetReminder userID:" + Uri.decode(userId));
            RequestParams params = new RequestParams();
            params.put("tpUserToken", authData.getToken());
            params.put("tpUserID", Uri.decode(userId));
            if(isDriver){
                lastAction = Action.GET;
            }
            currentAction = Action.GET;
            pendingTask = new GetRequestTask(AppConfig.getInstance().getRemindersUrl(), params);
            // The refetch after SET or DELETE runs within the running task, so its end still
            // reaches the listener on the thread that started the action (a button's main thread).
            if (isDriver) execute(); else runSubTask(pendingTask);
        } else {
            // No request is made, but a driving call still records GET so that taskCompleted marks
            // the store fetched.
            if (isDriver) lastAction = Action.GET;
            taskCompleted();
        }
    }



    /**
     * Asks the server to add a reminder and keeps a local Reminder built from the same values,
     * which taskCompleted stores and schedules once the refetch succeeds. Nothing happens when
     * there is no listener.
     */
    public void setReminder(String programId, String channelId,
                            String programTitle, String startTime) {

        if (listener != null) {
            AuthData authData = AuthData.loadCurrent();
            String userId = authData.getUserId();
            DebugLog.logDebug(logTag, "::executeGetReminder userID:" + userId);
            RequestParams params = new RequestParams();
            params.put("tpUserToken", authData.getToken());
            params.put("tpUserID", Uri.decode(userId));
            params.put("tpChannelId", channelId);
            params.put("tpProgramId", programId);
            params.put("tpProgramTitle", programTitle);
            params.put("startTime", startTime);
            lastAction = Action.SET;
            currentAction = lastAction;
            this.programId = programId;
            // The local Reminder keeps the user ID as loaded, not the decoded form sent in the
            // request.
            this.reminder = new Reminder(userId,channelId,programId,programTitle,startTime);
            pendingTask = new GetRequestTask(AppConfig.getInstance().getRemindersUrl(), params);
            execute();
        }
    }



    /**
     * Asks the server to erase one programme's reminder; the Reminder holding only that programme
     * ID is what taskCompleted uses to remove the entry from the store.
     */
    public void deleteReminder(String programId){

        if (listener != null) {
            AuthData authData = AuthData.loadCurrent();
            String userId = authData.getUserId();
            DebugLog.logDebug(logTag, "::executeGetReminder userID:" + userId);
            RequestParams params = new RequestParams();
            params.put("tpUserToken", authData.getToken());
            params.put("tpUserID", Uri.decode(userId));
            params.put("eraseTpProgramIds",programId);
            this.programId = programId;
            lastAction = Action.DELETE;
            currentAction = lastAction;
            this.reminder = new Reminder(userId,"",programId,"","");
            pendingTask = new GetRequestTask(AppConfig.getInstance().getRemindersUrl(), params);
            execute();
        }
    }

    /**
     * Picks the action from the store's answer for this programme: a reminder found means delete,
     * null means set.
     */
    public void toggleReminder(String programId, String channelId,
                               String programTitle, String startTime) {
        Reminder reminder = store.fetchOrRequest(programId, this);
        if(reminder!=null){
            deleteReminder(programId);
        }else {
            setReminder(programId,channelId,programTitle,startTime);
        }

    }

    /**
     * Sends AllPrograms in eraseTpProgramIds to erase every reminder; taskCompleted then clears
     * the whole store, and no local Reminder is built.
     */
    public void deleteAllReminders() {

        if (listener != null) {
            AuthData authData = AuthData.loadCurrent();
            String userId = authData.getUserId();
            DebugLog.logDebug(logTag, "::executeGetReminder userID:" + userId);
            RequestParams params = new RequestParams();
            params.put("tpUserToken", authData.getToken());
            params.put("tpUserID", Uri.decode(userId));
            params.put("eraseTpProgramIds","AllPrograms");
            lastAction = Action.DELETE_ALL;
            currentAction = lastAction;
            this.programId = "";
            pendingTask = new GetRequestTask(AppConfig.getInstance().getRemindersUrl(), params);
            execute();
        }
    }


    public void addReminder(Reminder reminder){
        store.add(reminder);
    }

    /**
     * Nothing is done when error is true. A sub-task that carries its own error fails this task.
     * Any other result is routed by currentAction to its handler, and every handler ends in
     * processResponse.
     */
    @Override
    public void onResult(Task returningTask, boolean error) {
        if (!error) {
            if(returningTask.hasError()){
                fail(returningTask.getError());
            }else {
                switch (currentAction) {
                    case GET:
                        DebugLog.logDebug(logTag, "::onReturnFromTask returning from GET request");
                        onGetResponse(returningTask);
                        break;
                    case SET:
                        DebugLog.logDebug(logTag, "::onReturnFromTask returning from SET request");
                        onSetResponse(returningTask);
                        break;
                    case DELETE_ALL:
                        DebugLog.logDebug(logTag, "::onResponseFromTask returning from DELETE ALL request");
                        onDeleteAllResponse(returningTask);
                        break;
                    case DELETE:
                        DebugLog.logDebug(logTag, "::onReturnFromTask returning from delete");
                        onDeleteResponse(returningTask);
                        DebugLog.logDebug(logTag, "::onResponseFromTask returning from DELETE request");
                        break;
                }
            }
        }
    }

    /**
     * Applies lastAction to the store before the base class reports completion: SET stores and
     * schedules the pending reminder, DELETE_ALL clears the store, GET marks it fetched and DELETE
     * removes the entry by programme ID. On error the store is left as it is.
     */
    @Override
    protected void taskCompleted() {
        DebugLog.logDebug(logTag, "::taskCompleted");
        if (!hasError()) {
            if (lastAction == Action.SET) {
                // The store gets a new Reminder built from the pending one, while the pending one
                // goes to the scheduler and the field is then cleared.
                addReminder(new Reminder(reminder));
                MainActivity.getInstance().scheduleReminder(reminder);
                reminder = null;
            } else if (lastAction == Action.DELETE_ALL) {
                store.clear();
            } else if (lastAction == Action.GET) {
                store.markFetched();
            } else if (lastAction == Action.DELETE) {
                DebugLog.logDebug(logTag, "::taskCompleted DELETE");
                // Relies on deleteReminder having set reminder, since only that method builds one
                // for DELETE.
                store.removeByKey(reminder.getProgramId());
            }

        } else {
            DebugLog.logDebug(logTag, "::taskCompleted ERROR action:" + lastAction.name());
        }
        super.taskCompleted();
    }

    public Object getReminderMap() {
        return reminders;
    }

    /**
     * Runs whatever pendingTask the last action method or driving fetch prepared; its result comes
     * back through onResult.
     */
    @Override
    protected void onExecute() {
        runSubTask(pendingTask);
    }

    private void onGetResponse(Task responseTask) {
        processResponse(responseTask, Action.GET);
    }

    private void onSetResponse(Task responseTask) {
        processResponse(responseTask, Action.SET);
    }

    private void onDeleteAllResponse(Task responseTask) {
        processResponse(responseTask, Action.DELETE_ALL);
    }

    private void onDeleteResponse(Task responseTask) {
        processResponse(responseTask, Action.DELETE);
    }

    /**
     * Two-step handler: a raw request response is handed to a new JsonParseTask, and when that
     * parse returns, success either completes (GET) or starts the refetch (a change), while
     * failure fails the task. Example: a SET passes here twice, for its request and its parse,
     * then twice more as GET during the refetch before taskCompleted runs.
     */
    private void processResponse(Task responseTask, Action action){
        if(responseTask instanceof GetRequestTask){
            DebugLog.logDebug(logTag, "::processSimpleResponseTask JSON RQ");
            parser.setAction(action);
            runSubTask(new JsonParseTask(parser, ((BaseRequestTask) responseTask).getText()));
        }else if( responseTask instanceof JsonParseTask){
            DebugLog.logDebug(logTag, "::processSimpleResponseTask JSON Parse");
            if (parser.getSuccess()) {
                if (action == Action.GET) {
                    taskCompleted();
                } else {
                    DebugLog.logDebug(logTag, "::processSimpleResponseTask Other task so resending the getReminders");
                    fetchReminders(true, false);
                }
            } else {   // Error
                DebugLog.logDebug(logTag, "::processSimpleResponseTask Error received");
                TypedValue2 errorValue = parser.getResponseParser();
                // When the parser offers no error value, the raw JSON is wrapped as a Processing
                // error so the failure still carries the response.
                if (errorValue == null) {
                    errorValue = new TypedValue2(TypedValue2.Origin.Processing, ((JsonParseTask) responseTask).getJson());
                }
                fail(errorValue);
            }
        } else {
            DebugLog.logDebug(logTag, "::processSimpleResponseTask weired task got here while "+ action.name()+ " action all: " + responseTask.getClass());
        }
    }






    public enum Action {
        GET,
        SET,
        DELETE,
        DELETE_ALL;

        }

}
