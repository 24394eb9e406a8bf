/*
 * Adapts NetworkModule.withApiHeaders to a Dagger Factory. get() takes the Retrofit from its
 * provider and returns a new Retrofit with a different base URL, rejecting null with
 * NullPointerException.
 */
package com.solvodor.duview.di.module;

import retrofit2.Retrofit;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes"
})
public final class RetrofitWithHeadersFactory implements Factory<Retrofit> {
  private final NetworkModule module;

  private final Provider<Retrofit> retrofitProvider;

  public RetrofitWithHeadersFactory(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    this.module = module;
    this.retrofitProvider = retrofitProvider;
  }

  // Depends on the plain Retrofit provider, so asking for this instance first still builds the
  // plain instance before it.
  @Override
  public Retrofit get() {
    return Preconditions.checkNotNull(module.withApiHeaders(retrofitProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RetrofitWithHeadersFactory create(NetworkModule module,
      Provider<Retrofit> retrofitProvider) {
    return new RetrofitWithHeadersFactory(module, retrofitProvider);
  }
}
