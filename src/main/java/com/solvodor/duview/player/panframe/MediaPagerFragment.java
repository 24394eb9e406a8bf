/*
 * Shows a swipeable page of details for each video in a cached storage object, and plays the
 * selected video in an embedded 360 player. A Watch Now tap checks the network and the gyroscope,
 * then sends a SMIL request for the item's standard media. onResult turns the returned source into
 * a player built by the main activity's lifecycle helper, or shows a message and brings the button
 * back. Progress, glasses mode and the play flag pass through getState() and through the full
 * screen activity's result (request 101), and restorePlayer rebuilds the player when the current
 * page is bound. Page changes, back, close and playback end tear the player down and reset the
 * launchPending gate. Share results that arrive while the fragment is not resumed are held and
 * replayed in onResume.
 */
package com.solvodor.duview.player.panframe;

import android.animation.LayoutTransition;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solvodor.duview.R;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.MvpObjectStorage;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.player.XmlRequestTask;
import com.solvodor.duview.player.lock.SmilParser;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.MvpCustomImgButton;
import com.solvodor.duview.ui.common.MvpImageView;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.MvpViewPager;
import com.solvodor.duview.ui.common.PagedPagerAdapter;
import com.solvodor.duview.ui.common.SingleMediaContext;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.social.SocialShareManager;
import com.solvodor.duview.ui.vodcategories.related.RelatedClickListener;
import com.solvodor.duview.ui.vodcategories.related.RelatedHorizontalList;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.ShareDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Detail pager fragment. It receives SMIL task results as a ResultListener, player button and
 * state callbacks as a ControlListener, share outcomes as a ShareListener, and page jumps from the
 * related list as a RelatedClickListener.
 */
public class MediaPagerFragment extends MvpFragment implements ResultListener, PanoramaPlayerViewManager.ControlListener, SocialShareManager.ShareListener, RelatedClickListener {

