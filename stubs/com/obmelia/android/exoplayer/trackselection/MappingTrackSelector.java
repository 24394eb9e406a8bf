/*
 * Stand-in for the DRM agent's own fork of ExoPlayer 2.0.x, which no registry serves.
 * Only the members the agent calls; it decodes nothing.
 */
package com.obmelia.android.exoplayer.trackselection;

import android.os.Handler;

import com.obmelia.android.exoplayer.ExoPlaybackException;
import com.obmelia.android.exoplayer.Renderer;
import com.obmelia.android.exoplayer.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Selects per renderer: nothing for a disabled renderer, the override set for the renderer's
 * current groups, else the subclass's choice.
 */
public abstract class MappingTrackSelector extends TrackSelector<MappingTrackSelector.MappedTrackInfo> {

    public static final class MappedTrackInfo {
        public final int length;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(TrackGroupArray[] trackGroups) {
            this.trackGroups = trackGroups;
            this.length = trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }

        /** 3: handled. The stand-in renderers take every format of their track type. */
        public int getTrackFormatSupport(int rendererIndex, int groupIndex, int trackIndex) {
            return 3;
        }
    }

    public static final class SelectionOverride {
        public final TrackSelection.Factory factory;
        public final int groupIndex;
        public final int[] tracks;
        public final int length;

        public SelectionOverride(TrackSelection.Factory factory, int groupIndex, int... tracks) {
            this.factory = factory;
            this.groupIndex = groupIndex;
            this.tracks = tracks;
            this.length = tracks.length;
        }

        TrackSelection createTrackSelection(TrackGroupArray groups) {
            return factory.createTrackSelection(groups.get(groupIndex), tracks);
        }
    }

    private final Map<Integer, SelectionOverride> overrides = new HashMap<>();
    private final Map<Integer, TrackGroupArray> overriddenGroups = new HashMap<>();
    private final Set<Integer> disabledRenderers = new HashSet<>();

    public MappingTrackSelector(Handler eventHandler) {
        super(eventHandler);
    }

    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        boolean changed;
        synchronized (this) {
            changed = disabled ? disabledRenderers.add(rendererIndex) : disabledRenderers.remove(rendererIndex);
        }
        if (changed) {
            invalidate();
        }
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        synchronized (this) {
            overrides.put(rendererIndex, override);
            overriddenGroups.put(rendererIndex, groups);
        }
        invalidate();
    }

    @Override
    public final synchronized TrackSelections<MappedTrackInfo> selectTracks(Renderer[] renderers,
            TrackGroupArray[] rendererTrackGroups) throws ExoPlaybackException {
        TrackSelection[] selections = new TrackSelection[renderers.length];
        for (int i = 0; i < renderers.length; i++) {
            TrackGroupArray groups = rendererTrackGroups[i];
            if (renderers[i] == null || disabledRenderers.contains(i) || groups.length == 0) {
                continue;
            }
            SelectionOverride override = overrides.get(i);
            // An override applies only when the renderer's groups are the same instance as the one
            // passed to setSelectionOverride, and each renderer keeps a single override. ExoPlayer
            // keys overrides by TrackGroupArray with equals, so an equal array applies it, and it
            // keeps one override per renderer and group array.
            selections[i] = override != null && overriddenGroups.get(i) == groups
                    ? override.createTrackSelection(groups) : selectTrack(renderers[i].getTrackType(), groups);
        }
        return new TrackSelections<>(new MappedTrackInfo(rendererTrackGroups), selections);
    }

    /** The selection for a renderer of the given track type with no override, or null for none. */
    protected abstract TrackSelection selectTrack(int trackType, TrackGroupArray groups) throws ExoPlaybackException;
}
