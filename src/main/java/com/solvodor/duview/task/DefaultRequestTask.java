/*
 * A BaseRequestTask subclass that adds only its own debug flag and log tag.
 */
package com.solvodor.duview.task;

import com.solvodor.duview.utils.DebugLog;

public class DefaultRequestTask extends BaseRequestTask {

	public static boolean DEBUG = DebugLog.debugLogging;
	public static final String TAG = DefaultRequestTask.class.getSimpleName();

}
