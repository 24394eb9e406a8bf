package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.internal.PlayerType;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of the agent: the player it serves, HTTP time-outs, user agent, offline mode, the
 * HTTP hooks, the default licence acquisition handler and the analytics (countly) server.
 */
public class DRMAgentConfiguration {

	private PlayerType mPlayerType = PlayerType.EXOPLAYER;
	private DRMLogLevel mLogLevel = DRMLogLevel.WARNING;
	private int mHttpConnectionTimeout = 30;
	private int mHttpConnectionDataTimeout = 30;
	private String mUserAgent = "DRMAgent";
	private boolean mOfflineMode;
	private HTTPConnectionHelper mHttpConnectionHelper;
	private DRMLicenseAcquisitionHandler mDRMLicenseAcquisitionHandler;
	private DRMLogCallback mDRMLogCallback;
	private final Map<String, Object> mDeviceProperties = new HashMap<String, Object>();
	private String mAnalyticsServerUrl;
	private String mAnalyticsAppKey;

	/** The player the contents are played with, by its client id (e.g. "EXOPLAYER"). */
	public void setClientId(String clientId) {
		mPlayerType = PlayerType.valueOf(clientId);
	}

	public PlayerType getPlayerType() {
		return mPlayerType;
	}

	public DRMLogLevel getLogLevel() {
		return mLogLevel;
	}

	public void setLogLevel(DRMLogLevel logLevel) {
		mLogLevel = logLevel;
	}

	/** Where the agent's log entries go (instead of the Android log), from its initialization on. */
	public void setDRMLogCallback(DRMLogCallback callback) {
		mDRMLogCallback = callback;
	}

	public DRMLogCallback getDRMLogCallback() {
		return mDRMLogCallback;
	}

	/** In seconds. */
	public int getHttpConnectionTimeout() {
		return mHttpConnectionTimeout;
	}

	/** In seconds. */
	public int getHttpConnectionDataTimeout() {
		return mHttpConnectionDataTimeout;
	}

	public String getUserAgent() {
		return mUserAgent;
	}

	public boolean isOfflineMode() {
		return mOfflineMode;
	}

	public HTTPConnectionHelper getHttpConnectionHelper() {
		return mHttpConnectionHelper;
	}

	/** The player settings of this device, by PlayerProperties key name; absent keys take their defaults. */
	public Map<String, Object> getDeviceProperties() {
		return mDeviceProperties;
	}

	public DRMLicenseAcquisitionHandler getDRMLicenseAcquisitionHandler() {
		return mDRMLicenseAcquisitionHandler;
	}

	/** The countly server the agent reports playback to (its requests go to serverUrl/i), and the app's key there. */
	public void setAnalyticsServer(String serverUrl, String appKey) {
		mAnalyticsServerUrl = serverUrl;
		mAnalyticsAppKey = appKey;
	}

	/** The analytics server's address, or null when the agent reports to none. */
	public String getAnalyticsServerUrl() {
		return mAnalyticsServerUrl;
	}

	public String getAnalyticsAppKey() {
		return mAnalyticsAppKey;
	}
}
