/*
 * Static logging helpers that put the calling thread's id in front of each message, plus public
 * switches that other code reads and sets. resetFlags writes fixed debug values into other
 * classes: directly for the task classes, and through setFlag by reflection for classes named by
 * string. Of the logging methods, only the two-argument logDebug checks debugLogging; the others
 * log whatever the switches hold. The switches are mutable statics, so what resetFlags does
 * depends on their values when it is called.
 */
package com.solvodor.duview.utils;

import android.util.Log;

import com.solvodor.duview.task.BaseRequestTask;
import com.solvodor.duview.task.DefaultRequestTask;
import com.solvodor.duview.task.GetRequestTask;
import com.solvodor.duview.task.HttpRequestTask;
import com.solvodor.duview.task.ImageCacheTask;

public class DebugLog {
    /**
     * Gates the first block of resetFlags and the two-argument logDebug. ParentalPinDialog copies
     * this value once when its class loads, so later changes don't reach it.
     */
    public static boolean debugLogging = true;
    /**
     * Gates the second block of resetFlags, which sets the model and list-view trace switches.
     */
    public static boolean strictMode = true;
    public static boolean featureFlags = false;
    public static boolean traceEnabled = false;
    public static boolean devMode = false;

    /**
     * Each block writes fixed values, some true and some false. The values are not derived from
     * the switches, so with both switches false nothing is changed.
     */
    public static void resetFlags(){
        if (debugLogging) {
            DefaultRequestTask.debugEnabled = false;
            GetRequestTask.debug = false;
            BaseRequestTask.debug = true;
            HttpRequestTask.debug = true;
            ImageCacheTask.DEBUG = false;
            // Class names given to setFlag are relative to the com.solvodor.duview package. For
            // example, this resolves to com.solvodor.duview.ui.common.PagedPagerAdapter.
            setFlag("ui.common.PagedPagerAdapter", "debug2", false);
            setFlag("ui.common.PlayerViewPagerFragment", "debugLog", false);
        }
        if(strictMode){
            setFlag("model.ChannelSchedule", "debug", false);
            setFlag("ui.common.MvpViewPager", "traceLogging", false);
            setFlag("ui.common.MvpVerticalListView", "traceLogging", false);
            setFlag("ui.common.MvpHorizontalListView", "traceLogging", false);
            setFlag("ui.common.HorizontalCellList", "verboseLogging", true);
        }
    }

    /**
     * Sets a logging switch of a class that needs the app's screens and start-up; it is reached
     * by name so that these utilities load without them. A class that is not there is skipped.
     */
    private static void setFlag(String className, String field, boolean value) {
        try {
            // getField finds only public fields, including inherited ones, and setBoolean with a
            // null target writes a static field. A class or field that can't be found or loaded
            // ends in the catch below and is logged as a warning instead of being thrown.
            Class.forName("com.solvodor.duview." + className).getField(field).setBoolean(null, value);
        } catch (ReflectiveOperationException | LinkageError e) {
            logWarning("DebugLog", "resetFlags: " + className + "." + field + " not set: " + e);
        }
    }

    public static void logDebugValue(String tag, Object object, String value){
        // This is not gated by debugLogging. For example, on thread 2 it logs "[2] ::onCreateView"
        // followed by a tab and the object's toString().
        String prefix = "["+Thread.currentThread().getId()+"] ";
        Log.d(tag, prefix + "::"+value+"\t " + object);
    }

    /** logDebugValue, under the name some screens call it by. */
    public static void logDebug(String tag, Object object, String value){
        logDebugValue(tag, object, value);
    }

    /**
     * Only this overload checks debugLogging, so the three-argument logDebug still logs when the
     * switch is off.
     */
    public static void logDebug(String tag, String message){
        if (debugLogging) {
            String prefix = "["+Thread.currentThread().getId()+"] ";
            Log.d(tag, prefix + message);
        }
    }

    public static void logError(String tag, String message) {
        String prefix = "["+Thread.currentThread().getId()+"] ";
        Log.e(tag, prefix + message);
    }

    public static void logErrorWithException(String tag, String message, Exception exception) {
        String prefix = "["+Thread.currentThread().getId()+"] ";
        // The Throwable overload of Log.e adds the exception's stack trace to the log entry.
        Log.e(tag, prefix + message, exception);
    }

    public static void logWarning(String tag, String message) {
        String prefix = "["+Thread.currentThread().getId()+"] ";
        Log.w(tag, prefix + message);
    }

    public static void logWarningWithThrowable(String tag, String message, Throwable throwable) {
        String prefix = "["+Thread.currentThread().getId()+"] ";
        Log.w(tag, prefix + message, throwable);
    }


    public static void logInfo(String tag, String message) {
        String prefix = "["+Thread.currentThread().getId()+"] ";
        Log.i(tag, prefix + message);
    }
}
