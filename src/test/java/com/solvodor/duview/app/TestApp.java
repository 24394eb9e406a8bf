package com.solvodor.duview.app;

import android.content.pm.PackageManager;
import android.provider.Settings;

import com.bumptech.glide.request.target.ViewTarget;

import org.robolectric.Shadows;

import java.lang.reflect.Field;

/**
 * The application of the Robolectric tests: MainApp, started once per test. Robolectric keeps a library's
 * static state from one test's application to the next, while MainApp sets Glide's view tag id once per
 * process, so that id is cleared first. A device always has an Android id (the DRM agent ties its store to
 * it), which Robolectric's settings lack; it also has the gyroscope the 360 player asks for.
 */
public class TestApp extends MainApp {

    @Override
    public void onCreate() {
        try {
            for (String name : new String[] {"tagId", "isTagUsedAtLeastOnce"}) {
                Field field = ViewTarget.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? Boolean.FALSE : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f1d2c3b4a697887");
        Shadows.shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE, true);
        super.onCreate();
    }
}
