/*
 * Fixes an HttpRequestTask to the GET method with a String payload; the two constructors differ
 * only in whether a result listener is supplied.
 */
package com.solvodor.duview.task;

import com.solvodor.duview.utils.DebugLog;

public class GetRequestTask extends HttpRequestTask {

	public GetRequestTask( String url, RequestParams callback ) {
		super( "GET", url, callback, PayloadType.String);

		if (DEBUG) {
			DebugLog.logDebugValue(TAG, this, "ctor()");
		}
	}

	public GetRequestTask(ResultListener _l, String url, RequestParams callback ) {
		super( _l, "GET", url, callback, PayloadType.String);

		if (DEBUG) {
			DebugLog.logDebugValue(TAG, this, "ctor()");
		}
	}

}
