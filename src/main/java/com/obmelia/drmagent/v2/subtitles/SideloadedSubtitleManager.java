package com.obmelia.drmagent.v2.subtitles;

import com.obmelia.drmagent.v2.DRMContent;

import java.io.InputStream;
import java.util.List;

/** Subtitles an application adds to a content from outside its stream. */
public interface SideloadedSubtitleManager {

	boolean hasSideloadedSubtitleTracks();

	void addSubtitles(DRMContent.SubtitleTrack subtitleTrack, List<Subtitle> subtitles);

	void addSubtitles(DRMContent.SubtitleTrack subtitleTrack, InputStream subtitles, long size);

	void clearSubtitles(DRMContent.SubtitleTrack subtitleTrack);
}
