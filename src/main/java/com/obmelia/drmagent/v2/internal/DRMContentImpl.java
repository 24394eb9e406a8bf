/*
 * Wraps one piece of DRM-protected or cleartext media and exposes its rights, metadata, track and
 * quality selection, caching and playback entry points. The DRM headers carry native handles
 * created lazily by ensureInitialized; each operation that needs them raises openHandleCount and
 * lowers it again through releaseNativeHandles, and the handles are freed when the count returns
 * to zero or on release(). A non-native player is opened through open(), which returns a playback
 * URI; a native player is obtained through retrieveMediaPlayer(), which also keeps a handle open
 * until releaseMediaPlayer() is called. Download & Play is set up by enableDownloadAndPlay(),
 * which validates the request against the manifest and any cached data before starting a download
 * whose events DownloadEventRelay reposts to the main thread. State changes and handle bookkeeping
 * run under the static contentLock, and access to the media player runs under the per-instance
 * playerLock.
 */
package com.obmelia.drmagent.v2.internal;

import static com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger.d;
import static com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger.e;
import static com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger.isLoggableD;
import static com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger.isLoggableV;
import static com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger.v;
import static com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger.w;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMContentListener;
import com.obmelia.drmagent.v2.DRMContentState;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMLicenseAcquisitionHandler;
import com.obmelia.drmagent.v2.DRMMetaData;
import com.obmelia.drmagent.v2.DRMPermission;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.DRMRights.DRMRightsType;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.MediaManifest;
import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.internal.cache.CacheHelper;
import com.obmelia.drmagent.v2.internal.download.DownloadManagerImpl;
import com.obmelia.drmagent.v2.internal.download.InternalDownloadEventListener;
import com.obmelia.drmagent.v2.internal.exoplayer.ExoplayerMediaPlayer;
import com.obmelia.drmagent.v2.internal.media.ManifestWrapper;
import com.obmelia.drmagent.v2.internal.media.SubtitleSource;
import com.obmelia.drmagent.v2.internal.subtitles.SubtitleManagerImpl;
import com.obmelia.drmagent.v2.internal.util.Preconditions;
import com.obmelia.drmagent.v2.internal.keyextensions.KeyExtensionManager;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaPlayerHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.PlayerProperties;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.subtitles.SideloadedSubtitleManager;
import com.obmelia.drmagent.v2.subtitles.Subtitle;
import com.obmelia.drmagent.v2.utils.AudioTrackHelper;
import com.obmelia.drmagent.v2.utils.SubtitleTrackHelper;
import com.obmelia.drmagent.v2.utils.VideoQualityLevelHelper;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Callers that take both locks take contentLock first and playerLock second, as
 * retrieveMediaPlayer and releaseMediaPlayer do; keep that order in new code that needs both.
 * Several getters (audio tracks, subtitle tracks, video levels, isLive) read mediaManifest
 * directly for manifest-based formats, so setMediaManifest must have been called before they are
 * used for those formats.
 */
public final class DRMContentImpl implements DRMContent {
   private static final String TAG = "DRMContent";
   private DRMAgentImpl agent;
   protected UUID sessionId;
   private List<DRMHeaderInfo> headers;
   /**
    * Created on first request by getDRMContentSessionStore and returned as the same map
    * afterwards, so callers share and mutate one instance.
    */
   private Map<String, Object> sessionStore;
   /**
    * Set only by enableDownloadAndPlay, and set back to false if starting the download fails; it
    * decides whether openInternal moves to a downloading state and whether release() cancels a
    * download.
    */
   private boolean downloadAndPlay;
   private DRMContent.DownloadAndPlayRequest downloadAndPlayRequest;
   protected boolean headless;
   private DRMScheme scheme;
   private DRMContentFormat format;
   protected URI uri;

   protected PlayerType playerType;
   /**
    * Assigned only by openInternal(true) for native players, read by resolvePlaybackUri, and
    * cleared in release(); while it is null a native-player URI lookup throws INVALID_STATE.
    */
   protected URI nativeContentUri;
   private LicenseHandler licenseHandler;
   private DRMLicenseAcquisitionHandler licenseAcquisitionHandler;
   private String customData;
   protected String laUrlOverride;
   private KeyExtensionManager keyExtensionManager;

   private DRMContentListener contentListener;
   /**
    * Moves CLOSED -> INITIALIZED (ensureInitialized) -> OPEN, DOWNLOADING or OPEN_AND_DOWNLOADING
    * (openInternal) -> CLOSED (stopPlayback or download end) and finally RELEASING -> RELEASED
    * (release).
    */
   private DRMContentState state = DRMContentState.CLOSED;
   /**
    * Replaced on every getDRMRights call and cleared by deleteRights, so getCachedDRMRights
    * refetches only after a delete or before the first fetch.
    */
   private DRMRights cachedRights = null;

   /**
    * Reads and writes are done while playerLock is held, except the null check in the subtitle
    * callback and the warning in release().
    */
   ExoplayerMediaPlayer mediaPlayer;
   /**
    * Per-instance lock guarding mediaPlayer; used with a 5 second timeout by
    * getCurrentPlaybackPosition so a stuck holder yields position 0 rather than blocking subtitle
    * timing.
    */
   private Lock playerLock = new ReentrantLock();

   // Number of open handles represent usage of the content
   private int openHandleCount = 0;

   /**
    * Shared by every instance: incremented when a new native handle is created in
    * ensureInitialized and decremented when one is freed in releaseNativeHandles, so its value is
    * the number of live native content handles process-wide, used only in log output.
    */
   private static AtomicInteger activeHandleCount = new AtomicInteger();
   /**
    * Static, so a single lock serialises all instances; it is fair, so waiting threads acquire it
    * in arrival order, and reentrant, so methods such as retrieveMediaPlayer can hold it while
    * ensureInitialized and releaseNativeHandles take it again.
    */
   private static Lock contentLock = new ReentrantLock(true);  // Lock used internally to keep DRMContent thread-safe

   // Cached content identifier
   private String contentId = null;

   // Used only by Download and Play feature
   private UUID downloadAndPlayIdentifier;

   /**
    * Null means nothing has been chosen yet; getSelectedVideoQualityLevels then fills it with
    * every available level.
    */
   private List<DRMContent.VideoQualityLevel> selectedVideoQualityLevels;
   private DRMContent.AudioTrack audioTrack = DRMContent.DEFAULT_AUDIO_TRACK;
   private DRMContent.AudioQualityLevel audioQualityLevel = DRMContent.DEFAULT_AUDIO_QUALITY_LEVEL;
   private DRMContent.SubtitleTrack subtitleTrack = DRMContent.NO_SUBTITLE_TRACK;

   /**
    * A set, so adding the same listener twice registers it once; release() notifies every listener
    * and then empties the set.
    */
   private Set<ContentReleaseListener> releaseListeners = new HashSet<ContentReleaseListener>();

   private ManifestWrapper mediaManifest;
   private MediaManifest.MediaManifestUpdateListener manifestUpdateListener;
   private SubtitleSource subtitleSource;
   private SubtitleManagerImpl sideloadedSubtitleManager;
   private SubtitleSource.SubtitleSourceCallback subtitleListener;

   private DownloadManager.DownloadEventListener downloadEventListener;
   /**
    * Bound to the main looper so DownloadEventRelay can deliver download callbacks on the main
    * thread whatever thread the download manager reports from.
    */
   private final Handler mainHandler;

   /**
    * Creates a new content with the given scheme and format
    *
    * @param scheme DRM scheme of the content
    * @param format Format of the content
    */
   private DRMContentImpl(final DRMScheme scheme,
                          final DRMContentFormat format) {
      // Every instance starts as PlayerType.NEXPLAYER; setPlayerType must be called before any
      // method whose behaviour depends on the player type, such as open, retrieveMediaPlayer or
      // getSideloadedSubtitleManager.
      this.playerType = PlayerType.NEXPLAYER;

      DRMAgentUtils.checkNotNull("drmContentFormat", format);
      DRMAgentUtils.checkNotNull("drmScheme", scheme);

      this.scheme = scheme;
      this.format = format;

      // Looper.getMainLooper() works from any thread, so construction does not need to happen on
      // the main thread.
      this.mainHandler = new Handler(Looper.getMainLooper());
   }

   /**
    * Creates a new content
    *
    * @param uri    URI to DRM protected content
    * @param scheme DRM scheme of the content
    * @param format Format of the content
    */
   private DRMContentImpl(final URI uri,
                          final DRMScheme scheme,
                          final DRMContentFormat format) {

      // Runs the scheme/format checks first, so a null format is reported before a null uri.
      this(scheme, format);
      DRMAgentUtils.checkNotNull("uri", uri);

      this.uri = uri;
   }

   /**
    * @param contentUri        URI to DRM protected content
    * @param scheme            DRM scheme of the content
    * @param format            Format of the content
    * @param drmMetaInfoHandle Headers of the content
    */
   protected DRMContentImpl(final URI contentUri,
                            final DRMScheme scheme,
                            final DRMContentFormat format,
                            final List<DRMHeaderInfo> drmMetaInfoHandle) {
      this(contentUri, scheme, format);
      DRMAgentUtils.checkNotNull("drmContentMetadata", drmMetaInfoHandle);

      this.headers = drmMetaInfoHandle;
   }

   /**
    * Creates a new content from a single header
    *
    * @param format           Format of the content
    * @param scheme           DRM scheme of the content
    * @param drmMetaInfoBytes binary data representing the header
    */
   protected DRMContentImpl(final DRMContentFormat format,
                            final DRMScheme scheme,
                            final byte[] drmMetaInfoBytes) {
      this(scheme, format);
      DRMAgentUtils.checkNotNull("drmheader", drmMetaInfoBytes);

      // Arrays.asList gives a fixed-size list with exactly one header; uri stays null here until
      // setUri is called, and the cache and open paths call uri.toString().
      headers = Arrays.asList(new DRMHeaderInfo(drmMetaInfoBytes));
   }

   final void setPlayerType(final PlayerType playerType) {
      this.playerType = playerType;
   }

   /*
       Public API Methods
    */

   /**
    * Opens the content without preparing playback.
    */
   public final void openForDownload() throws Exception {
      // Cleartext content is accepted only when a native player is configured; the handle taken
      // here is not released by this method and stays counted until releaseNativeHandles or
      // release() runs.
      ensureInitialized(!PlayerType.isNativePlayer(playerType));
      openInternal(false);
   }

   public final void setHeadless(final boolean headless) {
      // Throws unless the format is HTTP_LIVE_STREAMING; headless HLS content reports VALID rights
      // in getDRMRights when no license handler is set and closes its key extension information on
      // release().
      Preconditions.checkArgument(this.format == DRMContentFormat.HTTP_LIVE_STREAMING);
      this.headless = headless;
   }

   public final void setSideloadedSubtitlesEnabled(boolean enabled) {
      // If we have a sideloadedSubtitleSource already set up
      if (null != this.subtitleSource) {
         // Does nothing when no subtitle source has been created yet; disabling also stops the
         // source so it stops dispatching subtitles.
         this.subtitleSource.setEnabled(enabled);
         if (!enabled) {
            this.subtitleSource.stop();
         }
      }
   }

