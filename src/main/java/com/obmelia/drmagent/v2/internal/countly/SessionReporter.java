package com.obmelia.drmagent.v2.internal.countly;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.http.HttpDataRetriever;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Session data encoding and transmission.
 */
final class SessionReporter {

  /**
   * Report a session.
   *
   * @param deviceId  the device id
   * @param serverUrl the server url
   * @param appKey    the application key
   * @param event     the event to report
   * @return true if the server reported success
   */
  static boolean sendSessionEvent(String deviceId, String serverUrl, String appKey, Event event) throws IOException {
    // The begin-session request carries a list of events, so a single event is wrapped in a
    // one-element list.
    final List<Event> session = new ArrayList<Event>();
    session.add(event);
    return sendSessionEvents(deviceId, serverUrl, appKey, session);
  }

  /**
   * Begins a session carrying the given events and, on success, ends it.
   *
   * @param deviceId  the device id
   * @param serverUrl the server url
   * @param appKey    the application key
   * @param events    the list of events to report
   * @return true if the server reported success for the begin session call
   * @throws IOException if the begin session call fails
   */
  private static synchronized boolean sendSessionEvents(String deviceId,
                                                        String serverUrl,
                                                        String appKey,
                                                        List<Event> events) throws IOException {

    // Static and synchronized, so only one begin/end session pair is in flight at a time across
    // all callers.
    final StringBuilder buffer = new StringBuilder(serverUrl);

    // Taken before the begin request, so the reported duration includes that request's round trip.
    final long sessionBeginTimestampMs = System.currentTimeMillis();

    buffer.append("/i?");
    buffer.append("app_key=").append(appKey);
    buffer.append("&device_id=").append(deviceId);
    buffer.append("&timestamp=").append(RequestUtils.currentTimeSeconds());
    buffer.append("&hour=").append(RequestUtils.currentHour());
    buffer.append("&dow=").append(RequestUtils.currentDayOfWeek());
    buffer.append("&begin_session=1");
    buffer.append("&metrics=").append(MetricsBuilder.buildMetrics());
    buffer.append("&events=").append(RequestUtils.encodeEvents(events));

    final URL url = new URL(buffer.toString());

    final HttpDataRetriever.RetrievalRequest httpRequest = new HttpDataRetriever.RetrievalRequest
            (HttpDataRetriever.HttpMethod.GET, url, 0);

    final HttpDataRetriever.RetrievalResult response = new HttpDataRetriever.RetrievalResult();

    httpRequest.followRedirects = false;

    HttpDataRetriever.fetch(httpRequest, response);

    // Lowercased so the check below ignores case. Any body containing both "result" and "success"
    // counts as success, wherever the words appear.
    final String result = new String(response.data).toLowerCase();

    final boolean success;
    if (result.length() != 0 && result.contains("result") && result.contains("success")) {
      success = true;
    } else {
      success = false;
    }

    if (success) {
      // Assume the session ended when returning from this method.
      final long sessionDuration = (System.currentTimeMillis() - sessionBeginTimestampMs) / 1000L;
      try {
        // The end call is only made after a successful begin. A zero duration omits
        // session_duration entirely.
        final URL endSessionUrl = new URL(serverUrl + "/i?" + "app_key=" + appKey + "&device_id=" + deviceId + "&" +
                "timestamp=" + RequestUtils.currentTimeSeconds() + "&" + "hour=" + RequestUtils.currentHour() + "&" +
                "dow=" + RequestUtils.currentDayOfWeek() + "&end_session=1" +
                (sessionDuration > 0 ? "&session_duration=" + sessionDuration : ""));

        final HttpDataRetriever.RetrievalRequest endHttpRequest = new HttpDataRetriever.RetrievalRequest
                (HttpDataRetriever.HttpMethod.GET, endSessionUrl, 0);

        final HttpDataRetriever.RetrievalResult endResponse = new HttpDataRetriever.RetrievalResult();

        endHttpRequest.followRedirects = false;

        HttpDataRetriever.fetch(endHttpRequest, endResponse);
      } catch (InterruptedIOException e) {
        // Restores the interrupt flag so the caller's next blocking call sees it. The
        // DRMAgentException is unchecked, so it bypasses the IOException catch below.
        Thread.currentThread().interrupt();
        throw new DRMAgentException("Interrupted while connecting: " + e.getMessage(), DRMError.INTERRUPTED);
      } catch (IOException e) {
        // Allow end of session call to fail.
      }
    }

    return success;
  }
}
