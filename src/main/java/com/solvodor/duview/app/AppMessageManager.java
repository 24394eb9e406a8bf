/*
 * One manager per activity is kept, and every view change runs on the main thread through its
 * handler, so add and remove may be called from any thread and take effect in the order they were
 * posted. A message with a duration of zero or more posts its own removal once shown.
 */
package com.solvodor.duview.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import java.util.WeakHashMap;

/**
 * Shows the {@link AppMessage}s of one activity over its content, at the top, each as it is added
 * (a later one over an earlier one); each stays for its duration (a negative duration stays until
 * it is dismissed).
 */
public class AppMessageManager {

    /**
     * Weak keys let an activity that is gone be collected together with its manager.
     */
    private static final WeakHashMap<Activity, AppMessageManager> managers = new WeakHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized AppMessageManager obtain(Activity activity) {
        AppMessageManager manager = managers.get(activity);
        if (manager == null) {
            manager = new AppMessageManager();
            managers.put(activity, manager);
        }
        return manager;
    }

    public void add(AppMessage message) {
        handler.post(() -> {
            // A message already showing is not added a second time, and nothing is added to a
            // finishing activity.
            if (message.isShowing() || message.getActivity().isFinishing()) {
                return;
            }
            ViewGroup content = message.getActivity().findViewById(android.R.id.content);
            content.addView(message.getView(), message.getLayoutParams());
            if (message.inAnimation != null) {
                message.getView().startAnimation(message.inAnimation);
            }
            if (message.getDuration() >= 0) {
                handler.postDelayed(() -> remove(message), message.getDuration());
            }
        });
    }

    public void remove(AppMessage message) {
        handler.post(() -> {
            if (!message.isShowing()) {
                return;
            }
            // Checked again when it runs, because with an out animation the detach comes later and
            // the message may be gone by then.
            Runnable detach = () -> {
                if (!message.isShowing()) {
                    return;
                }
                ((ViewGroup) message.getView().getParent()).removeView(message.getView());
            };
            if (message.outAnimation != null) {
                message.getView().startAnimation(message.outAnimation);
                handler.postDelayed(detach, message.outAnimation.getDuration());
            } else {
                detach.run();
            }
        });
    }
}
