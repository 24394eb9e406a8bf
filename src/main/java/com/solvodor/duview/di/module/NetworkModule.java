/*
 * Builds the networking stack in layers: the logging interceptor goes into the OkHttp client, the
 * client plus Gson go into Retrofit, that Retrofit can be re-based onto a second URL, and a
 * Retrofit produces the widget endpoint. Every method returns a new object per call;
 * DaggerAppComponent's DoubleCheck providers do the sharing.
 */
package com.solvodor.duview.di.module;

import com.solvodor.duview.app.widget.model.WhatsNewEndpointInterface;
import com.solvodor.duview.config.AppConfig;
import com.solvodor.duview.utils.AppInitializer;
import com.solvodor.duview.utils.CallbackHelper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.concurrent.TimeUnit;

public class NetworkModule {
    /**
     * Configures the http logging interceptor
     * @return HTTP Logger Interceptor
     */
    public HttpLoggingInterceptor provideLoggingInterceptor() {
        final HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.NONE); // Use BODY to see all http queries/body

        return interceptor;
    }

    /**
     * The OkHttp client.
     *
     * @return OkHttpClient
     */
    public OkHttpClient provideOkHttpClient(HttpLoggingInterceptor interceptor) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(30000L, TimeUnit.MILLISECONDS)
                .addInterceptor(interceptor);

        // Both helpers receive the builder before build(), so anything they set on it becomes part
        // of the returned client; calling build() earlier would leave their changes out.
        CallbackHelper.registerCallback(builder);

        AppInitializer.configure(builder);

        return builder.build();
    }

    public Gson provideGson() {
        return new GsonBuilder()
                .create();
    }

    public Retrofit provideRetrofit(OkHttpClient client, Gson gson) {
        // AppConfig's base URL is read when this runs, so the returned Retrofit keeps that value
        // even if the config changes later. Retrofit.Builder throws IllegalArgumentException if
        // the URL's path does not end in '/'.
        return new Retrofit.Builder()
                .baseUrl(AppConfig.getInstance().getBaseUrl())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(client)
                .build();
    }

    public Retrofit withApiHeaders(Retrofit retrofit) {
        // newBuilder() keeps this Retrofit's client, converter and call adapter; only the base URL
        // is replaced, with the value of getApiClient().
        return retrofit.newBuilder().baseUrl(AppConfig.getInstance().getApiClient()).build();
    }

    public WhatsNewEndpointInterface provideWhatsNewEndpoint(Retrofit retrofit) {
        return retrofit.create(WhatsNewEndpointInterface.class);
    }
}
