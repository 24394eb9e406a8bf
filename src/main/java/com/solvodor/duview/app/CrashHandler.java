/*
 * Handles uncaught exceptions for the whole process. It builds a report with the stack trace plus
 * device and firmware details, logs it, and writes it through MainApp. It then finishes every
 * activity in MainFragmentActivity.activeActivities. Up to the fifth crash it relaunches
 * MainActivity with the report and the new count; after that it shows a toast from a helper thread
 * and waits for it. Both paths end by killing the process.
 */
package com.solvodor.duview.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.utils.DebugLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String logTag = CrashHandler.class.getSimpleName();
    private final Activity activity;
    /**
     * This intent extra key is shared with BaseActivity, which reads the count back on the next
     * launch.
     */
    protected static String crashCountKey = "CRASH_ERROR_NO_INTENT_TITLE";
    private final String lineSeparator = System.getProperty("line.separator");
    /**
     * The count is static and set by each constructor, so the most recently installed handler's
     * value is the one incremented.
     */
    private static int crashCount=0;
    public CrashHandler(Activity activity, int crashNo) {
        this.activity = activity;
        crashCount = crashNo;
        DebugLog.logDebug(logTag,"number of crashes: "+crashCount);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(exception);
        final StringWriter writer = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(writer);
        com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(exception,printWriter);

        StringBuilder crashData = new StringBuilder();
        crashData.append("************ CAUSE OF ERROR ************").append(lineSeparator).append(lineSeparator);
        crashData.append(writer.toString());
        crashData.append("************ DEVICE INFORMATION ***********").append(lineSeparator);
        crashData.append("Brand: ").append(Build.BRAND).append(lineSeparator);
        crashData.append("Device: ").append(Build.DEVICE).append(lineSeparator);
        crashData.append("Model: ").append(Build.MODEL).append(lineSeparator);
        crashData.append("Id: ").append(Build.ID).append(lineSeparator);
        crashData.append("Product: ").append(Build.PRODUCT).append(lineSeparator);
        crashData.append("************ FIRMWARE ************").append(lineSeparator);
        crashData.append("SDK: ").append(Build.VERSION.SDK_INT).append(lineSeparator);
        crashData.append("Release: ").append(Build.VERSION.RELEASE).append(lineSeparator);
        crashData.append("Incremental: ").append(Build.VERSION.INCREMENTAL).append(lineSeparator);
        DebugLog.logDebug(logTag, "CRASH intercepted");
        DebugLog.logError(logTag, "CRASH data: " + crashData);
        MainApp.getInstance().writeLog(crashData.toString());

        for (Activity activity : MainFragmentActivity.activeActivities) {
            activity.finish();
        }

        // A first crash after a normal launch goes from 0 to 1 and relaunches. A sixth in a row
        // goes from 5 to 6 and takes the toast path.
        crashCount++;
        // Restart the app after a crash, up to five times in a row
        if (crashCount<=5) {
            DebugLog.logDebug(logTag,"crash number :"+crashCount);
            Intent intent=new Intent(activity,MainActivity.class);
            // The relaunched MainActivity receives the full report under "error" and the new count
            // under the shared key.
            intent.putExtra("error",crashData.toString());
            intent.putExtra(crashCountKey, crashCount);


            activity.startActivity(intent);
        }else
        {
            // The toast is shown on a new thread that prepares its own Looper, since Toast needs a
            // looper on the thread that shows it.
            new Thread() {
                @Override
                public void run() {
                    Looper.prepare();
                    Toast.makeText(MainApp.getAppContext(),"Unfortunately Streambox has encountered an error and could not recover from it. If the problem persists please contact Streambox suport. We are sory for the inconvenience.",Toast.LENGTH_LONG).show();
                    Looper.loop();
                }
            }.start();
            try {
                // Toast.LENGTH_LONG is shown for 3.5 seconds.
                Thread.sleep(3500);
            } catch (InterruptedException ignored) {
            }
        }
        // Both paths end here, and System.exit follows in case killProcess returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
