/*
 * Shows a dialog listing share targets for a video or program, then runs the chosen share. The
 * caller creates it with newInstance and passes the context and items through init before the view
 * is built. On first creation onCreateView copies the items into AuthData, and after recreation it
 * reads them back along with the facebookShare flag. Row positions map to targets twice:
 * onItemChanged sets the labels and onItemClick runs the actions, with positions 2 to 4 falling
 * back among SMS, WhatsApp and Messenger in the same order. Text shares need a message from the
 * cached gamification profile; when the profile is missing, buildShareMessage starts a fetch and
 * onResult resumes the share, using facebookShare to choose between the text and image paths.
 */
package com.solvodor.duview.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.solvodor.duview.R;
import com.solvodor.duview.analytics.AnalyticsProfiler;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.gamification.GamificationProfile;
import com.solvodor.duview.gamification.GamificationTasks;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.MediaFile;
import com.solvodor.duview.model.MvpObject2;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.ui.common.CellAdapter;
import com.solvodor.duview.ui.common.CellEventDispatcher;
import com.solvodor.duview.ui.common.CellListener;
import com.solvodor.duview.ui.common.ListAdapter2;
import com.solvodor.duview.ui.common.MvpViewHolder;
import com.solvodor.duview.ui.common.ViewHelper;
import com.solvodor.duview.ui.common.social.ImageCacheManager;
import com.solvodor.duview.ui.common.social.ShareNetworks;
import com.solvodor.duview.ui.common.social.SocialShareManager;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.user.profile.NickNameTask;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * The fragment is its own click, cell and task-result listener, so the cancel button, the list
 * adapter and GamificationTasks all call back into this one instance.
 */
public class ShareDialogFragment extends DialogFragment implements View.OnClickListener, ResultListener, CellListener {

    /**
     * Static, so all instances share it; it picks which template from share_list_messages each
     * built message uses.
     */
    private static final Random random = new Random();
    private ListView itemsList;
    private Dialog dialog;
    private String shareType;
    private Video shareItem;
    private ProgramInfo shareContent;
    private ListAdapter2 adapter;
    /**
     * Public and static, so one value turns the debug logging in onCreateView and initDialog on or
     * off for every instance.
     */
    public static boolean debug = DebugLog.debugLogging;
    private ViewHelper viewHolder;
    /**
     * Bound to the main looper so share calls run on the UI thread even when onResult is called
     * from another thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The ShareCallback made by the latest shareToNetwork call; a text share resumed from onResult
     * passes this same object.
     */
    private ShareCallback callback;
    /**
     * True when a pending share should resume as a text share, false for the image path; it
     * survives recreation under IS_FACEBOOK_SHARE.
     */
    private boolean facebookShare = false;
    /**
     * Set only by init and cast to MainActivity where used; after the system recreates the
     * fragment, init has not run again, so this is null and ShareCallback skips its progress
     * calls.
     */
    private Context context;

    /**
     * Fragments are rebuilt through an empty public constructor, so state comes back in
     * onCreateView rather than through arguments.
     */
    public ShareDialogFragment() {
    }

    public static ShareDialogFragment newInstance(){
        return new ShareDialogFragment();
    }

    /**
     * Must run after newInstance and before the view is created, because onCreateView saves
     * shareItem and shareContent into AuthData on first creation.
     */
    public void init(Context context, Video shareItem, ProgramInfo shareContent, String shareType){
        this.context = context;
        this.shareItem = shareItem;
        this.shareContent = shareContent;
        this.shareType = shareType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debug) {
            DebugLog.logDebugValue("ShareDialogView", this, "onCreateView");
        }

        View view = inflater.inflate(R.layout.share_dialog_view, container, false);
        viewHolder = new ViewHelper(view);

        AuthData authData = AuthData.loadCurrent();
        // On first creation the items from init are saved to AuthData; after recreation init is
        // not called again, so the items and the flag are read back instead.
        if (savedInstanceState == null){
            authData.setCurrentChannel(shareItem);
            authData.setCatalog(shareContent);

        } else {
            facebookShare = savedInstanceState.getBoolean("IS_FACEBOOK_SHARE", false);

            shareItem = authData.getCurrentChannel();
            shareContent = authData.getCatalog();
        }

        itemsList = (ListView) viewHolder.findView(R.id.items_pagedlist);

        viewHolder.setOnClickListeners(this, R.id.item_cancel);

        // This fragment is passed as the adapter's cell listener, the interface that declares
        // onItemChanged, itemViewType and the click callbacks below.
        adapter = new ListAdapter2(String.class, this);
        adapter.setListener(this);
        adapter.setSizes(R.id.share_item);
        adapter.setTag("ShareDialogView");
        // The count passed as data is the fixed value 2 from getItemCount.
        adapter.setData(getItemCount());
        itemsList.setAdapter(adapter);

