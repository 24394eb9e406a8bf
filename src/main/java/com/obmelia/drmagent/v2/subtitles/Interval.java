package com.obmelia.drmagent.v2.subtitles;

/** The time span a subtitle shows for, in milliseconds. */
public class Interval {

	/** A subtitle shown until the next one. */
	public static final Interval NO_INTERVAL = new Interval(-1, -1);

	public final long mStart;
	public final long mEnd;

	public Interval(long start, long end) {
		mStart = start;
		mEnd = end;
	}
}