    /**
     * Bundle and intent keys. The PLAYER_* keys are written in three places: the fragment state,
     * the saved instance state and the bundle sent to full screen. onActivityResult reads the same
     * keys back from the result intent.
     */
    private static final String PLAYER_PLAYText = "PLAYER_PLAYING";
    private static final String DATA_POSText = "DATA_POSITION";
    private static final String DATA_PLAYText = "DATA_PLAY";
    private static final String MEDIA_URLText = "MEDIA_URL";
    private static final String WAITING_FOR_FACEBOOKText = "WAITING_FOR_FACEBOOK";
    private static final String PLAYER_CURRENT_PROGRESSText = "PLAYER_CURRENT_PROGRESS";
    private static final String SYNOPSISText = "SYNOPSIS";
    private static final String DESC_POSITIONText = "DESC_POSITION";
    private static final String RELATED_ACTIVEText = "RELATED_ACTIVE";
    private static final String PLAYER_MODETEXT = "PLAYER_MODE";
    private static final String PLAYER_CLOSEDTEXT = "PLAYER_CLOSED";
    private static final String NEED_TO_RESET_MEM_TEXT = "NEED_TO_RESET_MEM";
    private static final String DATA_CONTEXText = "DATA_CONTEXT";
    private static final String IS_PAUSEDText = "IS_PAUSED";
    private static final String RELATED_POSITIONS_BUNDLE_TAG = "RELATED_POSITIONS_BUNDLE_TAG";
    private static final String PLAY_URL_TEXT = "PLAYER_URL_TO_PLAY";
    /**
     * Extra name under which openFullScreen places its bundle of player data.
     */
    private static final String Simple360MEDIA_full_screen_player_action_text = "Simple360FullScreenPlayerAction";
    /**
     * Set by toggleSynopsis when the description is opened on the selected page. It is saved into
     * getState() and read back in onCreateView.
     */
    protected boolean synopsisVisible = false;
    /**
     * Page index whose description is expanded, or -1 when none is. Written by toggleSynopsis and
     * used when binding the selected page.
     */
    private int descPosition = -1;
    /**
     * Null whenever no embedded playback exists. Each teardown path sets it back to null.
     */
    PanoramaPlayerViewManager player;
    private MvpViewPager viewPager;
    /**
     * Index of the selected page. It starts from DATA_POS in the state and is moved by
     * onPageSelected and selectPage.
     */
    private int currentPosition;
    private MvpViewHolder currentHolder;
    /**
     * Stream source from the last successful SMIL answer. attachAndStartPlayer clears it to an
     * empty string when a new request starts, and createPlayer and openFullScreen read it.
     */
    private String mediaUrl;
    /**
     * Container the player is created into once the SMIL answer arrives. onPageSelected nulls it,
     * so a late answer reaches createPlayer with a null holder and creates nothing.
     */
    private ViewGroup playerHolder;
    private MvpObject2 dataObject;
    /**
     * Latest SMIL task. It is cancelled on page change, on back and by the store button, and set
     * to null after a successful answer.
     */
    private XmlRequestTask smilRequest;
    private TextView titleView;
    private MenuItem titleItem;
    private PagedPagerAdapter adapter;
    /**
     * True while a SMIL request is outstanding. A second start during that time flips it to false
     * and sends nothing, leaving onResult to re-send if the URL changed.
     */
    private boolean smilRequested = false;
    /**
     * The media whose SMIL answer is currently wanted; onResult compares the returned URL against
     * it.
     */
    private MediaFile mediaSource = null;
    /**
     * Gate for Watch Now. It is set by the first tap and cleared whenever Watch Now is shown
     * again, on close, on page change, and when full screen returns without player state, so
     * repeated taps cannot start a second launch.
     */
    protected AtomicBoolean launchPending = new AtomicBoolean(false);
    /**
     * Registered for call state in onResume and unregistered in onPause and onDestroy. Ringing and
     * off-hook both pause playback through releasePlayer. Returning to idle only logs, so playback
     * does not restart by itself.
     */
    private PhoneStateListener phoneStateListener =  new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            if( state == TelephonyManager.CALL_STATE_RINGING ){
                //Incoming call: pause the player
                releasePlayer();
            }
            else if(state == TelephonyManager.CALL_STATE_IDLE) {
                DebugLog.logDebug("MvpFragment", "::onCallStateChanged CALL_STATE_IDLE");
            }
            else if(state == TelephonyManager.CALL_STATE_OFFHOOK) {
                //A call is dialing, active or on hold
                releasePlayer();
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    /**
     * Becomes true after the first page change. setButtonsVisibility uses it to decide which pager
     * child holds the current page.
     */
    private boolean pageChanged=false;
    /**
     * Mirrored into the state by setWaitingForFacebook. When onCreateView finds it true, it
     * re-attaches the share listener, and the current page shows its loading overlay.
     */
    private boolean waitingForFacebook = false;
    /**
     * Share result that arrived while the fragment was not resumed: 1 is success, -1 is failure,
     * 2 and -2 are the same for a silent result, 0 means nothing pending.
     */
    private int pendingFacebookResult=0;
    /**
     * Weak link to the page whose loading overlay covers a pending share. onFacebookPosted hides
     * the overlay only if that holder is still reachable.
     */
    private WeakReference<MvpViewHolder> itemHolderRef = new WeakReference<>(null);
    /**
     * Builds the view in a fixed order. It reads synopsis and related flags from the fragment
     * state and restores mediaUrl and paused from savedInstanceState only after a recreation. It
     * re-attaches the share listener if a share is pending, then sets up the pager. Last, it posts
     * a request for the activity's lifecycle helper to destroy its player and configures the
     * toolbar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View inflatedView;

        if (MvpFragment.loggingEnabled) {
            DebugLog.logDebugValue("Simple360MediaPagerFragment", this,  "  onCreateView start ");
        }
        inflatedView = inflateContent(R.layout.fragment_items_viewpager, parent, inflater);

        Bundle state=getState();

        // These values come from getState(), the same bundle that onSaveInstanceState writes them
        // into, so they are not taken from savedInstanceState.
        descPosition = state.getInt(DESC_POSITIONText,-1);

        relatedActive = state.getBoolean(RELATED_ACTIVEText,false);
        synopsisVisible = state.getBoolean(SYNOPSISText,false);

        if(savedInstanceState!=null) {
            mediaUrl = savedInstanceState.getString(MEDIA_URLText, "");
        }

        waitingForFacebook = getState().getBoolean(WAITING_FOR_FACEBOOKText,false);
        if(waitingForFacebook){
            SocialShareManager.INSTANCE.attachListener(this);
        }

        if(savedInstanceState!=null) {
            paused=savedInstanceState.getBoolean(IS_PAUSEDText, false);
        }
        initViewPager();

        // Posted instead of called, so it runs after the current main-thread work. The activity
        // may be gone by then, which is why it checks for null.
        mainHandler.post(() -> {
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {
                activity.getLifecycleHelper().destroyPlayer();
            }
        });

        onUiPrepared();
        return inflatedView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (loggingEnabled) {
            DebugLog.logDebugValue("Simple360MediaPagerFragment", this, "onSaveInstanceState");
        }

        // Player values are saved only while a player exists. The page index and media URL are
        // saved every time.
        if (player != null) {
            outState.putFloat(PLAYER_CURRENT_PROGRESSText, player.getPosition());
            outState.putInt(PLAYER_MODETEXT, player.getGlassesMode());
            outState.putBoolean(PLAYER_PLAYText, player.isPlaying());
            outState.putBoolean(IS_PAUSEDText, player.isPauseRequested());
        }
        outState.putInt(DATA_POSText, currentPosition);
        outState.putString(MEDIA_URLText, mediaUrl);

        // Synopsis and description position go into the fragment state, where onCreateView reads
        // them, not into outState.
        getState().putBoolean(SYNOPSISText, synopsisVisible);
        getState().putInt(DESC_POSITIONText, descPosition);

        super.onSaveInstanceState(outState);
    }

    /**
     * Once the player reports ready, the stored play flag is dropped. A later bind of the current
     * page then does not build a second player through restorePlayer.
     */
    @Override
    public void onReady() {
        getState().remove(PLAYER_PLAYText);
    }

    /**
     * If a player exists, it resumes only when AuthData's confirmed flag is set and paused is
     * true. That flag is reset to false on every resume, so it counts for one resume only. With no
     * player, Watch Now is shown again and smilRequested is cleared. Pending share results are
     * replayed, and call-state listening is turned on.
     */
    @Override
    public void onResume() {
        if (MvpFragment.loggingEnabled) {
            DebugLog.logDebugValue("Simple360MediaPagerFragment", this, "onResume");
        }

        if(player!=null) {
            if(AuthData.loadCurrent().getConfirmed() && paused) {
                player.onParentResume();
            }
        }else{
            if(viewPager!=null) {
                //The player is null we need to enable the watch now button
                setButtonsVisibility(View.VISIBLE);
                smilRequested = false;
            }
        }
        AuthData.loadCurrent().setConfirmed(false);
        // Replays a share result that arrived while paused, keeping its silent flag; a positive
        // value is mapped to success.
        if(pendingFacebookResult!=0){
            // Decodes the stored number: a positive value means success, and an absolute value of
            // 2 means silent. For example, -2 replays a failure with silent true, and 1 replays a
            // success with silent false.
            onFacebookPosted(pendingFacebookResult>0,Math.abs(pendingFacebookResult)==2);
            pendingFacebookResult=0;
        }

        // An exception here, for example from a detached activity, is swallowed, and the fragment
        // then simply does not listen for calls.
        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if((telephonyManager != null) && (phoneStateListener != null))
                telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_CALL_STATE);
        }catch (Exception e)
        {

        }

