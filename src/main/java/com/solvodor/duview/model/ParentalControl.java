package com.solvodor.duview.model;

import android.os.Handler;
import android.os.Looper;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;

import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

public class ParentalControl extends Observable implements ResultListener {
    public static boolean debugEnabled = DebugLog.debugLogging;
    public static boolean traceEnabled = DebugLog.featureFlags;
    public static final String TAG = ParentalControl.class.getSimpleName();
    private static ParentalControl instance;
    private HttpTask levelTask;
    private HttpTask levelFetchTask;
    private HttpTask serverLevelTask;
    private HttpTask changePinTask;
    private HttpTask checkPinTask;
    private int pendingServerLevel;
    private int serverLevel = 10000;
    private int userLevel = 10000;
    private ResultListener levelCallback;
    private ResultListener pinCallback;
    private ResultListener changePinCallback;
    private ResultListener fetchCallback;
    private boolean enabled = true;
    private long nextRefreshTime;
    private long nextFetchTime;
    private static Handler mainHandler = new Handler (Looper.getMainLooper ());
    private Timer timer;
    private TypedValue2 lastResponse;
    private boolean pinPending = false;

    private ParentalControl () {
        if (debugEnabled) DebugLog.logDebugValue (TAG, this, "ctor()");
        serverLevel = AuthData.loadCurrent ().getUserParentalLevel ();
        timer = new Timer ();
        timer.schedule (new CheckTask (), 0, 60 * 1000);

    }

    /**
     * this method will never return null
     * if instance does not exist, it will create it
     */
    public static ParentalControl getInstance () {
        if (instance == null) {
            instance = new ParentalControl ();
        }

        return instance;
    }

    /**
     * create new instance of control.
     * the old instance is destroyed, so its state is lost
     *
     * @return new instance
     */
    public static ParentalControl recreate () {
        if (instance != null) {
            instance.destroy ();
        }

        ParentalControl control = new ParentalControl ();
        instance = control;

        return instance;
    }

    /**
     * method removes internal instance
     */
    public static void release () {
        if (instance != null) {
            instance.destroy ();
        }

        instance = null;
    }

    /**
     * subscribe callback for PIN result response
     */
    public void setPinCallback (ResultListener callback) {
        pinCallback = callback;
    }

    /**
     * subscribe callback for Change Pin request result response
     */
    public void setChangePinCallback (ResultListener callback) {
        changePinCallback = callback;
    }

    public boolean isPinRequest (Task task) {
        return task == checkPinTask;
    }

    public boolean isChangePinRequest (Task task) {
        return task == changePinTask;
    }

    public boolean isLevelRequest (Task task) {
        return task == levelFetchTask;
    }

    public void destroy () {
        if (debugEnabled) DebugLog.logDebugValue (TAG, this, "ctor()");
        if (timer != null) {
            timer.cancel ();
            timer.purge ();
            timer = null;
        }


        if (changePinTask != null) {
            changePinTask.cancel (true);
            changePinTask = null;
        }

        if (serverLevelTask != null) {
            serverLevelTask.cancel (true);
            serverLevelTask = null;
        }

        if (levelTask != null) {
            levelTask.cancel (true);
            levelTask = null;
        }

        if (levelFetchTask != null) {
            levelFetchTask.cancel (true);
            levelFetchTask = null;
        }

        if (checkPinTask != null) {
            checkPinTask.cancel (true);
            checkPinTask = null;
        }

        instance = null;
    }

    /**
     * sets current level for user (0 - 10000)
     *
     * @param level current level
     */
    public void setLevel (int level) {
        if (debugEnabled) DebugLog.logDebugValue (TAG, this, "setLevel");
        int oldLevel = userLevel;
        if (level != oldLevel) {
            userLevel = level;
            setChanged ();
            notifyObservers ();
        }
    }

    /**
     * method sends check pin api request
     *
     * @param pin      user entered pin
     * @param callback callback to be called when pin check is completed
     * @return Task instance, to be used by caller as request id
     */
    public Task checkPin (String pin, ResultListener callback) {
        if (debugEnabled) DebugLog.logDebugValue (TAG, this, "checkPin");
        pinCallback = callback;

        // parentalPinCode    PIN code entered by user
        // token              auth token

        RequestParams params = new RequestParams ("1.1");
        AppConfig config = AppConfig.getInstance ();
        AuthData auth = AuthData.loadCurrent ();
        params.put ("account", config.getAccount ());
        params.put ("parentalPinCode", pin);
        params.put ("token", auth.getToken ());

        checkPinTask = new StatusTask (this, config.getCheckPinUrl (), params);
        checkPinTask.execute ();

        return checkPinTask;
    }

