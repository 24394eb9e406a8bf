package com.obmelia.drmagent.v2.internal.keyextensions;

import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.hls.parser.PlaylistParser;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.nativeplayer.PlayerProperties;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Handles management of additional header information (key extensions)
 */
public final class KeyExtensionManager
{
  /**
   * Each comment names the step's reason, the rule it keeps or its example numbers.
   */
  private static String logTag = KeyExtensionManager.class.getSimpleName();

  /**
   * String of custom data for overriding the key extension configuration.
   */
  private String customData;

  /**
   * URL of licensing server for overriding the key extension configuration.
   */
  private String laUrlOverride;

  /**
   * Map of key extension information objects, where the key is
   * the UUID of the media we are retrieving key information for.
   * There may be multiple media playing at one time, so use this
   * UUID to track the available key information.
   */
  private Map<UUID, RegisteredKeyExtensionInformation> keyExtensionsByUuid = new ConcurrentHashMap<UUID, RegisteredKeyExtensionInformation>();

  /**
   * If this is set to true, licenses for updated key extensions are acquired asynchronously.
   */
  private boolean asyncLicensing = false;

  /**
   * Set of key IDs currently being acquired to avoid acquiring multiple licenses for the same key
   */
  private Set<String> acquiringKeyIds = new HashSet<String>();

  /**
   * Lock guarding creation and shutdown of the executor.
   */
  private Lock lock = new ReentrantLock();

  /**
   * Manages a thread that will do the work of acquiring licenses in the background.
   */
  private ExecutorService executor;

  /**
   * Sets the custom data string used to override the configuration from the remote playlist.
   * @param customData String for Custom Data to send when acquiring licenses.
   */
  public final void setCustomData(String customData)
  {
    DRMAgentLogger.d(logTag, "Setting customData=" + customData);
    this.customData = customData;
  }

  /**
   * Sets the URL of the licensing server to override the configuration from the remote playlist.
   * @param laUrl String for URL of licensing server.
   */
  public final void setLaUrlOverride(String laUrl)
  {
    DRMAgentLogger.d(logTag, "Setting laUrlOverride=" + laUrl);
    this.laUrlOverride = laUrl;
  }

  /**
   * Drop everything we know about a key extension information object (usually called on teardown)
   * @param uuid UUID to drop
   */
  public final void closeKeyExtensionInformation(UUID uuid)
  {
    // The executor is shared by all UUIDs, so closing any one UUID shuts down background licensing
    // for all of them.
    DRMAgentLogger.d(logTag, "Closing all key extension information for UUID: " +  uuid);
    keyExtensionsByUuid.remove(uuid);
    lock.lock();
    try {
      if (this.executor != null){
        this.executor.shutdown();
      }
    } finally {
      lock.unlock();
    }
  }

  /**
   * Merges a list of KeyExtensionInformation into the registered information by replacing entries by url.
   * @param uuid Media UUID
   * @param extensions Extensions to merge
   * @param url the url of the playlist from which the KeyExtensionInformation objects originate
   * @return whether we were able to update
   */
  public final boolean replaceKeyExtensions(UUID uuid, List<KeyExtensionInformation> extensions, String url)
  {
    boolean didUpdate = false;

    try
    {
      RegisteredKeyExtensionInformation registeredInfo = keyExtensionsByUuid.get(uuid);

      if (registeredInfo != null)
      {
        // Only the first entry is checked. A list that starts with an MS_PR_HLS entry is kept as
        // it is and never merged.
        boolean isEms = (registeredInfo.keyExtensionInformation != null
                && registeredInfo.keyExtensionInformation.size() > 0
                && registeredInfo.keyExtensionInformation.get(0).headlessType == HeadlessType.MS_PR_HLS);

        if (!isEms){
          registeredInfo.mergeKeyExtensionInformation(extensions, url);
        }

      }
      else
      {
        registeredInfo = new RegisteredKeyExtensionInformation(uuid, extensions);
        keyExtensionsByUuid.put(uuid, registeredInfo);
      }

      // Now that we have updated the list of AES-128-CTR key extensions, go ahead and acquire
      // licenses.
      acquireLicensesAsync(extensions);
      // True whenever no exception escaped, even when the MS_PR_HLS branch skipped the merge.
      didUpdate = true;
    }
    catch (Exception ex)
    {
      DRMAgentLogger.e(logTag, "Error occurred while processing update: " + ex.getMessage(), ex);
    }

    return didUpdate;
  }

