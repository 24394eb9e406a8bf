package com.obmelia.drmagent.v2.mediaplayer;

/** Decoder counters of a player, filled by {@link MediaPlayer#updateCodecCounters(CodecCounters)}. */
public class CodecCounters {
	public int mCodecInitCount;
	public int mCodecReleaseCount;
	public int mInputBufferCount;
	public int mRenderedOutputBufferCount;
	public int mSkippedOutputBufferCount;
	public int mDroppedOutputBufferCount;
	public int mMaxConsecutiveDroppedOutputBufferCount;
}
