/*
 * Adapts NetworkModule.provideWhatsNewEndpoint to a Dagger Factory. get() takes a Retrofit from
 * its provider and returns Retrofit's implementation of WhatsNewEndpointInterface, throwing
 * NullPointerException on null.
 */
package com.solvodor.duview.di.module;

import com.solvodor.duview.app.widget.model.WhatsNewEndpointInterface;

import retrofit2.Retrofit;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class WhatsNewEndpointFactory implements Factory<WhatsNewEndpointInterface> {
  private final NetworkModule module;

  // In DaggerAppComponent this is the re-based provider, so endpoint calls go to the
  // getApiClient() URL; the factory itself accepts any Retrofit provider.
  private final Provider<Retrofit> retrofitProvider;

  public WhatsNewEndpointFactory(NetworkModule module, Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public WhatsNewEndpointInterface get() {
    return Preconditions.checkNotNull(module.provideWhatsNewEndpoint(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static WhatsNewEndpointFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new WhatsNewEndpointFactory(module, retrofitProvider);
  }
}
