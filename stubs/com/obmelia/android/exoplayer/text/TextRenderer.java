/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.text;

import android.os.Looper;

import com.obmelia.android.exoplayer.BaseRenderer;
import com.obmelia.android.exoplayer.C;

import java.util.List;

/** The text renderer; the stand-in decodes no subtitle samples, so it outputs no cues. */
public final class TextRenderer extends BaseRenderer {

    public interface Output {
        void onCues(List<Cue> cues);
    }

    private final Output output;

    public TextRenderer(Output output, Looper outputLooper) {
        super(C.TRACK_TYPE_TEXT);
        this.output = output;
    }
}
