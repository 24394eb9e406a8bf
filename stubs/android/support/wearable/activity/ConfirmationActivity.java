// Stand-in for the Android wearable support library's
// android.support.wearable.activity.ConfirmationActivity (not served by any registry): a short
// confirmation screen that closes itself. It draws no animation; it shows a plain label for the type.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {
    public static final String EXTRA_ANIMATION_TYPE = "animation_type";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int OPEN_ON_PHONE_ANIMATION = 2;
    public static final int FAILURE_ANIMATION = 3;

    private static final long DURATION_MS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION);
        TextView label = new TextView(this);
        label.setGravity(Gravity.CENTER);
        label.setText(type == OPEN_ON_PHONE_ANIMATION ? "Open on phone" : type == FAILURE_ANIMATION ? "Failed" : "Done");
        setContentView(label);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DURATION_MS);
    }
}
