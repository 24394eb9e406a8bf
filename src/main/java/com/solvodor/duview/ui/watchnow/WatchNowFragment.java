/*
 * Fragment for the watch-now screen that refreshes the activity's menu once its view is created.
 * It calls onUiPrepared when the details view stops covering it, either when the player is
 * minimized or when a details fragment closes, as long as MainActivity reports no maximized
 * details. The player start and stop hooks do nothing.
 */
package com.solvodor.duview.ui.watchnow;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;


public class WatchNowFragment extends MvpFragment{

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState){

        View view = super.onCreateView(inflater, container, savedInstanceState);
        MainActivity tabActivity = (MainActivity)getActivity();
        if (tabActivity != null){
            tabActivity.refreshMenu();
        }
        return view;
    }

    @Override
    public void onMinimizedChanged(boolean minimized) {
        MainActivity main = (MainActivity)getActivity();
        if(minimized && main != null && !main.getLifecycleHelper().hasMaximizedDetails()) {
            onUiPrepared();
        }
    }


    @Override
    public void onPlayerStop() {
    }

    @Override
    public void onPlayerStart() {
    }

    @Override
    public void onDetailsClosed(MvpFragment fragment) {

        DebugLog.logDebug("MvpFragment", "::detailsClosed class:" + this.getClass().getSimpleName());
        MainActivity main = (MainActivity)getActivity();
        // Unlike onMinimizedChanged, this reads getActivity() without a null check, so the
        // fragment must be attached here.
        boolean isDetailsStillOpen = main.getLifecycleHelper().hasMaximizedDetails();
        if(!isDetailsStillOpen) {
            onUiPrepared();
        }
    }
}
