/*
 * Gives pages that hold 360 videos their own inline player, while every other page keeps the
 * parent pager's behaviour. Tapping watch-now on a 360 item sends an XmlRequestTask for the item's
 * standard media URL. onResult parses the SMIL reply, stores its source in mediaUrl and the state
 * bundle, then attachPlayer creates and starts playerController2 through the main activity.
 * Position, glasses mode and playing flag travel under the same keys between the controller,
 * getState(), saved instance state and the full-screen activity's result, and restorePlayer
 * replays them when a 360 page is rebuilt.
 */
package com.solvodor.duview.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.player.XmlRequestTask;
import com.solvodor.duview.player.lock.SmilParser;
import com.solvodor.duview.player.panframe.PanoramaPlayerViewManager;
import com.solvodor.duview.player.panframe.Simple360MediaFullScreenActivity;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

public class MediaAnd360ViewPagerFragment extends PlayerViewPagerFragment implements PanoramaPlayerViewManager.ControlListener {
    /**
     * Holder captured by attachAndStartPlayer so the asynchronous SMIL reply knows where to attach
     * the player; dropped when leaving a 360 page.
     */
    private ViewGroup playerHolder2;
    /**
     * The one live 360 controller; null means no inline player, which toggleSynopsis requires
     * before it starts a new one.
     */
    PanoramaPlayerViewManager playerController2;
    private XmlRequestTask smilRequest;
    /**
     * True while a SMIL request is in flight, so a second tap doesn't send a parallel request;
     * cleared on each final outcome in onResult, but not when a stale reply triggers a resend.
     */
    private boolean smilPending = false;
    /**
     * Media the newest request targets; onResult compares the returned URL with it to spot replies
     * for earlier media.
     */
    private MediaFile currentMedia = null;
    /**
     * Adapter index of the page shown; onPageSelected updates it only at its end, so during that
     * call it still names the page being left.
     */
    private int dataPosition;
    /**
     * Stream source resolved from the SMIL reply; empty from attachAndStartPlayer until a request
     * succeeds.
     */
    private String mediaUrl;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if(debugLog) DebugLog.logDebugValue(MediaAnd360ViewPagerFragment.class.getSimpleName(),this,"  onCreateView");

