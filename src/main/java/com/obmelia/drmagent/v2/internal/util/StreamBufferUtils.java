package com.obmelia.drmagent.v2.internal.util;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.buffer.BufferPool;
import com.obmelia.drmagent.v2.internal.logging.DRMAgentLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * Utils for stream buffer
 */
public final class StreamBufferUtils {

    private static final String LOGTAG = "StreamBufferUtils";

    /**
     * 131072 bytes (128 KiB) is the largest chunk moved per read or write, and the pooled buffer
     * size used by copyFromBuffer.
     */
    static final int MAX_BUFFER_SIZE = 131072;

    /**
     * Copies the specified number of byte from the buffer to the output stream
     *
     * @param buffer     the buffer that will be used to copy its content
     * @param length     the number of byte to copy from the buffer, use 0 to copy all
     * @param ress       the output stream where the content will be written to
     * @return the number of byte copied
     * @throws IOException if writing fails
     * @throws InterruptedException will be thrown whenever the method is called inside a Thread and
     *                              that interrupt flag is on
     */
    public static long copyFromBuffer(final ByteBuffer buffer, final int length, final OutputStream ress) throws IOException, InterruptedException {
        final int bufferSize = MAX_BUFFER_SIZE;
        // The pooled array must go back through release; the finally block below does that on
        // every exit path.
        byte[] streamBuffer = BufferPool.getInstance().acquire(bufferSize);

        DRMAgentLogger.v(LOGTAG, "Starting copying " + ((length == 0) ? "all" : length) + " byte(s) using buffer size " + bufferSize);

        long data = 0;
        final long t0 = System.currentTimeMillis();
        try {

            // With length 0 the count is buffer.limit(), but reading starts at the current
            // position. The buffer therefore needs position 0, otherwise buffer.get throws
            // BufferUnderflowException.
            int maxValue = (length == 0) ? buffer.limit() : length;
            // Each chunk is min(MAX_BUFFER_SIZE, remaining), so data lands exactly on maxValue.
            // For example, 300000 bytes go as 131072, 131072 and 37856.
            while (data != maxValue) {
                int bufferLength = Math.min(MAX_BUFFER_SIZE, (int) (maxValue - data));

                buffer.get(streamBuffer, 0, bufferLength);

                // This check runs after the chunk has been taken from the buffer but before it is
                // written. An interrupt therefore leaves the buffer position past bytes that were
                // never written.
                if (Thread.currentThread().isInterrupted()) {
                    DRMAgentLogger.v(LOGTAG, "Have been interrupted, will bail");
                    throw new InterruptedException("Interrupted after " + data + " byte(s)");
                }
                ress.write(streamBuffer, 0, bufferLength);
                data += bufferLength;
            }
            ress.flush();

        } catch (InterruptedIOException ex) {
            // Restore the interrupt flag and report the interruption
            Thread.currentThread().interrupt();
            // This handler must stay ahead of the IOException one, because InterruptedIOException
            // extends IOException. It is converted to an unchecked DRMAgentException with
            // INTERRUPTED.
            DRMAgentLogger.e(LOGTAG, "Interrupted while copying streams: " + ex.getMessage());
            throw new DRMAgentException("Interrupted while copying streams: " + ex.getMessage(),
                    DRMError.INTERRUPTED);
        } catch (IOException ex) {
            DRMAgentLogger.e(LOGTAG, "Error copying streams: " + ex.getMessage());
            throw ex;
        } finally {
            BufferPool.getInstance().release(streamBuffer);
            // Also runs on failure; an IOException thrown by this flush replaces the exception
            // already in flight.
            ress.flush();
        }

        DRMAgentLogger.v(LOGTAG, "Copying completed: %d byte(s) in %d millisecond(s)", data, System.currentTimeMillis() - t0);

        return data;
    }

