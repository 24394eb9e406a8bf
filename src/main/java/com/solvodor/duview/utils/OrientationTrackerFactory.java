/*
 * Supplies OrientationTracker instances to injection code. It reads the Application from the
 * provider each time it builds one.
 */
package com.solvodor.duview.utils;

import android.app.Application;

/**
 * Every call to get() or createTracker() builds a new OrientationTracker, and nothing is cached.
 */
public final class OrientationTrackerFactory implements dagger.internal.Factory<OrientationTracker> {

    private final javax.inject.Provider<Application> applicationProvider;

    public OrientationTrackerFactory(javax.inject.Provider<Application> applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    @Override
    public OrientationTracker get() {
        return createTracker();
    }

    public OrientationTracker createTracker() {
        // The provider is asked on each call. The tracker comes back not enabled, and as an
        // OrientationEventListener it gets no readings until enable() is called on it.
        return new OrientationTracker(applicationProvider.get());
    }

    public static OrientationTrackerFactory create(javax.inject.Provider<Application> applicationProvider) {
        return new OrientationTrackerFactory(applicationProvider);
    }
}
