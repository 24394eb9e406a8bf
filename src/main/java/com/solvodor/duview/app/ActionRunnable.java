/*
 * Wraps an AppMessage in a Runnable whose run dismisses that message, so dismissal can be posted
 * or scheduled.
 */
package com.solvodor.duview.app;

final class ActionRunnable implements Runnable {
  private final AppMessage message;

  private ActionRunnable(AppMessage message) {
    this.message = message;
  }

  static Runnable create(AppMessage message) {
    return new ActionRunnable(message);
  }

  @Override
  public void run() {
    message.dismiss();
  }
}
