/*
 * Runs as an Android service that connects to the Wearable Data Layer and answers data items the
 * watch writes at fixed request paths. onCreate builds and connects the client, onConnected
 * registers the service as data listener, and onDestroy undoes both. onDataChanged matches each
 * changed item's path and either starts the matching wear task with the service as listener or
 * opens the app at a reminder. When a task reports back through onResult, its PutDataMapRequest
 * result is written as a data item for the watch to read; failed tasks publish nothing.
 */
package com.solvodor.duview.wear;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.google.gson.JsonObject;

import java.util.Iterator;

public class WearService extends Service implements ResultListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        DataApi.DataListener {

    private static final String TAG = "WearService";
    /**
     * Created in onCreate and used to register the listener and to publish every response.
     */
    private GoogleApiClient apiClient;

    @Override
    public void onCreate() {
        DebugLog.logDebug(TAG, "::onCreate");
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks)this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener)this)
                .addApi(Wearable.API)
                .build();
        // Connecting is asynchronous, and the data listener is added only once onConnected runs,
        // so no request is seen before then.
        apiClient.connect();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        DebugLog.logDebug(TAG, "::onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and runs only when started.
        return null;
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "::onDestory");
        // The listener is removed only when connected, because it is added only in onConnected.
        // The client is disconnected in any state, which also cancels a pending connection.
        if(apiClient != null){
            if(apiClient.isConnected()){
                Log.d(TAG, "::onStop moving listener");
                Wearable.DataApi.removeListener(apiClient, this);
            }
            apiClient.disconnect();
        }

        super.onDestroy();
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        // Several requests can arrive in one buffer, and each starts its own task, so two requests
        // give two separate responses.
        Iterator<DataEvent> it = dataEvents.iterator();

        while (it.hasNext()){
            DataEvent e = it.next();

            //check if the event is a changed nature
            if(e.getType() == DataEvent.TYPE_CHANGED) {
                //get instance of the data object
                DataItem dataItem = e.getDataItem();
                DebugLog.logDebug(TAG, "::onDataChanged found a TYPE_CHANGED");
                //check what action do we have to perform based on the path


                if (dataItem.getUri().getPath().compareTo("/WEAR_RECENTLY_ADDED_REQUEST") == 0) {
                    long s = DataMapItem.fromDataItem(dataItem).getDataMap().getLong("WEAR_RECENTLY_ADDED_REQUEST",0L);
                    if(s != 0) {
                        //request to get entries
                        DebugLog.logDebug(TAG, "::onDataChanged Recently added request received from wear");
                        startRecentlyAddedTask();
                    }
                }else if(dataItem.getUri().getPath().compareTo("/WEAR_REMINDER_REQUEST") == 0){
                    long s = DataMapItem.fromDataItem(dataItem).getDataMap().getLong("WEAR_REMINDER_REQUEST",0L);
                    if(s != 0){
                        //We have to send the reminders to wear
                        DebugLog.logDebug(TAG, "::onDataChanged Reminders request received from wear");
                        startRemindersTask();
                    }
                }else if(dataItem.getUri().getPath().compareTo("/WEAR_DELETE_REMINDER_REQUEST") == 0){
                    String programId = DataMapItem.fromDataItem(dataItem).getDataMap().getString("programId");
                    // A missing or empty program id is ignored, so no delete task is started.
                    if(programId != null && !programId.isEmpty()){
                        //We have to delete a reminder
                        DebugLog.logDebug(TAG, "::onDataChanged requested a delete reminder");
                        startDeleteReminder(programId);
                    }
                }else if(dataItem.getUri().getPath().compareTo("/REMINDER_WEAR_OPEN_REMINDER") == 0){
                    DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                    String startDateTime = dataMap.getString("startDateTime");
                    String channelId = dataMap.getString("channelId");

                    // Both fields must be present and non-empty before the app is opened.
                    if(channelId != null && !channelId.isEmpty() && startDateTime != null && !startDateTime.isEmpty()){
                        DebugLog.logDebug(TAG, "::onDataChanged requested opening in app of reminders");
                        openReminderInApp(channelId, startDateTime);
                    }

                }else if(dataItem.getUri().getPath().compareTo("/WEAR_NOW_REQUEST") == 0){
                    DebugLog.logDebug(TAG, "::onDataChanged requested the on now next");
                    startOnNowTask();
                }

            }


        }
    }


    /**
     * Each request creates a fresh task, so overlapping requests run side by side and each
     * publishes its own result.
     */
    private void startOnNowTask(){

        new OnNowWearTask(this).execute();
    }

    @Override
    public void onConnected(Bundle bundle) {

        DebugLog.logDebug(TAG, "::onConnected");
        // Registering here rather than in onCreate waits until the connection exists.
        Wearable.DataApi.addListener(apiClient, this);

    }

    @Override
    public void onConnectionSuspended(int i) {
        DebugLog.logDebug(TAG, "onConnectionSuspended: " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        DebugLog.logDebug(TAG, "onConnectionFailed: " + connectionResult);
    }


    private void startRecentlyAddedTask(){
        new RecentlyAddedWearTask(this).execute();
    }

    private void startRemindersTask(){
        new ReminderWearTask(this).executeGetReminders();
    }

    private void startDeleteReminder(String prId){
        new ReminderWearTask(this).executeDeleteReminder(prId);
    }


    /**
     * Packs the reminder as a JSON string under the com.parse.Data extra, with Guide as the menu
     * name, and starts MainActivity with that extra.
     */
    private void openReminderInApp(String channelId, String startDateTime){

        JsonObject reminder = new JsonObject();
        reminder.addProperty("alert", "notification");
        reminder.addProperty("channelId", channelId);
        reminder.addProperty("startDateTime", startDateTime);
        reminder.addProperty("menuName", "Guide");

        Bundle extras = new Bundle();
        extras.putString("com.parse.Data", reminder.toString());

        Context ctx = getApplicationContext();
        Intent i = new Intent(ctx, MainActivity.class);
        i.putExtras(extras);

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
        // context rather than from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ctx.startActivity(i);
    }


    @Override
    public void onResult(Task task, boolean isCache) {

        DebugLog.logDebug(TAG, "::onReturnFromTask");

        // Both result types are published the same way; an error is only logged.
        if(task instanceof RecentlyAddedWearTask || task instanceof ReminderWearTask) {
            DebugLog.logDebug(TAG,"::onReturnFromTask returned from the recently added or reminders request");
            if (task.hasError() == false) {
                //publish the results
                PutDataMapRequest response = (PutDataMapRequest) task.getResult();
                publishWearResponse(response);
            } else {
                DebugLog.logDebug(TAG, "::onReturnFromTask error returning from the recently added or reminders request");
            }
        }else if(task instanceof OnNowWearTask){
            DebugLog.logDebug(TAG, "::onReturnFromTask returned from onNowWear task");
            // An on-now error is dropped with no log and no response.
            if(task.hasError() == false){
                PutDataMapRequest response = (PutDataMapRequest)task.getResult();
                publishWearResponse(response);
            }
        }

    }

    /**
     * A null result, such as from a task that never built its request, is skipped. The put is
     * asynchronous; the callback only logs the stored item's URI on success, and a failed put is
     * not retried.
     */
    private void publishWearResponse(PutDataMapRequest result){
        if(result != null) {
            PutDataRequest wearRequest = result.asPutDataRequest();
            Wearable.DataApi.putDataItem(apiClient, wearRequest).setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                @Override
                public void onResult(DataApi.DataItemResult dataItemResult) {
                    Log.d(TAG, "::onResult");
                    if (dataItemResult.getStatus().isSuccess()) {
                        DebugLog.logDebug(TAG, "Data item set: " + dataItemResult.getDataItem().getUri());
                    }
                }
            });
        }
    }


}
