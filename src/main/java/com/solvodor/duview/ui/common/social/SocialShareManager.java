/*
 * Keeps a single shared record of the Facebook login state and shares plain text, video links or
 * program links through the Facebook SDK. A token tracker and refreshToken both feed
 * handleAccessToken, which records the login, fetches the user's name and email, and notifies the
 * listeners added with addListener. Each share call keeps its listener only weakly. Without a
 * token it stores the request as pending and shows a confirm dialog through the navigator given to
 * init; a successful login then replays the pending share. shareState holds the outcome of the
 * last share, so a listener attached later through attachListener still receives it.
 */
package com.solvodor.duview.ui.common.social;

import android.app.Activity;
import android.net.Uri;

import com.solvodor.duview.R;
import com.solvodor.duview.app.AppNavigator;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.utils.DebugLog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public enum SocialShareManager {

    INSTANCE;

    public interface ShareListener {
        void onStatusChanged(Boolean status, Boolean cancel);
        void onLoggedOut();
    }

    private static final String TAG  = SocialShareManager.class.getSimpleName();
    private CallbackManager callbackManager;

    private ShareListener listener = new ShareListener() {
        @Override
        public void onStatusChanged(Boolean status, Boolean cancel) {}

        @Override
        public void onLoggedOut() {

        }
    };
    private String shareText = "";
    /**
     * Listeners for login and logout events, held strongly until removeListener. They are separate
     * from the weak share listener in listenerRef.
     */
    private ArrayList<ShareListener> listeners = new ArrayList<>();
    private AccessTokenTracker accessTokenTracker;
    private Boolean loggedIn = false;
    private Boolean pendingLogin = false;
    private String userEmail = "";
    private String userName = "";
    private String userId = "";
    // 1 = share in progress, 2 = shared, 3 = share failed, 4 = share cancelled
    private int shareState = 2;

    /**
     * Share request waiting for login. Media alone means a video share, media plus event means an
     * event share, and neither means the text in shareText.
     */
    private Video pendingMedia = null;
    private ProgramInfo pendingEvent = null;
    private String pendingMenuName = "";

    // no leak
    protected WeakReference<ShareListener> listenerRef = new WeakReference<>(null);

    private AppNavigator dialogHelper;

    /**
     * Runs once, when INSTANCE is first used. It reads the current token and starts a tracker that
     * hands every later token change to handleAccessToken.
     */
    SocialShareManager() {
        // check facebook token
        refreshToken();

        // start login status tracker
        initAccessTokenTracker();
    }

    /**
     * Needed before any share made without a token. The confirm dialog is skipped while
     * dialogHelper is null, and getCallbackManager returns null until this runs.
     */
    public void init( AppNavigator helper){
        dialogHelper = helper;

        // check facebook token
        refreshToken();

        callbackManager = CallbackManager.Factory.create();
    }

    public Boolean isLoggedIn(){
            // Set only by handleAccessToken: true with a token, false without one.
            return this.loggedIn;
        }

    public String getUserId(){
        return this.userId;
    }

    public void attachListener(ShareListener listener){
        // Replaces the weak share listener and immediately replays the last share outcome to it.
        this.listenerRef = new WeakReference<>(listener);

        switch( shareState){
            // The share is still running, so the SDK callback will deliver the result to this
            // listener.
            case 1:
                DebugLog.logDebug(TAG, "::updateListener still waiting do nothing");
                break;
            // 2 is also the starting value, so before any share a new listener is told the share
            // succeeded.
            case 2:
                DebugLog.logDebug(TAG, "::updateListener response got ok announce listener");
                listener.onStatusChanged(true, false);
                break;
            case 3:
                listener.onStatusChanged(false, false);
                DebugLog.logDebug(TAG, "::updateListener response got ok announce listener");
                break;
            case 4:
                listener.onStatusChanged(false, true);
                DebugLog.logDebug(TAG, "::updateListener response got ok announce listener");
                break;
            default:
                DebugLog.logDebug(TAG, "::updateListener strange state found");
                break;
        }
    }
    public void addListener(ShareListener listener){
        // A listener added twice is called twice, and each removeListener call takes out one copy.
        this.listeners.add(listener);
    }
    public void removeListener( ShareListener listener){
        this.listeners.remove(listener);
    }

    public void fetchUserProfile(final AccessToken token) {


        // The id is stored at once, while name and email arrive later from the Graph me request.
        this.userId = token.getUserId();
        AuthData.loadCurrent().setRestoreFacebookLogin(true);

        // Name and email are filled and listeners notified only when a user object comes back. A
        // failed request sends no notification, and a missing field gives an empty string.
        GraphRequest request = GraphRequest.newMeRequest(token, (object, response) -> {
           if( object != null){
               userName = object.optString("name");
               userEmail = object.optString("email");
               notifyLoggedIn();
           }
        });
        request.executeAsync();
    }
    public void shareText( final String text, final ShareListener victim){
        this.shareText = text;
        // Clearing the pending media and event makes a later login replay this text.
        pendingMedia = null;
        pendingEvent = null;
        this.listenerRef = new WeakReference<>(victim);

        if( ensureLoggedIn()) {
            // Without a token, the text is already kept in shareText and only the confirm dialog
            // has been shown.
            shareTextDialog(this.shareText);
        }
    }

    public void shareMedia( final Video video, String menuName, final ShareListener victim){
        this.listenerRef = new WeakReference<>(victim);

        if( ensureLoggedIn()) {
            shareMediaLink(video, menuName, victim);
        } else {
            // Kept for the login callback in showPreShareDialog to replay. The null event marks
            // this as a video share.
            pendingMedia = video;
            pendingEvent = null;
            pendingMenuName = menuName;
        }
    }

    public void shareEvent( final Video media, final ProgramInfo event, String menuName, final ShareListener victim){
        this.listenerRef = new WeakReference<>(victim);

        if( ensureLoggedIn()) {
            shareEventLink(media, event, menuName, victim);
        } else {
            // Storing both media and event marks this as an event share for the replay after
            // login.
            pendingMedia = media;
            pendingEvent = event;
            pendingMenuName = menuName;
        }
    }

    public void refreshToken(){
        handleAccessToken( AccessToken.getCurrentAccessToken());
    }

    // internal

    private void initAccessTokenTracker(){
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                handleAccessToken( currentAccessToken);
            }
        };
    }
    /**
     * Besides setting loggedIn, this writes the matching restore flag into the current AuthData.
     */
    public void handleAccessToken( AccessToken token){
        if( token != null) {
            this.loggedIn = true;
            AuthData.loadCurrent().setRestoreFacebookLogin( true);

            fetchUserProfile( token);
        } else {
            AuthData.loadCurrent().setRestoreFacebookLogin( false);
            this.loggedIn =  false;
            notifyLoggedOut();
        }
        // onLoggedOut fires only when the token is gone; onStatusChanged comes later from the
        // profile request.
    }

    private void notifyLoggedIn(){
        // Only listeners from addListener hear about login changes; the weak share listener does
        // not.
        for( ShareListener target: this.listeners)
            target.onStatusChanged(true, false);
    }
    private void notifyLoggedOut(){
        for( ShareListener target: this.listeners)
            target.onLoggedOut();
    }

    private boolean ensureLoggedIn(){
        boolean rval = false;
        // Checks the SDK's current token at call time rather than the cached loggedIn flag.
        if( AccessToken.getCurrentAccessToken() != null){
            AccessToken.getCurrentAccessToken().getToken();
            rval = true;
        } else {
            // When this returns false the caller does not share. The request continues only if the
            // user logs in from the dialog.
            showPreShareDialog();
        }
        return rval;
    }

    public void logout(){
        // loggedIn is not reset here; it changes only through handleAccessToken.
        if( this.isLoggedIn()) {
            AuthData currentAuth = AuthData.loadCurrent();

            currentAuth.setFbImageEnabled(false);
            currentAuth.setImageEnabled(true);

            // logout facebook
            LoginManager.getInstance().logOut();
        }
    }

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    private void showPreShareDialog()
    {
        final String dialogTitle = MainApp.getAppResources().getString(R.string.app_fb_preshare_dlg_title);
        final String dialogMessage = MainApp.getAppResources().getString(R.string.app_fb_preshare_dlg_msj);
        final String okText = MainApp.getAppResources().getString(R.string.app_fb_preshare_dlg_ok_btn);
        final String closeText = MainApp.getAppResources().getString(R.string.app_fb_preshare_dlg_cancel_btn);

        // Without init no dialog appears, the pending request stays stored and the listener gets
        // no callback.
        if( dialogHelper != null ) {
            dialogHelper.restart();
            try {
                dialogHelper.showConfirmDialog(dialogMessage, dialogTitle, okText, closeText, (object, extraData) -> {
                    // The dialog result is ignored if the share listener has been collected by
                    // then.
                    ShareListener victim =  listenerRef.get();
                    if (victim != null) {
                        // RETURN_STATE holds the id of the pressed button. Only the positive
                        // button starts a login.
                        int exitCode = extraData.getInt("RETURN_STATE");
                        if( exitCode == R.id.item_button_pozitive ) {
                            AuthData.loadCurrent().setReloadPending(true);
                            // wait changes
                            LoginManager.getInstance().registerCallback( callbackManager, new FacebookCallback<LoginResult>() {
                                @Override
                                public void onSuccess(LoginResult loginResult) {
                                    AuthData.loadCurrent().setFbImageEnabled(true);
                                    ShareListener victim = listenerRef.get();
                                    if (victim != null) {
                                        if (pendingEvent == null && pendingMedia == null) {
                                            shareTextDialog(shareText);
                                        } else if( pendingEvent == null) {
                                            shareMediaLink(pendingMedia, pendingMenuName, victim);
                                        }
                                        else {
                                            shareEventLink(pendingMedia, pendingEvent, pendingMenuName, victim);
                                        }
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    ShareListener victim =  listenerRef.get();
                                    if( victim != null)
                                        victim.onStatusChanged(false, true);
                                }

                                @Override
                                public void onError(FacebookException exception) {
                                    ShareListener victim =  listenerRef.get();
                                    if( victim != null)
                                        victim.onStatusChanged(false, false);
                                }
                            });
                            // The navigator is cast to an Activity to open the login screen, which
                            // asks for the publish permission.
                            LoginManager.getInstance().logInWithPublishPermissions((Activity) dialogHelper, Collections.singletonList("publish_actions"));

                        } else {
                            // Any other button is reported as a cancelled share.
                            victim.onStatusChanged(false, true);
                        }
                    }
                });
            } catch( Exception exp) {
                // Errors while showing the dialog are only logged, and the listener is not told.
                DebugLog.logError(TAG, exp.toString());
            }
        }
    }

    private void shareTextDialog( final String text){
        // The content carries no link; the text travels as the ShareApi message.
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        // State 1 is set before sharing, so a listener attached meanwhile waits for the callback
        // instead of getting an old result.
        shareState = 1;
        ShareLinkContent linkContent = builder.build();
        ShareApi dialog = new ShareApi(linkContent);
        dialog.setMessage(text);
        // When ShareApi cannot share, the failure is reported at once as state 3.
        if(dialog.canShare())
            dialog.share(new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    shareState = 2;
                    ShareListener victim =  listenerRef.get();
                    if( victim != null)
                        victim.onStatusChanged(true, false);
                }

                @Override
                public void onCancel() {
                    shareState = 4;
                    ShareListener victim =  listenerRef.get();
                    if( victim != null)
                        victim.onStatusChanged(false, true);
                }

                @Override
                public void onError(FacebookException error) {
                    shareState = 3;
                    ShareListener victim =  listenerRef.get();
                    if( victim != null)
                        victim.onStatusChanged(false, false);
                }
            });
        else {
            shareState = 3;
            ShareListener victim =  listenerRef.get();
            if( victim != null)
                victim.onStatusChanged(false, false);
        }

    }

    private void shareMediaLink( final Video media, String menuName, final ShareListener victim){
        // Without a still thumbnail nothing is shared and the listener gets no callback.
        MediaFile img = media.getStillThumb();
        if( img != null) {
            String linkContent = media.getTitle();
            String linkText = media.getDescription();
            Uri linkPic = Uri.parse(img.getUrl());
            // arm content
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://share.example/Facebook/index.php?mediaId=" + media.getMediaId() + "&title=" + Uri.encode(linkContent) + "&description=" + Uri.encode(linkText) + "&type=Website&img=" + Uri.encode(linkPic.toString()) + "&menuName=" + Uri.encode(menuName)))
                    .setContentDescription(linkText)
                    .setContentTitle(linkContent);
            // present dialog
            shareState = 1;
            // The link is the share page URL with media id, title, description, image URL and menu
            // name as encoded query values.
            ShareLinkContent linkContet = builder.build();

            ShareApi dialog = new ShareApi( linkContet);

            // The message is the app's pre-share template with the video title filled in.
            String preShareText = String.format(MainApp.getAppResources().getString(R.string.app_tw_preshare_message_for_content), linkContent);
            dialog.setMessage(preShareText);

            if(dialog.canShare())
                dialog.share(new FacebookCallback<Sharer.Result>(){

                    @Override
                    public void onSuccess(Sharer.Result result) {
                        shareState = 2;
                        ShareListener victim =  listenerRef.get();
                        if( victim != null)
                            victim.onStatusChanged(true, false);
                    }

                    @Override
                    public void onCancel() {
                        shareState = 4;
                        ShareListener victim =  listenerRef.get();
                        if( victim != null)
                            victim.onStatusChanged(false, true);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        shareState = 3;
                        ShareListener victim =  listenerRef.get();
                        if( victim != null)
                            victim.onStatusChanged(false, false);
                    }
                });
            else {
                // This immediate failure goes to the victim argument, while the SDK callbacks read
                // listenerRef.
                shareState = 3;
                if( victim != null)
                    victim.onStatusChanged(false, false);
            }
        }
    }

    private void shareEventLink( final Video media, final ProgramInfo event, String menuName, final ShareListener victim){
        if( event != null && media != null) {


            String linkContent = event.getTitle();
            String linkText = event.getShortDescription();

            // The poster thumbnail is tried first, and an empty poster URL falls back to the wide
            // thumbnail.
            Uri preferredImage = Uri.parse(media.getPosterThumb().url);

            Uri selectedImage = preferredImage;
            if( selectedImage.toString().isEmpty()){
                selectedImage = Uri.parse( media.getWideThumb().url);
            }

            // The start time is formatted in the device's default time zone, and the string
            // carries no zone marker.
            SimpleDateFormat current_date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(event.getCurrentStart());
            String currentStart = current_date.format(start.getTime());

            // arm content
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse("http://share.example/Facebook/index.php?channelId=" + media.getMediaId() + "&title=" + Uri.encode(linkContent) + "&description=" + Uri.encode(linkText) + "&type=Website&startDateTime=" + currentStart + "&img=" + Uri.encode(selectedImage.toString()) + "&menuName=" + Uri.encode(menuName)))
                    .setContentDescription(linkText)
                    .setContentTitle(linkContent);

            // If both thumbnails are empty, a fixed logo image URL is used instead.
            if( !selectedImage.toString().equals(""))
                builder.setImageUrl(selectedImage);
            else
                builder.setImageUrl(Uri.parse("https://upload.wikimedia.org/wikipedia/en/b/b1/ChannelLogo.png"));

            // present dialog
            shareState = 1;
            ShareLinkContent linkContet = builder.build();
            ShareApi dialog = new ShareApi( linkContet);

            String preShareText = String.format(MainApp.getAppResources().getString(R.string.app_tw_preshare_message_for_content), linkContent);
            dialog.setMessage(preShareText);

            if(dialog.canShare())
                dialog.share(new FacebookCallback<Sharer.Result>(){

                    @Override
                    public void onSuccess(Sharer.Result result) {
                        shareState = 2;
                        // Event shares clear only pendingEvent after a result; pendingMedia stays
                        // set.
                        pendingEvent = null;
                        ShareListener victim =  listenerRef.get();
                        if( victim != null)
                            victim.onStatusChanged(true, false);
                    }

                    @Override
                    public void onCancel() {
                        shareState = 4;
                        pendingEvent = null;
                        ShareListener victim =  listenerRef.get();
                        if( victim != null)
                            victim.onStatusChanged(false, true);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        shareState = 3;
                        pendingEvent = null;
                        ShareListener victim =  listenerRef.get();
                        if( victim != null)
                            victim.onStatusChanged(false, false);
                    }
                });
            else {
                // Fails at once and, like the video path, reports through the victim argument.
                shareState = 3;
                pendingEvent = null;
                if( victim != null)
                    victim.onStatusChanged(false, false);
            }
        }
    }

}
