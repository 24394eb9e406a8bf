/*
 * Reads one file from the shared cache directory, either as text or as raw bytes depending on the
 * PayloadType given, and records the file's modification time. A missing or unreadable file does
 * not throw; it is stored through setError, and the task still calls finish(), so callers such as
 * the cache tasks must check hasError() before using getText() or getData().
 */
package com.solvodor.duview.task;

import com.solvodor.duview.model.TypedValue2;
import com.solvodor.duview.model.TypedValue2.Origin;
import com.solvodor.duview.utils.AppUtils;
import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.DeviceInfo;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileLoadTask extends Task {

	public static boolean DEBUG = DebugLog.debugLogging;
	public static final String TAG = FileLoadTask.class.getSimpleName();

	// STATIC MEMBERS
	public static String cacheDir = DeviceInfo.getInstance().getCacheDirectory();

	// MEMBERS
	private PayloadType dataType;
	private String fileName;
	/**
	 * Only one of data and text is filled: a String payload leaves data null, and a Byte payload
	 * leaves text as "".
	 */
	protected byte[] data = null;
	protected String text = "";
	/**
	 * Stays 0 when the file does not exist, and the open below then fails with
	 * FileNotFoundException.
	 */
	protected long lastModified = 0;

	public FileLoadTask(String fileName, PayloadType dataType) {
		if (DEBUG) {
			DebugLog.logDebugValue(TAG, this, "ctor()");
		}

		this.fileName = fileName;
		this.dataType = dataType;
		this.lastModified = 0;
	}

	public byte[] getData() {
		return data;
	}

	public String getText() {
		return text;
	}

	/**
	 * Unlike the initial state, text becomes null here, not "".
	 */
	public void clear() {
		data = null;
		text = null;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			clear();
		} finally {
			super.finalize();
		}
	}

	public String getFileName() {
		return fileName;
	}

	public long getLastModified() {
		return lastModified;
	}

	@Override
	protected void onExecute() {
		if (DEBUG) {
			DebugLog.logDebugValue(TAG, this, "onExecute");
		}

		FileInputStream fis = null;
		BufferedInputStream bis = null;

		String file = cacheDir + "/" + fileName;

		try {
			if (DEBUG) {
				DebugLog.logDebug(TAG, "reading file: " + file);
			}

			File cacheFile = new File(file);
			// The timestamp is read only for an existing file, because File.lastModified() returns
			// 0 for a missing one.
			if (cacheFile.exists()) {
				this.lastModified = cacheFile.lastModified();
			}

			fis = new FileInputStream(cacheFile);
			if (DEBUG) {
				DebugLog.logDebug(TAG, "Size (bytes): " + fis.available());
			}
			bis = new BufferedInputStream(fis);

			if (this.dataType == PayloadType.String) {
				this.text = AppUtils.readString(bis);
			} else {
				this.data = AppUtils.readBytes(bis);
			}

		} catch (FileNotFoundException e) {
			if (DEBUG) {
				DebugLog.logDebug(TAG, "error:  " + file);
			}
			// A missing file is expected on a cache miss, so it is recorded as an error without
			// printing a stack trace.
			setError(new TypedValue2(Origin.Processing, e));
		} catch (IOException e) {
			if (DEBUG) {
				DebugLog.logDebug(TAG, "error:  " + file);
			}
			ThrowableExtension.printStackTrace(e);
			setError(new TypedValue2(Origin.Processing, e));
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
		// Runs after success and after either caught exception, so the parent is always notified
		// once the streams are closed.
		finish();
	}
}
