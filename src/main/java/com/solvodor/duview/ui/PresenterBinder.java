/*
 * Sets an MvpFragment's protected presenter field from code in the same package.
 */
package com.solvodor.duview.ui;

import com.solvodor.duview.utils.OrientationTracker;

public final class PresenterBinder {
    public static void bindPresenter(
            MvpFragment fragment,
            OrientationTracker presenter) {
        fragment.presenter     =    presenter;
    }
}
