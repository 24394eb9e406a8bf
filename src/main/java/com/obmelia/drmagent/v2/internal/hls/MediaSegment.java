package com.obmelia.drmagent.v2.internal.hls;

import java.net.URI;

/** One media segment of an HLS playlist. */
public class MediaSegment {

	private final int sequenceNumber;
	private final URI uri;
	private final String byteRange;

	public MediaSegment(int sequenceNumber, URI uri, String byteRange) {
		this.sequenceNumber = sequenceNumber;
		this.uri = uri;
		this.byteRange = byteRange;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public URI getUri() {
		return uri;
	}

	public boolean hasByteRange() {
		return byteRange != null;
	}

	/** The EXT-X-BYTERANGE value ("length[@offset]"), or null. */
	public String getByteRange() {
		return byteRange;
	}
}
