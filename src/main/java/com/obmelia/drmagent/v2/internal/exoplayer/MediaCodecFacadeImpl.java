/*
 * Adapts a MediaCodec for the renderer so protected samples pass through the native DRM bridge.
 * mediaCodecCreated runs first: it records whether the codec decodes video and reads the codec's
 * private native context field by reflection. getInputBuffers caches the codec's input buffer
 * array, which queueSecureInputBuffer then indexes. Each secure sample has its CryptoInfo
 * serialized into a pooled buffer and handed, with content and context handles, to
 * ExoplayerNativeBridge. Clear samples go straight to the codec.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCodec;
import android.os.Build;

import com.obmelia.android.exoplayer.mediacodec.MediaCodecRenderer;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.internal.pool.BufferPool;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public final class MediaCodecFacadeImpl implements MediaCodecRenderer.MediaCodecFacade {

    /**
     * Supplies the content handle and the protection flag passed to the native queueing call for
     * each secure sample.
     */
    private DRMContentImpl content;

    /**
     * Set by getInputBuffers and indexed by queueSecureInputBuffer, so getInputBuffers must be
     * called before any secure sample is queued.
     */
    private ByteBuffer[] inputBuffers;

    private MediaCodec codec;

    /**
     * Read from the codec's private mNativeContext field in mediaCodecCreated; it stays 0 until
     * then.
     */
    private long nativeContextPtr = 0;

    /**
     * True when the codec's first supported MIME type starts with video/; it is passed to the
     * native queueing call.
     */
    private boolean videoCodec;

    public MediaCodecFacadeImpl(DRMContentImpl protectedContent) {
        this.content = protectedContent;
    }

    @Override
    public void mediaCodecCreated(MediaCodec codec) {
        try {
            this.codec = codec;
            this.videoCodec = false;
            // getCodecInfo needs API 18, so on older releases the array is null and videoCodec
            // stays false. Only the first type counts: video/avc gives true, audio/mp4a-latm gives
            // false.
            String[] codecSupportedTypes = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? this.codec.getCodecInfo().getSupportedTypes() : null;
            if (codecSupportedTypes != null && codecSupportedTypes.length > 0) {
                videoCodec = codecSupportedTypes[0].startsWith("video/");
            }
            Field mncF = codec.getClass().getDeclaredField("mNativeContext");
            mncF.setAccessible(true);
            try {
                // The field is read as an int first; if the reflective read rejects that with
                // IllegalArgumentException, it is read with getLong instead.
                this.nativeContextPtr = (long) mncF.getInt(codec);
            } catch (IllegalArgumentException e) {
                DRMAgentLogger.e("InsideMediaCodecFacade",
                        "Caught error while extracting media codex ptr, will attempt to use long method");
                this.nativeContextPtr = (int) mncF.getLong(codec);
            }
        } catch (Exception e) {
            DRMAgentLogger.e("InsideMediaCodecFacade", "Error while setting up codec details: " + e.getMessage(), e);
            // Any failure here, such as the field not existing on this platform's MediaCodec,
            // becomes a DRMAgentException with NOT_SUPPORTED.
            throw new DRMAgentException(e.getMessage(), DRMError.NOT_SUPPORTED, e);
        }
    }

    @Override
    public ByteBuffer[] getInputBuffers() {
        this.inputBuffers = this.codec.getInputBuffers();
        return this.inputBuffers;
    }

    @Override
    public void queueSecureInputBuffer(int inputIndex, int offset,
            MediaCodec.CryptoInfo info, long presentationTimeUs, int decoderFlags) {
        // The buffer's limit is later passed as the length of the serialized crypto data.
        ByteBuffer dataBuffer = ExoplayerNativeBridge.encodeCryptoInfo(info);
        try {
            int originalFlags = ExoplayerNativeBridge.getOriginalFlags(info);
            long contentHandle = ExoplayerNativeBridge.getContentHandle(content);
            long daandContextHandle = DRMAgentNativeBridge.nativeResolveDaandContextHandle();
            ExoplayerNativeBridge.queueInputBuffer(codec,
                    inputBuffers[inputIndex], daandContextHandle, contentHandle,
                    info.key, dataBuffer, dataBuffer.limit(), inputIndex, offset,
                    originalFlags, presentationTimeUs, decoderFlags, videoCodec,
                    content.isProtected(), content);
        } finally {
            // Returned to the shared pool in finally, so it is released even when queueing throws.
            BufferPool.getInstance().release(dataBuffer);
        }
    }

    @Override
    public void queueInputBuffer(int index, int offset, int size,
            long presentationTimeUs, int flags) {
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }
}
