/*
 * Adapts NetworkModule.provideGson to a Dagger Factory. Each get() asks the module for a new Gson
 * and rejects null with NullPointerException; sharing happens only where DaggerAppComponent wraps
 * this in DoubleCheck.
 */
package com.solvodor.duview.di.module;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class GsonFactory implements Factory<Gson> {
  private final NetworkModule module;

  public GsonFactory(NetworkModule module) {
    this.module = module;
  }

  @Override
  public Gson get() {
    return Preconditions.checkNotNull(module.provideGson(), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static GsonFactory create(NetworkModule module) {
    return new GsonFactory(module);
  }
}
