/*
 * Builds the app's object graph by hand. initialize() wires each provider from the ones it depends
 * on, from the logging interceptor up through the OkHttp client, Gson, two Retrofit instances and
 * the widget endpoint. The inject methods then hand the resulting objects to static setter helpers
 * on each target. Every provider except the application factory is wrapped in DoubleCheck, which
 * builds its object on the first get() and returns that same instance afterwards.
 */
package com.solvodor.duview.di.component;

import com.solvodor.duview.app.MainApp;
import com.solvodor.duview.app.MainAppWiring;
import com.solvodor.duview.app.widget.WhatsNewEndpointInjector;
import com.solvodor.duview.app.widget.WhatsNewWidgetProvider;
import com.solvodor.duview.app.widget.model.WhatsNewEndpointInterface;
import com.solvodor.duview.di.module.ApplicationModule;
import com.solvodor.duview.di.module.ApplicationModuleProvideApplicationFactory;
import com.solvodor.duview.di.module.GsonFactory;
import com.solvodor.duview.di.module.LoggingInterceptorFactory;
import com.solvodor.duview.di.module.NetworkModule;
import com.solvodor.duview.di.module.OkHttpClientFactory;
import com.solvodor.duview.di.module.RetrofitFactory;
import com.solvodor.duview.di.module.RetrofitWithHeadersFactory;
import com.solvodor.duview.di.module.WhatsNewEndpointFactory;
import com.solvodor.duview.model.LoginState;
import com.solvodor.duview.ui.MvpFragment;
import com.solvodor.duview.ui.PresenterBinder;
import com.solvodor.duview.ui.vodcategories.CategoryViewModelFactory;
import com.solvodor.duview.ui.vodcategories.CategoriesViewModel;
import com.solvodor.duview.ui.vodcategories.VodCategoriesFragment;
import com.solvodor.duview.ui.vodcategories.ViewModelBinder;
import com.solvodor.duview.uirevamp.MainActivity;
import com.solvodor.duview.uirevamp.MainActivityHelper;
import com.solvodor.duview.utils.ActivityState;
import com.solvodor.duview.utils.OrientationTracker;
import com.solvodor.duview.utils.OrientationTrackerFactory;
import com.solvodor.duview.utils.PreferencesFactory;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerAppComponent implements AppComponent {
  private Provider<HttpLoggingInterceptor> loggingInterceptorProvider;

  private Provider<OkHttpClient> okHttpClientProvider;

  private ApplicationModuleProvideApplicationFactory applicationFactory;

  private Provider<ActivityState> preferencesProvider;

  private Provider<Gson> gsonProvider;

  private Provider<Retrofit> retrofitWithHeadersProvider;

  private Provider<Retrofit> retrofitProvider;

  private Provider<WhatsNewEndpointInterface> whatsNewEndpointProvider;

  private Provider<OrientationTracker> presenterProvider;

  private Provider<CategoriesViewModel> vodPresenterProvider;

  /**
   * Set during field initialization, before the constructor body runs initialize(). Wrapping
   * LoginState::new in DoubleCheck means the constructor runs on the first getLoginState() call
   * and every later call returns that same object.
   */
  private final Provider<LoginState> loginStateProvider = DoubleCheck.provider((Provider<LoginState>) LoginState::new);

  private DaggerAppComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters here: each create() call receives the provider field's value at that moment, so
   * a provider must be assigned before any line that passes it on. Otherwise the factory would
   * hold null and fail on its first get(). For example, retrofitProvider is set before
   * retrofitWithHeadersProvider even though the fields are declared the other way round.
   */
  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    this.loggingInterceptorProvider =
        DoubleCheck.provider(LoggingInterceptorFactory.create(builder.networkModule));
    this.okHttpClientProvider =
        DoubleCheck.provider(
            OkHttpClientFactory.create(builder.networkModule, loggingInterceptorProvider));
    // Not passed through DoubleCheck.provider. Every get() calls ApplicationModule.provideApplication
    // directly.
    this.applicationFactory =
        ApplicationModuleProvideApplicationFactory.create(builder.applicationModule);
    // preferencesProvider and presenterProvider both draw on the same uncached applicationFactory,
    // but each result is built once by its own DoubleCheck wrapper.
    this.preferencesProvider =
        DoubleCheck.provider(PreferencesFactory.create(applicationFactory));
    this.gsonProvider = DoubleCheck.provider(GsonFactory.create(builder.networkModule));
    this.retrofitProvider =
        DoubleCheck.provider(
            RetrofitFactory.create(builder.networkModule, okHttpClientProvider, gsonProvider));
    // Derived from the cached plain Retrofit rather than built separately, so it shares that
    // instance's OkHttp client and Gson converter; only the base URL differs.
    this.retrofitWithHeadersProvider =
        DoubleCheck.provider(
            RetrofitWithHeadersFactory.create(builder.networkModule, retrofitProvider));
    // The widget endpoint is created from the re-based Retrofit, so its calls resolve against the
    // getApiClient() URL, not the base URL.
    this.whatsNewEndpointProvider =
        DoubleCheck.provider(
            WhatsNewEndpointFactory.create(builder.networkModule, retrofitWithHeadersProvider));
    this.presenterProvider =
        DoubleCheck.provider(OrientationTrackerFactory.create(applicationFactory));
    this.vodPresenterProvider =
        DoubleCheck.provider(
            CategoryViewModelFactory.create(retrofitProvider, preferencesProvider));
  }

  @Override
  public void inject(MainApp application) {
    injectApp(application);
  }

  @Override
  public void inject(MainActivity activity) {
      injectActivity(activity);
  }

  @Override
  public void inject(WhatsNewWidgetProvider widgetProvider) {
    injectWidget(widgetProvider);
  }

  @Override
  public void inject(VodCategoriesFragment fragment){
      injectVodCategoriesFragment(fragment);
  }

  @Override
  public void inject(MvpFragment fragment){
      injectFragment(fragment);
  }

  @Override
  public ActivityState getPreferences() {
    return preferencesProvider.get();
  }

  @Override
  public LoginState getLoginState() {
    return loginStateProvider.get();
  }

  /**
   * Each helper calls get() at injection time, so the first injection of a target is what builds
   * that dependency chain; injecting the app builds the logging interceptor and the OkHttp client.
   */
  private MainApp injectApp (MainApp instance){
      MainAppWiring.setClient(instance, okHttpClientProvider.get());
      return instance;
  }

  private MainActivity injectActivity(MainActivity instance) {
      MainActivityHelper.setState(instance, preferencesProvider.get());
      return instance;
  }

  private WhatsNewWidgetProvider injectWidget(WhatsNewWidgetProvider instance) {
    WhatsNewEndpointInjector.injectEndpoint(instance, whatsNewEndpointProvider.get());
    return instance;
  }

  /**
   * Both fragment kinds receive the same cached OrientationTracker from presenterProvider, so
   * every injected fragment holds one shared object. Only VodCategoriesFragment also gets the
   * cached CategoriesViewModel.
   */
  private VodCategoriesFragment injectVodCategoriesFragment(VodCategoriesFragment instance){

      PresenterBinder.bindPresenter(instance, presenterProvider.get());
      ViewModelBinder.bindViewModel(instance, vodPresenterProvider.get());

      return instance;
  }

    private MvpFragment injectFragment(MvpFragment instance){

        PresenterBinder.bindPresenter(instance, presenterProvider.get());

        return instance;
    }

  public static final class Builder {
    private NetworkModule networkModule;

    private ApplicationModule applicationModule;

    private Builder() {}

    /**
     * networkModule has no setter here, so build() always supplies a new NetworkModule. A missing
     * applicationModule has no default and fails with IllegalStateException.
     */
    public AppComponent build() {
      if (networkModule == null) {
        this.networkModule = new NetworkModule();
      }
      if (applicationModule == null) {
        throw new IllegalStateException(ApplicationModule.class.getCanonicalName() + " must be set");
      }
      return new DaggerAppComponent(this);
    }

    /**
     * Preconditions.checkNotNull rejects null at once with a NullPointerException, so build() only
     * has to catch the case where this setter was never called.
     */
    public Builder applicationModule(ApplicationModule applicationModule) {
      this.applicationModule = Preconditions.checkNotNull(applicationModule);
      return this;
    }
  }
}
