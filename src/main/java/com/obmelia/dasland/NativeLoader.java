package com.obmelia.dasland;

/**
 * Loads the JNI library.
 *
 * Guarantees that the library is loaded only once.
 */
final class NativeLoader {
    /**
     * Only read and written inside the synchronized methods. Once true, loadNativeLibrary never
     * loads again.
     */
    private static boolean loaded = false;

    static synchronized void loadNativeLibrary() throws RuntimeException {
        if (!loaded) {
            try {
                System.loadLibrary("dasl-android");
                loaded = true;
            } catch (Error e) {
                // On failure the flag stays false, so a later call tries again.
                throw new RuntimeException("Could not load dasland native library");
            }
        }
    }

    /**
     * Sets the flag without loading anything. Later loadNativeLibrary calls then return without
     * calling System.loadLibrary.
     */
    static synchronized void markLoaded() {
        loaded = true;
    }
}
