/*
 * Builds the metrics value sent with a begin-session request: a JSON object with the OS name and
 * release, URL-encoded as UTF-8 so that it can be appended directly after metrics=.
 */
package com.obmelia.drmagent.v2.internal.countly;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Metrics gathering.
 */
final class MetricsBuilder {

  static String buildMetrics() {
    final JSONObject metrics = new JSONObject();

    try {
      metrics.put("_os", "Android");
      metrics.put("_os_version", Build.VERSION.RELEASE);
    } catch (JSONException e) {
      throw new CountlyException(e.getMessage());
    }

    final String rawMetricsJson = metrics.toString();
    final String encodedMetricsJson;

    try {
      encodedMetricsJson = URLEncoder.encode(rawMetricsJson, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new CountlyException(e.getMessage());
    }

    return encodedMetricsJson;
  }
}