        super.onResume();
    }


    /**
     * Pauses the player through onParentPause and stops call listening. A call while the fragment
     * is in the background then does not reach the player.
     */
    @Override
    public void onPause() {
        if (MvpFragment.loggingEnabled) {
            DebugLog.logDebugValue("Simple360MediaPagerFragment", this, "onPause");
        }

        if(player !=null) {

            player.onParentPause();
        }

        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null)
                telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
        }catch (Exception e)
        {

        }
        super.onPause();
    }


    /**
     * Releases the pager adapter at once. The player's onParentDestroy is posted, so it runs on
     * the main thread after this method returns. Call listening is switched off, and an exception
     * there is only logged.
     */
    @Override
    public void onDestroy() {
        if(adapter!=null) {
            adapter.release();
        }

        if (MvpFragment.loggingEnabled) {
            DebugLog.logDebugValue("Simple360MediaPagerFragment", this, "onDestroy");
        }


        mainHandler.post(()-> {
            if(player!=null) {
                player.onParentDestroy();
            }
        });

        try {
            TelephonyManager telephonyManager =
                    (TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if(telephonyManager != null)
                telephonyManager.listen(phoneStateListener,PhoneStateListener.LISTEN_NONE);
        }catch (Exception e)
        {
            DebugLog.logDebug("MvpFragment", "::onVideoCompletion no telephony manager exception thrown");
        }

        super.onDestroy();
    }


    /**
     * Inflates the details menu only when the title item is not already present, so repeated calls
     * do not add duplicate items. Each call then installs a new white TextView as the title's
     * action view.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu.findItem(R.id.title) == null) {
            inflater.inflate(R.menu.details_menu, menu);
        }
        titleItem = menu.findItem(R.id.title);

        titleView = new TextView(getActivity());
        titleView.setTextColor(Color.WHITE);

        titleView.setTypeface(ViewHelper.defaultTypeface);

        titleItem.setActionView(titleView);
        titleItem.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Handles only request 101 (the full screen player) with non-null data. Without the play
     * extra, the gate and the stored player keys are cleared. With it, progress and mode are
     * stored for restorePlayer. A live player is then released if full screen closed, synced if
     * state came back, or stopped otherwise. If the reset extra is set, the activity resets the
     * app.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        DebugLog.logDebug("Simple360MediaPagerFragment", "::onActivityResult");

        if(data!=null) {
            if (requestCode == 101) {
                // Presence of the play extra decides whether full screen returned any player state
                // at all; its value is read separately.
                boolean playerState =  data.hasExtra(PLAYER_PLAYText);
                Boolean playerIsPlaying = data.getBooleanExtra(PLAYER_PLAYText,false);
                float currentProgress = data.getFloatExtra(PLAYER_CURRENT_PROGRESSText,0);

                boolean isPlayerClosed = data.getBooleanExtra(PLAYER_CLOSEDTEXT, false);

                int playerMode = data.getIntExtra(PLAYER_MODETEXT, 0);

                if (!playerState) {
                    launchPending.compareAndSet(true, false);
                    getState().remove(PLAYER_PLAYText);
                    getState().remove(PLAYER_CURRENT_PROGRESSText);
                    getState().remove(PLAYER_MODETEXT);
                }else {
                    getState().remove(PLAYER_PLAYText);
                    getState().putFloat(PLAYER_CURRENT_PROGRESSText,currentProgress);
                    getState().putInt(PLAYER_MODETEXT, playerMode);
                }


                if (player != null){

                    // Example: extras of play true, progress 12.5 and mode 1, with a live player
                    // and no close flag, lead to resume(true), then setGlassesMode(1), then
                    // seekTo(12.5).
                    if(isPlayerClosed) {
                        stopAndReleasePlayer();
                    } else if (playerState) {
                        if (playerIsPlaying) {
                            player.resume(true);
                        } else {
                            player.pause(true);
                        }
                        if (data.hasExtra(PLAYER_MODETEXT)) {
                            player.setGlassesMode(playerMode);
                        }
                        if (data.hasExtra(PLAYER_CURRENT_PROGRESSText)) {
                            player.seekTo(currentProgress);
                        }
                    }else{
                        player.stop();
                        stopAndReleasePlayer();
                    }
                }else if(playerState){
                    getState().putBoolean(PLAYER_PLAYText, playerIsPlaying);
                    // paused takes the returned playing flag. onResume checks it before resuming a
                    // player.
                    paused = playerIsPlaying;
                }
                boolean needsReset = data.getBooleanExtra(NEED_TO_RESET_MEM_TEXT,false);
                if(needsReset){
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.resetApp();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the toolbar's page label and returns whether it was shown. Example: position 2 with 10
     * items formats "3" and "10" into the string resource, lowercases the result and appends two
     * spaces. A count of 0 shows a total of 1, and a count of -1 hides the label. Returns false
     * with no adapter.
     */
    public boolean showPositionInfo(int position){
        boolean isSuccess;
        if(adapter==null){
            isSuccess = false;
        }else if(adapter.getCount()!=-1) {
            int totalCount = adapter.getCount();
            String positionInfo = String.format(MainApp.getAppResources().getString(R.string.medial_list_position_information), String.format(Locale.US, "%d", position + 1), totalCount == 0 ? String.format(Locale.US, "%d", (totalCount + 1)) : String.format(Locale.US, "%d", totalCount));
            positionInfo = positionInfo.toLowerCase(Locale.US);

            MainActivity mainActivity = getNavigator();
            mainActivity.setPageNumberText(String.format("%s  ", positionInfo));
            mainActivity.setPageNumberVisible(true);
            isSuccess = true;
        }else{
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.setPageNumberVisible(false);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * If the layout has no pager view, nothing is set up and adapter stays null, so
     * showPositionInfo returns false. The page data comes from the storage object cached under the
     * DATA_CONTEXT key in the state. The four button view ids go to the adapter.
     */
    private void initViewPager() {
        this.viewPager =
                (MvpViewPager) this.getContentHolder().findView(R.id.items_pagedlist);

        if (this.viewPager != null) {
            String dataContexText = getState().getString(DATA_CONTEXText);
            dataObject = MvpObjectStorage.MVP_OBJECT_STORAGE.getOrCreateCached(dataContexText);
            adapter = new PagedPagerAdapter<>(Video.class);
            adapter.setListener(new ItemActionListener());
            adapter.setStorage(dataObject);
            adapter.setSizes(R.id.watch_now_button1, R.id.share_button,R.id.synopsis_button,R.id.watch_on_du_store);
            viewPager.setAdapter(adapter);
            viewPager.setOnPageChangeListener(new PageChangeListener());

            // With no saved position the first page is used. Only a position above 0 is applied
            // with setCurrentItem, whose page change updates the label. At 0 no page change can
            // fire, so the label is updated directly.
            currentPosition=getState().getInt(DATA_POSText,0);
            // Only a position above 0 is applied through setCurrentItem. The page change that
            // follows updates the label. At 0 no page change fires, so the label is updated
            // directly.
            if(currentPosition>0){
                viewPager.setCurrentItem(currentPosition,true);
            }else{
                updatePositionInfo(currentPosition);
            }
        }
    }
    @Override
    public void onFullscreenClicked() {
        openFullScreen();
    }

    /**
     * Pauses without releasing: the player object and its view stay, unlike in
     * stopAndReleasePlayer. The lock is held on the player object itself.
     */
    protected void releasePlayer(){
        if (player != null) {
            synchronized(player){
                DebugLog.logDebug("MvpFragment", "::realeasePlayer releasing player");
                player.pause(true);
            }
        }
    }

    /**
     * Stops, releases and drops the player, then shows Watch Now, which also clears launchPending.
     * The button step runs even when there was no player.
     */
    private void stopAndReleasePlayer() {
        if (player != null) {
            synchronized(player){
                DebugLog.logDebug("MvpFragment", "::realeasePlayer releasing player");
                player.stop();
                player.release();
                player= null;
            }
        }
        setButtonsVisibility(View.VISIBLE);
    }

    private void setWatchNowVisibility(int visibility, ViewHelper holder) {
        holder.setVisibility(R.id.watch_now_button1, visibility);
    }

    /**
     * Any VISIBLE call reopens the Watch Now gate. The page is found by guessing pager child 0 on
     * the first page or before any swipe, and child 1 otherwise. The guess is checked against the
     * holder's position, and on a mismatch child 0 is changed instead. Example: after swiping to
     * page 3, child 1 is updated if its holder reports 3.
     */
    private void setButtonsVisibility(int visibility) {
       if(visibility==View.VISIBLE) {
           launchPending.set(false);
       }
       int position = (currentPosition==0) || !pageChanged?0:1;
       if(viewPager!=null) {
           View view = viewPager.getChildAt(position);
           if (view != null) {
              MvpViewHolder viewHolder = (MvpViewHolder) view.getTag();
               if ((currentPosition == viewHolder.getPosition())) {
                   setWatchNowVisibility(visibility, viewHolder);
               } else {
                   View firstChild = viewPager.getChildAt(0);
                   if (firstChild != null) {
                       setWatchNowVisibility(visibility, (MvpViewHolder) firstChild.getTag());
                   }
               }
           }
       }
    }

    /**
     * Runs 100 ms later on the main handler. The position is stored in the state only when the
     * label could be shown, so a failed attempt keeps the previous DATA_POS.
     */
    private void updatePositionInfo(int position) {
        mainHandler.postDelayed(() -> {
            final boolean isSuccess = showPositionInfo(position);

            if(isSuccess){
                getState().putInt(DATA_POSText, position);
            }
        }, 100);
    }

    /**
     * Called when the selected page is bound. If a play flag is stored, it rebuilds the player
     * from mediaUrl into this page, applies the stored progress and mode, and removes all three
     * keys so this happens once. Otherwise, if DATA_PLAY is true, the flag is consumed and the
     * normal SMIL start runs for the current item. Both paths hide Watch Now.
     */
    private void restorePlayer(MvpViewHolder holder) {
        ViewGroup playerAnchor = (ViewGroup) holder.findView(R.id.player_holder);

        DebugLog.logDebug("Simple360MediaPagerFragment", "::restorePlayer");

        Bundle bundle = getState();
        if(bundle.containsKey(PLAYER_PLAYText)) {
            Float currentProgress = bundle.getFloat(PLAYER_CURRENT_PROGRESSText);
            int currentProjectionMode = bundle.getInt(PLAYER_MODETEXT);
            Boolean isPlaying =  bundle.getBoolean(PLAYER_PLAYText);

            currentHolder = holder;
            createPlayer(playerAnchor,isPlaying);

            if(bundle.containsKey(PLAYER_CURRENT_PROGRESSText)) {
                // A stored progress of 0 is skipped, so the player starts from the beginning
                // without a seek.
                if(currentProgress!=0){
                    player.seekTo(currentProgress);
                }
            }
            if(bundle.containsKey(PLAYER_MODETEXT)){
                player.setGlassesMode(currentProjectionMode);
            }
            bundle.remove(PLAYER_PLAYText);
            bundle.remove(PLAYER_CURRENT_PROGRESSText);
            bundle.remove(PLAYER_MODETEXT);
            setButtonsVisibility(View.INVISIBLE);
        }else if(bundle.containsKey(DATA_PLAYText)&&bundle.getBoolean(DATA_PLAYText)){
            Video media = (Video) adapter.getItem(currentPosition);
            bundle.remove(DATA_PLAYText);
            setButtonsVisibility(View.INVISIBLE);
            attachAndStartPlayer(holder,media);
        }
    }

    /**
     * Compares the task's URL with the media currently wanted. An answer for a different media is
     * dropped, and a fresh request is sent for the current one. A successful answer is either an
     * error description (parameters present), which gives a message and brings the button back, or
     * a source URL, which becomes mediaUrl and a new player. The player plays at once only if the
     * page that asked is still the pager's current item.
     */
    @Override
    public void onResult(Task task, boolean cached) {
        if (task instanceof XmlRequestTask) {
            if(((XmlRequestTask)task).getUrl().equals(mediaSource.getUrl())){
                DebugLog.logDebug("Simple360MediaPagerFragment", "::onReturnFromTask returned from correct smill request");
                if (task.isSuccessful()) {
                    SmilParser smilParser = (SmilParser) task.getResult();
                    smilRequest = null;
                    if( smilParser == null){
                        showToast( "Invalid media. (SMIL)");
                        smilRequested=false;
                        setButtonsVisibility(View.VISIBLE);
                    }else if (smilParser.hasParams()) {
                        smilRequested=false;
                        String stringlet =smilParser.getParamValue("exception");
                        String txt = smilParser.getAbstractText();
                        // The token check runs before the exception codes, so an expired session
                        // is reported even when an exception parameter is also present.
                        if((txt.contains("token"))) {
                            showToast(  "Your session has expired.");
                            setButtonsVisibility(View.VISIBLE);
                        }else if(stringlet.equals("ConcurrencyLimitViolationAuth")){
                            showToast( "Number of active players reached. Please wait.");
                            setButtonsVisibility(View.VISIBLE);
                        }else if(stringlet.equals("LicenseNotGranted")) {
                            showToast(  "Your current account privileges do not have permission to view this content. Kindly contact Example customer care");
                            setButtonsVisibility(View.VISIBLE);
                        }else {
                            // For any other error answer, the abstract text is shown only when it
                            // is non-empty. Watch Now returns either way.
                            if (!smilParser.getAbstractText().equals("")) {
                                showToast(smilParser.getAbstractText());
                            }
                            setButtonsVisibility(View.VISIBLE);
                        }
                    } else {
                        mediaUrl = smilParser.getSrc();
                        getState().putString(MEDIA_URLText, mediaUrl);
                        DebugLog.logDebug("Simple360MediaPagerFragment", "::onReturnFromTask creating PlayerManager");
                        boolean playImmediately = currentPosition == viewPager.getCurrentItem();
                        createPlayer(playerHolder,playImmediately);
                        smilRequested=false;
                    }
                } else {
                    smilRequested=false;
                    int status = 0;
                    if (task.getError() instanceof HttpResponse) {
                        HttpResponse response = (HttpResponse) task.getError();
                        status = response.getStatusCode();
                    }
                    // A status of -1 shows the error's own data text. Other failures show the
                    // generic message only if the request was not cancelled, so cancelling on page
                    // change or back stays silent.
                    if (status == -1) {
                        showToast(  task.getError().getDataString());
                    } else {
                        if (!smilRequest.isCancelled()) {
                            showToast( "Error getting media. (SMIL)");
                        }

                    }
                    setButtonsVisibility(View.VISIBLE);
                }
            }else{
                DebugLog.logDebug("Simple360MediaPagerFragment", "::onReturnFromTask returned from passed smill");
                DebugLog.logDebug("Simple360MediaPagerFragment", "::onReturnFromTask resending the smill for the new content");
                smilRequested=true;
                this.smilRequest = new XmlRequestTask(this,this.mediaSource.getUrl());
                smilRequest.execute();
            }
        }
    }

    /**
     * Jump requested by the related list. The position is set before paging, and the pager's
     * onPageSelected repeats the assignment and tears down any player.
     */
    @Override
    public void selectPage(int index) {
        currentPosition = index;
        viewPager.setCurrentItem(index);
    }

    public boolean hasGyroscope() {
        PackageManager pm = getActivity().getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    /**
     * Requires a live player, since its position, mode and play state are copied into the bundle
     * together with the page and URL. The full screen activity is started for result 101, and
     * onActivityResult applies its answer.
     */
    private void openFullScreen() {
            Bundle playerInfo = new Bundle();
            playerInfo.putFloat(PLAYER_CURRENT_PROGRESSText, player.getPosition());
            playerInfo.putInt(PLAYER_MODETEXT, player.getGlassesMode());
            playerInfo.putBoolean(PLAYER_PLAYText, player.isPlaying());
            playerInfo.putInt(DATA_POSText, currentPosition);
            playerInfo.putString(PLAY_URL_TEXT, mediaUrl);

            Intent switchActivityIntent = new Intent(getActivity(), Simple360MediaFullScreenActivity.class);
            switchActivityIntent.putExtra(Simple360MEDIA_full_screen_player_action_text, playerInfo);
            startActivityForResult(switchActivityIntent, 101);
    }


    /**
     * Without a gyroscope, it shows a message, posts onParentDestroy for any player and brings
     * Watch Now back. Otherwise it records the anchor, the holder and the standard media, and
     * clears mediaUrl. It sends a SMIL request unless one is outstanding; in that case it only
     * clears smilRequested. When that earlier answer comes back, a URL different from the new
     * mediaSource makes onResult re-send.
     */
    private void attachAndStartPlayer(MvpViewHolder holder, Video v) {
        if (hasGyroscope()) {  //check if device supports gyroscope events
            DebugLog.logDebug("Simple360MediaPagerFragment", "::attachAndStartPlayer attaching media:" + v.getContentId());

            playerHolder = (ViewGroup) holder.findView(R.id.player_holder);
            currentHolder = holder;
            mediaSource =  v.getStandardMedia();

            mediaUrl ="";
            getState().putString(MEDIA_URLText,mediaUrl);
            if(!smilRequested) {
                DebugLog.logDebug("Simple360MediaPagerFragment", "::attachAndStartPlayer sending the smill request for");

                smilRequested=true;
                this.smilRequest = new XmlRequestTask(this, mediaSource.getUrl());
                smilRequest.execute();
            }
            else{
                smilRequested=false;
                DebugLog.logDebug("Simple360MediaPagerFragment", "::attachAndStartPlayer smill already sent waiting for the response to send the new one.");
            }
        } else {
            showToast( "Gyroscope not availabe");
            mainHandler.post(()-> {
                if(player!=null) {
                    player.onParentDestroy();
                }
            });

            setButtonsVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates nothing when the activity or the holder is null, which is how a SMIL answer after a
     * page change is ignored. The new player reports back to this fragment, and it starts playing
     * only when the flag is true. An exception is printed and swallowed, so the caller gets no
     * error.
     */
    private void createPlayer(ViewGroup holder,Boolean playHappenAnyway){

        try {
            FragmentActivity activity = getActivity();
            if (activity != null && holder!=null) {
                player = ((MainActivity) activity).getLifecycleHelper().createPlayerFragment(holder, mediaUrl);
                player.setListener(this);
                if(playHappenAnyway) {
                    player.play();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPlayClicked() {
    }

    @Override
    public void onPauseClicked() {
    }

    /**
     * Besides the teardown, Watch Now is shown directly on currentHolder, the page the player was
     * attached to, whichever child setButtonsVisibility chose.
     */
    @Override
    public void onCloseClicked() {
        stopAndReleasePlayer();
        launchPending.compareAndSet(true,false);
        setWatchNowVisibility(View.VISIBLE,currentHolder);
        player= null;
    }

    @Override
    public void setControlsVisible(Boolean visible) {
    }

    /**
     * Completion is handled like a close: the player is stopped and released, and onCloseClicked
     * then clears it and brings Watch Now back. A toast follows when the network is down.
     */
    @Override
    public void onPlaybackComplete() {
        if(player!=null) {
            player.stop();
            player.release();
            onCloseClicked();
        }
        if (!AppUtils.isNetworkAvailable()) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                Toast.makeText(getActivity(), MainApp.getAppResources().getString(R.string.internet_no_connection), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Same teardown as completion. The no-connection message is shown only when MainApp reports no
     * network.
     */
    @Override
    public void onPlaybackError() {
        if(player!=null) {
            player.stop();
            player.release();
            onCloseClicked();
        }
        final boolean isInternetConnectionAvailable = MainApp.isNetworkConnected();
        if (false == isInternetConnectionAvailable) {
            showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
        }
    }

    /**
     * The duration row is shown only when the formatted text is not "0 min" and the item has an
     * empty series name. Otherwise the label and the value are both hidden.
     */
    private void bindDuration(MvpViewHolder holder, String durationString, Video v) {
        if(!durationString.equals("0 min") && (true == v.getSeriesName().isEmpty())) {
            holder.setVisibility(R.id.item_duration_text, View.VISIBLE);
            holder.setText(R.id.item_duration_value, durationString);
        } else {
            holder.setVisibility(R.id.item_duration_text, View.GONE);
            holder.setVisibility(R.id.item_duration_value, View.GONE);
        }
    }


    /**
     * These binders share one pattern: empty text hides both the label and the value view, and
     * non-empty text shows the label and fills the value.
     */
    private void bindYear(MvpViewHolder holder, String text) {
        if(!AppUtils.isEmpty(text)) {
            holder.setVisibility(R.id.item_year_text, View.VISIBLE);
            holder.setText(R.id.item_year_value, text);
        } else {
            holder.setVisibility(R.id.item_year_text, View.GONE);
            holder.setVisibility(R.id.item_year_value, View.GONE);
        }
    }


    /**
     * Parental info is a single view, which holds the text and is shown or hidden alone.
     */
    private void bindParentalInfo(MvpViewHolder holder, String text) {
        if(!AppUtils.isEmpty(text)) {
            holder.setVisibility(R.id.item_parental_info, View.VISIBLE);
            holder.setText(R.id.item_parental_info, text);
        } else {
            holder.setVisibility(R.id.item_parental_info, View.GONE);
        }
    }


    private void bindGenre(MvpViewHolder holder, String text) {
        if(!AppUtils.isEmpty(text)) {
            holder.setVisibility(R.id.item_genre_text, View.VISIBLE);
            holder.setText(R.id.item_genre_value, text);
        } else {
            holder.setVisibility(R.id.item_genre_text, View.GONE);
            holder.setVisibility(R.id.item_genre_value, View.GONE);
        }
    }


    private void bindStars(MvpViewHolder holder, String text) {
        if(!AppUtils.isEmpty(text)) {
            holder.setVisibility(R.id.item_stars_text, View.VISIBLE);
            holder.setText(R.id.item_stars_value, text);
        } else {
            holder.setVisibility(R.id.item_stars_text, View.GONE);
            holder.setVisibility(R.id.item_stars_value, View.GONE);
        }
    }


    private void bindDirector(MvpViewHolder holder, String text) {
        if(!AppUtils.isEmpty(text)) {
            holder.setVisibility(R.id.item_director_text, View.VISIBLE);
            holder.setText(R.id.item_director_value, text);
        } else {
            holder.setVisibility(R.id.item_director_text, View.GONE);
            holder.setVisibility(R.id.item_director_value, View.GONE);
        }
    }

    /**
     * Adapter callbacks for each page: binding its data, routing button clicks and naming the page
     * layout.
     */
    private class ItemActionListener implements CellListener {
        @Override
        public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
            final Context context = getContext();
            if (context != null) {

                getContentHolder().setVisibility(R.id.item_loading, View.GONE);

                Video v = (Video) MediaPagerFragment.this.adapter.getItem(position);
                if (v == null) {
                    holder.setVisibility(R.id.body_view, View.INVISIBLE);
                    holder.setVisibility(R.id.parallaxScrollVew, View.INVISIBLE);
                    if (adapter.getCellModel().getValue() instanceof SingleMediaContext) {
                        holder.setVisibility(R.id.restricted_content, View.VISIBLE);
                        holder.setText(R.id.restricted_content_text, context.getString(R.string.media_not_avalable_text));
                        holder.setVisibility(R.id.item_loading, View.INVISIBLE);
                    } else {
                        DebugLog.logDebug("MvpFragment", "::onListItemUpdateView mvpMedia is null");
                        holder.setVisibility(R.id.item_loading, View.VISIBLE);
                    }
                    return;
                }
                holder.setVisibility(R.id.item_loading, View.INVISIBLE);
                holder.setVisibility(R.id.body_view, View.VISIBLE);
                if(position==currentPosition) {
                    restorePlayer(holder);
                    if(waitingForFacebook){
                        itemHolderRef = new WeakReference<MvpViewHolder>(holder);
                        if(holder!=null) {
                            View view = holder.findView(R.id.item_loading);
                            if (view != null) {
                                view.setVisibility(View.VISIBLE);
                                view.bringToFront();
                            }
                        }
                    }
                }
                final TextView title_holder = (TextView) holder.findView(R.id.item_title);
                if (title_holder != null) {
                    title_holder.setText(v.getTitle());
                    title_holder.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    title_holder.setSingleLine(true);
                    title_holder.setMarqueeRepeatLimit(2);
                    title_holder.setSelected(true);
                }
                holder.setText(R.id.item_description, v.getDescription());
                // The duration text is formatted by the standard media with the localized minute
                // unit.
                String durationString = v.getStandardMedia().formatDuration(MainApp.getAppResources().getString(R.string.min));
                bindDuration(holder,durationString,v);
                bindYear(holder,v.getReleaseYear());
                // Parental info is bound only when the rating string exists, and it is shown in
                // upper case.
                if(v.getRating().getRating()!=null){
                    bindParentalInfo(holder,v.getRating().getRating().toUpperCase());
                }
                bindGenre(holder,v.getFilter());

                bindDirector(holder,v.getDirectors());
                bindStars(holder,v.getActors());

                MvpImageView image = (MvpImageView) holder.findView(R.id.item_image);
                MediaFile mediaFile = v.getStillThumb();
                String url = mediaFile !=null?mediaFile.getUrl():null;

                image.clearImage();
                image.setData(url);

                // The description starts hidden on phones. Tablets always show it and keep the
                // synopsis button in its unrotated state.
                holder.setVisibility(R.id.item_description, View.GONE);
                MvpCustomImgButton synopsisButton = (MvpCustomImgButton) holder.findView(R.id.synopsis_button);
                if(MainApp.isTablet() && synopsisButton!=null) {
                    synopsisButton.setRotateImg(false);               //Once on expanded screen it keeps it's up state
                    holder.setVisibility(R.id.item_description, View.VISIBLE);
                }

                // On the selected page with synopsis turned on, the description stays open only if
                // descPosition names this page. Otherwise it is hidden and the button is rotated.
                if(synopsisVisible && holder.getPosition()==currentPosition ){
                    if(descPosition==holder.getPosition()){
                        descPosition = holder.getPosition();
                        holder.setVisibility(R.id.item_description, View.VISIBLE);
                        synopsisButton.setRotateImg(false);
                    }else{
                        holder.setVisibility(R.id.item_description, View.GONE);
                        synopsisButton.setRotateImg(true);
                    }
                }

                setupRelatedList(holder,position);
            }
        }

        /**
         * Watch Now passes only while no player exists and compareAndSet wins the gate, so extra
         * taps are ignored. Without network, the gate is reopened. The synopsis button is disabled
         * until toggleSynopsis re-enables it. Share opens a dialog for the page's item. The store
         * button cancels SMIL, pauses a playing player and opens the external app or its store
         * listing.
         */
        @Override
        public void onItemClick(CellAdapter adapter, View view, MvpViewHolder holder) {
            switch (view.getId()) {
                case R.id.watch_now_button1:
                    if(player==null    &&    launchPending.compareAndSet(false,true)){
                        final boolean isInternetConnectionAvailable = AppUtils.isNetworkAvailable();
                        if (!isInternetConnectionAvailable) {
                            showToast(MainApp.getAppResources().getString(R.string.internet_no_connection));
                            launchPending.set(false);
                        } else {
                            Video v = (Video) MediaPagerFragment.this.adapter.getItem(holder.getPosition());
                            attachAndStartPlayer(holder,v);
                        }
                    }


                    break;
                case R.id.synopsis_button:
                    holder.findView(R.id.synopsis_button).setEnabled(false);
                    holder.findView(R.id.synopsis_button).setClickable(false);
                    toggleSynopsis(holder);
                    break;
                case R.id.share_button:
                    Video v = (Video) MediaPagerFragment.this.adapter.getItem(holder.getPosition());
                    ShareDialogFragment shareDialog = ShareDialogFragment.newInstance();
                    shareDialog.init(getActivity(), v, null, "Example Labs");
                    shareDialog.show(getActivity().getSupportFragmentManager(), "MvpFragment");
                    break;
                case R.id.watch_on_du_store: {
                    if (smilRequest != null) {
                        smilRequest.cancel(true);
                    }
                    if(!smilRequested && player != null) {
                        player.pause(true);
                    }
                    // Launches the external app by its package when it is installed. Otherwise a
                    // market: URI opens its store listing.
                    Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage("com.du.dubai360");
                    if (intent == null) {
                        // Not installed: open the store page
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("market://details?id=" + "com.du.dubai360"));
                    }
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    if(getActivity() != null) {
                        getActivity().startActivity(intent);
                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public boolean onItemTouch(CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event) {
            return false;
        }

        /**
         * Every page uses the same layout.
         */
        @Override
        public int itemViewType(CellAdapter adapter, int position) {
            return R.layout.panframe_fragment_main;
        }

        @Override
        public void onItemSelected(CellAdapter adapter, int position) {
        }

        /**
         * Id-based clicks and touches are handed to CellEventDispatcher, which passes this
         * listener back in.
         */
        @Override
        public void onItemClickId(final CellAdapter adapter, View view, MvpViewHolder holder, int id) {
            CellEventDispatcher.dispatchClickId(this, adapter, view, holder, id);
        }

        @Override
        public boolean onItemTouchId(final CellAdapter adapter, View view, MvpViewHolder holder, MotionEvent event, int id) {
            return CellEventDispatcher.dispatchTouchId(this, adapter, view, holder, event, id);
        }
    }


    /**
     * Logs scroll events. onPageSelected cleans up playback state when the page changes.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (MvpFragment.loggingEnabled) {
            DebugLog.logDebugValue("Simple360MediaPagerFragment", this, " onPageScrolled");
            }
        }
        @Override
        public void onPageScrollStateChanged(int state) {
            if (MvpFragment.loggingEnabled) {
                DebugLog.logDebugValue("Simple360MediaPagerFragment", this, " onPageScrollStateChanged");
            }
        }
        /**
         * Cancels any pending SMIL request and drops playerHolder, so a late answer cannot build a
         * player. currentPosition moves before stopAndReleasePlayer, so the button change targets
         * the new page. After that the label is refreshed and the gate reopened.
         */
        @Override
        public void onPageSelected(int position) {
            if (MvpFragment.loggingEnabled) {
                DebugLog.logDebugValue("Simple360MediaPagerFragment", this, " onPageSelected");
            }
            if(smilRequest != null){
                smilRequest.cancel(true);
            }
            pageChanged = true;
            currentPosition = position;
            playerHolder =null;

            updatePositionInfo(position);
            stopAndReleasePlayer();
            launchPending.compareAndSet(true,false);
        }
    }

    /**
     * Mirrors the flag into the state. After a recreation, onCreateView sees it and re-attaches
     * the share listener.
     */
    public void setWaitingForFacebook(Boolean waiting){
        waitingForFacebook = waiting;
        getState().putBoolean(WAITING_FOR_FACEBOOKText,waiting);
    }
    /**
     * Clears the waiting flag and hides the loading overlay if the page still exists. With no
     * network, the no-connection text is set, even for a silent result. A silent result with
     * network sets nothing. Otherwise the success or failure text is set.
     */
    protected void onFacebookPosted(Boolean result, Boolean silent){
        setWaitingForFacebook(false);
        MvpViewHolder holder = itemHolderRef.get();
        if (holder != null) {
            View view = holder.findView(R.id.item_loading);
            if ((view != null)) {
                view.setVisibility(View.INVISIBLE);
            }
        }
        boolean isInternetConnectionAvailable = AppUtils.isNetworkAvailable();
        if (isInternetConnectionAvailable) {
            if(!silent) {
                if (result) {
                    getNavigator().setPreference(getString(com.solvodor.duview.R.string.app_fb_postedOK_dlg_msj), false);
                } else {
                    getNavigator().setPreference(getString(com.solvodor.duview.R.string.app_fb_postedNOK_dlg_msj), false);
                }
            }
        } else {
            getNavigator().setPreference(getString(com.solvodor.duview.R.string.internet_no_connection), false);
        }
    }
    /**
     * Delivered right away only while the activity is on and this fragment is resumed. Otherwise it
     * is stored for onResume as 1 or -1, or as 2 or -2 when silent.
     */
    @Override
    public void onStatusChanged(Boolean result, Boolean silent) {
        if(getActivity()!=null && ((MainActivity)getActivity()).isActivityOn() && this.lifecycle==LifecycleState.ON_RESUME){
            onFacebookPosted(result,silent);
        }else{
            pendingFacebookResult = silent?(result?2:-2):(result?1:-1);
        }
    }

    @Override
    public void onLoggedOut() {

    }

    /**
     * Adds a LayoutTransition, with CHANGE_DISAPPEARING turned off, only around the visibility
     * change, then removes it. Opening sets VISIBLE, fades the description in over 700 ms and
     * records the page in descPosition. Closing fades it out, sets GONE and resets descPosition to
     * -1. The button disabled by the click is re-enabled after 500 ms.
     */
    private void toggleSynopsis(MvpViewHolder holder){
        RelativeLayout relContainer = (RelativeLayout) holder.findView(R.id.animated_layout);
        LayoutTransition transition = new LayoutTransition();
        transition.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
        relContainer.setLayoutTransition(transition);
        if(holder.getPosition() == currentPosition){
            synopsisVisible = true;
        }
        if( holder.findView(R.id.item_description).getVisibility()==View.GONE) {

            holder.setVisibility(R.id.item_description, View.VISIBLE);

            AlphaAnimation anim = new AlphaAnimation(0, 1);
            holder.findView(R.id.item_description).startAnimation(anim);
            anim.setDuration(700);
            anim.setFillAfter(true);
            descPosition = holder.getPosition();

        }else{

            AlphaAnimation anim = new AlphaAnimation(1, 0);
            holder.findView(R.id.item_description).startAnimation(anim);
            anim.setDuration(700);
            anim.setFillAfter(true);

            holder.setVisibility(R.id.item_description, View.GONE);
            descPosition = -1;
        }
        if(relContainer.getLayoutTransition()!=null) {
            relContainer.setLayoutTransition(null);
        }
        mainHandler.postDelayed(() -> {
            holder.findView(R.id.synopsis_button).setEnabled(true);
            holder.findView(R.id.synopsis_button).setClickable(true);
        }, 500);
    }
    /**
     * Read from the state in onCreateView. It decides whether setupRelatedList fills the related
     * strip or hides it.
     */
    protected boolean relatedActive = false;
    /**
     * Restored from IS_PAUSED, set in onActivityResult, and checked in onResume before a player
     * resumes.
     */
    private boolean paused = false;
    /**
     * Fills the related strip only when the feature is on and the pager has more than one item.
     * Otherwise the strip and its title are hidden. The strip's chosen indexes are kept in the
     * state per page: page 4 uses the key RELATED_POSITIONS_BUNDLE_TAG4. The first bind stores
     * them, and later binds restore them so the same picks come back.
     */
    private void setupRelatedList(MvpViewHolder viewHolder,int position) {
        DebugLog.logDebug( "MvpFragment", "::setupRelatedListView ");
        TextView listRelatedTitile = (TextView) viewHolder.findView(R.id.recommend_txt_title);
        RelatedHorizontalList relatedList = (RelatedHorizontalList) viewHolder.findView(R.id.items_pagedlist);
        if( relatedActive && relatedList!=null) {
            PagedPagerAdapter adapter = getAdapter();
            if(adapter.getCount()>1) {
                relatedList.setPagePosition(position);
                relatedList.setPaginatorAdapter(adapter);
                relatedList.setRelatedClickListener(this);
                Bundle bundle = getState();
                String storedItemsId = RELATED_POSITIONS_BUNDLE_TAG + position;
                ArrayList<Integer> indexed = bundle.getIntegerArrayList(storedItemsId);
                if(indexed!=null){
                    relatedList.setUsedIndexed((ArrayList)indexed);
                }else{
                    bundle.putIntegerArrayList(storedItemsId,(ArrayList<Integer>)relatedList.getUsedIndexes());
                }
            }else{
                DebugLog.logDebug( "MvpFragment", "::setupRelatedListView The paginator has less elements then hide the list ");
                relatedList.setVisibility(View.GONE);
                listRelatedTitile.setVisibility(View.GONE);
            }
        }else if(relatedList !=null){
            DebugLog.logDebug( "MvpFragment", "::setupRelatedListView the related feature is not active ");
            relatedList.setVisibility(View.GONE);
            listRelatedTitile.setVisibility(View.GONE);
        }
    }

    private PagedPagerAdapter getAdapter() {
        return adapter;
    }

    /**
     * Cancels any SMIL request and releases the player before the default back handling.
     */
    @Override
    public boolean handleBackPressed() {
        if(smilRequest!=null){
            smilRequest.cancel(true);
        }
        stopAndReleasePlayer();
        return super.handleBackPressed();
    }

    /**
     * Turns on the options menu and sets the toolbar to details mode with back enabled. Nothing
     * happens when the fragment has no activity.
     */
    @Override
    public void onUiPrepared() {
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null) {
            setHasOptionsMenu(true);
            activity.resetToolbar();
            activity.setBackEnabled(true);
            activity.setToolbarVisibility(View.VISIBLE);
            activity.setTitleEnabled(true);
            activity.setToolbarTitle(MainApp.getAppResources().getString(R.string.details));
            activity.invalidateToolbar();
            activity.hideContentView();
            activity.setDetailsMode(true);
        }
    }
}