        if (savedInstanceState != null) {
            // A missing MEDIA_URL falls back to empty, and a missing DATA_POSITION keeps the
            // field's current value.
            mediaUrl = savedInstanceState.getString("MEDIA_URL", "");
            dataPosition = savedInstanceState.getInt("DATA_POSITION", dataPosition);
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(debugLog) DebugLog.logDebugValue(MediaAnd360ViewPagerFragment.class.getSimpleName(),this,"onSaveInstanceState");
        // Player keys are written only when a controller exists.
        if (playerController2 != null) {
            outState.putFloat("PLAYER_CURRENT_PROGRESS", playerController2.getPosition());
            outState.putInt("PLAYER_MODE", playerController2.getGlassesMode());
            outState.putBoolean("PLAYER_PLAYING", playerController2.isPlaying());
        }

        outState.putInt("DATA_POSITION", dataPosition);
        outState.putString("MEDIA_URL", mediaUrl);
        // DESC_POSITION goes into the fragment's state bundle, not outState.
        getState().putInt("DESC_POSITION", descPosition);

        super.onSaveInstanceState(outState);
    }
    @Override
    public void onReady() {
        // Dropping PLAYER_PLAYING stops a later restorePlayer from reattaching with an old playing
        // flag.
        getState().remove("PLAYER_PLAYING");
    }
    @Override
    public void onResume() {

        if(debugLog) DebugLog.logDebugValue(MediaAnd360ViewPagerFragment.class.getSimpleName(),this,"onResume");
        if (playerController2 != null) {
           playerController2.onParentResume();
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        if(debugLog) DebugLog.logDebugValue(MediaAnd360ViewPagerFragment.class.getSimpleName(),this,"onPause");
        if (playerController2 != null) {
            playerController2.onParentPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if(debugLog) DebugLog.logDebugValue(MediaAnd360ViewPagerFragment.class.getSimpleName(),this,"onDestroy");
        if (playerController2 != null) {
            playerController2.onParentDestroy();
        }
        super.onDestroy();
    }
    @Override
    public int itemViewType(CellAdapter adapter, int position) {
        Video video = (Video) adapter.getItem(position);
        if (video != null && video.is360())

            return R.layout.panframe_fragment_main;

        return super.itemViewType(adapter, position);
    }
    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
        DebugLog.logDebug(MediaAnd360ViewPagerFragment.class.getSimpleName(),"    onListItemUpdateView position: "+position);

        super.onItemChanged(adapter,holder,position);
    }
    @Override
    public void onItemClick(CellAdapter adapter, View itemView, final MvpViewHolder holder) {
        if(debugLog) DebugLog.logDebugValue(MediaAnd360ViewPagerFragment.class.getSimpleName(),this,"onListItemViewClick");
        int id = itemView.getId();
        switch (id) {
            case R.id.watch_now_button1:
                // The clicked position is kept both in the field and in state, so restorePlayer
                // can match DATA_WITH_PLAYER_POSITION against dataPosition after the page is
                // rebuilt.
                playerPosition = holder.getPosition();
                getState().putInt("DATA_WITH_PLAYER_POSITION", playerPosition);
                Video video = (Video) adapter.getItem(playerPosition);
                if(video!=null && video.is360()){
                    toggleSynopsis(holder);
                }else {
                    super.onItemClick(adapter,itemView,holder);
                }
                break;
            default:
                super.onItemClick(adapter, itemView, holder);
                break;
        }
    }
    @Override
    protected boolean startPlayerInPage(ViewHelper helper, Video video, ProgramInfo program, boolean isAutoPlay) {
        boolean starting = false;
        if (video == null) {
            showToast(MainApp.getAppResources().getString(R.string.no_media_player_error));
        } else {
            // The loop body runs exactly once; when ensureAlternatePreference returns false,
            // neither branch runs and false is returned.
            do {
                if(video.ensureAlternatePreference()){

                    if (video.is360()) {
                        ViewGroup parent = (ViewGroup) helper.findView(R.id.player_holder);
                        // For 360 items restorePlayer decides from saved state whether to attach
                        // anything, yet true is reported either way.
                        restorePlayer(parent);//we can restore only if its 360 video
                        starting = true;
                    } else {
                        starting = super.startPlayerInPage(helper, video, program, isAutoPlay);
                    }
                }

            } while (false);
        }
        return starting;

    }
    @Override
    public void onPageSelected(int position) {
        if(debugLog) DebugLog.logDebugValue(MediaAnd360ViewPagerFragment.class.getSimpleName(),this," onPageSelected");
        try {
            // The branch follows the page being left, not the new one. Example: leaving 360 item 2
            // for page 3 clears the holder, selects page 3, releases the controller, then sets
            // dataPosition to 3. Any exception falls back to the parent.
            Video currentVideo = (Video) adapter.getItem(dataPosition);
            if (currentVideo != null) {
                if (currentVideo.is360()) {
                    playerHolder2 = null;
                    selectPage(position);
                    togglePlayerControls();
                }else{
                    super.onPageSelected(position);
                }
            }else{
                super.onPageSelected(position);
            }
        }catch (Exception e){
            e.printStackTrace();
            super.onPageSelected(position);
        }
       
        dataPosition = position;

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebug(MediaAnd360ViewPagerFragment.class.getSimpleName(), "::onActivityResult");
        if (data != null) {
            // Only the current item decides the path: 360 items handle request 101 here, and all
            // other items go to the parent.
            Video currentVideo = (Video) adapter.getItem(dataPosition);
            if (currentVideo.is360()) {
                if (data != null) {
                    // 101 is the request code attachPagerAdapter uses to open the full-screen
                    // player.
                    if (requestCode == 101) {

                        // Whether PLAYER_PLAYING is present at all picks the path; its value only
                        // chooses resume or pause.
                        boolean playing = data.hasExtra("PLAYER_PLAYING");
                        Boolean isPlaying = data.getBooleanExtra("PLAYER_PLAYING", false);
                        float currentProgress = data.getFloatExtra("PLAYER_CURRENT_PROGRESS", 0);
                        boolean playerClosed = data.getBooleanExtra("PLAYER_CLOSED", false);
                        int glassesMode = data.getIntExtra("PLAYER_MODE", 0);

                        if (playing) {
                            getState().putBoolean("PLAYER_PLAYING", isPlaying);
                            getState().putFloat("PLAYER_CURRENT_PROGRESS", currentProgress);
                            getState().putInt("PLAYER_MODE", glassesMode);
                        } else {
                            getState().remove("PLAYER_PLAYING");
                            getState().remove("PLAYER_CURRENT_PROGRESS");
                            getState().remove("PLAYER_MODE");
                            // -1 marks that no page owns a player, and removing
                            // DATA_WITH_PLAYER_POSITION keeps restorePlayer from starting playback
                            // again.
                            playerPosition = -1;
                            getState().remove("DATA_WITH_PLAYER_POSITION");
                        }
                        if (playerController2 != null) {
                            if (playing) {
                                if (isPlaying) {
                                    playerController2.resume(true);
                                } else {
                                    playerController2.pause(true);
                                }

                                // Mode and seek are applied only for extras actually sent back, so
                                // absent ones don't reset the controller to their defaults of 0.
                                if (data.hasExtra("PLAYER_MODE"))
                                    playerController2.setGlassesMode(glassesMode);

                                if (data.hasExtra("PLAYER_CURRENT_PROGRESS"))
                                    playerController2.seekTo(currentProgress);
                            } else {
                                // With no playing flag returned, the full-screen player counts as
                                // closed: the inline controller is stopped, then released and
                                // nulled.
                                playerController2.stop();
                                togglePlayerControls();
                            }
                        }
                    }
                }
                // This flag asks the hosting MainActivity to reset the app.
                if (data.getBooleanExtra("NEED_TO_RESET_MEM", false)) {
                    ((MainActivity) getActivity()).resetApp();
                }
            }else{
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void restorePlayer(ViewGroup playerHolder) {
        DebugLog.logDebug(MediaAnd360ViewPagerFragment.class.getSimpleName(), "::restorePlayer");

        // Two cases. If a playing state was saved, the player is reattached and the state is
        // applied once, then removed. Otherwise playback starts fresh when DATA_PLAY is true or
        // the saved player position equals dataPosition. For example, DATA_WITH_PLAYER_POSITION 4
        // with dataPosition 4 sends a new SMIL request for item 4.
        Bundle state = getState();

        if (state.containsKey("PLAYER_PLAYING")) {
            Boolean playing = state.getBoolean("PLAYER_PLAYING");
            Float currentProgress = state.getFloat("PLAYER_CURRENT_PROGRESS");
            int mode = state.getInt("PLAYER_MODE");

            // The saved flag decides whether the attached player starts playing at once.
            attachPlayer(playerHolder, playing);

            // A progress of 0 is skipped, so the player starts from its own default position.
            if (state.containsKey("PLAYER_CURRENT_PROGRESS") && currentProgress != 0) {
                playerController2.seekTo(currentProgress);
            }
            if (state.containsKey("PLAYER_MODE")) {
                playerController2.setGlassesMode(mode);
            }

            // Removing the keys makes the restore apply once, not on every rebuild.
            state.remove("PLAYER_PLAYING");
            state.remove("PLAYER_CURRENT_PROGRESS");
            state.remove("PLAYER_MODE");
        } else if ((state.containsKey("DATA_PLAY") && state.getBoolean("DATA_PLAY")) || (state.containsKey("DATA_WITH_PLAYER_POSITION") && state.getInt("DATA_WITH_PLAYER_POSITION", -1) == dataPosition)) {
            attachAndStartPlayer(playerHolder, (Video) adapter.getItem(dataPosition));
            // DATA_PLAY is consumed here, while DATA_WITH_PLAYER_POSITION stays, so a later
            // restore on the same page can start again.
            state.remove("DATA_PLAY");
        }
    }
    private void togglePlayerControls() {
        // Releases the controller and clears the field, so the next attach builds a new controller
        // with the current mediaUrl.
        if(playerController2!=null){
            synchronized (playerController2) {
                DebugLog.logDebug(MediaAnd360ViewPagerFragment.class.getSimpleName(), "::realeasePlayer releasing player");
                  playerController2.release();
                  playerController2=null;
            }
        }
    }

    private void toggleSynopsis(final MvpViewHolder holder) {
        // Taps while a controller exists do nothing, and without network only a toast is shown.
        if (playerController2 == null) {
            if (!AppUtils.isNetworkAvailable()) {
                showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
            } else {
                ViewGroup playerHolder = (ViewGroup) holder.findView(R.id.player_holder);
                attachAndStartPlayer(playerHolder, (Video) adapter.getItem(holder.getPosition()));
            }
        }
    }
    private void attachAndStartPlayer(ViewGroup playerHolder, Video video) {
        DebugLog.logDebug(MediaAnd360ViewPagerFragment.class.getSimpleName(), "::attachAndStartPlayer attaching media:" + video.getTitle());

        playerHolder2 = playerHolder;
        currentMedia = video.getStandardMedia();
        // The old URL is cleared before the request, so a rebuild before the reply doesn't reuse
        // the previous item's stream.
        mediaUrl = "";
        getState().putString("MEDIA_URL", mediaUrl);

        // While a request is pending, only currentMedia and the holder change; onResult sees the
        // URL mismatch and resends for the new media.
        if (!smilPending) {
            DebugLog.logDebug(MediaAnd360ViewPagerFragment.class.getSimpleName(), "::attachAndStartPlayer sending the smill request for");

            smilPending = true;
            smilRequest = new XmlRequestTask(this, currentMedia.getUrl());
            smilRequest.execute();
        } else {
            DebugLog.logDebug(MediaAnd360ViewPagerFragment.class.getSimpleName(), "::attachAndStartPlayer smill already sent waiting for the response to send the new one.");
        }
    }


    @Override
    public void onResult(Task host, boolean canceled) {
        //call from smilrequester
        if (host instanceof XmlRequestTask) {
            FragmentActivity activity = getActivity();
            // The reply is handled on the UI thread; if the fragment has no activity, it is
            // dropped and smilPending stays set.
            if (activity != null) activity.runOnUiThread(()-> {
                // A matching URL means the reply is for the current media; otherwise it is stale
                // and a request for currentMedia is sent in its place.
                if (((XmlRequestTask) host).getUrl().equals(currentMedia.getUrl())) {
                    DebugLog.logDebug(MediaAnd360ViewPagerFragment.class.getSimpleName(), "::onReturnFromTask returned from correct smill request");

                    if (!host.isSuccessful()) {
                        smilPending = false;
                        int errorCode = 0;
                        TypedValue2 iError = host.getError();
                        if (iError instanceof HttpResponse) {
                            errorCode = ((HttpResponse) iError).getStatusCode();
                        }
                        // Error code -1 shows the error's own text; any other code shows the
                        // generic message, including non-HTTP errors, which leave it at 0.
                        if (errorCode == -1)
                            showToast(host.getError().getDataString());
                        else
                            showToast("Error getting media. (SMIL)");

                    } else {
                        SmilParser parser = (SmilParser) host.getResult();
                        smilRequest = null;
                        if (parser == null) {
                            showToast("Invalid media. (SMIL)");
                            smilPending = false;
                        } else if (parser.hasParams()) {
                            smilPending = false;
                            String exceptionCode = parser.getParamValue("exception");
                            String absText = parser.getAbstractText();
                            if (absText.contains("token")) {
                                showToast("Your session has expired.");
                            } else if (exceptionCode.equals("ConcurrencyLimitViolationAuth")) {
                                showToast("Number of active players reached. Please wait.");
                            } else if (exceptionCode.equals("LicenseNotGranted")) {
                                showToast("Your current account privileges do not have permission to view this content. Kindly contact du customer care");
                            } else if(!absText.equals("")){
                                showToast(parser.getAbstractText());
                            }
                        } else {
                            // The source is stored in state before attaching, so a rebuild keeps
                            // the resolved URL.
                            mediaUrl = parser.getSrc();
                            getState().putString("MEDIA_URL", mediaUrl);
                            DebugLog.logDebug(MediaAnd360ViewPagerFragment.class.getSimpleName(), "::onReturnFromTask creating PlayerManager");
                            attachPlayer(playerHolder2, true);
                            smilPending = false;
                        }
                    }
                } else {
                    DebugLog.logDebug(MediaAnd360ViewPagerFragment.class.getSimpleName(), "::onReturnFromTask returned from passed smill");
                    DebugLog.logDebug(MediaAnd360ViewPagerFragment.class.getSimpleName(), "::onReturnFromTask resending the smill for the new content");
                    smilRequest = new XmlRequestTask(this, currentMedia.getUrl());
                    smilRequest.execute();
                }
            });
        } else {
            super.onResult(host, canceled);
        }
    }
    /**
     * An existing controller is reused, so mediaUrl matters only when one is created. The listener
     * is set on every call, and the activity must be a MainActivity.
     */
    private void attachPlayer(ViewGroup playerHolder, Boolean play) {
        FragmentActivity activity = getActivity();

        if (activity != null && playerHolder != null) {
            if (playerController2 == null) {
                playerController2 = ((MainActivity)activity).getLifecycleHelper().createPlayerFragment(playerHolder, mediaUrl);
            }
            playerController2.setListener(this);
            if (play) {
                playerController2.play();
            }

        }
    }
    //panframe lib button listeners

    @Override
    public void onPauseClicked() {

    }

    @Override
    public void onPlayClicked() {

    }

    @Override
    public void onFullscreenClicked() {
        // Hands playback over to the full-screen activity with the live controller's state.
        attachPagerAdapter();
    }

    @Override
    public void onCloseClicked() {
        // A null controller afterwards lets toggleSynopsis start a fresh player on the next tap.
        if(playerController2!=null){
            playerController2.stop();
            playerController2.release();
            playerController2 =null;
        }
    }

    @Override
    public void onPlaybackError() {
        // The player is torn down first, then the message reflects connectivity: a lost connection
        // shows the no-connection text, otherwise the generic player error.
        if(playerController2 !=null){
            playerController2.stop();
            playerController2.release();
            onCloseClicked();
        }
        if(!MainApp.isNetworkConnected()){
            showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
        }else {
            showToast(MainApp.getAppResources().getString(R.string.no_media_player_error));
        }
    }

    @Override
    public void setControlsVisible(Boolean isChecked) {

    }

    @Override
    public void onPlaybackComplete() {
        // Finished playback closes the inline player; a toast appears only when the network is
        // gone.
        onCloseClicked();
        if (!AppUtils.isNetworkAvailable()) {
            Toast.makeText(getActivity(), MainApp.getAppResources().getString(R.string.internet_no_connection), Toast.LENGTH_SHORT).show();
        }
    }
    // Opens the full screen 360 player with the current playback state.
    private void attachPagerAdapter() {
        // Needs a live playerController2, since its state is read directly. The bundle travels
        // under one extra key, and the result returns through onActivityResult with request code
        // 101.
        Bundle bundle = new Bundle();
        bundle.putFloat("PLAYER_CURRENT_PROGRESS", playerController2.getPosition());
        bundle.putInt("PLAYER_MODE", playerController2.getGlassesMode());
        bundle.putBoolean("PLAYER_PLAYING", playerController2.isPlaying());
        bundle.putInt("DATA_POSITION", dataPosition);
        bundle.putString("PLAYER_URL_TO_PLAY", mediaUrl);

        Intent intent = new Intent(getActivity(), Simple360MediaFullScreenActivity.class);
        intent.putExtra("Simple360FullScreenPlayerAction", bundle);
        startActivityForResult(intent, 101);
    }
}
