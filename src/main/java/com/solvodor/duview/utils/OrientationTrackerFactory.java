package com.solvodor.duview.utils;

import android.app.Application;

/**
 * Every call to b() or createTracker() builds a new OrientationTracker, and nothing is cached.
 */
public final class OrientationTrackerFactory implements b.a.b_2<OrientationTracker> {

    private final javax.a.a_2<Application> applicationProvider;

    public OrientationTrackerFactory(javax.a.a_2<Application> applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    @Override
    public OrientationTracker b() {
        return createTracker();
    }

    public OrientationTracker createTracker() {
        // The Application is fetched from the provider at creation time, not when the factory is
        // constructed.
        return new OrientationTracker(applicationProvider.b());
    }

    public static OrientationTrackerFactory create(javax.a.a_2<Application> applicationProvider) {
        return new OrientationTrackerFactory(applicationProvider);
    }
}