  /**
   * Updates the registered key extension information for a provided UUID.
   * @param uuid UUID of the media
   * @param extensions List of key extension information objects to register
   * @return true if the update succeeded, false otherwise
   */
  private boolean updateKeyExtensions(UUID uuid, List<KeyExtensionInformation> extensions)
  {
    boolean didUpdate = false;

    try
    {
      RegisteredKeyExtensionInformation registeredInfo = keyExtensionsByUuid.get(uuid);

      if (registeredInfo != null)
      {
        // Unlike replaceKeyExtensions, this drops every entry for the UUID, not only those from
        // one playlist URL.
        registeredInfo.replaceKeyExtensionInformation(extensions);
      }
      else
      {
        registeredInfo = new RegisteredKeyExtensionInformation(uuid, extensions);
        keyExtensionsByUuid.put(uuid, registeredInfo);
      }

      // Now that we have updated the list of AES-128-CTR key extensions, go ahead and acquire
      // licenses.
      acquireLicensesAsync(extensions);
      didUpdate = true;
    }
    catch (Exception ex)
    {
      DRMAgentLogger.e(logTag, "Error occurred while processing update: " + ex.getMessage(), ex);
    }

    return didUpdate;
  }

  /**
   * Acquires licenses via a background thread if asyncLicensing is set to true.
   * @param extensions List of key extension information from the parser.
   */
  private void acquireLicensesAsync(final List<KeyExtensionInformation> extensions)
  {
    // This stays false until getKeyInformation has first acquired a license synchronously. Until
    // then, updates only register information.
    if (asyncLicensing)
    {
      // Initialize the executor if we haven't yet.
      lock.lock();
      try {
        if (this.executor == null){
          // With one thread, queued batches run one after another in submission order.
          this.executor = new ScheduledThreadPoolExecutor(1);
        }
      } finally {
        lock.unlock();
      }

      // Acquire at most one license per key ID
      executor.submit(new Runnable(){
        @Override
        public void run() {
          // Duplicates are filtered only within this batch. Concurrent batches are kept apart by
          // acquiringKeyIds in acquireLicense.
          List<String> processedKeyIds = new ArrayList<String>();
          for (KeyExtensionInformation keyExtensionInformation : extensions){
            String keyId = keyExtensionInformation.keyId;
            if (!processedKeyIds.contains(keyId)) {
              processedKeyIds.add(keyId);
              acquireLicense(keyExtensionInformation, false);
            }
          }
          processedKeyIds.clear();
        }
      });
    }
  }

