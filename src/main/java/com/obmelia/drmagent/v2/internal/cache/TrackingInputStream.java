/*
 * Wraps an InputStream and keeps a running byte count that starts at 2. Each successful read or
 * skip advances the count, and reset rewinds it to the value saved by mark.
 * TrackingDataInputStream exposes the count through getPosition. available, markSupported and
 * close pass straight through to the wrapped stream.
 */
package com.obmelia.drmagent.v2.internal.cache;

import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read or skipped, so callers can find their offset within the stored entry.
 */
public final class TrackingInputStream extends InputStream {
    private InputStream in;
    private long position;
    /**
     * This stays -1 until mark is called, so a reset without an earlier mark sets position to -1.
     */
    private long markPosition = -1;
    public TrackingInputStream(InputStream in) {
       this.in=in;
       // Starting position is 2
       position=2;
    }

    public int available() throws IOException {
        return in.available();
    }

    public boolean markSupported() {
        return in.markSupported();
    }

    public int read() throws IOException {
        int value=in.read();
        if(value>=0){
            position++;
        }
        return value;
    }

    public int read(byte[] buffer) throws IOException {
        int count = in.read(buffer);
        // Only a positive count advances the position, so -1 at end of stream leaves it unchanged.
        // For example, reading 10 bytes from position 2 gives 12.
        if(count>0){
            position+=count;
        }
        return count;
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int count = in.read(buffer, offset, length);
        if(count>0){
            position+= count;
        }
        return count;
    }

    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        // Only the bytes the wrapped stream reports as skipped are counted.
        if(skipped>0L){
            position+=skipped;
        }
        return skipped;
    }

    public void mark(int readLimit) {
        in.mark(readLimit);
        // Records the count so that reset() can rewind it together with the stream.
        markPosition = position;
    }

    public void reset() throws IOException {
        in.reset();
        position = markPosition;
    }

    public void close() throws IOException {
        in.close();
    }

    public long getPosition() {
        return position;
    }
}
