/*
 * Registers this device with the server and, if registration fails, clears the user's registered
 * devices once and then retries. onExecute starts the registration sub-task, and onResult routes
 * each finished sub-task. A registration success finishes the task, and a first failure starts the
 * clear request. The clear reply, whatever its outcome, reruns the same registration request, and
 * a second failure fails the task with the registration error. pendingClear records that the
 * single clear-and-retry round has been used, and onReset rearms it.
 */
package com.solvodor.duview.player;

import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.JsonValueHolder;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.utils.DebugLog;

public class RegisterDeviceTask extends Task {

	public static boolean logEnabled = DebugLog.devMode;
	private static final String TAG = RegisterDeviceTask.class.getSimpleName();

    private HttpTask registerTask = null;
    private HttpTask clearTask = null;

    /**
     * Set when the clear request is sent. A registration error seen while it is true ends the task
     * instead of clearing again, which limits the flow to one retry.
     */
    private Boolean pendingClear = false;

    /**
     * Held true, so a registration error always takes the clear-and-retry branch in onResult
     * rather than failing at once.
     */
    private static final Boolean skipCheck = true;

	public RegisterDeviceTask(ResultListener listener) {
		super(listener);
		if(debugEnabled) DebugLog.logDebugValue(TAG, this, "ctor()");
	}

	@Override
	protected void onExecute() {
		if(debugEnabled) DebugLog.logDebugValue(TAG, this, "onExecute");
		registerDevice();
	}

    @Override
    protected void onReset () {
        super.onReset();
        // Dropping the request here makes the next run build a fresh one with the current token
        // and device id instead of resending the old one.
        registerTask = null;
        pendingClear = false;
    }

	@Override
	public void onResult(Task task, boolean canceled) {
		if(debugEnabled) DebugLog.logDebugValue(TAG, this, "onReturnFromTask " + task.getClass().getSimpleName());
		super.onResult(task, canceled);
		
		if(task == registerTask) {
			if(registerTask.hasError()) {
                if (skipCheck == false){
                    fail(registerTask.getError());
                }
                else {
                    if (pendingClear == true) {
                        pendingClear = false;
                        fail(registerTask.getError());
                    }
                    else clearRegisteredDevices();
                }
			} else finish();
		}
        else if (task == clearTask){
            // The clear reply's own error is not checked, so registration is attempted again
            // either way.
            registerDevice();
        }
        else finish();
	}

    /** A failed registration's result is the server's error reply, which the activity reads as the result. */
    @Override
    public Object getResult() {
        return getError();
    }

    private void clearRegisteredDevices(){
        AuthData auth = AuthData.loadCurrent();
        // Without a logged-in user there is no id to clear by, so the registration error becomes
        // the final outcome.
        if (auth == null) {
            fail(registerTask.getError());
            return;
        }
        if(debugEnabled) DebugLog.logDebugValue(TAG, this, "clearRegisteredDevices for user id: "+ auth.getUserId());
        RequestParams params = new RequestParams();
        params.put("byUserId", auth.getUserId());
        clearTask = new HttpTask(this, JsonValueHolder.class, AppConfig.getInstance().getClearDevicesUrl(), params);
        pendingClear = true;
        runSubTask(clearTask);
    }

	private void registerDevice() {
		if(debugEnabled) DebugLog.logDebugValue(TAG, this, "registerDevice");

        // On the retry after a clear, the request built on the first pass is reused as it is.
        if (registerTask == null) {
			// get the auth data to obtain the token for registration
			AuthData auth = AuthData.loadCurrent();
			// With no stored login, the request goes out with an empty token.
			String token = "";
			if (auth != null)
				token = auth.getToken();
			
			AppConfig config = AppConfig.getInstance();
			
			RequestParams params = new RequestParams("1.0");
			params.put("_serialId", MainApp.getInstance().getPlayReadyDeviceId().toString());
			params.put("account", config.getAccount());
			params.put("token", token);

            registerTask = new HttpTask(this, JsonValueHolder.class, AppConfig.getInstance().getRegisterDevicesUrl(), params);
		}
		else{
			if(debugEnabled)DebugLog.logDebug(TAG,"resending the register device");
		}
		runSubTask(registerTask);
	}
}
