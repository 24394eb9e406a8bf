package com.solvodor.duview.reminders;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvodor.duview.Adapter;
import com.solvodor.duview.Item;
import com.solvodor.duview.R;
import com.solvodor.duview.common.MvpObject;
import com.solvodor.duview.main.ParentActivity;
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

/**
 * Wear list of reminders. On connect it asks the phone for them and fills the list from the reply
 * on "/WEAR_REMINDER_RESPONSE".
 */
public class ReminderActivity extends ParentActivity {

    private static final String TAG = "ReminderActivity";

    // This is used to communicate with the front app on the device, what the name of the data for
    // the reminders will be.
    public static final String REMINDER_TAG = "reminders";

    /**
     * This is the key of the token in the phone's reply. An empty value switches to the "no valid
     * info" view.
     */
    private static final String PARAM_TOKEN = "token";
    private WearableListView listView;
    private GoogleApiClient mGoogleApiClient;
    private ProgressBar progressBar;
    private ArrayList<Item> items;

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_wear);
        final WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // The three view fields stay null until the stub has inflated its round or square layout.
        // Code that touches them relies on this callback having run.
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                listView = (WearableListView) stub.findViewById(R.id.sample_list_view);
                textView = (TextView) stub.findViewById(R.id.no_valid_info);
                progressBar = (ProgressBar) stub.findViewById(R.id.loading);
                // Show the loading
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "::onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "::onResume");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "::onDestory");
        // Listener removal and disconnect happen only when connected; a client that never
        // connected is left as it is.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Log.d(TAG, "::onStop moving listener");
            Wearable.DataApi.removeListener(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        super.onDestroy();
    }

    private void loadAdapter() {
        Log.d(TAG, "::loadAdapter ");
        Adapter mAdapter = new Adapter(this, items, R.layout.list_item);
        listView.setAdapter(mAdapter);
        listView.setClickListener(this);
        // The loading indicator is hidden here only once the list has data; the empty and no-token
        // branches hide it themselves.
        progressBar.setVisibility(View.INVISIBLE);
    }


    /**
     * Callback invoked with connection to Wearable Node suspends.
     *
     * @param cause The reason for the disconnection. Defined by constants
     *              CAUSE_* in ConnectionCallbacks.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "::onConnectionSuspended");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        Log.d(TAG, "::onDataChanged the data has changed");
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem item = event.getDataItem();
                Log.d(TAG, "::onDataChanged found a TYPE_CHANGED");
                if (item.getUri().getPath().equals("/WEAR_REMINDER_RESPONSE")) {
                    Log.d(TAG, "::onDataChanged got path =/WEAR_REMINDER_RESPONSE");
                    DataMap dataMap = DataMapItem.fromDataItem(item).getDataMap();
                    // first the token must exist otherwise we should send a popup
                    String token = dataMap.getString(PARAM_TOKEN);
                    // 1 - first let's check whether we got a token or not.
                    if (token.isEmpty()) {
                        // Show no valid info

                        listView.setVisibility(View.INVISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE); // we received data so hide the loading
                        continue;
                    } else {
                        listView.setVisibility(View.VISIBLE);
                        textView.setVisibility(View.INVISIBLE);
                    }
                    // Parsing the data of the reminders
                    items = new ArrayList();

                    ArrayList<DataMap> listItems = dataMap.getDataMapArrayList(REMINDER_TAG);

                    // listItems can be null because there is an option for the front app to remove
                    // the item of dataMap.
                    if (listItems != null) {
                        if (listItems.size() != 0) {
                            long count = listItems.size();
                            for (int i = 0; i < listItems.size(); i++) {
                                String channelId = listItems.get(i).getString("channelId", "");
                                String title = listItems.get(i).getString("title", "");
                                String startTime = listItems.get(i).getString("startDateTime", "");
                                // There is no default here, so a reminder without a programId
                                // carries null.
                                String programID = listItems.get(i).getString("programId");
                                items.add(new Item(title, startTime, channelId, programID));

                            }
                            // store the reminders in the MVP object so the action activity can read them
                            MvpObject reminderObj = MvpObject.newReference("LIST_OF_REMINDERS");
                            reminderObj.setData(items);

                            Log.d(TAG, "::onDataChanged new count :" + count);

                            // Load the adapter with the data
                            loadAdapter();

                        } else {
                            // the user does not have any reminders set on the front app.
                            listView.setVisibility(View.INVISIBLE);
                            textView.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.INVISIBLE); // we received data so hide the loading

                            // let's update the text to say that we don't have any reminders
                            textView.setText(getResources().getString(R.string.reminder_waring));

                        }
                    } else {
                        // the user does not have any reminders set on the front app.
                        listView.setVisibility(View.INVISIBLE);
                        textView.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.INVISIBLE); // we received data so hide the loading

                        // let's update the text to say that we don't have any reminders
                        textView.setText(getResources().getString(R.string.reminder_waring));

                    }
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
// DataItem deleted
            }
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d(TAG, "::onConnectionFailed");
    }

    private void requestChange() {
        Log.d(TAG, "::requestChange will try to request a change");
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/WEAR_REMINDER_REQUEST");
        Log.d(TAG, "::requestChange with count:" + System.currentTimeMillis());
        // The Data API only reports changed items. The timestamp makes each request new, so every
        // connect asks again even if nothing else differs; two requests 1 ms apart differ only in
        // this long.
        putDataMapReq.getDataMap().putLong("WEAR_REMINDER_REQUEST", System.currentTimeMillis());
        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        PendingResult<DataApi.DataItemResult> pendingResult =
                Wearable.DataApi.putDataItem(mGoogleApiClient, putDataReq);

        pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
            @Override
            public void onResult(DataApi.DataItemResult result) {
                Log.d(TAG, "::onResult");
                if (result.getStatus().isSuccess()) {
                    Log.d(TAG, "Data item set: " + result.getDataItem().getUri());
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "::onStart conencting");
        mGoogleApiClient.connect();
    }


    @Override
    public void onConnected(@Nullable Bundle bundle) {
        Log.d(TAG, "::onConnected registering data listener");
        // The listener is added before the request is sent, so the phone's reply cannot arrive
        // while nothing is listening.
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        requestChange();
    }

    /**
     * The callback that is invoked when a view in the list is clicked or tapped.
     * The ViewHolder gives access to the clicked view.
     * It also provides access to its position using getAdapterPosition().
     *
     * @param viewHolder The ViewHolder for the clicked view.
     */
    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        Bundle data = new Bundle();
        // Only the position is passed on. ReminderActionActivity looks the reminder up in the list
        // stored under "LIST_OF_REMINDERS".
        data.putInt(ReminderActionActivity.DATA_REMINDER_POSITION, viewHolder.getAdapterPosition());
        goToActivity(ReminderActionActivity.class, data);
    }

}
