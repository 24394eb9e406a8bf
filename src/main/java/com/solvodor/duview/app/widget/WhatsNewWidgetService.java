/*
 * Hands the widget list a row factory built on the application context and the service's incoming
 * intent.
 */
package com.solvodor.duview.app.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WhatsNewWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WhatsNewWidgetViewFactory(this.getApplicationContext(), intent);
	}
}
