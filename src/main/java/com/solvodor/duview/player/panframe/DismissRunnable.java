/*
 * Wraps an AppMessage in a Runnable whose run dismisses it, so the dismissal can be handed to a
 * Handler. Instances come only from create.
 */
package com.solvodor.duview.player.panframe;

import com.solvodor.duview.app.AppMessage;

final class DismissRunnable implements Runnable {
    private final AppMessage dialog;

    private DismissRunnable(AppMessage dialog) {
        this.dialog = dialog;
    }

    static Runnable create(AppMessage dialog) {
        return new DismissRunnable(dialog);
    }

    @Override
    public void run() {
        this.dialog.dismiss();
    }
}
