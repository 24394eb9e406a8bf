/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.util;

import java.net.URI;

public final class UriUtil {
    private UriUtil() {
    }

    /** Resolves a reference such as "seg1.ts" or "/a/b" against a base URI. */
    public static String resolve(String baseUri, String referenceUri) {
        return URI.create(baseUri).resolve(referenceUri.replace(" ", "%20")).toString();
    }
}
