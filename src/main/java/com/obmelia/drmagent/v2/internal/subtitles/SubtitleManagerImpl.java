package com.obmelia.drmagent.v2.internal.subtitles;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.media.SubtitleSource;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;
import com.obmelia.drmagent.v2.subtitles.SideloadedSubtitleManager;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.InputStream;
import java.util.List;

/**
 * Sideloaded subtitle manager backed by a subtitle source
 */
public final class SubtitleManagerImpl implements SideloadedSubtitleManager {

    private static final String LOGTAG = "SideloadedSubtitleManager";

    /**
     * The subtitle track currently in use
     */
    private DRMContent.SubtitleTrack currentTrack = DRMContent.NO_SUBTITLE_TRACK;

    /**
     * The subtitle store that will be used with this manager
     */
    private SubtitleSource store;

    /**
     * Constructor
     *
     * @param subtitleStore the subtitle source to be used
     */
    public SubtitleManagerImpl(SubtitleSource subtitleStore) {
        // Rejects a null source up front; every other method calls into store, so it has to be set
        // from construction on.
        DRMAgentUtils.checkNotNull("subtitleManager", subtitleStore);
        this.store = subtitleStore;
    }

    /**
     * Returns true if at least one sideloaded subtitle track has been added
     */
    @Override
    public final boolean hasSideloadedSubtitleTracks() {
        return this.store.hasSubtitleTracks();
    }

    /**
     * @param subtitleTrack the subtitle track
     * @param subtitles     the subtitle entries
     */
    @Override
    public final void addSubtitles(DRMContent.SubtitleTrack subtitleTrack, List<Subtitle> subtitles) {
        DRMAgentUtils.checkNotNull("subtitleTrack", subtitleTrack);
        DRMAgentUtils.checkNotNull("subtitleManager", this.store);
        this.store.addSubtitles(subtitleTrack, subtitles);
    }

    /**
     * @param subtitleTrack the subtitle track
     * @param subtitles     the input stream where to find the subtitles
     * @param size          the size of the subtitle data
     */
    @Override
    public final void addSubtitles(DRMContent.SubtitleTrack subtitleTrack, InputStream subtitles, long size) {
        DRMAgentUtils.checkNotNull("subtitleTrack", subtitleTrack);
        // Only the stream overload requires the track's mFourCC to be non-null; the List overload
        // does not check it.
        DRMAgentUtils.checkNotNull("subtitleTrack.fourCC", subtitleTrack.mFourCC);
        DRMAgentUtils.checkNotNull("subtitleManager", this.store);
        // The store receives the result of DRMAgentNativeBridge.readBytes, not the stream itself;
        // size is passed through unchanged and is not compared with the bytes read.
        this.store.addSubtitles(subtitleTrack, DRMAgentNativeBridge.readBytes(subtitles), size);
    }

    /**
     * @param subtitleTrack the subtitle track
     */
    @Override
    public final void clearSubtitles(DRMContent.SubtitleTrack subtitleTrack) {
        DRMAgentUtils.checkNotNull("subtitleManager", this.store);
        // A track that is not in the store only logs a warning; the call does not throw.
        if (!this.store.removeSubtitles(subtitleTrack)) {
            DRMAgentLogger.w(LOGTAG, "SubtitleTrack was not found - "
                    + subtitleTrack.toString());
        }
    }

    /**
     * @param subtitleTrack the subtitle track that is currently in use
     */
    public final void setCurrentTrack(DRMContent.SubtitleTrack subtitleTrack) {
        // No null check: whatever is passed here, null included, is what getCurrentTrack returns,
        // replacing NO_SUBTITLE_TRACK.
        this.currentTrack = subtitleTrack;
    }

    /**
     * @return the subtitle track currently in use or NO_SUBTITLE_TRACK
     */
    public final DRMContent.SubtitleTrack getCurrentTrack() {
        return this.currentTrack;
    }
}
