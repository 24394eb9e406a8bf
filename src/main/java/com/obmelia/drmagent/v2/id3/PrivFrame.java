package com.obmelia.drmagent.v2.id3;

/** An ID3 PrivFrame handed to the application's metadata listener. */
public final class PrivFrame extends Id3Frame {
	public final String owner;
	public final byte[] privateData;

	public PrivFrame(String owner, byte[] privateData) {
		super("PRIV");
		this.owner = owner;
		this.privateData = privateData;
	}
}
