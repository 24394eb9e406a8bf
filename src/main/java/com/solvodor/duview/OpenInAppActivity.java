package com.solvodor.duview;

import android.support.wearable.activity.ConfirmationActivity;

/**
 * A ConfirmationActivity subclass with no added behaviour.
 *
 */
public class OpenInAppActivity extends ConfirmationActivity {

}
