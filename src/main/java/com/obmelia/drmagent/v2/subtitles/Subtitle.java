package com.obmelia.drmagent.v2.subtitles;

/** One subtitle: its text (plain or styled) and when it shows. */
public class Subtitle {

	/** Clears the subtitle shown. */
	public static final Subtitle NO_SUBTITLE = new Subtitle(Interval.NO_INTERVAL, (String) null);

	public final Interval mInterval;
	public final CharSequence mText;

	public Subtitle(Interval interval, CharSequence text) {
		mInterval = interval;
		mText = text;
	}

	public Subtitle(Interval interval, String text) {
		this(interval, (CharSequence) text);
	}
}
