package com.solvodor.duview.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.view.WearableListView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.solvodor.duview.common.MvpViewHolder;
import com.solvodor.duview.utils.Log;

/**
 * Base of the watch app's screens. It holds the screen's views in an MvpViewHolder, starts the next
 * screen, and stands as the Play Services and list callbacks that the screens hand on as "this".
 */
public abstract class ParentActivity extends Activity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, DataApi.DataListener, WearableListView.ClickListener {

    private static final String TAG = "ParentActivity";
    private MvpViewHolder holder;

    /**
     * Shows the layout and collects the views under rootViewId into the holder.
     */
    public void setContentView(int layoutResId, int rootViewId) {
        setContentView(layoutResId);
        holder = new MvpViewHolder(findViewById(rootViewId));
    }

    public MvpViewHolder getHolder() {
        return holder;
    }

    public void goToActivity(Class<?> activityClass, Bundle data) {
        Intent intent = new Intent(this, activityClass);
        if (data != null) {
            intent.putExtras(data);
        }
        startActivity(intent);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.d(TAG, "::onConnectionSuspended " + cause);
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        Log.d(TAG, "::onClick");
    }
}
