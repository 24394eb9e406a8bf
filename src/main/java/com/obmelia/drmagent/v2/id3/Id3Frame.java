package com.obmelia.drmagent.v2.id3;

/** An ID3 frame of a stream's timed metadata. */
public class Id3Frame {
	public final String id;

	public Id3Frame(String id) {
		this.id = id;
	}
}
