/*
 * Shares a video's title by SMS, WhatsApp or Messenger, starting each from MainApp's application
 * context. Call the matching is...Available check before a shareBy call, since startActivity
 * throws ActivityNotFoundException when no app takes the intent.
 */
package com.solvodor.duview.ui.common.social;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.model.ProgramInfo;
import com.solvodor.duview.model.Video;

/**
 * The other networks of the share dialog (SMS, WhatsApp, Messenger): each is offered when the
 * device can take it, and gets the item's title (and the programme's, when one is shared) as text.
 */
public enum ShareNetworks {

    INSTANCE;

    private static final String WHATSAPP = "com.whatsapp";
    private static final String MESSENGER = "com.facebook.orca";

    public boolean isSmsAvailable() {
        // Asks whether any installed app would take an empty SMS draft.
        return smsIntent("").resolveActivity(context().getPackageManager()) != null;
    }

    public boolean isWhatsAppAvailable() {
        return isInstalled(WHATSAPP);
    }

    public boolean isMessengerAvailable() {
        return isInstalled(MESSENGER);
    }

    public void shareBySms(Video item, ProgramInfo program) {
        start(smsIntent(text(item, program)));
    }

    public void shareByWhatsApp(Video item, ProgramInfo program) {
        start(sendIntent(WHATSAPP, text(item, program)));
    }

    public void shareByMessenger(Video item, ProgramInfo program) {
        start(sendIntent(MESSENGER, text(item, program)));
    }

    private static Context context() {
        return MainApp.getAppContext();
    }

    private static boolean isInstalled(String packageName) {
        try {
            // Throws NameNotFoundException when the package is absent; that is the only way this
            // check returns false.
            context().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static Intent smsIntent(String text) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", text);
    }

    private static Intent sendIntent(String packageName, String text) {
        // setPackage limits the send to that one app instead of offering a chooser.
        return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(packageName).putExtra(Intent.EXTRA_TEXT, text);
    }

    private static void start(Intent intent) {
        // The application context is not an activity, so the new-task flag is needed to start an
        // activity from it.
        context().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static String text(Video item, ProgramInfo program) {
        String text = item != null ? item.getTitle() : "";
        // With programme "News" and item "Clip" this gives "News - Clip"; with no item it gives
        // "News - ".
        return program != null ? program.getTitle() + " - " + text : text;
    }
}
