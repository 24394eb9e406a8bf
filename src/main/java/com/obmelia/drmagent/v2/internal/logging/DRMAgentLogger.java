package com.obmelia.drmagent.v2.internal.logging;

import android.util.Log;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLogCallback;
import com.obmelia.drmagent.v2.DRMLogLevel;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;

import java.util.IllegalFormatException;
import java.util.MissingFormatArgumentException;

/**
 * This class manages the native and Java logging for DRMAgent.
 */
public class DRMAgentLogger
{
	private static final String TAG = DRMAgentLogger.class.getSimpleName();
	/**
	 * The level is kept as an enum ordinal, and every check below compares ordinals, so the
	 * filtering depends on the declaration order of DRMLogLevel. The default, DETAIL, lets every
	 * level through until setLogLevel is called.
	 */
	private static int mLogLevel = DRMLogLevel.DETAIL.ordinal();
	private static boolean mLogClassMethodNames = false;
	/**
	 * While a dispatcher is set, every logging method sends its entry to it whatever mLogLevel is.
	 * The level only filters the Android log path.
	 */
	private static volatile LogDispatcher mDRMLogManager;

	/**
	 * If true, the method being executed and the line number are appended to the log tag of verbose messages. If
	 * false, just the log tag will be logged. The default is false.
	 *
	 * @param logClassMethodNames whether to append the method name and line number to verbose log tags
	 */
	public static void setLogClassMethodNames(boolean logClassMethodNames)
	{
		DRMAgentLogger.mLogClassMethodNames = logClassMethodNames;
	}

	/**
	 * Set the log level.
	 *
	 * @param logLevel the log level.
	 */
	public static void setLogLevel(DRMLogLevel logLevel)
	{
		// Only the ordinal is kept, so a null level throws NullPointerException here.
		DRMAgentLogger.mLogLevel = logLevel.ordinal();
	}

	/**
	 * Set the log callback that will be used during processing.
	 *
	 * @param drmLogCallback the log callback to send log entries to.
	 */
	public static void setDRMLogCallback(DRMLogCallback drmLogCallback)
	{
		// Any earlier dispatcher is shut down first, and native logging is disabled. The shutdown
		// waits until that dispatcher's queue is empty. Passing null therefore sends logging back
		// to the Android log.
		shutdownAndReleaseDRMLogManager();

		if (drmLogCallback != null)
		{
			mDRMLogManager = new LogDispatcher(drmLogCallback);
			mDRMLogManager.start();

			// Native logging is enabled only after the dispatcher has started, so native events
			// always find a running queue.
			DRMAgentNativeBridge.enableNativeLogging(true);
		}
	}

	/**
	 * Disables native logging, then shuts down and releases the DRM Logging Manager, if any.
	 */
	public static void shutdownAndReleaseDRMLogManager()
	{
		// disable native logging bridge logging
		DRMAgentNativeBridge.enableNativeLogging(false);

		LogDispatcher logManager = mDRMLogManager;
		mDRMLogManager = null;
		if (logManager != null)
		{
			logManager.shutdown();
		}
	}

	/**
	 * Store a native log event.
	 *
	 * @param logLevel the log level
	 * @param tag      the log tag
	 * @param message  the log message
	 */
	public static void storeNativeLogEvent(int logLevel, String tag, String message)
	{
		LogDispatcher logManager = mDRMLogManager;
		if (logManager != null)
		{
			// logLevel is an ordinal sent from native code. A value outside 0 to values().length -
			// 1 throws ArrayIndexOutOfBoundsException. Events that arrive while no dispatcher is
			// set are dropped.
			logManager.enqueue(DRMLogLevel.values()[logLevel], tag, message);
		}
	}

	/**
	 * <p>
	 * Log an error message to the default Android log or to the log callback, if one is set.
	 * </p>
	 *
	 * @param tag     the log tag
	 * @param message the message to show at this log level.
	 */
	public static void e(String tag, String message)
	{
		// With a dispatcher set, errors are queued even when the level is NONE.
		if (mDRMLogManager != null)
		{
			mDRMLogManager.enqueue(DRMLogLevel.ERROR, tag, message);
		}
		else if (mLogLevel != DRMLogLevel.NONE.ordinal())
		{
			try
			{
				Log.e(tag, message);
			}
			catch (IllegalFormatException ex)
			{
				Log.e(TAG, "Log format error: " + ex.getMessage(), ex);
			}
			catch (Exception ex)
			{
				// If the Android log fails in any other way, the message goes to standard output
				// so it is not lost.
				System.out.println(String.format("[ERROR][%s] %s", tag, message));
			}
		}
	}

