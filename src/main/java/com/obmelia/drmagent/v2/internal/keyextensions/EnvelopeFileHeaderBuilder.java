package com.obmelia.drmagent.v2.internal.keyextensions;

import com.obmelia.drmagent.v2.internal.DRMAgentUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * This class creates an Envelope File Header based on the DRM header and custom blob data passed in.
 */
public final class EnvelopeFileHeaderBuilder {
	private static String logTag = EnvelopeFileHeaderBuilder.class.getSimpleName();

	/**
	 * This holds the PlayReady identifying signature
	 */
	public static byte[] signature = {'P', 'R', 'E', 0x07};

	/**
	 * This returns the Envelope File Header used for DRM encrypted content.

	 * @param drmHeader The DRM header to be written into the envelope.
	 * @param customBlobData The custom blob data (IV) to be used in the header, padded or truncated to 24 bytes.
	 * @return Returns a byte array that represents the envelope file header.
	 */
	public static byte[] build(byte[] drmHeader , byte[] customBlobData) throws Exception {

		/**
		 * ByteArrayOutputStream object holds the envelope file header.
		 */
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		DataOutputStream rawOutput = new DataOutputStream(outputStream);

		// For a 500-byte DRM header this is 604, and the second length field is 608.
		int customBlobLength = 100 + drmHeader.length + 4;

		rawOutput.write(EnvelopeFileHeaderBuilder.signature);
		// Length without terminator
		DRMAgentUtils.writeInt( rawOutput, customBlobLength);
		// Length including terminator
		DRMAgentUtils.writeInt( rawOutput, customBlobLength + 4);

		// Record header fields
		DRMAgentUtils.writeShort( rawOutput, 2);
		DRMAgentUtils.writeShort( rawOutput, 1);
		DRMAgentUtils.writeInt( rawOutput,   2);

		// customBlobData is the IV as encoded for specific vendors
		if (customBlobData.length != 24) {
			byte[] customBlobDataTmp = new byte[24];
			System.arraycopy(customBlobData, 0, customBlobDataTmp, 0,  Math.min(customBlobData.length, 24));
			customBlobData = customBlobDataTmp;
		}

		rawOutput.write(customBlobData);
		// Key padding: The value is zero.
		DRMAgentUtils.writeShort(rawOutput, 0);
		int drmHeaderLength = drmHeader.length;

		// Wrap Length
		DRMAgentUtils.writeInt( rawOutput, drmHeaderLength + 54);
		// wrap Length again
		DRMAgentUtils.writeInt( rawOutput, drmHeaderLength + 54);
		// The ECC type
		DRMAgentUtils.writeShort( rawOutput, 2);
		// Value size
		DRMAgentUtils.writeShort( rawOutput, 1);
		// DRM header size
		DRMAgentUtils.writeShort( rawOutput, drmHeaderLength);
		// DRM header bytes
		rawOutput.write(drmHeader );
		// ECC_SUBTYPE_AESCTR Type
		DRMAgentUtils.writeShort( rawOutput, 3);
		// ECC_SUBTYPE_AESCTR Length
		DRMAgentUtils.writeShort( rawOutput, 40);
		// ECC_SUBTYPE_AESCTR Value, zero-filled
		rawOutput.write(new byte[40]);
		// Terminator
		rawOutput.writeInt(0);

		rawOutput.flush();
		// Closing also closes the ByteArrayOutputStream, whose toByteArray still returns the
		// written bytes afterwards.
		rawOutput.close();
		byte[] uint8ByteArrayOutput = outputStream.toByteArray();
		return uint8ByteArrayOutput;
	}
}
