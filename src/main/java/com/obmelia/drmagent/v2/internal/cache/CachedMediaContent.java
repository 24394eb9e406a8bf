package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.android.exoplayer.upstream.DataSpec;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.util.Preconditions;
import com.obmelia.drmagent.v2.internal.util.StreamBufferUtils;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stores the content of a media segment
 *
 */
public final class CachedMediaContent extends CacheItem
{	
	
   /** Media resource representation */
	public String type;
	/** HTTP response code for the represented media resource */
	public int responseCode;
	/** From byte offset */
	public long from;
	/** To byte offset */
	public long to;
	/** Total amount of bytes for representation */
	public long totalBytes;
	/** HTTP headers for representation */
	public String responseHeaders;
	/** Declared response body size. */
	private int responseBodySize;
	/** Response body data */
	private byte[] data;
	/** Response body stream */
	private InputStream input;
	/** Response body buffer */
	private ByteBuffer buffer;
	
	/**
	 * Constructor.
	 */
	public CachedMediaContent()
	{
		this(VERSION);
	}

	protected CachedMediaContent(int version)
	{
		super(CacheItemType.CACHED_MEDIA_CONTENT, version);
		allowOverwrite = false;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if(this == o)
		{
			return true;
		}
		
		if(!(o instanceof CachedMediaContent))
		{
			return false;
		}
		
		if(!super.equals(o))
		{
			return false;
		}
		
		CachedMediaContent that = (CachedMediaContent)o;
		
		// Data is compared by content. The body stream and buffer take no part in equality.
		if(from != that.from)
		{
			return false;
		}
		
		if(responseCode != that.responseCode)
		{
			return false;
		}
		
		if(to != that.to)
		{
			return false;
		}
		
		if(totalBytes != that.totalBytes)
		{
			return false;
		}
		
		if(!Arrays.equals(data, that.data))
		{
			return false;
		}
		
		if(responseHeaders != null ? !responseHeaders.equals(that.responseHeaders) : that.responseHeaders != null)
		{
			return false;
		}
		
		if(type != null ? !type.equals(that.type) : that.type != null)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public int hashCode()
	{
		int result = super.hashCode();
		result = 31 * result + (type != null ? type.hashCode() : 0);
		result = 31 * result + responseCode;
		result = 31 * result + (int)(from ^ (from >>> 32));
		result = 31 * result + (int)(to ^ (to >>> 32));
		result = 31 * result + (int)(totalBytes ^ (totalBytes >>> 32));
		result = 31 * result + (responseHeaders != null ? responseHeaders.hashCode() : 0);
		result = 31 * result + (data != null ? Arrays.hashCode(data) : 0);
		return result;
	}

	@Override
	public String toString()
	{
		return "CachedMediaContent{" +
			    "mFrom=" + from +
			    ", mType='" + type + '\'' +
			    ", mResponseCode=" + responseCode +
			    ", mTo=" + to +
			    ", mTotalBytes=" + totalBytes +
			    ", mResponseHeaders='" + responseHeaders + '\'' +
			    ", mResponseBodySize=" + responseBodySize +
			    '}' + " " + super.toString();
	}

	private int remaining;
	/**
	 * A name without '-' lies directly in the cache directory. Otherwise the first seven
	 * characters before the first '-' become nested one-letter directories, and the part after it
	 * becomes the file name. For example, "abcdefgh-x" opens <cacheDir>/a/b/c/d/e/f/g/x. A first
	 * part shorter than seven characters throws.
	 */
	private static RandomAccessFile openCacheFile(String name) throws Exception{
		String[] parts = name.split("-");
		if(parts.length==1) {
			return new RandomAccessFile(CacheHelper.cacheDir+"/"+parts[0], "r");
		}else {
			String q=parts[0];
			String r=parts[1];
			String dir=CacheHelper.cacheDir;
			String root=dir+(dir.endsWith("/")?"":"/");
			for(int i=0;i<=6;i++) {
				root +=q.charAt(i)+"/";
			}
			return new RandomAccessFile(root+r, "r");
		}
	}
	@Override
	protected void readPayload(final DataInputStream dataInput, DataSpec netDataSpec)
		throws IOException
	{
		int version = getVersion();
		// Before version 5, the name is stored here, followed by two strings that are read and
		// dropped.
		if(version<5) {
			this.cacheName = dataInput.readUTF();
			dataInput.readUTF();
			dataInput.readUTF();
		}

		this.responseCode = dataInput.readInt();
		this.type = dataInput.readUTF();
		this.totalBytes = dataInput.readLong();
		this.from = dataInput.readLong();
		this.to = dataInput.readLong();
		// From version 2 onward, the headers are prefixed by a presence flag. Version 1 always
		// stores them, and older versions store none.
		if(version >= 2)
		{
			boolean hasHeaders = dataInput.readBoolean();
			if(hasHeaders)
			{
				this.responseHeaders = dataInput.readUTF();
			}
		}
		else if(version == 1)
		{
			this.responseHeaders = dataInput.readUTF();
		}

		this.responseBodySize = dataInput.readInt();
		DRMAgentLogger.v("CachedMediaContent", "Cached data: " + this.responseBodySize);

		// Sizes of 0 or below, other than -1, mean there is no body. input stays null, so read
		// closes the stream.
		if(this.responseBodySize <= 0 && this.responseBodySize != -1)
		{
			DRMAgentLogger.v("CachedMediaContent", "Got no response body, size is %d.", new Object[] { Integer.valueOf(this.responseBodySize) });
			return;
		}

		//UNKNOWN size of response

		if(this.responseBodySize == -1)
		{
			// -1 means the length was unknown when written, so the rest of the stream is taken as
			// the body.
			this.responseBodySize = dataInput.available();
		}

		// The body must run exactly to the end of the stream as reported by available(). Any other
		// size marks a corrupt or truncated entry.
		if(dataInput.available() != this.responseBodySize)
		{
			throw new DRMAgentException("Mismatch in data: " + dataInput.available() + " != " + this.responseBodySize, DRMError.CACHE_CONSISTENCY_ERROR);
		}

		// A range needs a non-negative start and either a positive length or a positive start.
		// Without one, the whole body is wrapped as is.
		boolean askedRange = netDataSpec != null && netDataSpec.position >= 0L && (netDataSpec.length > 0L || netDataSpec.position > 0L);

		//Support range
		if(askedRange)
		{
			try {
				final RandomAccessFile cacheFile = openCacheFile(cacheName);
				// The bytes consumed so far give the body start within the file, and the requested
				// range position is added to it.
				long offset=((TrackingDataInputStream)dataInput).getPosition();

				cacheFile.seek(offset+netDataSpec.position);
				// The requested length, or the rest of the body when unbounded, truncated to int.
				// Reads stop after this many bytes and then report end of stream, so the range is
				// the body that getData and getInputStream's callers read.
				remaining = netDataSpec.length > 0L ? (int)netDataSpec.length : (int)(responseBodySize - netDataSpec.position);
				responseBodySize = remaining;
				// Wraps dataInput only so that close() also closes it. The reads themselves come
				// from the random-access file.
				input = new BufferedInputStream(dataInput) {
					@Override
					public int read() throws IOException {
						if(remaining <= 0) {
							return -1;
						}
						int r = cacheFile.read();
						if (r >= 0) {
							remaining--;
						}
						return r;
					}

					@Override
					public int read(byte[] buffer) throws IOException {
						return read(buffer, 0, buffer.length);
					}

					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						len = Math.min(remaining, len);
						if(len >0) {
							int ret = cacheFile.read(b, off, len);
							if (ret > 0) {
								remaining -= ret;
							}
							return ret;
						}
						return -1;
					}

					@Override
					public void close() throws IOException {
						try {
							cacheFile.close();
						}finally {
							dataInput.close();
						}
					}
				};
			} catch (Exception e) {
				throw new DRMAgentException("Error while loading cached data: " + e.getMessage(), DRMError.IO_ERROR, e);
			}
		}else {
			//Simple wrapping
			input = new BufferedInputStream(dataInput);
		}
	}