        // getDialog returns null when the fragment is not shown as a dialog, so initDialog then
        // leaves the window alone.
        initDialog();

        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Only the flag goes into the bundle; the share items are restored from AuthData instead.
        outState.putBoolean("IS_FACEBOOK_SHARE", facebookShare);
        super.onSaveInstanceState(outState);
    }

    private Integer getItemCount() {
        return 2;
    }

    private void initDialog() {
        if (debug) {
            DebugLog.logDebugValue("ShareDialogView", this, "initDialog");
        }

        dialog = getDialog();
        if (dialog != null) {
            dialog.setCanceledOnTouchOutside(true);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Dimension resources are converted to whole pixels by truncating to int.
            int widthVal = (int) getContext().getResources().getDimension(R.dimen.share_dlg_list_width);
            int heightVal = (int) getContext().getResources().getDimension(R.dimen.share_dlg_list_height);
            int itemHeightVal = (int) getContext().getResources().getDimension(R.dimen.share_dialog_item_height);
            Window window = dialog.getWindow();
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.gravity = Gravity.CENTER;
            window.setAttributes(wlp);
            // A transparent window background leaves only the layout's own drawing visible.
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.show();
            window.setLayout(widthVal, heightVal);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the cancel button is registered, in onCreateView.
        switch (v.getId()) {
            case R.id.item_cancel:{
                dialog.dismiss();
                break;
            }
        }
    }

    @Override
    public void onItemClick(CellAdapter adapter, View v, MvpViewHolder holder) {

        // Positions match the labels from onItemChanged: 0 is Twitter, 1 is Facebook, and 2 to 4
        // are messaging apps.
        switch (holder.getPosition()){
            case 0:{
                // With no item and no content, the built message goes to
                // ImageCacheManager.shareImage. Otherwise the still thumbnail URL is saved, the
                // poster thumbnail's URL replaces it when it is empty, and an empty string is
                // saved when there is no still thumbnail.
                if (shareItem==null&&shareContent==null){
                    shareWithoutProfile();
                } else {
                    MediaFile appThumb = shareItem.getStillThumb();
                    String toShare = "";
                    if(appThumb != null){
                        toShare = appThumb.getUrl();

                        if(toShare.isEmpty()){
                            toShare = shareItem.getPosterThumb().getUrl();
                        }
                    }

                    ImageCacheManager.INSTANCE.saveImage(getActivity(), toShare);
                }
                // The dialog closes at once, even though a posted share or a resumed share from
                // onResult may run later.
                dialog.dismiss();
                break;
            }

            case 1:{
                if (shareItem==null&&shareContent==null){
                    // The page title from MainActivity is passed in as the share type.
                    shareToNetwork(null, null, ((MainActivity) getActivity()).getPageTitle(), holder);
                } else {
                    // The analytics event is recorded before the share is posted, whatever the
                    // share's outcome.
                    AnalyticsProfiler.PROFILER.trackFacebookMedia(shareItem.getTitle());
                    shareToNetwork(shareItem, shareContent, ((MainActivity) getActivity()).getPageTitle(), holder);
                }

                dialog.dismiss();
                break;
            }

            case 2:{
                // Uses the same fallback order as the label in onItemChanged, so the action
                // matches the shown name. Nothing happens when no app is available, and these
                // cases leave the dialog open.
                if (ShareNetworks.INSTANCE.isSmsAvailable())
                    ShareNetworks.INSTANCE.shareBySms(shareItem, shareContent);
                else if (ShareNetworks.INSTANCE.isWhatsAppAvailable())
                    ShareNetworks.INSTANCE.shareByWhatsApp(shareItem, shareContent);
                else if (ShareNetworks.INSTANCE.isMessengerAvailable())
                    ShareNetworks.INSTANCE.shareByMessenger(shareItem, shareContent);
                break;
            }

            case 3:{
                if (ShareNetworks.INSTANCE.isWhatsAppAvailable())
                    ShareNetworks.INSTANCE.shareByWhatsApp(shareItem, shareContent);
                else if (ShareNetworks.INSTANCE.isMessengerAvailable())
                    ShareNetworks.INSTANCE.shareByMessenger(shareItem, shareContent);
                break;
            }

            case 4:{
                if (ShareNetworks.INSTANCE.isMessengerAvailable())
                    ShareNetworks.INSTANCE.shareByMessenger(shareItem, shareContent);
                break;
            }

        }

    }

    @Override
    public boolean onItemTouch(CellAdapter adapter, View v, MvpViewHolder holder, MotionEvent motionEvent) {
        // Returning false leaves touches unconsumed.
        return false;
    }

    @Override
    public void onItemChanged(CellAdapter adapter, MvpViewHolder holder, int position) {
        // Positions above 4 get no text here, so the row keeps its layout's default.
        switch (position){
            case 0:{

                holder.setText(R.id.share_item, "Twitter");
                break;
            }

            case 1:{

                holder.setText(R.id.share_item, "Facebook");
                break;

            }

            case 2:{
                // Position 2 takes the first available of SMS, WhatsApp and Messenger, 3 starts
                // from WhatsApp and 4 from Messenger. With all three apps available, the rows read
                // SMS, WhatsApp, Messenger.
                if (ShareNetworks.INSTANCE.isSmsAvailable())
                    holder.setText(R.id.share_item, "SMS");
                else if (ShareNetworks.INSTANCE.isWhatsAppAvailable())
                    holder.setText(R.id.share_item, "WhatsApp");
                else if (ShareNetworks.INSTANCE.isMessengerAvailable())
                    holder.setText(R.id.share_item, "Messenger");
                break;
            }

            case 3:{
                if (ShareNetworks.INSTANCE.isWhatsAppAvailable())
                    holder.setText(R.id.share_item, "WhatsApp");
                else if (ShareNetworks.INSTANCE.isMessengerAvailable())
                    holder.setText(R.id.share_item, "Messenger");
                break;
            }

            case 4:{
                if (ShareNetworks.INSTANCE.isMessengerAvailable())
                    holder.setText(R.id.share_item, "Messenger");
                break;
            }

            default:
                break;

        }
    }

    @Override
    public void onItemSelected(CellAdapter adapter, int position) {

    }

    @Override
    public int itemViewType(CellAdapter adapter, int position) {
        // Every row uses the same item layout.
        return R.layout.share_dialog_item;
    }

    /**
     * Which arguments are null picks the share kind. Neither set gives a text share built from the
     * gamification profile, only shareContent null gives a media share, and otherwise it is an
     * event share. Each branch makes a new ShareCallback, which shows progress as soon as it is
     * built.
     */
    public void shareToNetwork(final Video shareItem, final ProgramInfo shareContent, final String shareType, final MvpViewHolder holder) {

        if (shareContent == null && shareItem == null) {
            facebookShare = true;
            // facebookShare must be set before buildShareMessage. If that call starts a profile
            // fetch, onResult reads the flag to resume with a text share rather than an image
            // share.
            final String message = this.buildShareMessage();
            this.callback = new ShareCallback(holder);

            // An empty message means either the profile was missing, so a fetch started and
            // onResult resumes, or the formatted text was too short. The posted task builds the
            // message again and may pick a different random template than the one checked here.
            if (!message.isEmpty()){
                this.handler.post(new Runnable(){
                    @Override
                    public void run() {
                        SocialShareManager.INSTANCE.shareText(buildShareMessage(), callback);
                    }
                });
            }
        }

        else if (shareContent == null) {
            this.callback = new ShareCallback(holder);
            this.handler.post(new Runnable(){

                @Override
                public void run() {
                    SocialShareManager.INSTANCE.shareMedia(shareItem, shareType, callback);
                }

            });

        }

        else {
            // Reached whenever shareContent is set, whether or not shareItem is null.
            this.callback = new ShareCallback(holder);
            this.handler.post(new Runnable(){

                @Override
                public void run() {
                    SocialShareManager.INSTANCE.shareEvent(shareItem, shareContent, shareType, callback);
                }

            });

        }

    }

    /**
     * Sends the built message to ImageCacheManager.shareImage with the context from init; when the
     * message is empty, nothing is shared now.
     */
    public void shareWithoutProfile(){
        // Cleared before building the message so that, if the profile has to be fetched first,
        // onResult resumes through this image path.
        facebookShare = false;
        final String message = this.buildShareMessage();
        if (!message.isEmpty()){
            this.handler.post(new Runnable(){

                @Override
                public void run() {
                    ImageCacheManager.INSTANCE.shareImage(context, message);
                }

            });

        }
    }

    @Override
    public void onResult(final Task t, final boolean result) {
        // Only a GamificationTasks fetch without error resumes a share; an error or a null cached
        // object drops it silently, and NickNameTask results are ignored.
        if (t instanceof GamificationTasks) {
            if (!t.hasError()) {
                MvpObject2 profileData = MvpObject2.getOrCreateCached("GamificationProfile");
                if (profileData != null) {
                    // shareToNetwork sets the flag and shareWithoutProfile clears it, so it
                    // records which path started the fetch. If the fetched profile still has no
                    // level, buildShareMessage starts another fetch.
                    if (this.facebookShare) {
                        handler.post(new Runnable() {
                            public void run() {

                                SocialShareManager.INSTANCE.shareText(buildShareMessage(), callback);
                            }
                        });
                    } else {
                        shareWithoutProfile();
                    }
                }
            }

        } else if (t instanceof NickNameTask) {

        }
    }

    /**
     * Reports through MainActivity.setPreference with a string resource. No network overrides
     * everything, a cancelled share reports nothing, and otherwise success or failure is chosen
     * for Facebook or Twitter; ShareCallback always passes fb as true.
     */
    public void showPostResult(final Boolean result, final Boolean cancelled, final Boolean fb) {
        MainActivity m = MainActivity.getInstance();
        if (AppUtils.isNetworkAvailable()) {
            if (!cancelled) {
                if (result) {
                    if (fb) {
                        m.setPreference(m.getString(R.string.app_fb_postedOK_dlg_msj), false);
                    } else {
                        m.setPreference(m.getString(R.string.app_twitter_postedOK_dlg_msj), false);
                    }
                } else {
                    if (fb) {
                        m.setPreference(m.getString(R.string.app_fb_postedNOK_dlg_msj), false);
                    } else {
                        m.setPreference(m.getString(R.string.app_twitter_postedNOK_dlg_msj), false);
                    }
                }
            }
        } else {
            m.setPreference(m.getString(R.string.internet_no_connection), false);
        }
    }

    @Override
    public void onDestroy() {
        // Drops the item references, then asks the hosting MainActivity, cast from getContext, to
        // restart.
        this.shareContent = null;
        this.shareItem = null;

        ((MainActivity) getContext()).restart();
        super.onDestroy();
    }

    // Picks a random share message for the user's gamification level; if the profile
    // is not loaded yet, starts fetching it and returns an empty message.
    private String buildShareMessage() {
        GamificationProfile profile;
        // Returns "" when the profile or its level is missing. In that case a profile fetch starts
        // and this fragment is notified through onResult.
        String levelFormatted = "";
        String message = "";
        // The fetch started below reports back to onResult, which reads this same cached object.
        MvpObject2 obj = MvpObject2.getOrCreateCached("GamificationProfile");

        // obj is used without a null check here, while onResult checks the same cached object for
        // null.
        profile = (GamificationProfile) obj.getValue();
        String level;
        if (profile == null || profile.getLevel() == null) {
            // This fragment is the fetch's listener, so its completion arrives in onResult.
            GamificationTasks tasks = new GamificationTasks(this);
            tasks.fetchProfile();
        } else {
            // The level becomes a string and fills a randomly chosen template. With three
            // templates, for example, random.nextInt(3) yields index 0, 1 or 2.
            level = "" + profile.getLevel().getLevel();
            String[] s = MainApp.getAppResources().getStringArray(R.array.share_list_messages);
            levelFormatted = String.format(s[random.nextInt(s.length)], level);
            message = levelFormatted;
        }

        // A formatted result under 5 characters is thrown away, so a message of 4 characters or
        // fewer comes back empty, the same as a missing profile.
        if (levelFormatted.length() < 5) {
            levelFormatted = "";
            message = "";
        }

        return message;
    }

    @Override
    public void onItemClickId(CellAdapter adapter, View v, MvpViewHolder holder, int position) {
        // Forwarded to CellEventDispatcher with this fragment as the listener.
        CellEventDispatcher.dispatchClickId(this, adapter, v, holder, position);
    }

    @Override
    public boolean onItemTouchId(CellAdapter adapter, View v, MvpViewHolder holder, MotionEvent motionEvent, int position) {
        // Id-based touches also go through CellEventDispatcher, and its result is returned
        // unchanged.
        return CellEventDispatcher.dispatchTouchId(this, adapter, v, holder, motionEvent, position);
    }

    /**
     * Tracks one share operation: building it shows MainActivity's progress, and the status
     * callback hides that progress and reports the result.
     */
    class ShareCallback implements SocialShareManager.ShareListener {
        private WeakReference<MvpViewHolder> callbackRef;

        public ShareCallback(MvpViewHolder callback) {
            // Starts with an empty reference so the field is set even if the try block throws; any
            // exception while showing progress is only printed.
            this.callbackRef = new WeakReference<>(null);

            try {
                this.callbackRef = new WeakReference<>(callback);
                this.showProgress();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Hides progress first, then reports the outcome, always as a Facebook share.
         */
        public void onStatusChanged(final Boolean result, final Boolean cancelled) {
            this.hideProgress();
            showPostResult(result, cancelled, true);
        }

        public void onLoggedOut() {
        }

        private void showProgress() {
            if (context != null) {
                ((MainActivity) context).showProgress();
            }

        }

        /**
         * Hiding progress also dismisses the dialog and restarts MainActivity; both are skipped
         * when context is null, as after recreation.
         */
        private void hideProgress() {
            if (context != null) {

                dialog.dismiss();

                ((MainActivity) context).restart();
            }

        }
    }

}
