/*
 * Stand-in for the desugar runtime's ThrowableExtension, which no registry serves.
 * Only the members the project calls; on a Java 17 runtime they hand on to Throwable itself.
 */
package com.google.devtools.build.android.desugar.runtime;

import java.io.PrintWriter;

public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }

    public static void printStackTrace(Throwable throwable, PrintWriter writer) {
        throwable.printStackTrace(writer);
    }
}