	/**
	 * Returns false once readPayload has created a body stream, so read leaves the stream open
	 * for getData or getInputStream.
	 */
	@Override
	protected boolean shouldCloseStream(){
	    return input==null;
    }

	@Override
	protected void writePayload(DataOutputStream dos) throws IOException
	{
		writeMetadata(dos);
		// The body size comes before the bytes, which are taken from data if set, else from
		// buffer. With neither set, only the size is written.
		dos.writeInt(responseBodySize);

		if(data != null)
		{
			dos.write(data);
		}
		else if(buffer != null)
		{
			try
			{
				StreamBufferUtils.copyFromBuffer(buffer, responseBodySize, dos);
			}
			catch(InterruptedException e)
			{
				throw new IOException("Interrupted while storing data"); 
			}
		}
	}
	
	private void writeMetadata(DataOutputStream dos)
		throws IOException
	{
		dos.writeInt(responseCode);
		dos.writeUTF(type);
		dos.writeLong(totalBytes);
		dos.writeLong(from);
		dos.writeLong(to);
		boolean hasHeaders = (responseHeaders != null);
		dos.writeBoolean(hasHeaders);
		if(hasHeaders)
		{
			dos.writeUTF(responseHeaders);
		}
	}
	
	public final byte[] getData() throws InterruptedException
	{
		if(data == null)
		{
			// Loads the body once and caches it. The stream is closed and dropped afterwards,
			// whatever the outcome.
			byte[] result = new byte[responseBodySize];
			
			Preconditions.checkArgument(input != null);
			try
			{
				try
				{
					InputStream stream = input;
					int expected = responseBodySize;

					// Read the whole response body into the buffer
					DRMAgentLogger.v("StreamBufferUtils", "Starting reading of %d byte(s)", Integer.valueOf(expected));
					if(result.length < expected)
					{
						throw new DRMAgentException("Specified buffer with size %d" + result.length + " is too small to fit " + expected + " byte(s)", DRMError.INVALID_PARAMETER);
					}
					long startTime = System.currentTimeMillis();
					int bufferLength = result.length;
					int read = stream.read(result, 0, bufferLength);
					int total = read;
					// Loops because read may return fewer bytes than asked, and checks for
					// interruption between reads.
					while(read != -1 && total != expected)
					{
						if(Thread.currentThread().isInterrupted())
						{
							DRMAgentLogger.v("StreamBufferUtils", "Have been interrupted, will bail");
							throw new InterruptedException("Interrupted after " + total + " byte(s)");
						}
						read = stream.read(result, total, bufferLength - total);
						if(read != -1)
						{
							total += read;
						}
					}
					if(total != expected)
					{
						DRMAgentLogger.e("StreamBufferUtils", "Mismatch in read data");
						throw new DRMAgentException("Mismatch in read data: " + total + " != " + expected, DRMError.IO_ERROR);
					}
					DRMAgentLogger.v("StreamBufferUtils", "Reading completed: %d byte(s) in %d millisecond(s)", Integer.valueOf(total), Long.valueOf(System.currentTimeMillis() - startTime));

					if((long)total != responseBodySize)
					{
						throw new DRMAgentException("Mismatch in expected vs actual data size for CachedMediaSegment, invalidating entry", DRMError.IO_ERROR);
					}
					data = result;
				}
				finally
				{
					input.close();
					input = null;
				}
			}
			catch(InterruptedException e)
			{
				// Interruption propagates without deleting the cached entry.
				throw e;
			}
			catch(Exception e)
			{
				try
				{
					// On any other failure, the stream is closed and then the entry's file is
					// deleted.
					if(input != null)
					{
						input.close();
						input = null;
					}
				}
				catch(InterruptedIOException err)
				{
					// Restores the interrupt flag and reports INTERRUPTED. The cache file is then
					// left in place.
					Thread.currentThread().interrupt();
					String msg = "Interrupted IO exception occurred while closing input stream: " + err.getMessage();
					DRMAgentLogger.e("CachedMediaContent", msg, err);
					throw new DRMAgentException(msg, DRMError.INTERRUPTED);
				}
				catch(IOException err)
				{
					String msg = "Error while closing input stream: " + err.getMessage();
					DRMAgentLogger.e("CachedMediaContent", msg, err);
					// do not throw anything, this will be superseded by the "Error occurred while loading cached data" one below
				}
				
				// the cached data is inconsistent, remove it
				CacheHelper.deleteCacheFile(cacheName);
				String msg = "Error occurred while loading cached data: " + e.getMessage();
				throw new DRMAgentException(msg, DRMError.IO_ERROR, e);
			}
		}
		
		return data;
	}
	
