/*
 * Launches the app's launcher activity under Robolectric against a locally started backend and
 * lets its worker requests and main-thread work run for a while. It then prints every shown text
 * and draws the window into a bitmap saved as PNG. The backend address reaches the app through a
 * system property set before the launch, and the server is stopped in a finally block whatever
 * happens in between.
 */
package com.solvodor.duview;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvodor.duview.backend.BackendServer;
import com.solvodor.duview.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the app in Robolectric, at the activity the manifest marks MAIN/LAUNCHER,
 * against the backend stand-in on 127.0.0.1. Prints the visible texts and writes
 * target/app-start.png. Not a test; run with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Started with port 0; the address actually in use is read back through getBaseUrl.
        BackendServer backend = new BackendServer(0).start();
        System.setProperty(AppConfig.BACKEND_PROPERTY, backend.getBaseUrl());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // The activity class comes from the package's launch intent, so the run follows
            // whatever activity the manifest names.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // The requests run on worker threads in real time, the main looper in simulated time.
            for (int i = 0; i < 40; i++) {
                // 40 rounds of 50 ms real sleep plus 250 ms of main-looper time give about 2 s of
                // wall time to the workers and 10 s to posted delays.
                Thread.sleep(50);
                shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            }
            View root = activity.getWindow().getDecorView().getRootView();
            System.out.println("== " + launcher.getName());
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/app-start.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== window: " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }

    /**
     * Walks the tree depth-first in child order; isShown is false when the view or any ancestor is
     * not visible, so a hidden subtree is skipped whole, and a text view, including subclasses
     * such as buttons, prints only when its text is not empty.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
