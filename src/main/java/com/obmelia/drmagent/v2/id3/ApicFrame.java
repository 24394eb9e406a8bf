/*
 * An ID3 attached-picture frame: its id is fixed to APIC, and it carries the picture's MIME type,
 * description, picture type number and raw image bytes.
 */
package com.obmelia.drmagent.v2.id3;

/** An ID3 ApicFrame handed to the application's metadata listener. */
public final class ApicFrame extends Id3Frame {
	public final String mimeType;
	public final String description;
	public final int pictureType;
	public final byte[] pictureData;

	public ApicFrame(String mimeType, String description, int pictureType, byte[] pictureData) {
		super("APIC");
		this.mimeType = mimeType;
		this.description = description;
		this.pictureType = pictureType;
		this.pictureData = pictureData;
	}
}
