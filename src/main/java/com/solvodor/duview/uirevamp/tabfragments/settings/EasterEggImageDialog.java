/*
 * Shows a borderless image dialog just above the tab bar that closes itself after a short timer or
 * when the image is tapped. A Handler on the main looper reposts tickRunnable every TICK_MS,
 * adding to elapsedMillis until it reaches AUTO_DISMISS_MS. onPause stops the chain and
 * onViewCreated and onResume restart it, while the count survives recreation through the saved
 * bundle.
 */
package com.solvodor.duview.uirevamp.tabfragments.settings;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.solvodor.duview.R;

import java.util.concurrent.TimeUnit;

public class EasterEggImageDialog extends DialogFragment {

    private static final long AUTO_DISMISS_MS = TimeUnit.SECONDS.toMillis(2);
    private static final long TICK_MS = TimeUnit.MILLISECONDS.toMillis(500);
    private Unbinder unbinder;

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts only ticks that have actually run, so paused time doesn't advance it. Starting from
     * 0, the runs at 500, 1000, 1500 and 2000 ms raise it to 2000, and the run at about 2500 ms
     * dismisses.
     */
    private long elapsedMillis = 0;
    // Dismisses the dialog once the elapsed time reaches AUTO_DISMISS_MS, otherwise ticks again
    private Runnable tickRunnable = () -> {
        if(elapsedMillis >= AUTO_DISMISS_MS) {
            dismiss();
        }
        else {
            elapsedMillis += TICK_MS;
            scheduleTick();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back and outside taps can't cancel the dialog. It ends only through close() or the
        // timer.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // A restored dialog continues its count. If the key is missing the default is
            // AUTO_DISMISS_MS, so the first tick dismisses the dialog.
            elapsedMillis = savedInstanceState.getLong("KEY_DISMISS_TIMER_ELAPSED", AUTO_DISMISS_MS);
        }
        View view = inflater.inflate(R.layout.easter_egg, null, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        scheduleTick();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        assert window != null;
        // requestFeature must be called before the dialog gets its content, which is why it is
        // done while the dialog is being created.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawableResource(R.color.transparent);
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        WindowManager.LayoutParams windowAttributes = window.getAttributes();
        Resources r = getResources();
        int tabBarHeight = r.getDimensionPixelSize(R.dimen.main_tab_height);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, r.getDisplayMetrics());

        // With bottom gravity, y is the offset up from the bottom edge: the tab bar height plus 15
        // dp. For example, 56 px plus 30 px at density 2.0 gives 86 px.
        windowAttributes.y = tabBarHeight + margin;
        window.setAttributes(windowAttributes);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // removeCallbacks drops every pending post of tickRunnable and ends the chain. onResume() starts
        // it again, and elapsedMillis keeps its count.
        handler.removeCallbacks(tickRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleTick();
    }

    @OnClick
    public void close() {
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the chain so no pending tick calls dismiss() after the view is gone, then releases
        // the click binding made in onCreateView.
        handler.removeCallbacks(tickRunnable);
        unbinder.unbind();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("KEY_DISMISS_TIMER_ELAPSED", elapsedMillis);
    }

    private void scheduleTick() {
        // Removing first keeps at most one tick pending, so the calls from onViewCreated and
        // onResume don't start two chains that would count twice as fast.
        handler.removeCallbacks(tickRunnable);
        handler.postDelayed(tickRunnable, TICK_MS);
    }
}
