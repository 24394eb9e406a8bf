package com.obmelia.drmagent.v2.internal.keyextensions;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Object used to track a single piece of additional header information (key extension information) extracted from
 * an HLS playlist during the playback process.
 */
public final class KeyExtensionInformation
{
  // CHECKSTYLE:OFF
  public byte[] baseIv;
  public String informationId;
  public String url;
  public byte[] drmHeader ;
  public String encryptionMethod;
  public String keyId;
  /**
   * Keyed by segment URI. addMediaSegmentEntry with a URI already present replaces that URI's
   * entry.
   */
  public Map<String, MediaSegmentEntry> uriEntries = new HashMap<String, MediaSegmentEntry>();
  public boolean usesDefaultIv = false;
  public KeyExtensionManager.HeadlessType headlessType = KeyExtensionManager.HeadlessType.NONE;
  public boolean isLicensed = false;
  // CHECKSTYLE:ON

  /**
   * Adds a mapping of the provided URI to a MediaSegmentEntry object.
   * @param uri URI of the segment
   * @param index Segment index parsed from playlist
   */
  public final void addMediaSegmentEntry(String uri, int index)
  {
    // Index comes from the playlist and is later added to the base IV to derive the per-segment
    // IV.
    MediaSegmentEntry entry = new MediaSegmentEntry();

    entry.index = index;
    entry.uri = uri;

    uriEntries.put(uri, entry);
  }

  /**
   * Returns a mixed-format string of information key-value pairs.
   */
  @Override
  public final String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("KeyExtensionInformation");
    // Byte arrays print as type and identity hash, not as their contents.
    sb.append("{mBaseIV=").append(baseIv);
    sb.append(", mID='").append(informationId);
    sb.append("', mURL='").append(url);
    sb.append("', mDRMHeader=").append(drmHeader);
    sb.append(", mEncMethod='").append(encryptionMethod);
    sb.append("', mKeyID='").append(keyId);
    sb.append("', mURIs=").append(uriEntries);
    sb.append(", mIsLicensed=").append(isLicensed);
    sb.append(", mUsesDefaultIV=").append(usesDefaultIv);
    sb.append(", mHeadlessType=").append(headlessType);
    sb.append('}');

    return sb.toString();
  }

  /**
   * Checks if this KeyExtensionInformation object equals the provided one.
   * @param o Object to compare
   * @return True if they are equal, false if they are not.
   */
  @Override
  public final boolean equals(Object o)
  {
    boolean areEqual = true;

    if (this == o)
    {
      // Identity-checked - always the same
      areEqual = true;
    }
    else if (!(o instanceof KeyExtensionInformation))
    {
      // Not a KeyExtensionInformation object, so not equal
      areEqual = false;
    }
    else
    {
      // This is a KeyExtensionInformation object - perform equality checks to some other KeyExtensionInformation using only the interesting fields:
      // mID, mDRMHeader, mEncMethod, mKeyID, mBaseIV, mURIs, mUsesDefaultIV, mHeadlessType, mIsLicensed
      KeyExtensionInformation other = (KeyExtensionInformation) o;

      // Now, actually check member contents - as soon as we get a mismatch, return false
      if (this.isLicensed != other.isLicensed)
      {
        areEqual = false;
      }
      else if (!Arrays.equals(baseIv, other.baseIv))
      {
        // Arrays need Arrays.equals
        areEqual = false;
      }
      else if (!Arrays.equals(drmHeader, other.drmHeader))
      {
        areEqual = false;
      }
      else if (encryptionMethod != null ? !encryptionMethod.equals(other.encryptionMethod) : null != other.encryptionMethod)
      {
        areEqual = false;
      }
      else if (informationId != null ? !informationId.equals(other.informationId) : null != other.informationId)
      {
        areEqual = false;
      }
      else if (keyId != null ? !keyId.equals(other.keyId) : null != other.keyId)
      {
        areEqual = false;
      }
      else if (uriEntries != null ? !uriEntries.equals(other.uriEntries) : null != other.uriEntries)
      {
        areEqual = false;
      }
      else if (url != null ? !url.equals(other.url) : null != other.url)
      {
        areEqual = false;
      }
      else if (usesDefaultIv != other.usesDefaultIv)
      {
        areEqual = false;
      }
      else if (headlessType != other.headlessType)
      {
        areEqual = false;
      }
    }

    return areEqual;
  }

  /**
   * Provides the hash code for this KeyExtensionInformation object.
   */
  @Override
  public final int hashCode()
  {
    // This uses the same fields as equals, so equal objects always produce equal hash codes.
    int result = informationId != null ? informationId.hashCode() : 0;
    result = 31 * result + (url != null ? url.hashCode() : 0);
    result = 31 * result + (drmHeader != null ? Arrays.hashCode(drmHeader) : 0);
    result = 31 * result + (encryptionMethod != null ? encryptionMethod.hashCode() : 0);
    result = 31 * result + (keyId != null ? keyId.hashCode() : 0);
    result = 31 * result + (baseIv != null ? Arrays.hashCode(baseIv) : 0);
    result = 31 * result + (uriEntries != null ? uriEntries.hashCode() : 0);
    result = 31 * result + (isLicensed ? 1 : 0);
    result = 31 * result + (usesDefaultIv ? 1 : 0);
    result = 31 * result + headlessType.ordinal();

    return result;
  }

  /**
   * Checks if this information is for AES-128-CTR encryption.
   * @return Whether this information is for AES-128-CTR
   */
  public final boolean isAes128Ctr()
  {
    // The comparison is exact and case-sensitive, and a null encryptionMethod gives false.
    return "AES-128-CTR".equals(encryptionMethod);
  }

  /**
   * Class used to hold segment numbers (indexes) and segment URIs.
   */
  public static final class MediaSegmentEntry
  {
    // CHECKSTYLE:OFF
    public int index;
    public String uri;
    // CHECKSTYLE:ON

    /**
     * Checks if this MediaSegmentEntry holds the same index and URI as the provided one.
     * @param o Object to compare
     * @return True if they are equal, false if they are not.
     */
    @Override
    public final boolean equals(Object o)
    {
      if (this == o)
      {
        return true;
      }
      if (!(o instanceof MediaSegmentEntry))
      {
        return false;
      }
      MediaSegmentEntry other = (MediaSegmentEntry) o;
      return index == other.index && (uri != null ? uri.equals(other.uri) : null == other.uri);
    }

    /**
     * Provides the hash code for this MediaSegmentEntry object.
     */
    @Override
    public final int hashCode()
    {
      return 31 * index + (uri != null ? uri.hashCode() : 0);
    }

    /**
     * Returns a mixed-format string of information key-value pairs.
     */
    @Override
    public final String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append("MediaSegmentEntry");
      sb.append("{_index=").append(index);
      sb.append(", _uri='").append(uri).append('\'');
      sb.append('}');
      // The appended identity string makes two entries with the same index and URI print
      // differently.
      sb.append(' ').append(super.toString());

      return sb.toString();
    }
  }
}
