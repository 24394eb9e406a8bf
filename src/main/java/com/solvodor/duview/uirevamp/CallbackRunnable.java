/*
 * Wraps an AppMessage in a Runnable whose run dismisses that message, for any API that takes a
 * Runnable.
 */
package com.solvodor.duview.uirevamp;

import com.solvodor.duview.app.AppMessage;

final class CallbackRunnable implements Runnable {

    private final AppMessage target;

    private CallbackRunnable(AppMessage target) {
        this.target = target;
    }

    static Runnable wrap(AppMessage dialog) {
        return new CallbackRunnable(dialog);
    }

    @Override
    public void run() {
        target.dismiss();
    }
}
