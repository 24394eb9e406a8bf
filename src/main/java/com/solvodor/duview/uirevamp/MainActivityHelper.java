package com.solvodor.duview.uirevamp;

import com.solvodor.duview.utils.ActivityState;

/**
 * Sets the package-private state field of {@link MainActivity} from outside the package.
 */
public final class MainActivityHelper {

    /**
     * activity must be non-null; this writes its networkMonitor field directly.
     */
    public static void setState(MainActivity activity, ActivityState state) {
        activity.networkMonitor = state;
    }
}
