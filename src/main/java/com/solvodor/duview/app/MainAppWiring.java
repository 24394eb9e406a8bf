package com.solvodor.duview.app;

import e.x;

public final class MainAppWiring {
  /**
   * Stores the given client as the application's rootComponent.
   */
  public static void setClient(MainApp application, x client) {
    application.rootComponent = client;
  }
}