	public final void setData(byte[] data)
	{
		this.data = data;
	}
	
	public final void setBuffer(ByteBuffer buffer)
	{
		this.buffer = buffer;
	}
	
	public final int getResponseBodySize()
	{
		return responseBodySize;
	}
	
	/**
	 * Streaming is only allowed before getData has loaded the body. Returns null when the entry
	 * has no body.
	 */
	public final InputStream getInputStream()
	{
		if(data != null)
		{
			throw new DRMAgentException("Input stream has already been retrieved", DRMError.INVALID_STATE);
		}
		
		return input;
	}

	public final void setResponseBodySize(int responseBodySize)
	{
		this.responseBodySize = responseBodySize;
	}
	
	/**
	 * Writes the cache item and the remaining input stream to the specified output stream.
	 * 
	 * @param dos		Output stream
	 * @param input		Input stream
	 * @param length	Amount of bytes to be written to the output stream
	 * 
	 * @throws IOException	Thrown if any IO issue occurs
	 * @throws InterruptedException	Thrown if the thread is interrupted
	 */
	public void writeWithBody(final DataOutputStream dos,
								final InputStream input,
								final int length)
		throws IOException, InterruptedException
	{
		// Produces the same layout as writeTo, but streams the body from input instead of holding
		// it in memory.
		writeHeader(dos);
		writeMetadata(dos);
		final int sizeBeforeResponseSize = dos.size();
		dos.writeInt(length);

		final BufferedInputStream buffer = new BufferedInputStream(input);

		final long nbWritten = StreamBufferUtils.copyStream(buffer, dos, 0, 51200);

		// A length of -1 accepts any number of bytes, and readPayload then takes the rest of the
		// file as the body.
		if (nbWritten != length && length != -1) {
			throw new IOException("Written data length does not match" +
					" expected length (" + nbWritten + " != " + length + ")");
		}

	}
}