   @Override
   public final UUID getSessionID() {
      return this.sessionId;
   }

   @Override
   public final void setSessionID(final UUID uuid) {
      DRMAgentUtils.checkNotNull("uuid", uuid);
      this.sessionId = uuid;
   }

   @Override
   public final UUID getDownloadAndPlayIdentifier() {
      return this.downloadAndPlayIdentifier;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final Map<String, Object> getDRMContentSessionStore() {

      // Lazy creation with no locking: two threads calling this at once on a fresh instance can
      // each create a map.
      if (null == sessionStore) {
         this.sessionStore = new HashMap<String, Object>();
      }
      return sessionStore;
   }

   /**
    * Sets the URI of the content.
    *
    * @param uri the URI of the content
    */
   public final void setUri(final URI uri) {
      this.uri = uri;
   }

   /**
    * Sets the custom data to be supplied upon license acquisition/retrieval
    *
    * @param customData the custom data
    */
   @Override
   public final void setCustomData(final String customData) {
      this.customData = customData;

      // Only pushes the value to a manager already attached; a manager set later through
      // setKeyExtensionManager does not receive a previously stored custom data value, and the
      // same holds for setLaUrlOverride below.
      if (null != this.keyExtensionManager) {
         this.keyExtensionManager.setCustomData(this.customData);
      }
   }

   /**
    * Sets the LA URL override to be used for this specific content
    *
    * @param url The URL to override the default LA URL
    */
   @Override
   public final void setLaUrlOverride(final String url) {
      this.laUrlOverride = url;

      if (null != this.keyExtensionManager) {
         this.keyExtensionManager.setLaUrlOverride(this.laUrlOverride);
      }
   }

   /**
    * Chooses the URI to hand to a player: the original uri for non-native players, or
    * nativeContentUri for native players, which openInternal(true) must already have set.
    */
   private URI resolvePlaybackUri() {
      if (isLoggableV()) {
         v(TAG, "URI: " + this.uri);
         v(TAG, "Player Type: " + this.playerType);
      }

      if (PlayerType.isNativePlayer(playerType)) {
         v(TAG, "Native player URL: " + this.nativeContentUri);
      }

      if (!PlayerType.isNativePlayer(this.playerType)) {
         return this.uri;
      } else {
         if (null != this.nativeContentUri) {
            // Honeycomb 3.0 (API level 11) needs the httplive scheme
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB) {
               try {
                  final URI result = URI.create(this.nativeContentUri.toURL().toString().replace("http://", "httplive://"));
                  d(TAG, "Honeycomb 3.0 detected, rewritten URL: " + result);

                  return result;
               } catch (final MalformedURLException mue) {
                  // Will return original
               }
            }

            return this.nativeContentUri;
         } else {
            throw new DRMAgentException("Native player in use, please use 'open' to prepare for play before retrieving the content URI", DRMError.INVALID_STATE);
         }
      }
   }

   @Override
   public final URI getOriginalContentURI() {
      return this.uri;
   }

