package com.obmelia.drmagent.v2.internal.util;

import android.os.Looper;

/**
 * Class that provides verification methods
 */
public final class Preconditions {

    /**
     * Switches the Preconditions checks on or off
     */
    static boolean enabled = true;

    /**
     * Checks that the specified expression evaluates to true
     *
     * @param expression the expression to evaluate
     * @throws IllegalArgumentException if the expression evaluates to false
     */
    public static void checkArgument(boolean expression) {
        // enabled is package-private and not final, so code in this package can switch it off;
        // then none of these checks ever throw.
        if (enabled && !expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Throws an exception if the current thread is the main application thread
     */
    public static void checkNotOnMainThread() {
        // Compares loopers by identity, so threads without a Looper get null here and pass the
        // check.
        if (enabled && Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("In applications main thread");
        }
    }

    /**
     * Throws an exception if the state the expression tests does not hold
     */
    public static void check(boolean expression) {
        if (enabled && !expression) {
            throw new IllegalStateException();
        }
    }
}