    /**
     * Copies the content of the specified stream to the destination without closing either.
     * Returns the number of bytes copied.
     *
     * @param ress       the input stream where to read the data
     * @param dest       the destination stream where to write the data
     * @param maxSize    the maximum number of bytes to copy, 0 or less to copy all
     * @param bufferSize the size of the buffers that will be used to copy the data
     * @throws IOException if read/write fails
     * @throws InterruptedException will be thrown whenever the method is called inside a Thread and
     *                              that interrupt flag is on
     */
    public static long copyStream(final InputStream ress, final OutputStream dest, final int maxSize, final int bufferSize) throws IOException, InterruptedException {
        DRMAgentLogger.v(LOGTAG, "Starting copying " + ((maxSize == 0) ? "all" : maxSize) + " byte(s) using buffer size " + bufferSize);

        final long t0 = System.currentTimeMillis();
        long totalRead = 0;
        int read;
        int readMaxSize = bufferSize;

        // A positive maxSize below bufferSize shrinks both the chunk and the pooled array. For
        // example, maxSize 1000 with bufferSize 8192 reads into a 1000-byte buffer.
        if (maxSize > 0 && maxSize < readMaxSize) {
            readMaxSize = maxSize;
        }

        byte[] streamBuffer = BufferPool.getInstance().acquire(readMaxSize);
        try {

            do {
                read = ress.read(streamBuffer, 0, readMaxSize);
                // An end of stream before maxSize ends the copy without error; the return value
                // shows how many bytes were copied.
                if (read == -1) {
                    break;
                }

                dest.write(streamBuffer, 0, read);
                totalRead += read;

                // Reads are capped at the remaining count below, so totalRead reaches maxSize
                // exactly and never overshoots it.
                if (maxSize > 0 && totalRead == maxSize) {
                    break;
                }

                if (Thread.currentThread().isInterrupted()) {
                    DRMAgentLogger.v(LOGTAG, "Have been interrupted, will bail");
                    throw new InterruptedException("Interrupted after " + totalRead + " byte(s)");
                }

                // For example, maxSize 10000 with bufferSize 4096 reads chunks of 4096, 4096 and
                // then 1808.
                if (maxSize > 0) {
                    // Do not read past maxSize
                    final long remaining = maxSize - totalRead;
                    readMaxSize = (int) Math.min(readMaxSize, remaining);
                }

            } while (true);

        } catch (InterruptedIOException ex) {
            // Restore the interrupt flag and report the interruption
            Thread.currentThread().interrupt();
            DRMAgentLogger.e(LOGTAG, "Interrupted while copying streams: " + ex.getMessage());
            throw new DRMAgentException("Interrupted while copying streams: " + ex.getMessage(),
                    DRMError.INTERRUPTED);
        } catch (IOException ex) {
            DRMAgentLogger.e(LOGTAG, "Error copying streams: " + ex.getMessage());
            throw ex;
        } finally {
            BufferPool.getInstance().release(streamBuffer);
            dest.flush();
        }

        DRMAgentLogger.v(LOGTAG, "Copying completed: " + totalRead + " byte(s) in " + (System.currentTimeMillis() - t0) + " millisecond(s)");

        return totalRead;
    }

    /**
     * Fills the provided ByteBuffer with the given number of bytes. It is up to the
     * caller to properly manage the buffer limit and position.
     *
     * @param ress       the InputStream where to read data from
     * @param count      the number of bytes to read
     * @param buffer     the destination buffer into which the data from the provided stream is put
     * @throws java.io.IOException If reading fails
     * @throws InterruptedException will be thrown whenever the method is called inside a Thread and
     *                              that interrupt flag is on
     */
    public static long readIntoBuffer(final InputStream ress, final int count, final ByteBuffer buffer) throws IOException, InterruptedException {
        DRMAgentLogger.v(LOGTAG, "Starting reading of %d byte(s)", count);

        final int capacity = buffer.capacity();
        // Checks capacity, not remaining(). A buffer that is already partly filled can still make
        // put throw BufferOverflowException.
        if (capacity < count) {
            throw new DRMAgentException("Specified buffer with size " + capacity + " is too small to fit " + count + " byte(s)", DRMError.INVALID_PARAMETER);
        }

        final long ts = System.currentTimeMillis();

        int read;
        int totalRead = 0;
        int readMaxSize = capacity;

        if (capacity < MAX_BUFFER_SIZE) {
            // Only read up to the buffer capacity
            readMaxSize = capacity;
        } else {
            // Read at most MAX_BUFFER_SIZE bytes
            readMaxSize = MAX_BUFFER_SIZE;
        }

        byte[] streamBuffer = BufferPool.getInstance().acquire(readMaxSize);
        try {

            read = ress.read(streamBuffer, 0, Math.min(readMaxSize, count));
            // Only -1 ends the stream; a read of 0 bytes keeps the loop going.
            while (read != -1 && totalRead != count) {
                totalRead += read;
                buffer.put(streamBuffer, 0, read);

                if (Thread.currentThread().isInterrupted()) {
                    DRMAgentLogger.v(LOGTAG, "Have been interrupted, will bail");
                    throw new InterruptedException("Interrupted after " + totalRead + " byte(s)");
                }

                // Recompute the read size from the remaining byte count
                final int remaining = count - totalRead;
                readMaxSize = Math.min(MAX_BUFFER_SIZE, remaining);
                read = ress.read(streamBuffer, 0, readMaxSize);
            }

        } finally {
            BufferPool.getInstance().release(streamBuffer);
        }

        // Any total other than count, such as an early end of stream, is reported as IO_ERROR
        // instead of returning a short count.
        if (totalRead != count) {
            DRMAgentLogger.e(LOGTAG, "Mismatch in data");
            throw new DRMAgentException("Mismatch in read data: " + totalRead + " != " + count, DRMError.IO_ERROR);
        }

        DRMAgentLogger.v(LOGTAG, "Reading completed: %d byte(s) in %d millisecond(s)", totalRead, System.currentTimeMillis() - ts);
        return totalRead;
    }

}
