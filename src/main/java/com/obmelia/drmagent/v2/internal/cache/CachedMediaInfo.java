/*
 * Holds what a Download and Play session cached of a content, and turns it to and from bytes.
 * CacheHelper stores it under the content's cache key and returns it through toDRMCacheInfo.
 * writePayload and readPayload share one field order: the quality level first, then a counted list
 * of audio tracks, then a counted list of subtitle tracks.
 */
package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMContent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What a Download and Play session cached of a content: its video quality level, audio tracks
 * and subtitle tracks.
 */
public final class CachedMediaInfo extends CacheItem {

	public DRMContent.VideoQualityLevel videoQualityLevel;
	public List<DRMContent.AudioTrack> audioTracks = new ArrayList<DRMContent.AudioTrack>();
	public List<DRMContent.SubtitleTrack> subtitleTracks = new ArrayList<DRMContent.SubtitleTrack>();

	public CachedMediaInfo() {
		this(VERSION);
	}

	CachedMediaInfo(int version) {
		super(CacheItemType.CACHED_MEDIA_INFO, version);
	}

	DRMCacheInfo toDRMCacheInfo() {
		return new DRMCacheInfo(videoQualityLevel, audioTracks, subtitleTracks);
	}

	/**
	 * Needs videoQualityLevel, its profile and every subtitle type to be non-null, because name()
	 * is called on each of them.
	 */
	@Override
	protected void writePayload(DataOutputStream dos) throws IOException {
		dos.writeInt(videoQualityLevel.mBitRate);
		dos.writeInt(videoQualityLevel.mWidth);
		dos.writeInt(videoQualityLevel.mHeight);
		dos.writeUTF(videoQualityLevel.mVideoProfile.name());
		dos.writeInt(audioTracks.size());
		for (DRMContent.AudioTrack track : audioTracks) {
			// String.valueOf writes a null name or language as the text null, and readNullableUTF
			// turns that text back into null.
			dos.writeUTF(String.valueOf(track.mName));
			dos.writeUTF(String.valueOf(track.mLanguage));
		}
		dos.writeInt(subtitleTracks.size());
		for (DRMContent.SubtitleTrack track : subtitleTracks) {
			dos.writeUTF(String.valueOf(track.mName));
			dos.writeUTF(String.valueOf(track.mLanguage));
			dos.writeUTF(track.mType.name());
			dos.writeUTF(String.valueOf(track.mFourCC));
		}
	}

	@Override
	protected void readPayload(DataInputStream in, DataSpec netDataInput) throws IOException {
		// Java evaluates arguments left to right, so the three readInt calls take bitrate, width
		// and height in the order writePayload wrote them.
		videoQualityLevel = new DRMContent.VideoQualityLevel(in.readInt(), in.readInt(), in.readInt(),
				DRMContent.VideoProfile.valueOf(in.readUTF()));
		// Appends to the lists, so it expects a fresh instance. A count of zero or less adds
		// nothing.
		for (int i = in.readInt(); i > 0; i--) {
			audioTracks.add(new DRMContent.AudioTrack(readNullableUTF(in), readNullableUTF(in)));
		}
		for (int i = in.readInt(); i > 0; i--) {
			subtitleTracks.add(new DRMContent.SubtitleTrack(readNullableUTF(in), readNullableUTF(in),
					DRMContent.SubtitleTrackType.valueOf(in.readUTF()), readNullableUTF(in)));
		}
	}

	private static String readNullableUTF(DataInputStream in) throws IOException {
		String value = in.readUTF();
		return "null".equals(value) ? null : value;
	}
}
