package com.obmelia.drmagent.v2.internal.countly;

/**
 * Runtime exception for all Countly SDK problems.
 */
@SuppressWarnings("serial")
final class CountlyException extends RuntimeException {

  /**
   * Private, so every instance carries a message.
   */
  @SuppressWarnings("unused")
  private CountlyException() {
    // Do not allow.
  }

  public CountlyException(String message) {
    super(message);
  }
}