  /**
   * Acquires a single license for the given keyExtensionInformation.
   * @param keyExtensionInformation to acquire
   * @param waitIfBusy whether to wait for a busy license acquisition process
   * @return whether a license acquisition was issued
   */
  private boolean acquireLicense(KeyExtensionInformation keyExtensionInformation, boolean waitIfBusy)
  {
    // Returns true only when a license request was issued and completed without a
    // DRMAgentException. Every early exit returns false, and the content is released in the
    // finally block.
    boolean shouldForceLicense = false;

    // Create the content for the DRM header
    DRMAgent agent = DRMAgent.DRMAgentFactory.getInstance();
    DRMContentImpl drmContent = (DRMContentImpl) agent.getDRMContent( keyExtensionInformation.drmHeader, DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.PLAYREADY);

    try
    {
      drmContent.setHeadless(false);
      drmContent.setUri(URI.create( keyExtensionInformation.url));
      // Get the DRM Rights - force a new license if we don't have rights OR they are expired
      DRMRights rights = drmContent.getDRMRights();
      // Any rights type other than VALID, for example missing or expired rights, forces
      // acquisition.
      shouldForceLicense = rights.getDRMRightsType() != DRMRights.DRMRightsType.VALID;

      if (!shouldForceLicense)
      {
        Date expirationDate = rights.getEndDate();

        if (expirationDate != null)
        {
          DRMAgentLogger.d(logTag, "License is expires on " + expirationDate);

          long durationUntilExpiry = expirationDate.getTime() - System.currentTimeMillis();

          int desiredLicenseValidity = (Integer)PlayerProperties.getProperty(PlayerProperties.HlsKeys.HlsExtensionKeys.forceLicenseRenewalThreshold);
          DRMAgentLogger.v(logTag, "License validity threshold: %d", desiredLicenseValidity);

          // Both values are milliseconds. With a threshold of 60000 and expiry 30000 ms away, a
          // new license is forced. A negative duration always forces one.
          if (durationUntilExpiry < desiredLicenseValidity)
          {
            DRMAgentLogger.d(logTag, "License is valid but expires in less than %d milliseconds (actually %d ms), will force new license", desiredLicenseValidity, durationUntilExpiry );

            shouldForceLicense = true;
          }
        }
      }

      // Re-acquire licenses as necessary
      if (shouldForceLicense)
      {
        // Wait for the currently-active license acquisition request for this keyId to finish before we allow another one
        if (!this.acquiringKeyIds.add(keyExtensionInformation.keyId))
        {
          // Did not acquire - returning false
          if (!waitIfBusy){
            // A background batch skips a key that another thread is already acquiring instead of
            // queueing behind it.
            return false;
          }

          // The caller has requested we wait
          while (!this.acquiringKeyIds.add(keyExtensionInformation.keyId))
          {
            // Just keep polling until we get through
            try {
              // Polls every 100 ms until the other acquisition removes the key ID in its finally
              // block.
              Thread.sleep(100);
            } catch (InterruptedException e) {
              DRMAgentLogger.e(logTag, "Interrupted while sleeping, will bail");
              return false;
            }
          }
        }
        // Acquired a lock on the keyId-specific string
        try
        {
          // It's possible that someone else acquired a new license for us while we waiting for the lock - check here
          if (drmContent.getDRMRights().getDRMRightsType() == DRMRights.DRMRightsType.VALID)
          {
            DRMAgentLogger.d(logTag, "Key extension information " +  keyExtensionInformation.keyId + " now has a license, will simply bail without retrieving one");

            // And we can bail
            return false;
          }

          // Otherwise go ahead
          DRMAgentLogger.d(logTag, "Key extension information " + keyExtensionInformation.keyId + " requires a new license, retrieving");

          try
          {
            // Acquire license
            long startTime = System.currentTimeMillis();
            // A handler set on the content takes precedence over the agent-wide configured one.
            DRMLicenseAcquisitionHandler licenseAcquisitionHandler = drmContent.getLicenseAcquisitionHandler() != null ?
                    drmContent.getLicenseAcquisitionHandler():
                    drmContent.getAgent().getDRMAgentConfiguration().getDRMLicenseAcquisitionHandler();


            AcquireLicenseRequest licenseRequest = new AcquireLicenseRequest(drmContent, licenseAcquisitionHandler);
            // The request runs synchronously, so the key ID stays reserved until the license has
            // arrived or failed.
            licenseRequest.setUseAsync(false);

            if (this.customData != null)
            {
              DRMAgentLogger.d(logTag, "Custom Data set, will use during license acquisition.");

              licenseRequest.setCustomData(this.customData);
            }

            if (this.laUrlOverride != null)
            {
              DRMAgentLogger.d(logTag, "LA URL override set, will use during license acquisition.");

              licenseRequest.setLaUrlOverride(this.laUrlOverride);
            }

            DRMAgent.DRMAgentFactory.getInstance().acquireLicense(licenseRequest);

            long endTime = System.currentTimeMillis();

            DRMAgentLogger.d(logTag, "License for key extension information " +  keyExtensionInformation.keyId + " retrieved in " + (endTime - startTime) + " ms");
            // Set only after a successful acquisition. This changes the object's equals and
            // hashCode.
            keyExtensionInformation.isLicensed = true;
          }
          catch (DRMAgentException ex)
          {
            DRMAgentLogger.e(logTag, "Error while acquiring license: " + ex.getMessage(), ex);
            return false;
          }
        }
        finally
        {
          // Always clear the keyId
          this.acquiringKeyIds.remove( keyExtensionInformation.keyId);
        }
      }
      else
      {
        // License is still valid
        return false;
      }
    }
    finally
    {
      drmContent.release();
    }

    // If we get this far we have issued a license acquisition
    return true;
  }

