/*
 * Audio renderer built on MediaCodecAudioRenderer with the default codec selector and the music
 * stream. It reports each new audio session id to the ExoPlayerDelegate as well as to the
 * superclass.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.AudioManager;
import android.os.Handler;

import com.obmelia.android.exoplayer.audio.AudioCapabilities;
import com.obmelia.android.exoplayer.audio.MediaCodecAudioRenderer;
import com.obmelia.android.exoplayer.drm.DrmSessionManager;
import com.obmelia.android.exoplayer.mediacodec.MediaCodecSelector;

public final class SessionAwareAudioRenderer extends MediaCodecAudioRenderer {

    private ExoPlayerDelegate listener;

    public SessionAwareAudioRenderer(DrmSessionManager drmSessionManager,
            Handler eventHandler, ExoPlayerDelegate eventListener,
            AudioCapabilities audioCapabilities) {
        super(MediaCodecSelector.DEFAULT, drmSessionManager, true, eventHandler, eventListener,
                audioCapabilities, AudioManager.STREAM_MUSIC);

        // Kept so that onAudioSessionId can call the delegate directly.
        this.listener = eventListener;
    }

    /**
     * Posts the audio session id to the event listener.
     *
     * @param audioSessionId the audio session id.
     */
    @Override
    protected void onAudioSessionId(int audioSessionId) {
        // The delegate sees the id before the superclass handles it.
        listener.onAudioSessionId(audioSessionId);
        super.onAudioSessionId(audioSessionId);
    }
}
