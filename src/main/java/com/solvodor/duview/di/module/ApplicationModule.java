/*
 * Holds the Application given at construction and returns it; since only an Application can be
 * stored, the cast back never fails.
 */
package com.solvodor.duview.di.module;

import android.app.Application;
import android.content.Context;

public class ApplicationModule {
    private final Context application;

    public ApplicationModule(Application application) {
        this.application = application;
    }

    public Application provideApplication() {
        return (Application) application;
    }
}