	/**
	 * <p>
	 * Log an error message to the default Android log or to the log callback, if one is set. The throwable is only
	 * passed to the default Android log.
	 * </p>
	 *
	 * @param tag     the log tag
	 * @param message the message to show at this log level.
	 * @param throwable the exception to log.
	 */
	public static void e(String tag, String message, Throwable throwable)
	{
		if (mDRMLogManager != null)
		{
			// Only the message reaches the callback. The throwable is not queued.
			mDRMLogManager.enqueue(DRMLogLevel.ERROR, tag, message);
		}
		else if (mLogLevel != DRMLogLevel.NONE.ordinal())
		{
			try
			{
				Log.e(tag, message, throwable);
			}
			catch (IllegalFormatException ex)
			{
				Log.e(TAG, "Log format error: " + ex.getMessage(), ex);
			}
			catch (Exception ex)
			{
				System.out.println(String.format("[ERROR][%s] %s", tag, message));
				throwable.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * Logs a warning message to the default Android log or to the log callback, if one is set.
	 * </p>
	 *
	 * <p>
	 * If the log level is set to {@link com.obmelia.drmagent.v2.DRMLogLevel#NONE} no output with be logged to
	 * the console.
	 * </p>
	 *
	 * @param tag        the log tag
	 * @param format     the string format
	 * @param objectList a list of objects to add into the format string
	 */
	public static void w(String tag, String format, Object... objectList)
	{
		if (mDRMLogManager != null)
		{
			// Formatting runs outside a try block here, so a malformed format throws to the caller
			// while a dispatcher is set.
			mDRMLogManager.enqueue(DRMLogLevel.WARNING, tag, String.format(format, objectList));
		}
		else if (mLogLevel >= DRMLogLevel.WARNING.ordinal())
		{
			try
			{
				Log.w(tag, String.format(format, objectList));
			}
			catch (IllegalFormatException ex)
			{
				// A missing argument is rethrown as DRMAgentException. Other format errors are
				// logged as errors.
				logFormatError(TAG, ex);
			}
			catch (Exception ex)
			{
				System.out.println(String.format("[WARN][%s] %s", tag, String.format(format, objectList)));
				ex.printStackTrace();
			}
		}
	}

	/**
	 * <p>
	 * Logs an info message to the default Android log or to the log callback, if one is set.
	 * </p>
	 *
	 * <p>
	 * If the log level is set to {@link com.obmelia.drmagent.v2.DRMLogLevel#NONE} or
	 * {@link com.obmelia.drmagent.v2.DRMLogLevel#ERROR}, no output with be logged to the console.
	 * </p>
	 *
	 * @param tag        the log tag
	 * @param format     the string format
	 * @param objectList a list of objects to add into the format string
	 */
	public static void i(String tag, String format, Object... objectList)
	{
		if (mDRMLogManager != null)
		{
			mDRMLogManager.enqueue(DRMLogLevel.INFO, tag, String.format(format, objectList));
		}
		else if (mLogLevel >= DRMLogLevel.INFO.ordinal())
		{
			try
			{
				Log.i(tag, String.format(format, objectList));
			}
			catch (IllegalFormatException ex)
			{
				logFormatError(TAG, ex);
			}
			catch (Exception ex)
			{
				System.out.println(String.format("[INFO][%s] %s", tag, String.format(format, objectList)));
			}
		}
	}

	/**
	 * <p>
	 * Logs an info message to the default Android log or to the log callback, if one is set.
	 * </p>
	 *
	 * <p>
	 * If the log level is set to {@link com.obmelia.drmagent.v2.DRMLogLevel#NONE} or
	 * {@link com.obmelia.drmagent.v2.DRMLogLevel#ERROR}, no output with be logged to the console.
	 * </p>
	 *
	 * @param tag     the log tag
	 * @param message the message to show at this log level.
	 */
	public static void i(String tag, String message)
	{
		if (mDRMLogManager != null)
		{
			mDRMLogManager.enqueue(DRMLogLevel.INFO, tag, message);
		}
		else if (mLogLevel >= DRMLogLevel.INFO.ordinal())
		{

			try
			{
				Log.i(tag, message);
			}
			catch (IllegalFormatException ex)
			{
				logFormatError(TAG, ex);
			}
			catch (Exception ex)
			{
				System.out.println(String.format("[INFO][%s] %s", tag, message));
			}
		}
	}

	/**
	 * <p>
	 * Logs a debug message to the default Android log or to the log callback, if one is set.
	 * </p>
	 *
	 * <p>
	 * If the log level is not set to {@link com.obmelia.drmagent.v2.DRMLogLevel#DETAIL}, no output with be logged
	 * to the console.
	 * </p>
	 *
	 * @param tag     the log tag
	 * @param message the message to output.
	 */
	public static void d(String tag, String message)
	{
		if (mDRMLogManager != null)
		{
			mDRMLogManager.enqueue(DRMLogLevel.DETAIL, tag, message);
		}
		else if (mLogLevel == DRMLogLevel.DETAIL.ordinal())
		{
			try
			{
				Log.d(tag, message);
			}
			catch (IllegalFormatException ex)
			{
				logFormatError(TAG, ex);
			}
			catch (Exception ex)
			{
				System.out.println(String.format("[DEBUG][%s] %s", tag, message));
			}
		}
	}

	/**
	 * <p>
	 * Logs a debug message to the default Android log or to the log callback, if one is set.
	 * </p>
	 *
	 * <p>
	 * If the log level is not set to {@link com.obmelia.drmagent.v2.DRMLogLevel#DETAIL}, no output with be logged
	 * to the console.
	 * </p>
	 *
	 * @param tag     the log tag
	 * @param message the message to output.
	 * @param throwable the exception; it is not logged.
	 */
	public static void d(String tag, String message, Throwable throwable)
	{
		if (mDRMLogManager != null)
		{
			// The throwable is discarded on both paths.
			mDRMLogManager.enqueue(DRMLogLevel.DETAIL, tag, message);
		}
		else if (mLogLevel == DRMLogLevel.DETAIL.ordinal())
		{
			try
			{
				Log.d(tag, message);
			}
			catch (IllegalFormatException ex)
			{
				logFormatError(TAG, ex);
			}
			catch (Exception ex)
			{
				System.out.println(String.format("[DEBUG][%s] %s", tag, message));
			}
		}
	}

	/**
	 * <p>
	 * Logs a debug message to the default Android log or to the log callback, if one is set.
	 * </p>
	 *
	 * <p>
	 * If the log level is not set to {@link com.obmelia.drmagent.v2.DRMLogLevel#DETAIL}, no output with be logged
	 * to the console.
	 * </p>
	 *
	 * @param tag        the log tag
	 * @param format     the string format
	 * @param objectList a list of objects to add into the format string
	 */
	public static void d(String tag, String format, Object... objectList)
	{
		if (mDRMLogManager != null)
		{
			// A call with no arguments after the message resolves to the two-argument overload,
			// because Java prefers fixed arity. A '%' in such a message is therefore never treated
			// as a format.
			mDRMLogManager.enqueue(DRMLogLevel.DETAIL, tag, String.format(format, objectList));
		}
		else if (mLogLevel == DRMLogLevel.DETAIL.ordinal())
		{
			try
			{
				Log.d(tag, String.format(format, objectList));
			}
			catch (IllegalFormatException ex)
			{
				logFormatError(tag, ex);
			}
			catch (Exception ex)
			{
				System.out.println(String.format("[DEBUG][%s] %s", tag, String.format(format, objectList)));
			}
		}
	}

	/**
	 * <p>
	 * Logs a verbose message to the default Android log or to the log callback, if one is set.
	 * </p>
	 *
	 * <p>
	 * If the log level is not set to {@link com.obmelia.drmagent.v2.DRMLogLevel#DETAIL}, no output with be logged
	 * to the console. The method name and line number are added to the tag only if enabled with
	 * {@link #setLogClassMethodNames(boolean)}.
	 * </p>
	 *
	 * @param tag        the log tag
	 * @param message    the message to output.
	 * @param objectList a list of objects to add into the format string
	 */
	public static void v(String tag, String message, Object... objectList)
	{
		if (mDRMLogManager != null)
		{
			// getLogTagWithMethod reads a fixed stack depth, so it must be called directly from
			// this public method.
			mDRMLogManager.enqueue(DRMLogLevel.DETAIL, getLogTagWithMethod(tag), String.format(message, objectList));
		}
		else if (mLogLevel == DRMLogLevel.DETAIL.ordinal())
		{
			try
			{
				Log.v(getLogTagWithMethod(tag), String.format(message, objectList));
			}
			catch (IllegalFormatException ex)
			{
				logFormatError(tag, ex);
			}
			catch (Exception ex)
			{
				System.out.println(String.format("[VERBOSE][%s] %s", tag, String.format(message, objectList)));
			}
		}
	}

	/**
	 * Gets an updated log tag with the calling method name and line number, if enabled with
	 * {@link #setLogClassMethodNames(boolean)}; otherwise returns the tag unchanged.
	 *
	 * @param tag the log tag
	 */
	private static String getLogTagWithMethod(String tag)
	{
		String updatedTag = tag;
		if (mLogClassMethodNames)
		{
			// The frames are [getLogTagWithMethod, v, caller], so index 2 is the method that
			// called v. Adding a wrapper between them shifts the frame.
			StackTraceElement[] ste = new Throwable().fillInStackTrace().getStackTrace();
			updatedTag = updatedTag + ":" + ste[2].getMethodName() + ":" + ste[2].getLineNumber();
		}
		return updatedTag;
	}

	/**
	 * Logs a verbose message to the default Android log or to the log callback, if one is set.
	 *
	 * If the log level is not set to {@link com.obmelia.drmagent.v2.DRMLogLevel#DETAIL}, no output with be logged
	 * to the console. The method name and line number are added to the tag only if enabled with
	 * {@link #setLogClassMethodNames(boolean)}.
	 *
	 * @param tag     the log tag
	 * @param message the message to output.
	 */
	public static void v(String tag, String message)
	{
		if (mDRMLogManager != null)
		{
			mDRMLogManager.enqueue(DRMLogLevel.DETAIL, getLogTagWithMethod(tag), message);
		}
		else if (mLogLevel == DRMLogLevel.DETAIL.ordinal())
		{
			try
			{
				Log.v(getLogTagWithMethod(tag), message);
			}
			catch (IllegalFormatException ex)
			{
				logFormatError(tag, ex);
			}
			catch (Exception ex)
			{
				System.out.println(String.format("[VERBOSE][%s] %s", tag, message));
			}
		}
	}

	/**
	 * Only MissingFormatArgumentException escapes the logger, as a DRMAgentException with
	 * INVALID_STATE. Other format errors become error log entries.
	 */
	private static void logFormatError(String tag, Exception ex)
	{
		if (ex instanceof MissingFormatArgumentException)
		{
			throw new DRMAgentException("Missing format argument exception: " + ex.getMessage(), DRMError.INVALID_STATE, ex);
		}
		e(tag, "Logging format error: " + ex.getMessage(), ex);
	}

	/**
	 * @return true if error log is enabled, otherwise false.
	 */
	public static boolean isLoggableE()
	{
		// These checks reflect only the level. They ignore a dispatcher, which receives every
		// level.
		return mLogLevel != DRMLogLevel.NONE.ordinal();
	}

	/**
	 * @return <code>true</code> if error or warn messages should be logged, otherwise false.
	 */
	public static boolean isLoggableW()
	{
		return mLogLevel >= DRMLogLevel.WARNING.ordinal();
	}

	/**
	 * @return true if info messages should be logged, otherwise false.
	 */
	public static boolean isLoggableI()
	{
		return mLogLevel >= DRMLogLevel.INFO.ordinal();
	}

	/**
	 * @return true if error, warn, info, and debug messages are should be logged, otherwise false.
	 */
	public static boolean isLoggableD()
	{
		return mLogLevel == DRMLogLevel.DETAIL.ordinal();
	}

	/**
	 * @return <code>true</code> if error, warn, info, debug, and verbose messages are should be logged, otherwise false.
	 */
	public static boolean isLoggableV()
	{
		// Verbose and debug share the DETAIL level.
		return isLoggableD();
	}
}
