/*
 * Sets the provider's package-visible endpoint field directly, bypassing the app component's
 * injection.
 */
package com.solvodor.duview.app.widget;

import com.solvodor.duview.app.widget.model.WhatsNewEndpointInterface;

public final class WhatsNewEndpointInjector {
	public static void injectEndpoint(WhatsNewWidgetProvider provider, WhatsNewEndpointInterface endpoint) {
		provider.endpoint = endpoint;
	}
}
