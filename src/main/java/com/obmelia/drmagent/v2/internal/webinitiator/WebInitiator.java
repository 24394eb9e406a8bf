package com.obmelia.drmagent.v2.internal.webinitiator;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;

/**
 * Parsed values are held in static fields, so the getters return whatever the most recent
 * construction stored, shared by every caller.
 */
public final class WebInitiator {
  private byte[] rawData;
  private static String wrmHeader;
  private static String customData;
  private static String laUrl;

  /**
   * Constructor for WebInitiator. This is used to extract the DRM header from the web initiator
   * file.
   * 
   * @param webInitiator Bytes that make up the web initiator file.
   * @param customDataOverride Custom data string to override whatever was in the initiator file
   *        (can be null).
   * @throws Exception if the web initiator cannot be parsed.
   */
  public WebInitiator(byte[] webInitiator, String customDataOverride) throws Exception {
    DRMAgentUtils.checkNotNull("webInitiator", webInitiator);
    rawData = webInitiator;
    customData = customDataOverride;
    // The charset is detected from the bytes, so the tag searches below work on the decoded text
    // rather than on raw bytes.
    String sData = new String(webInitiator, DRMAgentUtils.detectCharset(webInitiator));
    DRMAgentLogger.d("WebInitiator", "Parsing XML web initiator: " + sData);
    int startWrmHeader = sData.indexOf("<WRMHEADER");
    int endWrmHeader = sData.indexOf("</WRMHEADER>");
    if (startWrmHeader == -1 || endWrmHeader == -1) {
      throw new DRMAgentException("Error while parsing web initiator: WRMHEADER not found.",
          DRMError.INVALID_PARAMETER);
    }
    // The header keeps both tags: text "x<WRMHEADER a>b</WRMHEADER>y" yields "<WRMHEADER
    // a>b</WRMHEADER>".
    wrmHeader = sData.substring(startWrmHeader, endWrmHeader + "</WRMHEADER>".length());
    // LA_URL is searched only inside the header, while CustomData below is searched across the
    // whole document.
    int startLaUrl = wrmHeader.indexOf("<LA_URL>");
    int endLaUrl = wrmHeader.indexOf("</LA_URL>");

    if (startLaUrl == -1 || endLaUrl == -1) {
      throw new DRMAgentException("Error while parsing web initiator: LA_URL not found",
          DRMError.INVALID_PARAMETER);
    }

    startLaUrl += "<LA_URL>".length();
    laUrl = wrmHeader.substring(startLaUrl, endLaUrl);
    int startCustomData = sData.indexOf("<CustomData>");
    // A non-null override always wins, and the file's CustomData is then never read.
    if (customData == null && startCustomData != -1) {
      startCustomData += "<CustomData>".length();
      customData = sData.substring(startCustomData, sData.indexOf("</CustomData>"));
    }
  }

  /**
   * Returns the wrm header.
   * 
   * @return wrm header as a string.
   */
  public static String getWrmHeader() {
    return wrmHeader;
  }

  /**
   * Returns the custom data field.
   * 
   * @return custom data as a string.
   */
  public static String getCustomData() {
    return customData;
  }

  /**
   * The url of the licensing server.
   * 
   * @return laUrl string.
   */
  public static String getLaUrl() {
    return laUrl;
  }
}
