/*
 * Shows the actions for one reminder picked from the list kept in the shared "LIST_OF_REMINDERS"
 * MVP object, and sends the chosen action to the paired device as Wearable data items. onCreate
 * reads the position extra and attaches the delete and open-in-app click listeners. onStart
 * connects the Google API client, onConnected registers this activity as a data listener, and
 * onStop removes it before disconnecting. A delete writes a request item and finishes once the
 * write succeeds or a "/WEAR_REMINDER_RESPONSE" item arrives, which also replaces the shared list.
 * An open-in-app writes a request item, shows the phone confirmation, and finishes when that
 * confirmation returns.
 */
package com.solvodor.duview.reminders;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.View;

import com.solvodor.duview.Item;
import com.solvodor.duview.R;
import com.solvodor.duview.common.MvpObject;
import com.solvodor.duview.main.ParentActivity;
import com.solvodor.duview.utils.Log;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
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

import java.util.ArrayList;
import java.util.List;

public class ReminderActionActivity extends ParentActivity {

    private static final String TAG = "ReminderActionActivity";
    private static final int REQUEST_CODE_FOR_OPEN_IN_APP_ACT = 123;
    /**
     * Extra key for the list position; ReminderActivity fills it with the tapped row's adapter
     * position, and a missing key reads as -1.
     */
    public static final String DATA_REMINDER_POSITION = "DATA_REMINDER_POSITION";
    private GoogleApiClient mGoogleApiClient;
    /**
     * Index into the shared reminders list, or -1 when no position was passed.
     */
    private int mReminderPosition;
    /**
     * Set only when the shared list is non-empty, and read by both click listeners.
     */
    private Item mReminderItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
// We have only one layout, however there are 2 views in this layout one is shown to the user if no valid
        // arguments were passed and the second one if the user did pass a valid position
        setContentView(R.layout.activity_reminder_action, R.id.activity_reminder_main_view);
        // The client is only built here; connecting waits for onStart, and this activity receives
        // the connection callbacks and data events.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // The -1 default lets the check below treat a missing key the same as no extras at
            // all.
            mReminderPosition = extras.getInt(DATA_REMINDER_POSITION, -1);
        } else {
            mReminderPosition = -1;
        }

        if (mReminderPosition == -1) {
            // We have no valid arguments passed to this activity
            // show error view and hide the action layout
            getHolder().setVisibility(R.id.error_msj, View.VISIBLE);
            getHolder().setVisibility(R.id.reminder_action_layout, View.INVISIBLE);
        } else {
            // the reminders list is read from the MVP object
            MvpObject reminderObj = MvpObject.getReference("LIST_OF_REMINDERS");
            // Holds the list last stored by ReminderActivity.onDataChanged or by this class's
            // onDataChanged, both of which store Item objects.
            List<Item> reminderList = (List<Item>) reminderObj.getData();

            // An empty list leaves mReminderItem null and shows the error view, so the listeners
            // are attached only when there is an item to act on.
            if (reminderList.size() != 0) {
// We have valid reminders and a position is passed, so we can show the action
                // layout view and hide the error one
                Log.d(TAG, "::onCreateView setting the listeners");
                // For example, tapping the third row in ReminderActivity passes position 2, which
                // picks the third stored Item.
                mReminderItem = reminderList.get(mReminderPosition);
                // Each listener is bound to both the icon and its label, so tapping either runs
                // the same action.
                getHolder().setClickListener(mDeleteReminderClickListener, R.id.close_img, R.id.close_txt);
                getHolder().setClickListener(mOpenInAppClickListener, R.id.open_in_app_img, R.id.open_in_app_txt);
            } else {
                // Show the error view
                getHolder().setVisibility(R.id.error_msj, View.VISIBLE);
                getHolder().setVisibility(R.id.reminder_action_layout, View.INVISIBLE);
            }


        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "::onActivityResult");
        // Only the open-in-app confirmation is started for a result, so this finish closes the
        // action screen after the confirmation animation.
        if (requestCode == REQUEST_CODE_FOR_OPEN_IN_APP_ACT) {
            Log.d(TAG, "::onActivityResult returned from open in app activity");
            // We got a return from the ConfirmationActivity, we should hide and close this activity
            // as well
            this.finish();
        }
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d(TAG, "::onDataChanged the data has changed");
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                Log.d(TAG, "::onDataChanged found a TYPE_CHANGED");
                // Only the phone's response path is handled; other paths and deleted items are
                // ignored.
                if (item.getUri().getPath().equals("/WEAR_REMINDER_RESPONSE")) {
                    Log.d(TAG, "::onDataChanged got path =/WEAR_REMINDER_RESPONSE");
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    ArrayList<Item> items = new ArrayList();

                    // Uses the same key ReminderActivity reads, so both screens parse the response
                    // the same way.
                    ArrayList<DataMap> listItems = dataMap.getDataMapArrayList(ReminderActivity.REMINDER_TAG);


                    long count = listItems.size();
                    // Parsing the data of the reminders
                    for (int i = 0; i < count; i++) {
                        // Missing channel, title or start time fall back to an empty string;
                        // programId has no default.
                        String channelId = listItems.get(i).getString("channelId", "");
                        String title = listItems.get(i).getString("title", "");
                        String startTime = listItems.get(i).getString("startDateTime", "");
                        String programID = listItems.get(i).getString("programId");
                        // Item takes title, start time, channel and program ID in that order,
                        // matching ReminderActivity's parsing.
                        items.add(new Item(title, startTime, channelId, programID));

                    }
                    // store the updated reminders list in the MVP object
                    MvpObject reminderObj = MvpObject.newReference("LIST_OF_REMINDERS");
                    reminderObj.setData(items);

                    // close this activity
                    this.finish();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "::onStart conencting");
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // removeListener needs a connected client, so it is skipped when the connection never came
        // up; disconnect runs either way.
        if (mGoogleApiClient.isConnected()) {
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        super.onStop();
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "::onConnected registering data listener");
        // Registering here means data events only arrive between a successful connection and
        // onStop.
        Wearable.DataApi.addListener(mGoogleApiClient, this);
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // A failed connection is only logged, so no data listener is registered and no response
        // closes the screen.
        Log.d(TAG, "::onConnectionFailed");
    }

    // request deleting a reminder
    private void requestDeleteReminder(Item rem) {
        Log.d(TAG, "::requestDeleteReminder will try to request a change");
        // The path tells the phone side which request this is; openReminders uses its own path.
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/WEAR_DELETE_REMINDER_REQUEST");
        Log.d(TAG, "::requestDeleteReminder with count:" + System.currentTimeMillis());
        // The current time makes each request's data differ from the last one, so repeating a
        // delete for the same program still counts as a data change.
        putDataMapReq.getDataMap().putLong("WEAR_REMINDER_REQUEST", System.currentTimeMillis());
        // add programID to the request.
        putDataMapReq.getDataMap().putString("programId", rem.getProgramID());
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        PendingResult<DataApi.DataItemResult> pendingResult =
                Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);

        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult result) {
                Log.d(TAG, "::onResult");
                // A successful write can finish the screen before the phone's response arrives;
                // onDataChanged also finishes, whichever happens first.
                if (result.getStatus().isSuccess()) {
                    Log.d(TAG, "Data item set: " + result.getDataItem().getUri());
                    // We are done close this activity
                    ReminderActionActivity.this.finish();
                }
            }
        });
    }

    private void openReminders(Item rem) {
        Log.d(TAG, "::openReminders will try to request a change");
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/REMINDER_WEAR_OPEN_REMINDER");
        Log.d(TAG, "::openReminders with count:" + System.currentTimeMillis());

        DataMap map = putDataMapReq.getDataMap();
        // Same timestamp as the delete request, so opening the same reminder twice is still sent
        // as a change.
        map.putLong("WEAR_REMINDER_REQUEST", System.currentTimeMillis());

        //programID
        map.putString("programId", rem.getProgramID());
        //channelID
        map.putString("channelId", rem.getChannelID());
        //startTime
        map.putString("startDateTime", rem.getStartTime());

        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        PendingResult<DataApi.DataItemResult> pendingResult =
                Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);

        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult result) {
                Log.d(TAG, "::onResult");
                // Unlike the delete request, success does not finish here; closing waits for the
                // confirmation screen to return.
                if (result.getStatus().isSuccess()) {
                    Log.d(TAG, "Data item set: " + result.getDataItem().getUri());
                }
            }
        });
    }

    private View.OnClickListener mDeleteReminderClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "::onClick clicked a delete item");
            // Uses the item picked in onCreate; this listener is attached only when that item was
            // set.
            requestDeleteReminder(mReminderItem);
        }
    };

    private View.OnClickListener mOpenInAppClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "::onClick clicked an open in app item");
            // The request is written before the confirmation starts, and the confirmation shows
            // whether or not the write later succeeds.
            openReminders(mReminderItem);
            // Show the open on phone confirmation
            Intent intent = new Intent(getApplicationContext(), ConfirmationActivity.class);
// Set ANIMATION_TYPE: Either SUCCESS, FAILURE or OPEN_ON_PHONE
            intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE,
                    ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);

            // Started for a result with REQUEST_CODE_FOR_OPEN_IN_APP_ACT so onActivityResult can
            // close this screen afterwards.
            startActivityForResult(intent, REQUEST_CODE_FOR_OPEN_IN_APP_ACT);
        }
    };
}
