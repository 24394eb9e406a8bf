/*
 * Gives the dependency graph a new ActivityState on each get, built from the application the
 * provider returns; create wraps a provider in a factory.
 */
package com.solvodor.duview.utils;

import android.app.Application;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds the app's ActivityState for the dependency graph.
 */
public final class PreferencesFactory implements Factory<ActivityState> {
    private final Provider<Application> applicationProvider;

    public PreferencesFactory(Provider<Application> applicationProvider) {
        this.applicationProvider = applicationProvider;
    }

    @Override
    public ActivityState get() {
        return new ActivityState(applicationProvider.get());
    }

    public static PreferencesFactory create(Provider<Application> applicationProvider) {
        return new PreferencesFactory(applicationProvider);
    }
}
