/*
 * Acts as both the DRM session manager and the single session it hands out, so acquireSession
 * returns this. Opening asks the content's license handler for a session id for the content id and
 * wraps it in a FrameworkMediaCrypto; releaseSession closes that session. State goes from CLOSED
 * to OPENING, then to OPENED or ERROR. getState raises it to OPENED_WITH_KEYS whenever a crypto is
 * held and the content rights are valid.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCrypto;
import android.media.MediaCryptoException;
import android.os.Looper;

import com.obmelia.android.exoplayer.drm.DrmInitData;
import com.obmelia.android.exoplayer.drm.DrmSession;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;
import com.obmelia.android.exoplayer.drm.ExoMediaCrypto;
import com.obmelia.android.exoplayer.drm.FrameworkMediaCrypto;
import com.obmelia.drmagent.v2.DRMMetaData;
import com.obmelia.drmagent.v2.DRMRights;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.nativeplayer.PlayerProperties;
import com.obmelia.drmagent.v2.internal.util.Preconditions;

import java.util.UUID;

public class FrameworkDrmSession implements DrmSession, DrmSessionManager
{
  private static final String TAG = FrameworkDrmSession.class.getSimpleName();

  private DRMContentImpl content;
  private int state;
  private FrameworkMediaCrypto frameworkCrypto;
  private Exception error;
  private byte[] sessionId;

  public FrameworkDrmSession(DRMContentImpl content) {
    this.content = content;
    state = STATE_CLOSED;
  }

  @Override
  public DrmSession acquireSession(Looper playbackLooper, DrmInitData drmInitData){

    // Repeated acquires while open return the same object without opening another session.
    if (state == DrmSession.STATE_OPENED_WITH_KEYS || state == DrmSession.STATE_OPENED) {
      return this;
    }

    state = STATE_OPENING;

    try {
      // Opening requires that no earlier session id or crypto is left over; a failure goes to the
      // catch block and ends in ERROR.
      Preconditions.checkArgument(sessionId == null);
      Preconditions.checkArgument(frameworkCrypto == null);


      sessionId = content.getLicenseHandler().openSession(content.getMetaData(DRMMetaData.CONTENT_ID));
      frameworkCrypto = new FrameworkMediaCrypto(new MediaCrypto(UUID.fromString("9A04F079-9840-4286-AB92-E65BE0885F95"), sessionId));

      state = STATE_OPENED;

    } catch (Exception e) {
      String msg = FrameworkDrmSession.TAG;
      DRMAgentLogger.e(msg, "Error opening content: " + e.getMessage(), e);
      if (state != STATE_OPENED_WITH_KEYS) {
        state = STATE_ERROR;
      }
      // The exception is kept for getError.
      error = e;
    }

    return this;
  }

  @Override
  public void releaseSession(DrmSession drmSession){
    // Acts only while a session id is held, so a second release does nothing; the argument is not
    // used.
    if (sessionId != null) {
      content.getLicenseHandler().closeSession();
      sessionId = null;
      frameworkCrypto = null;
      state = DrmSession.STATE_CLOSED;
    }
  }

  @Override
  public int getState(){
    // Valid rights override the stored state while a media crypto is held.
    if (frameworkCrypto != null && content.getDRMRights().getDRMRightsType() == DRMRights.DRMRightsType.VALID) {
      state = STATE_OPENED_WITH_KEYS;
    }

    return state;
  }

  @Override
  public ExoMediaCrypto getMediaCrypto() {
    return getFrameworkCrypto();
  }

  private FrameworkMediaCrypto getFrameworkCrypto() {
    // Throws unless the session is open, with or without keys.
    if (state != STATE_OPENED && state != STATE_OPENED_WITH_KEYS) {
      throw new IllegalStateException("Not opened or opened with keys");
    }

    FrameworkMediaCrypto mc = frameworkCrypto;

    boolean useAndroidMediaCrypto = (Boolean) PlayerProperties.getProperty(PlayerProperties.ExoPlayerSettings.ExoPlayerExtensionKeys.reuseAndroidDrmMediaCryptoApi);

    // When the property is false, every call builds a new crypto from the same session id; if that
    // fails, the stored crypto is returned instead.
    if (!useAndroidMediaCrypto) {
      DRMAgentLogger.d(TAG, "Media crypto re-use configured, will create a new media crypto on the fly");

      try {
        mc = new FrameworkMediaCrypto(new MediaCrypto(UUID.fromString("9A04F079-9840-4286-AB92-E65BE0885F95"), sessionId));
      } catch (MediaCryptoException e) {
        DRMAgentLogger.w(TAG, "Error while creating Framework Media Crypto: " + e.getMessage(), e);
      }
    }

    return mc;
  }

  @Override
  public boolean requiresSecureDecoderComponent(String mimeType) {
    // Open states only; after that, the stored crypto decides for the given MIME type.
    if (state != STATE_OPENED && state != STATE_OPENED_WITH_KEYS) {
      // This method should only be called when the session is open
      throw new IllegalStateException();
    }

    return frameworkCrypto.requiresSecureDecoderComponent(mimeType);
  }

  @Override
  public Exception getError() {
    return error;
  }
}