  /**
   * Provides the key information for a media segment.
   * @param segmentUri URI of the media segment
   * @return A KeyInformation object containing the encryption method, initialization vector, and DRM header,
   *         or null if no match was found.
   */
  public final KeyInformation getKeyInformation(String segmentUri)
  {
    // Every registered UUID is scanned, and the first matching entry wins.
    KeyInformation keyInfo = null;

    if (this.keyExtensionsByUuid.isEmpty())
    {
      DRMAgentLogger.v(logTag, "No key extension information registered, will simply return");

    }
    else
    {
      try
      {
        for (RegisteredKeyExtensionInformation keyExtensionInformationEntry : keyExtensionsByUuid.values())
        {
          for (KeyExtensionInformation keyExtensionInformation : keyExtensionInformationEntry.keyExtensionInformation)
          {
            // See if we have a matching segment entry - if so, we also match the URL and can move on
            if (keyExtensionInformation.uriEntries.containsKey(segmentUri) || keyExtensionInformation.headlessType == HeadlessType.MS_PR_HLS)
            {
              DRMAgentLogger.isLoggableV();

              if (keyExtensionInformation.isAes128Ctr())
              {
                // Blocks until any concurrent acquisition for this key ends. After that, later
                // updates acquire licenses in the background.
                acquireLicense(keyExtensionInformation, true);
                this.asyncLicensing = true;
              }

              keyInfo = new KeyInformation();
              // This may be null for MS_PR_HLS. It is read only in the CISCO and KRYPTON branches.
              KeyExtensionInformation.MediaSegmentEntry entry = keyExtensionInformation.uriEntries.get(segmentUri);
              keyInfo.encryptionMethod = keyExtensionInformation.encryptionMethod;
              keyInfo.headlessType = keyExtensionInformation.headlessType;

              if (keyExtensionInformation.isAes128Ctr())
              {
                switch (keyExtensionInformation.headlessType){
                  case MS_PR_HLS:
                    keyInfo.drmHeader = keyExtensionInformation.drmHeader;
                    break;
                  case CISCO:
                    keyInfo.iv = generateCiscoPlayreadyIv(keyExtensionInformation.baseIv, entry.index);
                    // The CISCO IV is embedded in a generated envelope header instead of returned
                    // with the raw DRM header.
                    keyInfo.drmHeader = EnvelopeFileHeaderBuilder.build(keyExtensionInformation.drmHeader , keyInfo.iv);
                    break;
                  case KRYPTON:
                    keyInfo.iv = generateKryptonPlayreadyIv(keyExtensionInformation.baseIv, entry.index);
                    keyInfo.drmHeader = keyExtensionInformation.drmHeader;
                    break;
                  default:
                    break;
                }

              }


              return keyInfo;
            }
          }
        }
      }
      catch (Exception ex)
      {
        DRMAgentLogger.e(logTag, "Error while providing key information for: " + segmentUri, ex);
      }

      DRMAgentLogger.w(logTag, "No match found while providing key information for: " + segmentUri);
      // Reached after an exception or when nothing matched. The caller always gets null here.
      keyInfo = null;
    }

    return keyInfo;
  }

