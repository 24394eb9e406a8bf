/*
 * Static helpers for byte handling: a chunked stream copy that returns the byte count, a null
 * check that throws with the caller's message, and conversion between byte arrays and uppercase
 * hex text at two characters per byte.
 */
package com.solvodor.duview.player.drm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ByteUtils
{
	public static final int BUF_SIZE = 16192;

	/**
	 * Both streams are left open for the caller; the returned total counts every byte written, and
	 * an empty input gives 0.
	 */
	public static long copyStream(InputStream inputStream, OutputStream outputStream) throws IOException
	{
		byte[] buf = new byte[BUF_SIZE];
		long size = 0;
		int n = 0;
		while ((n = inputStream.read(buf, 0, BUF_SIZE)) != -1)
		{
			outputStream.write(buf, 0, n);
			size += n;
		}
		outputStream.flush();
		return size;
	}

	public static void checkNotNull(String message, Object object)
	{
		if (object == null)
		{
			throw new NullPointerException(message);
		}
	}

	public static String stringToHex(String value)
	{
		return bytesToHex(value.getBytes());
	}

	public static byte[] hexToBytes(String value)
	{
		// Each byte takes two characters, so an odd trailing character is dropped: "0A1" gives the
		// single byte 0x0A, while a pair that is not hex makes Integer.valueOf throw
		// NumberFormatException.
		int len = value.length() / 2;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; ++i)
		{
			int v = Integer.valueOf(value.substring(2 * i, 2 * i + 2), 16);
			bytes[i] = (byte) v;
		}
		return bytes;
	}

	public static String bytesToHex(byte[] bytes)
	{
		String result = "";
		if (bytes == null)
		{
			result = "";
		}
		else
		{
			StringBuffer buf = new StringBuffer(2 * bytes.length);
			for (int i = 0; i < bytes.length; ++i)
			{
				appendHexByte(buf, bytes[i]);
			}
			result = buf.toString();
		}
		return result;
	}

	private static void appendHexByte(StringBuffer buffer, byte b)
	{
		final String hexChar = "0123456789ABCDEF";
		// The shift sign-extends a negative byte, so each nibble is masked to 0..15; byte -1
		// (0xFF) gives "FF".
		buffer.append(hexChar.charAt((b >> 4) & 0x0f)).append(hexChar.charAt(b & 0x0f));
	}
	public static Process process = null;

}
