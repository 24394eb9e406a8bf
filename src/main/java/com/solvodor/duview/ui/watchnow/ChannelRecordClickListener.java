/*
 * Handles a click on a channel's record button by switching the channel's recording on the server.
 * A selected channel sends "delete" and an unselected one sends "post". onClick checks the
 * connection, the in-flight flag and anonymous login, then sendRequest announces onStarted and
 * runs an HttpTask. The task's completion arrives in onResult, which reports onFinished with
 * either the method or an error type. The listener and button are held only weakly, and the
 * caller's data object is passed back unchanged in every callback.
 */
package com.solvodor.duview.ui.watchnow;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.solvodor.duview.R;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.AuthData;
import com.solvodor.duview.model.HttpResponse;
import com.solvodor.duview.model.Video;
import com.solvodor.duview.task.HttpTask;
import com.solvodor.duview.task.RequestParams;
import com.solvodor.duview.task.ResultListener;
import com.solvodor.duview.task.Task;
import com.solvodor.duview.ui.common.MvpCustomImgButton;

import java.lang.ref.WeakReference;

public class ChannelRecordClickListener implements View.OnClickListener, ResultListener {

	/**
	 * Set just before the request is sent and cleared in onResult only while channel is still
	 * non-null, so repeated clicks during a request are ignored.
	 */
	private boolean requestInFlight = false;
	private HttpTask request;
	private WeakReference<Listener> listenerRef;
	WeakReference<MvpCustomImgButton> buttonRef;
	private Object data; //context object passed back in the listener callbacks
	Video channel;
	private String method = "";

	public ChannelRecordClickListener(MvpCustomImgButton button, Video channel, Object data) {
		buttonRef = new WeakReference<MvpCustomImgButton>(button);
		this.channel = channel;
		this.data = data;
	}


	public void setListener(Listener l) {
		listenerRef = new WeakReference<Listener>(l);
	}
	
	/**
	 * After release, onResult finds channel null and sends no callbacks.
	 */
	public void release() {
		buttonRef.clear();
		channel = null;
	}

	@Override
	public void onClick(View v) {
		
		if(!MainApp.isNetworkConnected()) {
			Context c = v.getContext();
			Toast.makeText(c, c.getString(R.string.internet_no_connection), Toast.LENGTH_SHORT).show();
			return;
		}

		if (requestInFlight) {
			return;
		}

		// Anonymous users get onFinished with "error", and no request is sent.
		if (AuthData.loadCurrent().getAnonymous()) {
			notifyError("error");
		} else {

			if(channel.isSelected()) {
				method = "delete";
			}
			else {
				method = "post";
			}

			requestInFlight = true;
			sendRequest(channel.getContentId(), method);

		}
	}
	/**
	 * If there's an error, dispatch it to the listener
	 * @param errortype
	 */
	private void notifyError(String errortype) {
		// A listener that has already been garbage-collected simply receives nothing.
		Listener l = listenerRef.get();
		if (l != null) {
			l.onFinished(data, errortype);
		}
	}

	public void sendRequest(String contentId,String method) {
		notifyStarted();
		RequestParams params = new RequestParams("1.1");
		params.put("account", AppConfig.getInstance().getAccount());
		params.put("method", method);
		params.put("channelList", contentId);
		params.put("token", AuthData.loadCurrent().getToken());
		// The response body is parsed into RecordResponseTask; this object is the result listener,
		// so completion comes back through onResult.
		request = new HttpTask(this, RecordResponseTask.class, AppConfig.getInstance().getRecordUrl(),params);
		request.execute();
	}


	@Override
	public void onResult(Task task, boolean success) {
		if (channel != null) {
			StringBuilder errorMsg = new StringBuilder();
			// Status 400, 401 or 403 reports "error_token" only for an authentication error or an
			// invalid token, and an empty string otherwise. Other codes of 400 or above report
			// "error". A failure without an HTTP response also reports "error". Anything else
			// reports success with the method.
			if (task.hasError() && task.getError() instanceof HttpResponse && ((HttpResponse)task.getError()).getStatusCode() >= 400) {
				HttpResponse response = (HttpResponse) task.getError();
				switch (response.getStatusCode()) {
					case 400:
					case 401:
					case 403: {
						if (response.getErrorType().contains("AuthenticationException") || response.getErrorMessage().contains("Invalid token")) {
							errorMsg.append("error_token");
						}
						break;
					}
					default: {
						errorMsg.append("error");
					}
				}

				notifyError(errorMsg.toString());
			}
			else if (task.hasError() && !(task.getError() instanceof HttpResponse)) {
				notifyError("error");
			}
			else {
				notifySuccess();
			}
			// Cleared only inside the non-null channel branch, after the listener has been told
			// the outcome.
			requestInFlight = false;
		}
	}
	private void notifySuccess() {
		Listener l = listenerRef.get();
		if (l != null) {
			// On success the callback carries the method just used ("delete" or "post") instead of
			// an error type, so the listener can tell which way the recording state changed.
			l.onFinished(data, method);
		}
	}
	private void notifyStarted() {
		Listener l = listenerRef.get();
		if (l != null) {
			l.onStarted(data, method);
		}
	}
	public interface Listener {
		public void onFinished(Object source, String method);
		public void onReset();
		public void onStarted(Object source, String method);
	}
}
