/*
 * Stores the given OkHttpClient in the application's rootComponent field.
 */
package com.solvodor.duview.app;

import okhttp3.OkHttpClient;

public final class MainAppWiring {
  public static void setClient(MainApp application, OkHttpClient client) {
    application.rootComponent = client;
  }
}
