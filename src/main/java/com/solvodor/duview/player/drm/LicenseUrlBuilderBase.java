package com.solvodor.duview.player.drm;

/**
 * Base of the app's licence URL builders ({@link LicenseUrlBuilder} builds the licence server
 * address from the content's header, the account and the release).
 */
public class LicenseUrlBuilderBase {
}