    /**
     * method sends change pin api request
     * result will be send to changePinCallback if it is assigned
     *
     * @param newPin         user entered new PIN
     * @param currentPin     user entered current PIN
     * @param changePinCallback callback to be called when pin change is completed
     * @return Task instance, to be used by caller as request id
     */
    public Task changePin (String newPin, String currentPin, ResultListener changePinCallback) {
        if (debugEnabled) DebugLog.logDebugValue (TAG, this, "changePin");
        this.changePinCallback = changePinCallback;

        RequestParams params = new RequestParams ("1.1");
        AppConfig config = AppConfig.getInstance ();
        AuthData auth = AuthData.loadCurrent ();
        params.put ("currentParentalPinCode", currentPin);
        params.put ("newParentalPinCode", newPin);
        params.put ("account", config.getAccount ());
        params.put ("directory", config.getDirectory ());
        params.put ("token", auth.getToken ());

        changePinTask = new StatusTask (this, config.getChangePinUrl (), params);
        changePinTask.execute ();

        return changePinTask;
    }

    /**
     * method sends request to server to get current
     * parental level for current logged on user
     */
    private void fetchLevel () {
        // do not need to check "anonymous" mode here, checked in timer task
        if (debugEnabled) DebugLog.logDebugValue (TAG, this, "retrieveServerParentalLevel");

        // token              auth token
        RequestParams params = new RequestParams ("1.1");
        AppConfig config = AppConfig.getInstance ();
        AuthData auth = AuthData.loadCurrent ();
        params.put ("account", config.getAccount ());
        params.put ("token", auth.getToken ());

        levelTask = new HttpTask (this, MvpParentalControl.class, config.getLevelUrl (), params);
        levelTask.execute ();
    }

    /**
     * method sends request to server to get current
     * parental level for current logged on user
     */
    public HttpTask fetchLevelWithCallback (ResultListener callback) {
        if (debugEnabled) DebugLog.logDebugValue (TAG, this, "retrieveServerParentalLevel");

        fetchCallback = callback;
        // token              auth token
        RequestParams params = new RequestParams ("1.1");
        AppConfig config = AppConfig.getInstance ();
        AuthData auth = AuthData.loadCurrent ();
        params.put ("account", config.getAccount ());
        params.put ("token", auth.getToken ());

        levelFetchTask = new HttpTask (this, MvpParentalControl.class, config.getLevelUrl (), params);
        levelFetchTask.execute ();
        return levelFetchTask;
    }

    /**
     * method sends set parental level api request
     * result will be send to callback if it is assigned
     *
     * @param pin      user entered pin
     * @param level    new level
     * @param callback callback to be called when the request is completed
     */
    public void setServerParentalLevel (String pin, int level, ResultListener callback) {
        if (debugEnabled) DebugLog.logDebugValue (TAG, this, "setServerParentalLevel");
        pendingServerLevel = level;
        levelCallback = callback;

        // parentalPinCode    PIN code entered by user
        // parentalLevel      level to be set
        // token              auth token
        RequestParams params = new RequestParams ("1.1");
        AppConfig config = AppConfig.getInstance ();
        AuthData auth = AuthData.loadCurrent ();
        params.put ("parentalPinCode", pin);
        params.put ("parentalLevel", level + "");
        params.put ("account", config.getAccount ());
        params.put ("token", auth.getToken ());

        serverLevelTask = new StatusTask (this, config.getSetLevelUrl (), params);
        serverLevelTask.execute ();
    }

    /**
     * method used to receive response from internal requests to api
     * (check pin, change pin, get/set parental level)
     *
     * @param task Task instance with result
     * @param cancelled the task's cancelled flag, passed on to the callbacks
     */
    @Override
    public void onResult (Task task, boolean cancelled) {
        if (debugEnabled) DebugLog.logDebugValue (TAG, this, "onReturnFromTask");
        if (task == levelTask) {
            int newLevel = serverLevel;
            if (task.hasError ()) {
                lastResponse = task.getError ();
            }
            else {
                MvpParentalControl parentalControl = (MvpParentalControl) task.getResult ();
                if (parentalControl != null) {
                    newLevel = parentalControl.getParentalLevel ();
                }
            }

            // level returned by server is different from one we have -
            // set new level as the one user can access and update all listeners
            if (newLevel != serverLevel) {
                serverLevel = newLevel;
                setLevel (serverLevel);
                SessionManager.INSTANCE.startSession ();
            }

            levelTask = null;
        }
        else if (task == levelFetchTask) {
            int newLevel = serverLevel;
            if (task.hasError ()) {
                lastResponse = task.getError ();
            }
            else {
                MvpParentalControl parentalControl = (MvpParentalControl) task.getResult ();
                if (parentalControl != null) {
                    newLevel = parentalControl.getParentalLevel ();
                }
            }

            // level returned by server is different from one we have -
            // set new level as the one user can access and update all listeners
            if (newLevel != serverLevel) {
                serverLevel = newLevel;
                setLevel (serverLevel);
                SessionManager.INSTANCE.startSession ();
            }

            if (fetchCallback != null) {
                fetchCallback.onResult (task, cancelled);
                fetchCallback = null;
            }

            levelFetchTask = null;
        }
        else if (task == serverLevelTask) {
            // apply the requested level only when the response carries status 200
            if (task.isSuccessful ()) {
                lastResponse = task.getError ();
                if (((HttpResponse) lastResponse).getStatusCode () == 200) {
                    serverLevel = pendingServerLevel;
                }
            }
            else {
                lastResponse = task.getError ();
            }

            setLevel (serverLevel);
            if (levelCallback != null) {
                levelCallback.onResult (task, cancelled);
                levelCallback = null;
            }

            serverLevelTask = null;
        }
        else if (task == checkPinTask) {
            if (task.isSuccessful ()) {
                if (task.getError () instanceof HttpResponse
                        && ((HttpResponse) task.getError ()).getStatusCode () == 200) {
                    setEnabled (false);
                    setLevel (10000);
                }
                else {
                    setEnabled (true);
                }
            }

            // if pinCallback is already assigned to caller just call it back
            if (pinCallback != null) {
                pinCallback.onResult (task, cancelled);
                pinCallback = null;
                pinPending = false;
            }
            // otherwise mark that the response arrived before a callback was assigned
            else {
                pinPending = true;
            }

            checkPinTask = null;
        }
        else if (task == changePinTask) {
            // if changePinCallback is already assigned to caller just call it back
            if (changePinCallback != null) {
                changePinCallback.onResult (task, cancelled);
                changePinCallback = null;
            }

            changePinTask = null;
        }
    }

