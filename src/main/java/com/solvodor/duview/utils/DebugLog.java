package com.solvodor.duview.utils;

import android.util.Log;

import com.solvodor.duview.model.ChannelSchedule;
import com.solvodor.duview.task.BaseRequestTask;
import com.solvodor.duview.task.DefaultRequestTask;
import com.solvodor.duview.task.GetRequestTask;
import com.solvodor.duview.task.HttpRequestTask;
import com.solvodor.duview.task.ImageCacheTask;
import com.solvodor.duview.ui.common.HorizontalCellList;
import com.solvodor.duview.ui.common.MvpHorizontalListView;
import com.solvodor.duview.ui.common.MvpVerticalListView;
import com.solvodor.duview.ui.common.MvpViewPager;
import com.solvodor.duview.ui.common.PagedPagerAdapter;
import com.solvodor.duview.ui.common.PlayerViewPagerFragment;

/**
 * Static logging switches plus thin wrappers over android.util.Log. Each wrapper puts the calling
 * thread id in front of the message, e.g. "[42] message".
 */
public class DebugLog {
    /**
     * Other classes copy this flag once, when they are loaded (ParentalPinDialog.debugEnabled
     * does), so changing it later does not reach those copies.
     */
    public static boolean debugLogging = true;
    public static boolean strictMode = true;
    public static boolean featureFlags = false;
    public static boolean traceEnabled = false;
    public static boolean devMode = false;

    /**
     * Overwrites the logging switches of other classes. Each group runs only while its gate flag
     * is true, so with both gates false nothing changes. Some switches are set to true, not false.
     */
    public static void resetFlags(){
        if (debugLogging) {
            DefaultRequestTask.debugEnabled = false;
            GetRequestTask.debug = false;
            BaseRequestTask.debug = true;
            HttpRequestTask.debug = true;
            ImageCacheTask.DEBUG = false;
            PagedPagerAdapter.debug2 = false;
            PlayerViewPagerFragment.debugLog = false;
        }
        if(strictMode){
            ChannelSchedule.debug = false;
            MvpViewPager.traceLogging = false ;
            MvpVerticalListView.traceLogging = false ;
            MvpHorizontalListView.traceLogging = false ;
            HorizontalCellList.verboseLogging = true ;
        }
    }

    /**
     * This always logs and ignores debugLogging. Example output: "[7] ::onCreateView\t " followed
     * by object's toString.
     */
    public static void logDebugValue(String tag, Object object, String value){
        String prefix = "["+Thread.currentThread().getId()+"] ";
        Log.d(tag, prefix + "::"+value+"\t " + object);
    }

    public static void logDebug(String tag, String message){
        // Only logDebug checks debugLogging. The error, warning and info wrappers always log.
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