  /**
   * Parses a playlist relative to the given playlist URL and registers the key extension information found in it.
   * @param uuid UUID of the media as a string
   * @param playlistUrl URL of the playlist the relative URI is resolved against
   * @param relativeUri URI of the playlist to parse, relative to playlistUrl
   * @param content String handed to the playlist parser
   * @param removeExisting whether to first drop the registered information originating from the resolved URI
   */
  public final void processPlaylist(String uuid, String playlistUrl, String relativeUri, String content, boolean removeExisting)
  {
    try
    {
      URL url = new URL(playlistUrl);
      String path = relativeUri.startsWith("./") ? relativeUri.substring(2) : relativeUri;
      URI uri = URI.create(url.toURI().resolve(".").toString() + path);
      PlaylistParser parser = new PlaylistParser(uri.toURL(), content);
      if (removeExisting)
      {
        // The UUID must already be registered. Otherwise get returns null, and the resulting
        // exception is caught below, logged, and nothing is updated.
        removeKeyExtensionsForUrl(keyExtensionsByUuid.get(UUID.fromString(uuid)).keyExtensionInformation, uri.toString());
      }
      // The handler is given the live registered list, so hasChanged compares against what is
      // currently held.
      KeyExtensionsParserCallback handler = new KeyExtensionsParserCallback(keyExtensionsByUuid.get(UUID.fromString(uuid)).keyExtensionInformation);
      parser.parse(handler);
      if (handler.hasExtensions())
      {
        updateKeyExtensions(UUID.fromString(uuid), handler.getExtensions());
      }
    }
    catch (Exception ex)
    {
      DRMAgentLogger.e(logTag, "Error processing playlist: " + ex.getMessage(), ex);
    }
  }

  /**
   * Removes all entries originating from the given url from the list.
   * @param extensions List to remove the entries from
   * @param url the url of the playlist the entries originate from
   */
  private synchronized void removeKeyExtensionsForUrl(List<KeyExtensionInformation> extensions, String url)
  {
    Iterator<KeyExtensionInformation> keyExtItr = extensions.iterator();

    while (keyExtItr.hasNext()) {
      if (keyExtItr.next().url.equals(url)) {
        keyExtItr.remove();
      }
    }
  }

  /**
   * Adds the sequence to the first 8 IV bytes read as a long and keeps the last 8 bytes unchanged.
   * Example: a first-half value of 5 with sequence 3 gives 8.
   */
  private byte[] generateKryptonPlayreadyIv(byte[] baseIv, int mediaSequence) {
    byte[] iv;
    byte[] baseIvComp1 = new byte[8];
    byte[] baseIvComp2 = new byte[8];
    byte[] baseIvComp1tmp = new byte[8];
    long baseIvNumber;
    System.arraycopy(baseIv, 0, baseIvComp1, 0, 8);
    System.arraycopy(baseIv, 8, baseIvComp2, 0, 8);
    baseIvNumber = DRMAgentUtils.bytesToLong(baseIvComp1);
    baseIvNumber += mediaSequence;
    baseIvComp1tmp = DRMAgentUtils.longToBytes(baseIvNumber, 8);
    iv = new byte[16];
    System.arraycopy(baseIvComp1tmp, 0, iv, 0, 8);
    System.arraycopy(baseIvComp2, 0, iv, 8, 8);
    return iv;
  }

