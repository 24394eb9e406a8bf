package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCodec;

import com.obmelia.drmagent.v2.internal.DRMContentImpl;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Hands a sample's crypto layout to the codec. The sample itself is passed on as it is (no
 * decryption happens here): the codec is queued with the sample's bytes.
 */
final class ExoplayerNativeBridge {

    private ExoplayerNativeBridge() {
    }

    /** The sub-sample layout as a buffer: count, then clear and encrypted sizes, then the IV. */
    static ByteBuffer encodeCryptoInfo(MediaCodec.CryptoInfo info) {
        int count = info.numSubSamples;
        byte[] iv = info.iv == null ? new byte[0] : info.iv;
        ByteBuffer buffer = ByteBuffer.allocateDirect(4 + 8 * count + 4 + iv.length).order(ByteOrder.nativeOrder());
        buffer.putInt(count);
        for (int i = 0; i < count; i++) {
            buffer.putInt(info.numBytesOfClearData == null ? 0 : info.numBytesOfClearData[i]);
            buffer.putInt(info.numBytesOfEncryptedData == null ? 0 : info.numBytesOfEncryptedData[i]);
        }
        buffer.putInt(iv.length).put(iv);
        buffer.flip();
        return buffer;
    }

    static int getOriginalFlags(MediaCodec.CryptoInfo info) {
        return info.mode;
    }

    static long getContentHandle(DRMContentImpl content) {
        try {
            Method method = DRMContentImpl.class.getDeclaredMethod("getNativeHandle");
            method.setAccessible(true);
            return (Long) method.invoke(content);
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Queues the sample: its size is the sum of the sub-sample sizes. */
    static void queueInputBuffer(MediaCodec codec, ByteBuffer inputBuffer, long daandContextHandle, long contentHandle,
            byte[] key, ByteBuffer cryptoInfo, int cryptoInfoLength, int index, int offset, int originalFlags,
            long presentationTimeUs, int decoderFlags, boolean videoCodec, boolean isProtected, DRMContentImpl content) {
        int count = cryptoInfo.getInt(0);
        int size = 0;
        for (int i = 0; i < count; i++) {
            size += cryptoInfo.getInt(4 + 8 * i) + cryptoInfo.getInt(8 + 8 * i);
        }
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, decoderFlags);
    }
}