   @Override
   public final DRMContentFormat getDRMContentFormat() {
      return this.format;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final DRMScheme getDRMScheme() {
      return this.scheme;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final DRMRights getDRMRights() {
      // Source of the rights type, by priority: cleartext is always VALID, then the license
      // handler keyed by content ID, then headless HLS as VALID, and only otherwise a native
      // constraint query; only the native path can yield start and end dates, every other path
      // leaves both null.
      DRMRightsType rightsType;
      Date startDate = null;
      Date endDate = null;

      if (this.scheme == DRMScheme.CLEARTEXT) {
         rightsType = DRMRightsType.VALID;
      } else if (null != this.licenseHandler) {
         rightsType = this.licenseHandler.getRightsType(getMetaData(DRMMetaData.CONTENT_ID));
      } else if (this.format == DRMContentFormat.HTTP_LIVE_STREAMING && this.headless) {
         v(TAG, "Content is headless HLS, rights are always there");
         rightsType = DRMRightsType.VALID;
      } else {
         // Takes a handle reference that the finally block below gives back, so the handle count
         // is unchanged when this method returns.
         ensureInitialized(true);

         try {
            DRMAgentNativeBridge.systemShakedown();

            v(TAG, "Retrieving DRM rights status for: " + this.uri);
            final DRMConstraint permission;
            final DRMPermission drmPermission = DRMPermission.PLAY;
            final DRMConstraint drmConstraint = new DRMConstraint();
            // The native side numbers permissions from one, so the enum's position plus one is
            // passed; PLAY is passed as its ordinal plus one.
            final int permValue = drmPermission.ordinal() + 1;
            //  Native call
            final int returnCode = nativeGetConstraint(this.agent.getNativeHandle(), this.getNativeHandle(), permValue, drmConstraint);
            if (returnCode != 0) {
               permission = null;
            } else {
               permission = drmConstraint;
               // Converts the raw status written by the native layer into a DRMRightsType before
               // it is read.
               permission.setRightsStatus();
            }

            if (null != permission) {
               rightsType = permission.rightsStatus;

               v(TAG, "Rights Status: " + rightsType);

               // -1 is the initial value of the date fields in DRMConstraint, so a date the native
               // layer did not write stays null in the resulting DRMRights.
               if (permission.startDate != -1L) {
                  startDate = new Date(permission.startDate);
               }

               if (permission.endDate != -1L) {
                  endDate = new Date(permission.endDate);
               }
            } else {
               e(TAG, "Failed to retrieve rights status!");

               rightsType = DRMRightsType.UNKNOWN;
            }
         } finally {
            releaseNativeHandles(false);
         }
      }

      // Stored on every path, including cleartext and UNKNOWN results, so getCachedDRMRights sees
      // the last outcome whatever it was.
      this.cachedRights = new DRMRights(rightsType, startDate, endDate);

      return this.cachedRights;
   }

   /**
    * Returns the current cached instance of DRMRights. If no rights status is cached, the rights status will be retrieved first (i.e. same as {@link #getDRMRights()})
    *
    * @return DRMRights current cached rights status
    */
   @Override
   public final DRMRights getCachedDRMRights() {
      final DRMRights result;

      // A null cache means rights were never fetched or were cleared by deleteRights.
      if (null == this.cachedRights) {
         result = getDRMRights();
      } else {
         result = this.cachedRights;
      }

      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final String getContentType() {
      ensureInitialized(true);
      try {
         // Cleartext content throws INVALID_STATE from ensureInitialized(true) before any native
         // call.
         return nativeGetMetaData(this.agent.getNativeHandle(), this.getNativeHandle(), DRMMetaData.CONTENT_TYPE.ordinal() + 1);
      } finally {
         releaseNativeHandles(false);
      }
   }

   /**
    * Returns the first header's pointer, which is the one passed to most native calls; callers run
    * it between ensureInitialized and releaseNativeHandles so that header is bound.
    */
   private long getNativeHandle() {
      return headers.get(0).getNativeHandlePointer();
   }

   /**
    * @see DRMContent#getMetaData(DRMMetaData)
    */
   @Override
   public final String getMetaData(final DRMMetaData metaDataKey) {
      String metadataValue = null;

      // Only CONTENT_ID is served from memory once known; every other key goes to native code on
      // each call, and a null content ID read from native code leaves the cache empty so the next
      // call asks again.
      if (metaDataKey.equals(DRMMetaData.CONTENT_ID) && null != this.contentId) {
         metadataValue = this.contentId;
      } else {
         ensureInitialized(true);

         try {
            metadataValue = nativeGetMetaData(this.agent.getNativeHandle(), getNativeHandle(), metaDataKey.ordinal() + 1);

            if (metaDataKey.equals(DRMMetaData.CONTENT_ID)) {
               this.contentId = metadataValue;
            }
         } finally {
            releaseNativeHandles(false);
         }
      }

      return metadataValue;
   }

   @Override
   public final DRMContentState getDRMContentState() {
      return this.state;
   }

   /**
    * Returns the subtitle source, creating it if needed
    *
    * @return SubtitleSource
    */
   public final SubtitleSource getSubtitleSource() {
      // The source is created on demand here, and creating it is what makes the
      // sideloaded-subtitle branches in the subtitle getters and setters reachable.
      ensureSubtitleSource();

      return subtitleSource;
   }

   public final List<DRMHeaderInfo> getHeaders() {
      return headers;
   }

   public final void setAgent(final DRMAgentImpl agent) {
      this.agent = agent;
   }

   /**
    * Set the license handler for the content.
    *
    * @param licenseHandler The license handler to set, or null
    */
   public final void setLicenseHandler(final LicenseHandler licenseHandler) {
      this.licenseHandler = licenseHandler;
   }

   /**
    * Getter for the license handler
    *
    * @return LicenseHandler
    */
   public final LicenseHandler getLicenseHandler() {
      return licenseHandler;
   }

   public final DownloadAndPlayRequest getDownloadAndPlayRequest() {
      return downloadAndPlayRequest;
   }

   public final void setKeyExtensionManager(final KeyExtensionManager keyExtensionManager) {
      this.keyExtensionManager = keyExtensionManager;
   }

   /**
    * Getter for key extension manager
    *
    * @return KeyExtensionManager
    */
   public final KeyExtensionManager getKeyExtensionManager() {
      return keyExtensionManager;
   }

   /**
    * @return true if the content is headless HLS
    */
   public final boolean isHeadless() {
      return headless;
   }

   /**
    * Getter for the license acquisition handler.
    *
    * @return DRMLicenseAcquisitionHandler used by the content
    */
   public final DRMLicenseAcquisitionHandler getLicenseAcquisitionHandler() {
      return this.licenseAcquisitionHandler;
   }

   /**
    * Stops the playback of this content if it is playing.
    */
   @Override
   public final void stopPlayback() {
      // Only active states are changed; a closed, closing, released or releasing content is left
      // untouched. Native handles and the media player are not released here.
      if (this.state != DRMContentState.CLOSED &&
         this.state != DRMContentState.CLOSING &&
         this.state != DRMContentState.RELEASED &&
         this.state != DRMContentState.RELEASING) {

         acquireLock();
         try {
            // While Download & Play is fetching in the background, stopping playback leaves the
            // download running by moving to DOWNLOADING instead of CLOSED.
            if (this.downloadAndPlay && this.state == DRMContentState.OPEN_AND_DOWNLOADING) { // If download and play is on and is downloading
               this.state = DRMContentState.DOWNLOADING;                                        // Continue downloading
            } else {
               this.state = DRMContentState.CLOSED;
            }
         } finally {
            contentLock.unlock();  // unlocks only when first successfully locked, early exit otherwise.
         }
      }
   }

   /**
    * Gives back one handle reference taken by ensureInitialized; cleartext content takes none, so
    * nothing is counted for it. With hardRelease every bound handle is freed whatever the count
    * is.
    */
   private void releaseNativeHandles(final boolean hardRelease) {
      if (this.scheme != DRMScheme.CLEARTEXT) {
         acquireLock();
         try {
            // For example, after open() the count is 1 and a getDRMRights call raises it to 2 and
            // back to 1, so native handles stay alive; only the decrement that reaches 0 frees
            // them.
            openHandleCount--;

            // A soft release below zero means an unmatched call and fails the precondition; a hard
            // release skips the check.
            Preconditions.checkArgument(hardRelease || openHandleCount >= 0);

            if (hardRelease || openHandleCount == 0) {

               for (final DRMHeaderInfo headerInfo : headers) {

                  // Each bound header found frees its handle and unbinds every header sharing it.
                  // Headers that share a key id share one handle (see findBoundHandle), so each
                  // handle is freed once, and later iterations skip the headers already unbound.
                  if (headerInfo.isBound()) {
                     v(TAG, "Content initialized, will release: %s (%d) @ 0x%x", headerInfo.keyId, headerInfo.trackId, headerInfo.getNativeHandlePointer());
                     final long handle = headerInfo.getNativeHandlePointer();

                     final String keyId = headerInfo.keyId;

                     // Unbind all headers sharing this handle
                     for (final DRMHeaderInfo hi : headers) {
                        if (hi.isBound() && hi.getNativeHandlePointer() == handle) {
                           hi.unbind();
                        }
                     }

                     v(TAG, "Releasing DRM handle: %d", activeHandleCount.decrementAndGet());
                     // Freed after unbinding so no header keeps pointing at a handle that no
                     // longer exists.
                     nativeUninitialize(this.agent.getNativeHandle(), handle);

                     v(TAG, "Content released");
                  } else {
                     v(TAG, "Content not initialized, will not release: %s (%d)", headerInfo.keyId, headerInfo.trackId);
                  }
               }
            }
         } finally {
            contentLock.unlock();  // unlocks only when first successfully locked, early exit otherwise.
         }

      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final void release() {

      // Runs entirely under contentLock, so it cannot interleave with ensureInitialized,
      // openInternal or releaseMediaPlayer on any instance.
      acquireLock();
      try {
         // A second call returns early; the content cannot be reused once released.
         if (this.state == DRMContentState.RELEASED) {
            d(TAG, "Already released, will not do so again");
            return;
         }

         this.state = DRMContentState.RELEASING;

         // Listeners are told before any resource is torn down, then forgotten, so each is
         // notified at most once.
         for (final ContentReleaseListener listener : this.releaseListeners) {
            listener.onRelease();
         }
         this.releaseListeners.clear();

         //  Stop any current Download & Play processes
         if (this.downloadAndPlay && !DRMAgentUtils.offlineMode && null != this.getDownloadAndPlayIdentifier()) {
            final DRMAgentImpl agent = this.agent;
            if (agent.isInitialized()) {
               ((DownloadManagerImpl) agent.getDownloadManager()).cancelDownload(this.getDownloadAndPlayIdentifier());
            }
         }

         //  Clear text with a non-native player needs no clean-up
         if (this.scheme == DRMScheme.CLEARTEXT && !PlayerType.isNativePlayer(this.playerType)) {
            return;
         }

         // Headless HLS content keeps key extension information per session ID, so it is closed
         // here using this content's session ID.
         if (this.headless && null != this.keyExtensionManager) {
            this.keyExtensionManager.closeKeyExtensionInformation(this.getSessionID());
         }

         if (subtitleSource != null) {
            subtitleSource.disable();
         }

         if (this.mediaPlayer != null) {
            w(TAG, "#####################################################################################################");
            w(TAG, "WARNING, YOU ARE RELEASING THE DRMCONTENT INSTANCE WITH A VALID REFERENCE TO A MEDIAPLAYER INSTANCE!");
            w(TAG, "DID YOU FORGET TO RELEASE THE MEDIAPLAYER FIRST?");
            w(TAG, "DID YOU RETRIEVE MORE THAN 1 MEDIA PLAYER INSTANCE?");
            w(TAG, "#####################################################################################################");
         }

         // Potentially release cached root media descriptor if content is of type live.
         if (PlayerProperties.getProperty(PlayerProperties.GeneralKeys.CacheKeys.clearCachedLiveRootMediaDescriptorsOnRelease) && null != mediaManifest && mediaManifest.isLive()) {
            this.mediaManifest.releaseLiveResources();
         }
         if (null != mediaManifest) {
            this.mediaManifest.release();
         }

         // A non-zero count means some open, openForDownload or retrieveMediaPlayer reference was
         // never given back; the hard release below frees the handles anyway.
         if (this.openHandleCount != 0) {
            w(TAG, "#####################################################################################################");
            w(TAG, "WARNING, YOU ARE RELEASING DRMCONTENT WITH %d HANDLES REMAINING", this.openHandleCount);
            w(TAG, "THIS IS NOT IDEAL");
            w(TAG, "#####################################################################################################");
         }

         // Frees every bound native handle regardless of openHandleCount.
         releaseNativeHandles(true);

         this.nativeContentUri = null;

         DRMAgentNativeBridge.systemShakedown();

         // Balances the registerHdmiReceiver call made in openInternal.
         this.agent.unregisterHdmiReceiver();

         this.state = DRMContentState.RELEASED;
      } finally {
         contentLock.unlock();  // unlocks only when first successfully locked, early exit otherwise.
      }
   }

   /**
    * @see DRMContent#retrieveChallenge(String)
    */
   @Override
   public final byte[] retrieveChallenge(final String customData) {
      final byte[] challenge;

      // Placed before the try so that a failed initialization, which does not raise the handle
      // count, is not followed by a release.
      ensureInitialized(true);
      try {
         final DRMScheme scheme = this.getDRMScheme();
         // Any other scheme is rejected with INVALID_STATE.
         if (scheme == DRMScheme.PLAYREADY) {
            if (isLoggableD()) {
               d(TAG, "Custom data present: " + (null != customData));
            }

            byte[] result = null;

            if (null != this.licenseHandler) {
               // With a license handler, a challenge is produced only for SMOOTH_STREAMING
               // content, from the content ID, the first header's data and the content type; other
               // formats leave result null and fail below.
               if (this.format == DRMContentFormat.SMOOTH_STREAMING) {
                  result = this.licenseHandler.generateChallenge(this.getMetaData(DRMMetaData.CONTENT_ID),
                     this.headers.get(0).headerData,
                     this.getContentType());
               }
            } else {
               // Without a license handler the native layer builds the challenge for the first
               // header, with the scheme passed as 1.
               result = nativeGenerateLicenseChallenge(this.agent.getNativeHandle(), getNativeHandle(), customData, 1);
            }

            if (null == result) {
               throw new DRMAgentException("Generating challenge failed", DRMError.ENTITLEMENT_PREPARATION_ERROR);
            }

            challenge = result;
         } else {
            throw new DRMAgentException(scheme + " does not support challenge generation", DRMError.INVALID_STATE);
         }
      } catch (final Exception e) {
         throw new DRMAgentException("Generating challenge failed: " + e.getMessage(), DRMError.ENTITLEMENT_PREPARATION_ERROR, e);
      } finally {
         releaseNativeHandles(false);
      }

      return challenge;
   }

   /**
    * @see DRMContent#retrieveChallenge()
    */
   @Override
   public final byte[] retrieveChallenge() {
      return this.retrieveChallenge(null);
   }

   /**
    * Returns whether the content is downloaded when played
    */
   @Override
   public final boolean isDownloadAndPlay() {
      return downloadAndPlay;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final DRMCacheInfo getDRMCacheInfo() {
      // Each cache method derives its key from the original uri string, so two contents with the
      // same URI share one cache entry.
      final String cacheKey = CacheHelper.getCacheKey(this.uri.toString());
      final DRMCacheInfo result;

      if (!CacheHelper.isCached(cacheKey)) {
         result = null;
      } else {
         result = CacheHelper.readCacheInfo(cacheKey);
      }

      return result;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean hasCachedData() {
      return CacheHelper.isCached(CacheHelper.getCacheKey(this.uri.toString()));
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean performCacheIntegrityCheck(final boolean overrideLiveDescriptor) {
      return CacheHelper.checkIntegrity(CacheHelper.getCacheKey(uri.toString()), overrideLiveDescriptor);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final boolean clearCachedData() {
      // Live manifest resources are dropped first so nothing keeps using the files being deleted;
      // the method returns true whatever deleteCache does, unless an exception is thrown.
      d(TAG, "Deleting cached data for " + this.uri);

      if (null != mediaManifest) {
         mediaManifest.releaseLiveResources();
      }

      String cacheKey = CacheHelper.getCacheKey(uri.toString());
      CacheHelper.deleteCache(cacheKey, true);

      return true;
   }

   /**
    * @see DRMContent#enableDownloadAndPlay(com.obmelia.drmagent.v2.DRMContent.DownloadAndPlayRequest)
    */
   @Override
   public final UUID enableDownloadAndPlay(final DRMContent.DownloadAndPlayRequest request) throws DRMAgentException {
      DRMAgentUtils.checkNotNull("downloadAndPlayRequest", request);

      // Can be enabled once per content; a second call throws INVALID_STATE.
      if (downloadAndPlay) {
         throw new DRMAgentException("'Download & Play' is already initialized for this content", DRMError.INVALID_STATE);
      }

      // Both player types pass this check; others throw NOT_SUPPORTED.
      ensurePlayerMode(PlayerType.NEXPLAYER, PlayerType.EXOPLAYER);
      nativeVerifyDownloadFeature(agent.getNativeHandle(), format.getInternalOrdinal());

      // Allowed formats depend on the player: native players accept HLS, Smooth Streaming, PIFF
      // and DASH, while non-native players accept only HLS and Smooth Streaming.
      if (PlayerType.isNativePlayer(this.playerType)) {
         switch (format) {
            case HTTP_LIVE_STREAMING:
            case SMOOTH_STREAMING:
            case PIFF:
            case MPEG_DASH:
               break;
            default:
               throw new DRMAgentException("Unsupported DRM content format: " + format, DRMError.NOT_SUPPORTED);
         }
      } else {
         switch (format) {
            case HTTP_LIVE_STREAMING:
            case SMOOTH_STREAMING:
               break;
            default:
               throw new DRMAgentException("Unsupported DRM content format: " + format, DRMError.NOT_SUPPORTED);
         }
      }

      // Live detection reads mediaManifest, so HLS, Smooth Streaming and DASH content must have
      // its manifest set before this point; PIFF skips the check.
      switch (format) {
         case HTTP_LIVE_STREAMING:
         case SMOOTH_STREAMING:
         case MPEG_DASH:
            if (isLive()) {
               throw new DRMAgentException("'Download & Play' is not supported for live streams", DRMError.NOT_SUPPORTED);
            }
            break;
         case PIFF:
            break;
         default:
            throw new DRMAgentException("'Download & Play' is only supported for HTTP_LIVE_STREAMING, SMOOTH_STREAMING, MPEG_DASH and progressively downloaded PIFF content", DRMError.NOT_SUPPORTED);
      }

      // Content that is not remote is rejected with NOT_SUPPORTED.
      if (!DRMAgentUtils.isRemoteUri(uri)) {
         throw new DRMAgentException("'Download & Play' is not supported for local streams", DRMError.NOT_SUPPORTED);
      }

      // Cleartext is allowed here; for protected content the handle taken is given back in the
      // finally below.
      ensureInitialized(false);
      try {
         // Copy the download request
         final DownloadAndPlayRequest myRequest = new DownloadAndPlayRequest();
         // The download manager receives a resolved copy, so placeholder values in the caller's
         // request are replaced without altering the request object itself.
         myRequest.mAudioQualityLevel = request.mAudioQualityLevel;
         // Resolve the audio tracks to download
         final List<AudioTrack> audioTracks = new ArrayList<AudioTrack>();
         // Resolution rules: an empty list uses the currently selected track; a lone
         // DEFAULT_AUDIO_TRACK becomes the manifest's first track; a lone SINGLE_AUDIO_TRACK is
         // kept as is; anything else is taken verbatim.
         if (request.mAudioTracks.isEmpty()) {
            // No explicit audio tracks requested; use current track
            audioTracks.add(getAudioTrack());
         } else if (request.mAudioTracks.size() == 1 && request.mAudioTracks.get(0).equals(DRMContent.DEFAULT_AUDIO_TRACK)) {
            audioTracks.add(getAudioTracks().get(0));
         } else if (request.mAudioTracks.size() == 1 && request.mAudioTracks.get(0).equals(DRMContent.SINGLE_AUDIO_TRACK)) {
            audioTracks.add(request.mAudioTracks.get(0));
         } else {
            // Use the requested tracks
            audioTracks.addAll(request.mAudioTracks);
         }

         myRequest.mAudioTracks = audioTracks;
         myRequest.mVideoQualityLevel = request.mVideoQualityLevel;
         myRequest.mSubtitleTracks = request.mSubtitleTracks;

         // If multibitrate content
         if (getDRMContentFormat() == DRMContentFormat.SMOOTH_STREAMING ||
            getDRMContentFormat() == DRMContentFormat.HTTP_LIVE_STREAMING ||
            getDRMContentFormat() == DRMContentFormat.MPEG_DASH) {

            // Manifest levels are read before any defaulting so a user-chosen level can be checked
            // against them.
            final List<VideoQualityLevel> qualityLevels = getVideoQualityLevels();
            VideoQualityLevel videoQualityLevel = myRequest.mVideoQualityLevel;

            boolean validVideoQualityLevel = false;

            // A missing or SINGLE level defaults to the manifest's first level; an empty manifest
            // leaves it null, which is rejected later with MEDIA_NO_STREAMS_AVAILABLE.
            if (videoQualityLevel == null || VideoQualityLevelHelper.isSameVideoQualityLevel(videoQualityLevel, SINGLE_VIDEO_QUALITY_LEVEL)) {

               // Default to the first available quality level
               final List<VideoQualityLevel> videoQualityLevels = getVideoQualityLevels();
               videoQualityLevel = videoQualityLevels.isEmpty() ? null : videoQualityLevels.get(0);
               if (videoQualityLevel == null) {
                  d(TAG, "No default videoQualityLevel found.");
               } else {
                  d(TAG, "Using the default videoQualityLevel %d.", videoQualityLevel.mBitRate);
               }
               validVideoQualityLevel = true;
            } else if (!VideoQualityLevelHelper.isSameVideoQualityLevel(videoQualityLevel, AUDIO_ONLY_VIDEO_QUALITY_LEVEL)) {
               // Validate the user selected video quality level is valid

               for (final VideoQualityLevel videoLevel : qualityLevels) {
                  if (VideoQualityLevelHelper.isSameVideoQualityLevel(videoLevel, videoQualityLevel)) {
                     validVideoQualityLevel = true;
                     break;
                  }
               }
            } else { // videoQualityLevel == AUDIO_ONLY_VIDEO_QUALITY_LEVEL
               // AUDIO_ONLY is accepted for Smooth Streaming and DASH but rejected for HLS.
               if (this.format == DRMContentFormat.HTTP_LIVE_STREAMING) {
                  throw new DRMAgentException("Can not request the audio-only track for HTTP Live Streaming", DRMError.INVALID_PARAMETER);
               }
               validVideoQualityLevel = true;
            }

            if (!validVideoQualityLevel) {
               throw new DRMAgentException("Requested video quality level is not a valid quality level for the content", DRMError.INVALID_PARAMETER);
            }

            myRequest.mVideoQualityLevel = videoQualityLevel;

            // Check for cache
            if (hasCachedData()) {
               final DRMCacheInfo cacheInfo = getDRMCacheInfo();

               final VideoQualityLevel originalQualityLevel = cacheInfo.getCachedVideoQualityLevel();
               d(TAG, "Cached data found: video quality level: %s audio tracks: %s subtitle tracks: %s", originalQualityLevel, cacheInfo.getCachedAudioTracks(), cacheInfo.getCachedSubtitleTracks());

               // An audio-only request passes whatever video level was cached; any other request
               // must match the cached level's bit rate.
               if (!(VideoQualityLevelHelper.isSameVideoQualityLevel(originalQualityLevel, videoQualityLevel) ||
                  VideoQualityLevelHelper.isSameVideoQualityLevel(videoQualityLevel, AUDIO_ONLY_VIDEO_QUALITY_LEVEL))) {
                  throw new DRMAgentException("The requested video quality level " + videoQualityLevel.mBitRate + " does not match the cached data video quality level " +
                     originalQualityLevel.mBitRate + ". Please remove the cached files and restart the download", DRMError.CONTENT_DOWNLOAD_PLAY_BITRATE_MISMATCH);
               }

               // Verify downloaded audio tracks + additional check on each track individually
               final List<AudioTrack> cachedAudioTracks = new ArrayList<AudioTrack>(cacheInfo.getCachedAudioTracks());
               // Counts are compared first because the removal loop below only proves that each
               // cached track has a requested match.
               if (cachedAudioTracks.size() != myRequest.mAudioTracks.size()) {
                  e(TAG, "Error while validating downloaded versus requested audio tracks - there is a mismatch in number of tracks: " +
                     cachedAudioTracks.size() + " vs " + myRequest.mAudioTracks.size());
                  throw new DRMAgentException("Mismatch in the number of audio tracks: " + cachedAudioTracks.size() + " vs " + myRequest.mAudioTracks.size(), DRMError.CONTENT_DOWNLOAD_PLAY_TRACKS_SIZE_MISMATCH);
               }
               // Each cached track matched by some requested track is removed; any leftover is a
               // mismatch. For example, cached [en, fr] and requested [en, de] both have size 2,
               // en is removed, fr remains, and the call fails.
               for (final Iterator<AudioTrack> iterator = cachedAudioTracks.iterator(); iterator.hasNext(); ) {
                  final AudioTrack cachedAudioTrack = iterator.next();
                  for (final AudioTrack requestedAudioTrack : myRequest.mAudioTracks) {
                     if (AudioTrackHelper.isSame(requestedAudioTrack, cachedAudioTrack)) {
                        iterator.remove();
                        break;
                     }
                  }
               }
               if (!cachedAudioTracks.isEmpty()) {
                  e(TAG, "Error while validating downloaded versus requested audio tracks");
                  e(TAG, "  Cached Audio Tracks:      " + cacheInfo.getCachedAudioTracks());
                  e(TAG, "  Requested Audio Tracks:   " + myRequest.mAudioTracks);
                  e(TAG, "  Difference:               " + cachedAudioTracks);
                  throw new DRMAgentException("Previously cached audio tracks does not match currently requested list of audio tracks: " + cachedAudioTracks + ":" + cacheInfo.getCachedAudioTracks(), DRMError.CONTENT_DOWNLOAD_PLAY_TRACKS_SIZE_MISMATCH);
               }

               // Verify downloaded subtitle tracks + additional check on each track individually
               final List<SubtitleTrack> cachedSubtitleTracks = new ArrayList<SubtitleTrack>(cacheInfo.getCachedSubtitleTracks());
               // Same size and per-track matching as for audio, applied to subtitle tracks with
               // their own helper and error code.
               if (cachedSubtitleTracks.size() != myRequest.mSubtitleTracks.size()) {
                  e(TAG, "Error while validating downloaded versus requested subtitle tracks - there is a mismatch in number of tracks: " +
                     cachedSubtitleTracks.size() + " vs " + myRequest.mSubtitleTracks.size());
                  throw new DRMAgentException("Mismatch in the number of subtitle tracks: " + cachedSubtitleTracks.size() + " vs " + myRequest.mSubtitleTracks.size(), DRMError.CONTENT_DOWNLOAD_PLAY_TRACKS_SIZE_MISMATCH);
               }
               for (final Iterator<SubtitleTrack> iterator = cachedSubtitleTracks.iterator(); iterator.hasNext(); ) {
                  final SubtitleTrack cachedSubtitleTrack = iterator.next();
                  for (final SubtitleTrack requestedSubtitleTrack : myRequest.mSubtitleTracks) {
                     if (SubtitleTrackHelper.isSame(requestedSubtitleTrack, cachedSubtitleTrack)) {
                        iterator.remove();
                        break;
                     }
                  }
               }
               if (!cachedSubtitleTracks.isEmpty()) {
                  e(TAG, "Error while validating downloaded versus requested subtitle tracks");
                  e(TAG, "  Cached Subtitle Tracks:      " + cacheInfo.getCachedSubtitleTracks());
                  e(TAG, "  Requested Subtitle Tracks:   " + myRequest.mSubtitleTracks);
                  e(TAG, "  Difference:                  " + cachedSubtitleTracks);
                  throw new DRMAgentException("Previously cached subtitle tracks does not match currently requested list of subtitle tracks: " + cachedSubtitleTracks, DRMError.CONTENT_DOWNLOAD_PLAY_SUBTITLE_TRACK_MISMATCH);
               }
            }

            // Reaching here with null means the manifest offered no level to default to.
            if (videoQualityLevel == null) {
               e(TAG, "Could not enable Download & Play: no video quality level found.");
               throw new DRMAgentException("Could not enable Download & Play: no video quality level found.", DRMError.MEDIA_NO_STREAMS_AVAILABLE);
            } else {
               d(TAG, "Enabling Download & Play with video quality level %d.", videoQualityLevel.mBitRate);
               // The downloaded level also becomes the playback selection; this throws if the
               // content is already open.
               setVideoQualityLevels(Collections.singletonList(videoQualityLevel));
            }
         }

         try {
            // Set before starting the download and reset in both catch blocks, so a failed start
            // leaves the content as if Download & Play had never been enabled.
            this.downloadAndPlay = true;
            // In offline mode no download is started and the identifier keeps its previous value,
            // which is null on a first call.
            if (!DRMAgentUtils.offlineMode) {
               final DownloadAndPlayRequest downloadAndPlayRequest = myRequest;
               downloadAndPlayIdentifier = ((DownloadManagerImpl) this.agent.getDownloadManager()).startDownload(downloadAndPlayRequest, this, new DownloadEventRelay());
            }
            // The caller's original request is stored, not the resolved copy, so
            // getDownloadAndPlayRequest and the open logging show the caller's values.
            this.downloadAndPlayRequest = request;
         } catch (final DRMAgentException dae) {
            this.downloadAndPlay = false;
            throw dae;
         } catch (final Exception e) {
            this.downloadAndPlay = false;
            throw new DRMAgentException("Error setting up content " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
         }
      } finally {
         releaseNativeHandles(false);
      }

      return this.downloadAndPlayIdentifier;
   }

   /**
    * Linear scan over the allowed types; an empty argument list always throws.
    */
   private void ensurePlayerMode(final PlayerType... playerTypes) {
      boolean validPlayer = false;

      for (int i = 0; i < playerTypes.length; i++) {
         if (playerTypes[i] == playerType) {
            validPlayer = true;
            break;
         }
      }

      if (!validPlayer) {
         throw new DRMAgentException("Player does not support this mode (" + playerType + ")", DRMError.NOT_SUPPORTED);
      }
   }

   /**
    * @see DRMContent#retrieveMediaPlayer(Context)
    */
   @Override
   public final MediaPlayer retrieveMediaPlayer(final Context context)
      throws DRMAgentException {
      // Allowed only for native players; the agent must already be in a usable state.
      DRMAgentUtils.verifyAgentState();

      if (!PlayerType.isNativePlayer(playerType)) {
         throw new DRMAgentException("Not using media player: " + playerType, DRMError.INVALID_STATE);
      }

      // contentLock is taken before playerLock, the same order as releaseMediaPlayer, and
      // ensureInitialized reenters contentLock.
      acquireLock();

      try {
         ensureInitialized(false);

         this.playerLock.lock();
         try {
            final ExoplayerMediaPlayer mp;

            // Reusing an existing player still keeps the handle taken above, so each successful
            // call must be balanced by one releaseMediaPlayer; two retrievals need two releases
            // before the player is dropped.
            if (mediaPlayer != null) {
               mp = mediaPlayer;
            } else {
               // Rights are checked, and acquired if needed, before the player is created, so a
               // player is never built for content without usable rights.
               acquireRightsIfNeeded((DRMLicenseAcquisitionHandler) null);
               openInternal(true);

               this.mediaPlayer = MediaPlayerHelper.createMediaPlayer(context, this);
               mp = this.mediaPlayer;
            }

            return mp;
         } catch (final DRMAgentException dae) {
            // On failure the handle taken by ensureInitialized is given back before the exception
            // leaves; other exceptions are reported as MEDIA_PLAYER_PREPARATION_ERROR.
            releaseNativeHandles(false);
            throw dae;
         } catch (final Exception e) {
            releaseNativeHandles(false);
            throw new DRMAgentException("Error while initializing media player: " + e.getMessage(), DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
         } finally {
            this.playerLock.unlock();
         }
      } finally {
         contentLock.unlock();  // unlocks only when first successfully locked, early exit otherwise.
      }
   }

   /**
    * @see DRMContent#retrieveMediaPlayer(Context, DRMLicenseAcquisitionHandler)
    */
   @Override
   public final MediaPlayer retrieveMediaPlayer(final Context context, final DRMLicenseAcquisitionHandler licenseAcquisitionHandler) throws DRMAgentException {

      DRMAgentUtils.verifyAgentState();

      if (!PlayerType.isNativePlayer(this.playerType)) {
         throw new DRMAgentException("Not using media player", DRMError.INVALID_STATE);
      }

      acquireLock();

      try {
         ensureInitialized(false);

         this.playerLock.lock();
         try {
            final ExoplayerMediaPlayer mp;

            if (mediaPlayer != null) {
               mp = mediaPlayer;
            } else {
               acquireRightsIfNeeded(licenseAcquisitionHandler);
               openInternal(true);

               this.mediaPlayer = MediaPlayerHelper.createMediaPlayer(context, this);
               mp = this.mediaPlayer;
            }

            return mp;
         } catch (final DRMAgentException dae) {
            releaseNativeHandles(false);
            throw dae;
         } catch (final Exception e) {
            releaseNativeHandles(false);
            throw new DRMAgentException("Error while initializing media player: " + e.getMessage(), DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
         } finally {
            this.playerLock.unlock();
         }
      } finally {
         contentLock.unlock();  // unlocks only when first successfully locked, early exit otherwise.
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final URI open() {

      // Native players must use retrieveMediaPlayer instead; this overload reports INVALID_STATE
      // while the handler overload reports NOT_SUPPORTED.
      if (PlayerType.isNativePlayer(this.playerType)) {
         throw new DRMAgentException("Native player is in use, please use the DRMAgent#retrieveMediaPlayer(...) method instead", DRMError.INVALID_STATE);
      }

      final URI result;

      // An already open content returns its URI again without taking another handle or re-checking
      // rights.
      switch (this.state) {
         case OPEN:
         case OPEN_AND_DOWNLOADING:
            result = resolvePlaybackUri();
            break;
         default:
            // This rejects cleartext content with INVALID_STATE; on success the handle taken here
            // stays counted while the content is open.
            ensureInitialized(true);
            try {
               // Rights are settled first, so openInternal only runs for content with usable
               // rights.
               acquireRightsIfNeeded((DRMLicenseAcquisitionHandler) null);
               result = openInternal(true);
            } catch (final DRMAgentException dae) {
               releaseNativeHandles(false);
               throw dae;
            } catch (final Exception e) {
               releaseNativeHandles(false);
               throw new DRMAgentException("Error while initializing media player: " + e.getMessage(), DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
            }
            break;
      }

      return result;
   }

   /**
    * Marks the content as opened; when preparePlayback is set the player is prepared and the playback URI returned
    */
   private URI openInternal(final boolean preparePlayback) {
      // When preparePlayback is false (openForDownload), no native content is set up and null is
      // returned; the method also returns null when none of the checks below fail for a
      // download-only open.
      d(TAG, "Opening content");

      if (isLoggableD()) {
         DRMAgentNativeBridge.printVersionInfo(null);

         d(TAG, " URI:                              %s", uri.toString());
         d(TAG, " Format:                           %s", format.toString());
         d(TAG, " DRM Scheme:                       %s", scheme.toString());
         d(TAG, " Enabled Player:                   %s", playerType);
         d(TAG, " Video Quality Level(s)");
         d(TAG, "     Available:                    %s", getVideoQualityLevels());
         d(TAG, "     Selected:                     %s", getSelectedVideoQualityLevels());
         d(TAG, " Audio Track(s):                   %s", getAudioTracks());
         d(TAG, " Subtitle Track(s):                %s", getSubtitleTracks());
         d(TAG, " Download & Play:                  %s/%s", downloadAndPlay ? "Yes" : "No", DRMAgentUtils.offlineMode ? "Offline" : "Online");
         if (downloadAndPlay) {
            d(TAG, "     Video Quality Level:        %s", downloadAndPlayRequest.mVideoQualityLevel);
            d(TAG, "     Audio Track(s):             %s", downloadAndPlayRequest.mAudioTracks);
            d(TAG, "     Audio Quality Level:        %s", downloadAndPlayRequest.mAudioQualityLevel);
            d(TAG, "     Subtitle Track(s):          %s", downloadAndPlayRequest.mSubtitleTracks);
         }

         DRMAgentNativeBridge.printMiscellaneousInfo();
      }

      final URI rc;

      acquireLock();
      try {
         //  Perform sanity check
         nativeValidateState(agent.getNativeHandle(), this.format.getInternalOrdinal(), this.uri.toString(), this.playerType.getNativeId(), isLive(), isProtected());

         //  Register the HDMI receiver
         agent.registerHdmiReceiver();

         // Prepare content for download & play
         if (downloadAndPlay && !DRMAgentUtils.offlineMode) {
            ((DownloadManagerImpl) agent.getDownloadManager()).prepareDownload(downloadAndPlayIdentifier);
         }

         // For native players only the URI to hand to the player is recorded; for other players
         // the native layer is given every header plus the format, scheme, URI, session ID and
         // Download & Play flag.
         if (PlayerType.isNativePlayer(this.playerType)) {
            v(TAG, "Native player in use, will initialize");
            if (preparePlayback) {
               this.nativeContentUri = this.uri;
            }
         } else {
            if (preparePlayback) {
               // sessionId must have been set with setSessionID beforehand; a null value fails
               // here and is reported as UNEXPECTED_CONTENT_ERROR.
               final int playResult = nativeSetContent(this.agent.getNativeHandle(), getNativeHandle(), this.headers.toArray(new DRMHeaderInfo[this.headers.size()]), this.format.getInternalOrdinal(),
                  this.scheme.ordinal(), this.uri.toString(), this.sessionId.toString(), this.downloadAndPlay);

               // Three mapped errors get specific messages; any other failure also includes the
               // raw code and the native last error.
               final DRMError mapResultCode = DRMErrorMapper.map(playResult);
               if (mapResultCode != DRMError.SUCCESS) {
                  switch (mapResultCode) {
                     case PLAYER_VERIFICATION_FAILED:
                        throw new DRMAgentException("Player verification failed", mapResultCode);
                     case NOT_SUPPORTED:
                        throw new DRMAgentException("Feature not supported", mapResultCode);
                     case RAD_PARSE_ERROR:
                        throw new DRMAgentException("Error parsing RAD", mapResultCode);
                     default:
                        final int errorCode = DRMAgentNativeBridge.getLastError();
                        throw new DRMAgentException("Error while initializing player: " + playResult + "(" + errorCode + ")", mapResultCode);
                  }
               }
            }
         }

         // Examples: Download & Play with playback prepared gives OPEN_AND_DOWNLOADING, Download &
         // Play via openForDownload gives DOWNLOADING, and any open without Download & Play gives
         // OPEN.
         this.state = this.downloadAndPlay ? (preparePlayback ? DRMContentState.OPEN_AND_DOWNLOADING : DRMContentState.DOWNLOADING) : DRMContentState.OPEN;

         if (preparePlayback) {
            // Reported only for the PLAYREADY scheme, only when analytics are available but not
            // yet active, and the agent's extra parameters can override the two set here.
            if (this.scheme == DRMScheme.PLAYREADY && !agent.isAnalyticsActive() && null != agent.getAnalytics()) {
               final Map<String, String> parameters = new HashMap<String, String>();

               parameters.put("DAAND_version", Version.AGENT_VERSION);
               parameters.put("Player_type", DRMAgentUtils.getPlayerTypeInfo().toString());
               //  Add any additional parameters set for analytics
               parameters.putAll(agent.getAdditionalAnalyticsParameters());

               agent.getAnalytics().report(parameters);
            }

            // Resolved after the state change so the same URI is returned later by open() while
            // OPEN.
            rc = resolvePlaybackUri();
         } else {
            rc = null;
         }
      } catch (final NativeLayerException nle) {
         // NativeLayerException keeps its own DRMError; other unexpected exceptions become
         // UNEXPECTED_CONTENT_ERROR.
         throw new DRMAgentException("Error occurred while opening content", nle.getDRMError());
      } catch (final DRMAgentException dae) {
         throw dae;
      } catch (final Exception e) {
         throw new DRMAgentException("Error while opening content: " + e.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, e);
      } finally {
         contentLock.unlock();  // unlocks only when first successfully locked, early exit otherwise.
      }

      return rc;
   }

   @Override
   public final URI open(final DRMLicenseAcquisitionHandler licenseAcquisitionHandler) {

      // Same flow as open(), except that the given handler takes precedence when rights have to be
      // acquired.
      if (PlayerType.isNativePlayer(this.playerType)) {
         throw new DRMAgentException("Native player is in use, please use the DRMAgent#retrieveMediaPlayer(...) method instead", DRMError.NOT_SUPPORTED);
      }

      final URI result;

      switch (this.state) {
         case OPEN:
         case OPEN_AND_DOWNLOADING:
            result = resolvePlaybackUri();
            break;
         default:
            ensureInitialized(true);

            try {
               acquireRightsIfNeeded(licenseAcquisitionHandler);
               result = openInternal(true);
            } catch (final DRMAgentException dae) {
               releaseNativeHandles(false);
               throw dae;
            } catch (final Exception e) {
               releaseNativeHandles(false);
               throw new DRMAgentException("Error while initializing media player: " + e.getMessage(), DRMError.MEDIA_PLAYER_PREPARATION_ERROR);
            }

            break;
      }

      return result;
   }

   /**
    * Each getDRMRights call in the condition is a fresh lookup. Examples: NO_RIGHTS or EXPIRED
    * acquires; RIGHTS_ON_DEMAND acquires only when a license handler is set; VALID never acquires;
    * cleartext never acquires.
    */
   private void acquireRightsIfNeeded(final DRMLicenseAcquisitionHandler licenseAcquisitionHandler) {
      /*
       * Acquire rights if the content is protected and either:
       *  - rights type is RIGHTS_ON_DEMAND and a license handler exists
       *      or
       *  - rights are neither VALID nor RIGHTS_ON_DEMAND
       */
      final boolean acquireRights = isProtected() &&
         ((getDRMRights().getDRMRightsType() == DRMRightsType.RIGHTS_ON_DEMAND && null != licenseHandler)
            || !(getDRMRights().getDRMRightsType() == DRMRightsType.VALID
            || getDRMRights().getDRMRightsType() == DRMRightsType.RIGHTS_ON_DEMAND));

      if (acquireRights) {
         final DRMAgent agent = DRMAgent.DRMAgentFactory.getInstance();

         final DRMLicenseAcquisitionHandler laHandler;
         // Handler priority: the argument, then this content's own handler, then the agent
         // configuration's handler; with none of them the call throws INVALID_STATE.
         if (null != licenseAcquisitionHandler) {
            laHandler = licenseAcquisitionHandler;
         } else if (null == this.licenseAcquisitionHandler) {
            laHandler = agent.getDRMAgentConfiguration().getDRMLicenseAcquisitionHandler();
         } else {
            laHandler = this.licenseAcquisitionHandler;
         }

         if (null != laHandler) {
            final AcquireLicenseRequest request = new AcquireLicenseRequest(this, laHandler);
            // The request runs synchronously so the rights can be re-read right after it returns.
            request.setUseAsync(false);

            if (null != this.customData) {
               request.setCustomData(this.customData);
            }

            agent.acquireLicense(request);

            // Anything short of VALID after acquisition, including RIGHTS_ON_DEMAND, is reported
            // as NO_RIGHTS.
            if (getDRMRights().getDRMRightsType() != DRMRightsType.VALID) {
               throw new DRMAgentException("No rights available. Attempt to acquire rights has failed", DRMError.NO_RIGHTS);
            }
         } else {
            throw new DRMAgentException("No rights exists and there is no DRMLicenseAcquisitioHandler available", DRMError.INVALID_STATE);
         }
      }
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public final void deleteRights() {
      // Cleartext content throws INVALID_STATE; the handle reference is given back in the finally.
      ensureInitialized(true);
      try {
         if (this.licenseHandler != null) {
            this.licenseHandler.deleteRights();
         } else {
            // Native deletion runs once per header, so a handle shared by several headers receives
            // one call per header.
            for (final DRMHeaderInfo headerInfo : this.headers) {
               nativeDeleteRights(this.agent.getNativeHandle(), headerInfo.getNativeHandlePointer());
            }
         }

         // Clearing the cache makes the next getCachedDRMRights query the rights again.
         this.cachedRights = null;
      } finally {
         releaseNativeHandles(false);
      }
   }

   /*
       Audio Track Selection
    */

   /**
    * @see com.obmelia.drmagent.v2.DRMContent#getAudioTrack()
    */
   @Override
   public final AudioTrack getAudioTrack() {
      return this.audioTrack;
   }

   /**
    * Selects the audio track with the default audio quality level.
    */
   public final void setAudioTrack(final AudioTrack audioTrack) {
      // Pairs the track with DEFAULT_AUDIO_QUALITY_LEVEL.
      setAudioTrack(audioTrack, DRMContent.DEFAULT_AUDIO_QUALITY_LEVEL);
   }

   /**
    * Selects the audio track and audio quality level.
    */
   public final void setAudioTrack(final AudioTrack audioTrack, final AudioQualityLevel audioQualityLevel) {
      DRMAgentUtils.checkNotNull("audioTrack", audioTrack);
      DRMAgentUtils.checkNotNull("audioQualityLevel", audioQualityLevel);

      // SINGLE_AUDIO_TRACK is only a placeholder returned for formats without a manifest, so it
      // cannot be chosen.
      if (audioTrack.equals(DRMContent.SINGLE_AUDIO_TRACK)) {
         throw new DRMAgentException("Can not use DRMContent#SINGLE_AUDIO_TRACK", DRMError.INVALID_PARAMETER);
      }

      if (audioQualityLevel == DRMContent.DEFAULT_AUDIO_QUALITY_LEVEL && audioTrack.getAudioQualityLevels().size() > 0) {
         audioTrack.getAudioQualityLevels().get(0);
      }

      this.audioTrack = audioTrack;
      this.audioQualityLevel = audioQualityLevel;
   }

   @Override
   public final List<DRMContent.AudioTrack> getAudioTracks() {

      // Manifest formats read their tracks from mediaManifest; every other format reports a
      // one-element list holding the SINGLE_AUDIO_TRACK placeholder.
      switch (this.format) {
         case HTTP_LIVE_STREAMING:
         case SMOOTH_STREAMING:
         case PIFF:
         case MPEG_DASH:
            return this.mediaManifest.getAudioTracks();
         default:
            return Arrays.asList(DRMContent.SINGLE_AUDIO_TRACK);
      }
   }

   @Override
   public final AudioQualityLevel getAudioQualityLevel() {
      return audioQualityLevel;
   }

   //  Acquires the content lock, waiting at most 30 seconds
   private static void acquireLock() {
      // Fails with INVALID_STATE after 30 seconds or on interruption; because every successful
      // call is matched by an unlock in a finally, callers place it just before their try.
      try {
         if (!contentLock.tryLock(30, TimeUnit.SECONDS)) {
            throw new DRMAgentException("Could not acquire lock after 30 seconds of waiting", DRMError.INVALID_STATE);
         }
      } catch (final InterruptedException ie) {
         e(TAG, "Error while getting lock!", ie);
         throw new DRMAgentException("Error while acquiring lock, interrupted", DRMError.INVALID_STATE);
      }
   }


   /*
       Subtitles support
    */

   @Override
   public final SubtitleTrack getSubtitleTrack() {

      final SubtitleTrack result;

      // While sideloaded subtitles are enabled, the current track comes from the sideloaded
      // manager and the stored subtitleTrack field is ignored.
      if (this.hasSubtitleSource() && this.subtitleSource.isEnabled()) {
         ensureSideloadedSubtitleManager();

         this.sideloadedSubtitleManager.hasSideloadedSubtitleTracks();
         result = this.sideloadedSubtitleManager.getCurrentTrack();
      } else {
         result = this.subtitleTrack;
      }

      return result;
   }

   @Override
   public final List<SubtitleTrack> getSubtitleTracks() {
      final List<SubtitleTrack> result;

      // An enabled sideloaded source replaces the manifest's subtitle tracks with a copy of its
      // own; formats without a manifest otherwise have none.
      if (this.hasSubtitleSource() && this.subtitleSource.isEnabled()) {
         result = new ArrayList<SubtitleTrack>(this.subtitleSource.getTracks());
      } else {
         switch (this.format) {
            case HTTP_LIVE_STREAMING:
            case SMOOTH_STREAMING:
            case PIFF:
            case MPEG_DASH:
               result = this.mediaManifest.getSubtitleTracks();
               break;
            default:
               result = Collections.emptyList();
               break;
         }
      }

      return result;
   }

   @Override
   public final void setSubtitleTrack(final SubtitleTrack subtitleTrack) {
      DRMAgentUtils.checkNotNull("subtitleTrack", subtitleTrack);

      // Stored even when a sideloaded source handles the track, so the field is correct once the
      // source is disabled.
      this.subtitleTrack = subtitleTrack;

      if (this.hasSubtitleSource() && this.subtitleSource.isEnabled()) {
         ensureSideloadedSubtitleManager();

         this.sideloadedSubtitleManager.setCurrentTrack(subtitleTrack);

         // Choosing a real track restarts the source from scratch; NO_SUBTITLE_TRACK disables it
         // instead.
         if (subtitleTrack != DRMContent.NO_SUBTITLE_TRACK) {
            this.subtitleSource.reset();

            // The callback is created once and reused, and reads the track and position back from
            // this content on every request.
            if (null == this.subtitleListener) {
               this.subtitleListener = new SubtitleSource.SubtitleSourceCallback() {
                  @Override
                  public final SubtitleTrack getSubtitleTrack() {
                     return DRMContentImpl.this.getSubtitleTrack();
                  }

                  @Override
                  public final long getCurrentPlaybackPosition() {
                     return DRMContentImpl.this.getCurrentPlaybackPosition();
                  }

                  @Override
                  public final void onSubtitle(final Subtitle subtitle) {
                     // Subtitles are dropped when no media player is attached.
                     if (null != DRMContentImpl.this.mediaPlayer) {
                        DRMContentImpl.this.mediaPlayer.dispatchSubtitle(subtitle);
                     }
                  }
               };
            }

            this.subtitleSource.setCallback(this.subtitleListener);

            this.subtitleSource.start();
         } else {
            this.subtitleSource.disable();
         }
      }
   }

   private boolean hasSubtitleSource() {
      return null != this.subtitleSource;
   }

   /**
    * Creation is lazy and one-off; later calls keep the same source.
    */
   private void ensureSubtitleSource() {
      if (null == this.subtitleSource) {
         this.subtitleSource = new SubtitleSource();
      }
   }

   /**
    * The manager wraps the shared subtitle source, created first if necessary, so both always
    * refer to the same source.
    */
   private void ensureSideloadedSubtitleManager() {
      if (null == this.sideloadedSubtitleManager) {
         ensureSubtitleSource();

         this.sideloadedSubtitleManager = new SubtitleManagerImpl(this.subtitleSource);
      }
   }

   @Override
   public final SideloadedSubtitleManager getSideloadedSubtitleManager() {
      // Fails for the constructor's default player type, so setPlayerType must switch player
      // before this is used.
      if (this.playerType == PlayerType.NEXPLAYER) {
         throw new DRMAgentException("Nexstreaming player in use, not possible to retrieve SideloadedSubtitleManager", DRMError.NOT_SUPPORTED);
      }

      ensureSideloadedSubtitleManager();

      return this.sideloadedSubtitleManager;
   }


   /*
       Misc
    */

   @Override
   public final String toString() {
      // super.toString() appends the default Object form, so the string also carries the class
      // name and identity hash.
      return "DRMContentImpl{" +
         "mDRMContentFormat=" + format +
         ", mDRMScheme=" + scheme +
         ", mUri=" + uri +
         ", mUUID=" + sessionId +
         "} " + super.toString();
   }

   @Override
   public final boolean equals(final Object o) {
      if (this == o) {
         return true;
      }
      if (!(o instanceof DRMContentImpl)) {
         return false;
      }

      final DRMContentImpl that = (DRMContentImpl) o;

      // Equality uses format, scheme, session ID and URI; since uri and sessionId have setters,
      // changing them alters equality and hash, so an instance should not be changed while held in
      // a hash-based collection.
      if (format != that.format) {
         return false;
      }
      if (scheme != that.scheme) {
         return false;
      }
      if (sessionId != null ? !sessionId.equals(that.sessionId) : that.sessionId != null) {
         return false;
      }

      return uri != null ? uri.equals(that.uri) : that.uri == null;

   }

   @Override
   public final int hashCode() {
      // Combines the same four fields as equals with the usual 31 multiplier, keeping equal
      // objects at equal hash codes.
      int hashCode = format != null ? format.hashCode() : 0;
      hashCode = 31 * hashCode + (scheme != null ? scheme.hashCode() : 0);
      hashCode = 31 * hashCode + (uri != null ? uri.hashCode() : 0);
      hashCode = 31 * hashCode + (sessionId != null ? sessionId.hashCode() : 0);

      return hashCode;
   }

   /**
    * Ensures this content is in an active state and increases the open handle count
    *
    * @param failIfCleartext whether to fail for content that is not DRM protected
    */
   private void ensureInitialized(final boolean failIfCleartext) {

      // Cleartext content never gets native handles or a handle count; with failIfCleartext it
      // throws INVALID_STATE instead.
      if (this.scheme == DRMScheme.CLEARTEXT) {
         if (failIfCleartext) {
            throw new DRMAgentException("Content is not DRM protected, operation is not supported", DRMError.INVALID_STATE);
         }
      } else {
         acquireLock();
         try {
            // A protected content without headers fails the precondition before anything is bound.
            Preconditions.checkArgument(headers.size() > 0);

            // Iterate over each header in turn:
            for (final DRMHeaderInfo header : headers) {
               if (!header.isBound()) {
                  v(TAG, "Initializing the native handle from protected header bytes.");

                  final byte[] headerBytes = header.headerData;

                  // A header whose key ID matches an already bound header reuses that handle
                  // instead of creating a new native one; a header with a null key ID always gets
                  // a new handle.
                  long nativeHandle = findBoundHandle(headers, header.keyId);

                  // If no native handle found based on key id
                  if (nativeHandle == 0) {
                     v(TAG, "Retrieving DRM handle: %d", activeHandleCount.incrementAndGet());
                     // Create a native handle from header data
                     nativeHandle = nativeInitializeFromBytes(this.agent.getNativeHandle(), headerBytes);
                  }

                  // Zero and -1 are both failures; the last native error picks the message, and
                  // every error value throws INVALID_PARAMETER here because scheme is never null
                  // after construction.
                  if (nativeHandle == 0L || nativeHandle == -1L) {
                     e(TAG, "Could not initialize content (error " + nativeHandle + ")");
                     int errorCode;
                     switch (errorCode = DRMAgentNativeBridge.getLastError()) {
                        case -13:
                           if (this.scheme != null) {
                              throw new DRMAgentException("Cannot initialize the content because the input file is not DRM protected", DRMError.INVALID_PARAMETER);
                           }
                           break;
                        default:
                           throw new DRMAgentException("Could not open content: " + errorCode, DRMError.INVALID_PARAMETER);
                     }
                  }

                  // Assign native handle to DRMHeaderInfo
                  header.bind(nativeHandle);

                  // Retrieve contentId
                  final String contentId = nativeGetMetaData(agent.getNativeHandle(), nativeHandle, DRMMetaData.CONTENT_ID.ordinal() + 1);

                  // If keyId is not set on DRMHeaderInfo
                  if (header.keyId == null) {
                     // Set contentId as keyId in DRMHeaderInfo
                     d(TAG, "Setting up key identifier from recently loaded header: %s", contentId);
                     // A header without a key ID takes the content ID read from native code, so
                     // later headers with that key ID can share its handle; a differing existing
                     // key ID is only logged.
                     header.keyId = contentId;
                  } else {
                     d(TAG, "Key identifier is already set, evaluating for differences");
                     if (!header.keyId.equals(contentId)) {
                        w(TAG, "Key identifier in header does not match key identifier retrieved: %s != %s", header.keyId, contentId);
                     }
                  }
                  v(TAG, "NativeHandlePointer set to: 0x%x", header.getNativeHandlePointer());
               } else {
                  v(TAG, "Ensure binding handle: %d - already bound.", header.getNativeHandlePointer());
               }
            }

            //  Increase the open handle count, used by the handle releasing
            this.openHandleCount++;

            d(TAG, "Content initialized");

            // Set on every successful call for protected content, overwriting whatever state came
            // before; openInternal moves it on afterwards.
            this.state = DRMContentState.INITIALIZED;
         } finally {
            contentLock.unlock();  // unlocks only when first successfully locked, early exit otherwise.
         }
      }
   }

   /*
    * Return a bound native handle if already exist for the key id, or 0 if not.
    */
   private static long findBoundHandle(List<DRMHeaderInfo> headers, String keyId) {
      // Returns the first bound handle among headers with the same key ID, or 0 when the key ID is
      // null or no such header is bound; 0 is the value ensureInitialized treats as not found.
      final long nativeHandle;

      if (null != keyId) {
         long handle = 0;
         for (DRMHeaderInfo header : headers) {
            if (header.keyId != null && header.keyId.equals(keyId)) {
               if (header.isBound()) {
                  d(TAG, "Found bound handle for %s - 0x%x", keyId, header.getNativeHandlePointer());
                  handle = header.getNativeHandlePointer();
                  break;
               }
            }
         }
         nativeHandle = handle;
      } else {
         nativeHandle = 0;
      }

      return nativeHandle;

   }


   @Override
   public final DRMContentListener getDRMContentListener() {
      return this.contentListener;
   }

   public final void notifyError(DRMError error) {
      // Errors are silently dropped when no listener is set.
      if (null != this.contentListener) {
         this.contentListener.error(this, error);
      }
   }


   /**
    * @see com.obmelia.drmagent.v2.DRMContent#setDRMContentListener(DRMContentListener)
    */
   @Override
   public final void setDRMContentListener(final DRMContentListener drmContentListener) {
      this.contentListener = drmContentListener;
   }

   @Override
   public final void setDRMLicenseAcquisitionHandler(final DRMLicenseAcquisitionHandler licenseAcquisitionHandler) {
      this.licenseAcquisitionHandler = licenseAcquisitionHandler;
   }

   /**
    * @see DRMContent#setVideoQualityLevels(List)
    */
   @Override
   public final void setVideoQualityLevels(final List<VideoQualityLevel> qualityLevels) {
      // Duplicates are removed first, so [B, B] against available [A, B, C] becomes [B] and passes
      // the size check.
      final List<VideoQualityLevel> qualities = VideoQualityLevelHelper.removeDuplicatesIfExist(qualityLevels);

      final List<VideoQualityLevel> existingQualityLevels = this.getVideoQualityLevels();

      DRMAgentUtils.checkNotNull("videoQualityLevels", qualities);

      // Sanity checks
      if (qualities.size() > existingQualityLevels.size()) {
         // More levels than the content offers cannot all be real; for example four requested
         // against three available throws here.
         throw new DRMAgentException("Detected more video quality levels than available in the content (" +
            existingQualityLevels.size() + " vs " + qualities.size() + ")", DRMError.INVALID_PARAMETER);
      }
      // A single AUDIO_ONLY level on Smooth Streaming is the only selection that bypasses the
      // checks; otherwise AUDIO_ONLY may not appear, and every level must exist in the manifest.
      if (this.format != DRMContentFormat.SMOOTH_STREAMING || qualities.size() != 1 || !qualities.get(0).equals(AUDIO_ONLY_VIDEO_QUALITY_LEVEL)) {
         for (VideoQualityLevel level : qualities) {
            // When mixing audio-only quality with video quality levels
            if (VideoQualityLevelHelper.isSameVideoQualityLevel(level, AUDIO_ONLY_VIDEO_QUALITY_LEVEL)) {
               throw new DRMAgentException("Detected audio-only quality level mixed with video quality levels", DRMError.INVALID_PARAMETER);
            }
         }

         // Verify that all levels are actually part of the content
         for (VideoQualityLevel qualityLevel : qualities) {
            boolean containsQuality = false;
            for (VideoQualityLevel candidate : existingQualityLevels) {
               if (VideoQualityLevelHelper.isSameVideoQualityLevel(qualityLevel, candidate)) {
                  containsQuality = true;
                  break;
               }
            }

            if (!containsQuality) {
               throw new DRMAgentException("Detected non-existent video quality level in list: " + qualityLevel.mBitRate, DRMError.INVALID_PARAMETER);
            }
         }
      }

      // Selection must happen before opening; in any other state the list is stored, but only for
      // the three manifest formats.
      switch (state) {
         case OPEN:
         case OPEN_AND_DOWNLOADING:
            throw new DRMAgentException("DRM content is already open and video quality levels can not be set", DRMError.INVALID_STATE);
         default:
            switch (format) {
               case HTTP_LIVE_STREAMING:
               case MPEG_DASH:
                  //  Audio only is not allowed
                  if (MediaPlayerHelper.isAudioOnly(qualities)) {
                     throw new DRMAgentException("Audio only is not supported by HTTP Live Streaming", DRMError.NOT_SUPPORTED);
                  }
               // HLS and DASH fall through to here after their audio-only check; other formats
               // ignore the selection entirely.
               case SMOOTH_STREAMING:
                  selectedVideoQualityLevels = new ArrayList<VideoQualityLevel>(qualities);
                  break;
               default:
                  break;
            }
            break;
      }

   }

   /**
    * @see DRMContent#getVideoQualityLevels()
    */
   @Override
   public final List<VideoQualityLevel> getVideoQualityLevels() {
      final List<VideoQualityLevel> result;

      // PIFF is absent here, unlike getAudioTracks, so PIFF content reports the single placeholder
      // level.
      switch (this.format) {
         case HTTP_LIVE_STREAMING:
         case SMOOTH_STREAMING:
         case MPEG_DASH:
            result = this.mediaManifest.getVideoQualityLevels();
            break;
         default:
            result = new ArrayList<VideoQualityLevel>(Arrays.asList(DRMContent.SINGLE_VIDEO_QUALITY_LEVEL));
            break;
      }

      return result;
   }

   /**
    * @see DRMContent#getSelectedVideoQualityLevels()
    */
   @Override
   public final List<VideoQualityLevel> getSelectedVideoQualityLevels() {
      // With no selection made, all available levels are selected; a copy is returned so callers
      // cannot change the stored list.
      if (this.selectedVideoQualityLevels == null) {
         this.selectedVideoQualityLevels = new ArrayList<VideoQualityLevel>(getVideoQualityLevels());
      }
      return new ArrayList<VideoQualityLevel>(this.selectedVideoQualityLevels);
   }

   /**
    * Get the current media playback position in milliseconds.
    * Will lock the media player the content is using...
    *
    * @return playback position in milliseconds or 0 if content is not playing.
    */
   final long getCurrentPlaybackPosition() {
      long currentPlaybackPosition = 0;

      try {
         // Returns 0 if the lock is not obtained within 5 seconds, if no player is attached, if it
         // is not playing, or if anything throws.
         if (this.playerLock.tryLock(5000, TimeUnit.MILLISECONDS)) {
            try {
               if (null != this.mediaPlayer && this.mediaPlayer.isPlaying()) {
                  currentPlaybackPosition = this.mediaPlayer.getCurrentPosition();
               }
            } finally {
               this.playerLock.unlock();
            }
         }
      } catch (final Exception e) {
         w(TAG, "Error while retrieving current position: " + e.getMessage(), e);
      }

      return currentPlaybackPosition;
   }


   @Override
   public final boolean hasMultipleVideoQualityLevels() {
      // True for any non-null, non-empty list, so content with a single level also returns true.
      final List<VideoQualityLevel> qualityLevels = this.getVideoQualityLevels();

      return null != qualityLevels && !qualityLevels.isEmpty();
   }

   @Override
   public final boolean isLive() {
      final boolean result;

      // Manifest formats ask mediaManifest; every other format is treated as on-demand.
      switch (this.format) {
         case HTTP_LIVE_STREAMING:
         case SMOOTH_STREAMING:
         case MPEG_DASH:
            result = this.mediaManifest.isLive();
            break;
         default:
            result = false;
            break;
      }

      return result;
   }

   @Override
   public final boolean isProtected() {
      return this.getDRMScheme() != DRMScheme.CLEARTEXT;
   }

   public final void addReleaseListener(final ContentReleaseListener listener) {
      // Null listeners are rejected, since release() invokes every listener without null checks.
      Preconditions.checkArgument(listener != null);
      this.releaseListeners.add(listener);
   }

   /**
    * Releases a native handle and drops the media player once no handles remain
    */
   public final void releaseMediaPlayer() {
      // Gives back one handle from retrieveMediaPlayer; the player reference is dropped only when
      // this release brings the count to zero.
      acquireLock();
      try {
         this.playerLock.lock();
         try {
            releaseNativeHandles(false);
            if (openHandleCount == 0) {
               this.mediaPlayer = null;
            }
         } finally {
            this.playerLock.unlock();
         }
      } finally {
         contentLock.unlock();  // unlocks only when first successfully locked, early exit otherwise.
      }
   }

   /**
    * Notifies all release listeners to suspend
    */
   public final void suspendReleaseListeners() {
      // Uses playerLock only, so it can run while another thread holds contentLock.
      this.playerLock.lock();
      try {
         for (final ContentReleaseListener listener : this.releaseListeners) {
            listener.onSuspend();
         }
      } finally {
         this.playerLock.unlock();
      }
   }

   /**
    * Get DRMAgentImpl instance owner of this content.
    *
    * @return DRMAgentImpl
    */
   public final DRMAgentImpl getAgent() {
      return this.agent;
   }

   @Override
   public final void setDownloadEventListener(final DownloadManager.DownloadEventListener listener) {
      this.downloadEventListener = listener;
   }

   @Override
   public final DownloadManager.DownloadEventListener getDownloadEventListener() {
      return this.downloadEventListener;
   }

   @Override
   public final MediaManifest getMediaManifest() {
      return mediaManifest;
   }

   /**
    * Sets the media manifest of the content. It is released when calling release().
    */
   public final void setMediaManifest(final ManifestWrapper manifest) {
      // Ownership passes to this content: release() releases the manifest, and clearCachedData
      // drops its live resources.
      this.mediaManifest = manifest;
   }

   @Override
   public final void setMediaManifestUpdateListener(MediaManifest.MediaManifestUpdateListener listener) {
      this.manifestUpdateListener = listener;
   }

   /**
    * Getter for the manifest update listener
    *
    * @return The preset MediaManifestUpdateListener for this content
    */
   public final MediaManifest.MediaManifestUpdateListener getManifestUpdateListener() {
      return this.manifestUpdateListener;
   }

   // Filled in by the native layer
   private static class DRMConstraint {
      /**
       * Every field starts at -1 or UNKNOWN, so values the native call leaves untouched read as
       * unset.
       */
      private int nativeRightsStatus = -1;
      private DRMRightsType rightsStatus = DRMRightsType.UNKNOWN;
      private long count = -1;
      private long startDate = -1;
      private long endDate = -1;
      private long interval = -1;

      DRMConstraint() {
      }

      private void setRightsStatus() {
         // Native statuses 1 to 6 map to the listed rights types; any other value, including the
         // initial -1, gives UNKNOWN.
         switch (this.nativeRightsStatus) {
            case 1:
               this.rightsStatus = DRMRightsType.NO_RIGHTS;
               break;
            case 2:
               this.rightsStatus = DRMRightsType.VALID;
               break;
            case 3:
               this.rightsStatus = DRMRightsType.RIGHTS_IN_FUTURE;
               break;
            case 4:
               this.rightsStatus = DRMRightsType.EXPIRED;
               break;
            case 5:
               this.rightsStatus = DRMRightsType.UNTRUSTED_TIME;
               break;
            case 6:
               this.rightsStatus = DRMRightsType.RIGHTS_ON_DEMAND;
               break;
            default:
               this.rightsStatus = DRMRightsType.UNKNOWN;
         }
      }
   }

   /**
    * Delete the rights for the item identified by the content handle.
    */
   private native int nativeDeleteRights(final long agentHandle, final long contentHandle);

   /**
    * Generate a license challenge
    *
    * @param agentHandle Native handle to client
    * @param contentHandle Native handle to a metadata of a protected content
    * @param customData Custom data to be associated with the challenge.
    * @return Challenge or null if fails.
    */
   private native byte[] nativeGenerateLicenseChallenge(final long agentHandle, final long contentHandle, final String customData, final int drmScheme);

   /**
    * Fills the DRMConstraint structure 'o' with rights constraints for the given 'action'.
    */
   private native int nativeGetConstraint(final long agentHandle, final long contentHandle, final int action, final DRMConstraint o);

   /**
    *
    * @param agentHandle Native handle to client
    * @param contentHandle Native handle to a metadata of a protected content
    * @param metadataType Unique identifier for a metadata type
    * @return Metadata value
    */
   private native String nativeGetMetaData(final long agentHandle, final long contentHandle, final int metadataType);

   /**
    * Returns a handle based on the protected header bytes
    */
   private native long nativeInitializeFromBytes(final long agentHandle, final byte[] headerBytes);

   /**
    * Associates a DRM-protected content with a DRM scheme on the DRM agent
    *
    * @param agentHandle Native handle to client
    * @param contentHandle NativeHandle for the protected Content.
    * @param headerDataArray List of headers associated with the content.
    * @param format Format of the playing media.
    * @param drmScheme the Scheme of the DRM Protection
    * @param uri Content URL for the protected content
    * @param uuid This DRMContent's SessionID Identifier
    * @param downloadAndPlay Whether the content is downloaded while being played
    * @return native status code
    */
   private native int nativeSetContent(final long agentHandle, final long contentHandle, final DRMHeaderInfo[] headerDataArray, final int format, final int drmScheme,
                                       final String uri, final String uuid, final boolean downloadAndPlay);

   /**
    * Release a given content
    *
    * @param agentHandle Native handle to client
    * @param contentHandle Native handle to a metadata of a protected content
    */
   private native int nativeUninitialize(final long agentHandle, final long contentHandle);

   /**
    * API hook to allow performing sanity checks on the native library side
    */
   private native void nativeValidateState(final long agentHandle, final int format, final String uri,
                                           final int playerType, final boolean isLive, final boolean isProtected);

   /**
    * Verifies whether or not Download & Play is supported
    */
   private native int nativeVerifyDownloadFeature(final long agentHandle, final int format);

   /**
    * Registered through addReleaseListener; onRelease fires once from release(), onSuspend from
    * suspendReleaseListeners.
    */
   public interface ContentReleaseListener {
      void onRelease();

      void onSuspend();
   }

   /**
    * Internal event relay used to post events on the main thread
    */
   private final class DownloadEventRelay implements InternalDownloadEventListener {
      @Override
      public final void error(final DRMError error) {
         // Each event is reposted to the main thread; errors go to both the content listener and
         // the download listener, and an exception from either is logged and swallowed.
         mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               try {
                  if (null != contentListener) {
                     contentListener.error(DRMContentImpl.this, error);
                  }

                  if (null != downloadEventListener) {
                     downloadEventListener.error(DRMContentImpl.this, error);
                  }
               } catch (final Exception e) {
                  d(TAG, "Error while propagating event: " + e.getMessage());
               }
            }
         });
      }

      @Override
      public final void complete(final int duration, final int estimatedSize) {
         // Only DOWNLOADING falls back to CLOSED, on the reporting thread before the repost;
         // OPEN_AND_DOWNLOADING keeps playing and keeps its state.
         if (state == DRMContentState.DOWNLOADING) {
            state = DRMContentState.CLOSED;
         }

         mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               try {
                  if (null != downloadEventListener) {
                     downloadEventListener.complete(DRMContentImpl.this, duration, estimatedSize);
                  }
               } catch (final Exception e) {
                  d(TAG, "Error while propagating event: " + e.getMessage());
               }
            }
         });
      }

      @Override
      public final void stopped(final int bytesDownloaded, final int estimatedSize, final int progressPercentage) {
         if (state == DRMContentState.DOWNLOADING) {
            state = DRMContentState.CLOSED;
         }

         mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               try {
                  if (null != downloadEventListener) {
                     downloadEventListener.stopped(DRMContentImpl.this, bytesDownloaded, estimatedSize, progressPercentage);
                  }
               } catch (final Exception e) {
                  d(TAG, "Error while propagating event: " + e.getMessage());
               }
            }
         });
      }

      @Override
      public final void started(final int bytesToDownload, final int estimatedSize, final int progressPercentage) {
         mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               try {
                  if (null != downloadEventListener) {
                     downloadEventListener.started(DRMContentImpl.this, bytesToDownload, estimatedSize, progressPercentage);
                  }
               } catch (final Exception e) {
                  d(TAG, "Error while propagating event: " + e.getMessage());
               }
            }
         });
      }

      @Override
      public final void segmentDownloaded(final int index, final int total, final int bytesDownloaded, final int estimatedSize) {
         mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               try {
                  if (null != downloadEventListener) {
                     downloadEventListener.segmentDownloaded(DRMContentImpl.this, index, total, bytesDownloaded, estimatedSize);
                  }
               } catch (final Exception e) {
                  d(TAG, "Error while propagating event: " + e.getMessage());
               }
            }
         });
      }
   }
}
