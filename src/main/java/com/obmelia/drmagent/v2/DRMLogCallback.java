package com.obmelia.drmagent.v2;

import java.util.List;

/**
 * Receives the agent's log entries, in batches, on the agent's log thread. The entries are reused
 * once the call returns, so a callback copies what it keeps.
 */
public interface DRMLogCallback {

	void processDRMLogEntries(List<DRMLogEntry> entries);

	/** One log entry. */
	final class DRMLogEntry {
		private DRMLogLevel mLogLevel;
		private String mTag;
		private String mMessage;
		private long mTimestamp;

		public DRMLogEntry() {
		}

		public void initialize(DRMLogLevel logLevel, String tag, String message, long timestamp) {
			mLogLevel = logLevel;
			mTag = tag;
			mMessage = message;
			mTimestamp = timestamp;
		}

		public DRMLogLevel getLogLevel() {
			return mLogLevel;
		}

		public String getTag() {
			return mTag;
		}

		public String getMessage() {
			return mMessage;
		}

		public long getTimestamp() {
			return mTimestamp;
		}
	}
}
