package com.obmelia.drmagent.v2.id3;

/** An ID3 frame of any other id, with its raw bytes, handed to the application's metadata listener. */
public final class BinaryFrame extends Id3Frame {
	public final byte[] data;

	public BinaryFrame(String id, byte[] data) {
		super(id);
		this.data = data;
	}
}
