/*
 * Wraps an AppMessage in a Runnable that dismisses it when run, so a Handler can post the
 * dismissal with a delay.
 */
package com.solvodor.duview.player;

import com.solvodor.duview.app.AppMessage;

final class DismissTask implements Runnable {
  private final AppMessage dialog;

  private DismissTask(AppMessage dialog) {
    this.dialog = dialog;
  }

  static Runnable create(AppMessage dialog) {
    return new DismissTask(dialog);
  }

  @Override
  public void run() {
    dialog.dismiss();
  }
}
