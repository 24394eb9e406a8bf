/*
 * Adapts ApplicationModule.provideApplication to a Dagger Factory. Every get() calls the module
 * again with no caching, and a null result throws NullPointerException with the given message.
 */
package com.solvodor.duview.di.module;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class ApplicationModuleProvideApplicationFactory implements Factory<Application> {
  private final ApplicationModule module;

  public ApplicationModuleProvideApplicationFactory(ApplicationModule module) {
    this.module = module;
  }

  @Override
  public Application get() {
    return Preconditions.checkNotNull(module.provideApplication(), "Cannot return null from a non-@Nullable @Provides method");
  }

  // Same as calling the constructor; DaggerAppComponent uses this form.
  public static ApplicationModuleProvideApplicationFactory create(ApplicationModule module) {
    return new ApplicationModuleProvideApplicationFactory(module);
  }
}
