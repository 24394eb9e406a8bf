/*
 * Dagger factory that builds a new CategoriesViewModel on each get call, resolving the Retrofit
 * and ActivityState providers only at that moment.
 */
package com.solvodor.duview.ui.vodcategories;

import com.solvodor.duview.utils.ActivityState;

import dagger.internal.Factory;

import javax.inject.Provider;

import retrofit2.Retrofit;

public final class CategoryViewModelFactory implements Factory<CategoriesViewModel> {
  private final Provider<Retrofit> retrofitProvider;
  private final Provider<ActivityState> settingsProvider;

  public CategoryViewModelFactory(
      Provider<Retrofit> retrofitProvider,
      Provider<ActivityState> settingsProvider) {
    this.retrofitProvider = retrofitProvider;
    this.settingsProvider = settingsProvider;
  }

  @Override
  public CategoriesViewModel get() {
    // Each call constructs a fresh view model, which registers its own state listener.
    return new CategoriesViewModel(retrofitProvider.get(), settingsProvider.get());
  }

  public static CategoryViewModelFactory create(
      Provider<Retrofit> retrofitProvider,
      Provider<ActivityState> settingsProvider) {
    return new CategoryViewModelFactory(retrofitProvider, settingsProvider);
  }
}
