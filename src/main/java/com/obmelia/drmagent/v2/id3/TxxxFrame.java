package com.obmelia.drmagent.v2.id3;

/** An ID3 TxxxFrame handed to the application's metadata listener. */
public final class TxxxFrame extends Id3Frame {
	public final String description;
	public final String value;

	public TxxxFrame(String description, String value) {
		super("TXXX");
		this.description = description;
		this.value = value;
	}
}
