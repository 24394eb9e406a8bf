/*
 * Serves reminder requests from the watch by running a ReminderTask that either fetches the
 * reminder list or deletes one reminder. It then packs the resulting reminder store, with the
 * current auth token, into a Wear data request. Callers choose the action through
 * executeGetReminders or executeDeleteReminder, which set action and programId before calling
 * execute, and onExecute branches on them. Both the get and delete paths answer with the full
 * reminder list read from the shared reminders cache. When there is no token, the child fails or
 * the store holds no value, the task completes with a response holding only an empty token.
 */
package com.solvodor.duview.wear;

import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.ui.watchnow.reminders.Reminder;
import com.solvodor.duview.ui.watchnow.reminders.ReminderStore;
import com.solvodor.duview.ui.watchnow.reminders.ReminderTask;
import com.solvodor.duview.utils.DebugLog;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;

import java.util.ArrayList;

public class ReminderWearTask extends Task {

    private static final String TAG = "ReminderWear";
    private static final int ACTION_GET = 1;
    private static final int ACTION_DELETE = 2;

    private PutDataMapRequest response;

    /**
     * -1 means no action has been chosen; calling execute directly leaves it at -1, and onExecute
     * then fails with a processing error.
     */
    private int action = -1;
    /**
     * Read only for a delete; it stays empty until executeDeleteReminder sets it.
     */
    private String programId = "";
    ReminderTask reminderTask;

    public ReminderWearTask(ResultListener listener){
        super(listener);
    }

    public void executeDeleteReminder(String programId){

        this.action = ACTION_DELETE;
        this.programId = programId;
        DebugLog.logDebug(TAG, "::executeDeleteReminder");
        execute();
    }

    public void executeGetReminders(){
        DebugLog.logDebug(TAG, "::executeGetReminders");

        this.action = ACTION_GET;
        execute();
    }

    @Override
    protected void onExecute(){
        AuthData authData = AuthData.loadCurrent();
        DebugLog.logDebug(TAG, "::onExecute");
        // No ReminderTask runs without a token; the watch gets the empty-token response instead.
        if(!authData.getToken().isEmpty()){
            DebugLog.logDebug(TAG, "::onExecute data object ok");
            //start reminders task
            reminderTask = new ReminderTask(this);
            if(action == ACTION_DELETE){
                reminderTask.deleteReminder(programId);
            }else if(action == ACTION_GET){
                reminderTask.refresh(true);
            }else {
                fail(new TypedValue2(TypedValue2.Origin.Processing));
            }
        }else{
            //indicate invalid token
            sendEmptyResponse();
        }

    }


    @Override
    public void onResult(Task task, boolean isCache){

        // Only the final, non-cached result of this task's own ReminderTask is handled. Cached
        // results and other tasks are ignored, so completion waits for the live result.
        if(task == reminderTask && isCache == false) {
            DebugLog.logDebug(TAG, "::OnReturnFromTask ");
            ReminderTask rtask = (ReminderTask) task;
            switch (rtask.getAction()) {
                case GET:
                // A delete also answers with the reminder list, read from the cache at the moment
                // the delete returns.
                case DELETE:
                    DebugLog.logDebug(TAG, "::OnReturnFromTask GET action");
                    if (task.hasError() == false) {
                        MvpObject2 remindersHolder = MvpObject2.getCached("MvpRemindersObject");
                        ReminderStore reminders = (ReminderStore) remindersHolder.getValue();
                        if(reminders != null) {
                            DebugLog.logDebug(TAG, "::onReturnFromTask reminders received sending them");
                            sendReminders(reminders);
                        }else{
                            DebugLog.logDebug(TAG, "::onReturnFromTask no reminders");
                            //send an empty response just in case
                            sendEmptyResponse();
                        }
                    }else {
                        DebugLog.logDebug(TAG, "::onReturnFromTask error received while getting reminders");
                        //send an empty response just in case
                        sendEmptyResponse();
                    }
                    break;
                // This branch only logs; it neither builds a response nor completes the task.
                case DELETE_ALL:

                    if(task.hasError() == false){
                        DebugLog.logDebug(TAG, "::OnReturnFromTask returned from deleting reminders");
                    }else{
                        DebugLog.logDebug(TAG, "::OnReturnFromTask error while deleting all reminders.");
                    }

                    break;
            }
        }
    }


    @Override
    public Object getResult(){
        return response;
    }


    /**
     * Unlike sendReminders, this puts no TIME stamp, only the empty token.
     */
    private void sendEmptyResponse(){
        //create response object
        response = PutDataMapRequest.create("/WEAR_REMINDER_RESPONSE");
        response.getDataMap().putString("token", "");
        taskCompleted();
    }



    /**
     * Reads the token again at send time instead of reusing the one checked in onExecute. Null
     * reminders are skipped, so the array can be shorter than reminders.size(). startDateTime is
     * packed as the string the reminder already holds.
     */
    private void sendReminders(ReminderStore reminders){
        AuthData authData = AuthData.loadCurrent();



        //create response object
        response = PutDataMapRequest.create("/WEAR_REMINDER_RESPONSE");
        DataMap map = response.getDataMap();
        map.putLong("TIME", System.currentTimeMillis());
        //pack the token
        map.putString("token", authData.getToken());
        //now the rest of the packing
        ArrayList<DataMap> oReminders = new ArrayList<>();
        for(int i=0; i < reminders.size(); i++){

            Reminder r = reminders.get(i);
            if(r != null){
                DataMap reminder = new DataMap();
                reminder.putString("channelId", r.getChannelId());
                reminder.putString("title", r.getTitle());
                reminder.putString("startDateTime", r.getStartDateTime());
                reminder.putString("programId", r.getProgramId());

                oReminders.add(reminder);
            }

        }
        map.putDataMapArrayList("reminders", oReminders);
        taskCompleted();
    }
}
