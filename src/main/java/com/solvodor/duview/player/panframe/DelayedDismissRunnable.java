/*
 * Wraps an AppMessage in a Runnable whose run dismisses it, so a Handler can dismiss the message
 * later. Instances come only from create.
 */
package com.solvodor.duview.player.panframe;

import com.solvodor.duview.app.AppMessage;

final class DelayedDismissRunnable implements Runnable {

    private final AppMessage dialog;
    private DelayedDismissRunnable(AppMessage dialog) {
        this.dialog = dialog;
    }

    static Runnable create(AppMessage dialog) {
        return new DelayedDismissRunnable(dialog);
    }

    @Override
    public void run() {
        this.dialog.dismiss();
    }

}
