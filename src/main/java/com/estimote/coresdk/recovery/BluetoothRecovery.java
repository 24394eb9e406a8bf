/*
 * Ends a Bluetooth recovery run by unregistering its broadcast receiver and cancelling pending
 * handler work.
 */
package com.estimote.coresdk.recovery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;

import com.estimote.coresdk.common.logging.Logger;

public class BluetoothRecovery {
  private BroadcastReceiver receiver;
  private Context          context;
  private boolean          recovering;
  private Handler handler;
  private boolean receiverRegistered;

  public void stop() {
    if (recovering) {
      Logger.info("Stopping BT recovery");
      unregisterReceiver();
      // A null token removes every pending callback and message on the handler.
      handler.removeCallbacksAndMessages(null);
      recovering = false;
    }
  }

  private void unregisterReceiver() {
    try {
      // The flag prevents a second unregister, and the IllegalArgumentException Android throws for
      // an unregistered receiver is ignored.
      if (receiverRegistered) {
        context.unregisterReceiver(receiver);
        receiverRegistered = false;
      }
    } catch (IllegalArgumentException ignored) {
    }
  }
}
