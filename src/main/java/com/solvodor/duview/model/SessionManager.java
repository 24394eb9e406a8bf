/*
 * A single enum instance that starts per-user session work when the login state reports a
 * signed-in user who has no bookmark user list id yet. For a non-anonymous AuthData, startSession
 * registers on the cached filtered-channels entry, runs the TV channels task with this instance as
 * result listener, initializes bookmarks and caches a new reminder store. stopChannelObserver,
 * called from AuthData.logout, clears and drops that channel entry. The channel request is kept so
 * onResult can tell it apart from other tasks.
 */
package com.solvodor.duview.model;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.user.profile.NickNameTask;
import com.solvodor.duview.player.bookmark.BookmarkManager;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.ui.watchnow.TaskGetTvChannels;
import com.solvodor.duview.ui.watchnow.reminders.ReminderStore;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.util.Observable;
import java.util.Observer;

public enum SessionManager implements ResultListener, Observer
{
    INSTANCE;

    private static final String logTag = "MvpSession";
    private TaskGetTvChannels channelsRequest = null;

    private MvpObject2 filteredChannels = null;
    /**
     * 60 * 60 * 1000 = 3,600,000 ms, that is one hour; it is public, static and not final.
     */
    public static long sessionTimeoutMs = 60 * 60 * 1000;
    // ~ Constructors
    // ============================================================================================================

    SessionManager()
    {
        DebugLog.logDebug(logTag, " Constructor");
        // The login observer is registered once, when INSTANCE is first created.
        MainApp.requireAppComponent().getLoginState().observe( state -> {
            assert state != null;
            String userlistid = BookmarkManager.INSTANCE.getUserListId();
            // A session starts only while no bookmark user list id is known, so a later login
            // state change with an id already set does not start it again.
            if (state.isLoggedIn()  && (userlistid == null || userlistid.isEmpty())) {
                startSession();
            }
        });
    }

    public void startSession () {
        AuthData authData = AuthData.loadCurrent();
        // Anonymous users skip all session setup.
        boolean isAnonymous = authData.getAnonymous();
        if (!isAnonymous) {
            initFavoriteChannels();
            BookmarkManager.INSTANCE.init();
            saveRemindersObject();
        }
    }

    public void reloadChannels () {
        initFavoriteChannels();
    }

    public void stopChannelObserver () {
        if (filteredChannels != null) {
            // The value is cleared and this instance unregistered before the reference is dropped,
            // so a second call does nothing.
            filteredChannels.setValue(null);
            filteredChannels.deleteObserver(this);
            filteredChannels = null;
        }
    }

    @Override
    public void update (Observable o, Object data) {

    }

    @Override
    public void onResult(Task task, boolean isSuccess) {
        // An identity comparison, so only the most recent request started by initWatchNow matches.
        if (task == channelsRequest) {
            DebugLog.logDebug(logTag, "::onReturnFromTask returned from geting the cahnnels");

        } else if (task instanceof NickNameTask) {
            DebugLog.logDebug(logTag, "::onReturnFromTask returned from getting the nick name");
            MainActivity mainActivity = MainActivity.getInstance();
            if (mainActivity != null) {
                if (mainActivity.getCurrentFragmentTag().equals("UserTabFragment")) {
                }
            }
        }
    }

    private void saveRemindersObject() {
        // A new ReminderStore replaces whatever is cached under "MvpRemindersObject" on each
        // session start.
        MvpObject2 remindersObject = new MvpObject2();
        ReminderStore reminderStore = new ReminderStore();
        remindersObject.setValue(reminderStore);
        MvpObject2.putCached("MvpRemindersObject", remindersObject);
    }

    private void initFavoriteChannels ()
    {
        DebugLog.logDebug(logTag, logTag + " initFavoriteChannels");

        String channelsUrl = AppUtils.getConfigValue(
                "TpMpxFeedUrl.filtered_channels");

        // The cache key is the configured filtered-channels feed URL.
        filteredChannels = MvpObject2.getOrCreateCached(channelsUrl);
        filteredChannels.addObserver(this);
        initWatchNow();
    }

    private void initWatchNow ()
    {
        // Kept in channelsRequest so onResult can recognise this task when it reports back.
        channelsRequest = TaskGetTvChannels.getInstance(this);
        channelsRequest.execute();
    }

}