    /**
     * method Getter for serverLevel
     * returns current server level
     */
    public int getServerLevel () {
        if (debugEnabled) DebugLog.logDebugValue (TAG, this, "getServerLevel");
        return serverLevel;
    }

    /**
     * returns one if parental control is inactive (outside kids mode);
     * in kids mode a program level above the user level returns zero;
     * otherwise returns one for anonymous users or a program level
     * not above the user level, else zero.
     */
    public int checkLevel (int programLevel) {
        if (debugEnabled) DebugLog.logDebugValue (TAG, this, "checkLevel");
        boolean result;
        AuthData auth = AuthData.loadCurrent ();
        if (auth.getKidsMode ()) {
            if (programLevel > userLevel) {
                return 0;
            }
        }
        else if (!auth.getActiveParental ()) {
            return 1;
        }

        result = auth.getAnonymous ()
                || (programLevel <= userLevel);
        return result ? 1 : 0;
    }


    public int checkChannels (String channelId) {
        if (debugEnabled) DebugLog.logDebugValue (TAG, this, "checkChannels");
        boolean result;
        AuthData auth = AuthData.loadCurrent ();
        if (!auth.getActiveParental ()) {
            result = true;
        }
        else if (auth.getAnonymous ()) {
            result = true;
        }
        else {
            result = true;
            if (isEnabled ()) {
                Map channelsMap = (Map) MvpObject2.getOrCreateCached (AppUtils.getConfigValue ("channels.map")).getValue ();

                // kids mode check
                if (auth.getKidsMode ()) {
                    if (!channelsMap.containsKey (channelId)) {
                        return 0;
                    }
                }

                // parental mode check
                if (auth.getLockedChannels ().contains (channelId)) {
                    return 0;
                }
            }
        }

        return result ? 1 : 0;
    }

    /**
     * returns whether channel restrictions are currently applied
     */
    public boolean isEnabled () {
        return enabled;
    }

    /**
     * enables/disables channel restrictions,
     * they are disabled after a successful pin check
     *
     * @param val true/false for better understanding see method usage
     */
    public void setEnabled (boolean val) {
        enabled = val;
    }

    class CheckTask extends TimerTask {
        @Override
        public void run () {
            if (debugEnabled) DebugLog.logDebugValue (TAG, ParentalControl.this, "CheckTask");
            AuthData authData = AuthData.loadCurrent ();
            // we do not need start requests at all
            // if we in anonymous mode
            if (authData == null || authData.getAnonymous ()) {
                return;
            }

            long time = System.currentTimeMillis ();
            // we do not need start requests at all
            // if we do not have a token
            if (AuthData.loadCurrent ().getToken ().isEmpty ()) {
                return;
            }

            if (nextFetchTime <= time) {
                fetchLevel ();
                nextFetchTime = time + 840000L;
            }

            if (nextRefreshTime <= time) {
                setLevel (serverLevel);
                setEnabled (true);
                nextRefreshTime = time + 900000L;
            }
        }
    }

    /**
     * The PIN and level-setting requests: their answer is the server's HttpResponse, 200 or the
     * refusal's status (403 for a wrong PIN), which the callers read from getError () and
     * getResult () once isSuccessful () tells that the server answered.
     */
    static class StatusTask extends HttpTask {
        StatusTask (ResultListener listener, String url, RequestParams params) {
            super (listener, null, url, params);
        }

        @Override
        protected void finish () {
            if (getError () == null && super.getResult () != null) {
                setError (new HttpResponse (200, (String) super.getResult ()));
            }
            super.finish ();
        }

        @Override
        public Object getResult () {
            return getError ();
        }

        @Override
        public boolean isSuccessful () {
            return !isCancelled () && getError () instanceof HttpResponse;
        }
    }
}
