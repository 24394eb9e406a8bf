package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.android.exoplayer.source.TrackGroup;
import com.obmelia.android.exoplayer.trackselection.AdaptiveVideoTrackSelection;
import com.obmelia.android.exoplayer.upstream.BandwidthMeter;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

/**
 * The video track selection of the delegate: adapts to the bandwidth meter's estimate, for the
 * content and quality evaluator current when the selection was made.
 */
final class BandwidthTrackSelection extends AdaptiveVideoTrackSelection {

    final DRMContentImpl content;
    final MediaPlayer.VideoQualityLevelEvaluator qualityEvaluator;

    BandwidthTrackSelection(TrackGroup group, int[] tracks, BandwidthMeter bandwidthMeter,
            DRMContentImpl content, MediaPlayer.VideoQualityLevelEvaluator qualityEvaluator) {
        super(group, tracks, bandwidthMeter);
        this.content = content;
        this.qualityEvaluator = qualityEvaluator;
    }
}