  /**
   * Only the first 8 bytes of the IV are used. The result is byte-reversed and placed in a 24-byte
   * array whose remaining 16 bytes are zero.
   */
  private byte[] generateCiscoPlayreadyIv(byte[] baseIv, int mediaSequence) {
    byte[] iv;
    byte[] baseIvComp1 = new byte[8];
    byte[] baseIvComp1tmp = new byte[8];
    long baseIvNumber;
    System.arraycopy(baseIv, 0, baseIvComp1, 0, 8);
    baseIvNumber = DRMAgentUtils.bytesToLong(baseIvComp1);
    baseIvNumber += mediaSequence;
    baseIvComp1tmp = DRMAgentUtils.longToBytes(baseIvNumber, 8);
    DRMAgentUtils.reverseBytes(baseIvComp1tmp); // reverse the byte order
    iv = new byte[24];
    System.arraycopy(baseIvComp1tmp, 0, iv, 0, 8);
    return iv;
  }

  public static final class RegisteredKeyExtensionInformation
  {
    UUID uuid;
    List<KeyExtensionInformation> keyExtensionInformation;

    public RegisteredKeyExtensionInformation(UUID uuid, List<KeyExtensionInformation> information)
    {
      this.uuid = uuid;
      // The caller's list is copied, so later changes to it do not reach the registered list.
      this.keyExtensionInformation = new LinkedList<>(information);
    }

    // Replace instead of merge
    public synchronized final void replaceKeyExtensionInformation(List<KeyExtensionInformation> keyExtensionInformation) {
      this.keyExtensionInformation.clear();
      this.keyExtensionInformation.addAll(keyExtensionInformation);
    }

    /**
     * Entries from other playlist URLs are kept, and new ones are appended after them.
     */
    public synchronized final void mergeKeyExtensionInformation(List<KeyExtensionInformation> keyExtensionInformation, String url) {

      Iterator<KeyExtensionInformation> keyExtItr = this.keyExtensionInformation.iterator();

      while (keyExtItr.hasNext()) {
        KeyExtensionInformation kextInfo = keyExtItr.next();
        if (kextInfo.url.equals(url)) {
          keyExtItr.remove();
        }
      }

      this.keyExtensionInformation.addAll(keyExtensionInformation);

    }

    /**
     * Return a text dump of this information
     */
    @Override
    public final String toString()
    {
      StringBuilder sb = new StringBuilder();
      sb.append("RegisteredKeyExtensionInformation");
      sb.append("{_keyExtensionInformation=").append(keyExtensionInformation);
      sb.append(", _uuid=").append(uuid);
      sb.append('}');

      return sb.toString();
    }
  }

  public static class KeyInformation {

    // CHECKSTYLE:OFF
    public byte[] iv;
    public byte[] drmHeader;
    public String encryptionMethod;
    public HeadlessType headlessType =  HeadlessType.NONE;
    /**
     * Returns the enum ordinal: NONE 0, CISCO 1, KRYPTON 2, MS_PR_HLS 3. Reordering HeadlessType
     * changes these numbers, and hashCode as well.
     */
    public int getHeadlessType(){
      return this.headlessType.ordinal();
    }
    // CHECKSTYLE:ON

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof KeyInformation)) return false;

      KeyInformation that = (KeyInformation) o;

      if (!Arrays.equals(drmHeader, that.drmHeader)) return false;
      if (encryptionMethod != null ? !encryptionMethod.equals(that.encryptionMethod) : that.encryptionMethod != null)
        return false;
      return Arrays.equals(iv, that.iv) && headlessType == that.headlessType;

    }

    @Override
    public int hashCode() {
      int result = iv != null ? Arrays.hashCode(iv) : 0;
      result = 31 * result + (drmHeader != null ? Arrays.hashCode(drmHeader) : 0);
      result = 31 * result + (encryptionMethod != null ? encryptionMethod.hashCode() : 0);
      result = 31 * result + headlessType.ordinal();
      return result;
    }
  }

  public enum HeadlessType {
    NONE,
    CISCO,
    KRYPTON,
    MS_PR_HLS
  }

}
