/*
 * Loads typefaces from the app's assets by file name and keeps each one in a static Hashtable, so
 * later requests reuse the same Typeface.
 */
package com.solvodor.duview.app;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class FontCache {

    private static Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface getTypeface(String fontname, Context context) {
        Typeface tf = cache.get(fontname);
        if (tf == null) {
            try {
                tf = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontname);
            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(new Exception("can not find " + fontname));
                // Failure returns null and caches nothing, so the next call retries the load.
                return null;
            }
            cache.put(fontname, tf);
        }
        return tf;
    }
}
