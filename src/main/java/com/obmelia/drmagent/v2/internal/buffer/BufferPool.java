package com.obmelia.drmagent.v2.internal.buffer;

import java.util.ArrayDeque;

/**
 * Reuses the byte arrays the agent copies streams through.
 */
public final class BufferPool {

	private static final BufferPool INSTANCE = new BufferPool();
	private static final int MAX_FREE_BUFFERS = 8;

	private final ArrayDeque<byte[]> freeBuffers = new ArrayDeque<byte[]>();

	public static BufferPool getInstance() {
		return INSTANCE;
	}

	/** An array of at least the given size. */
	public synchronized byte[] acquire(int size) {
		for (byte[] buffer : freeBuffers) {
			if (buffer.length >= size) {
				freeBuffers.remove(buffer);
				return buffer;
			}
		}
		return new byte[size];
	}

	public synchronized void release(byte[] buffer) {
		if (buffer != null && freeBuffers.size() < MAX_FREE_BUFFERS) {
			freeBuffers.push(buffer);
		}
	}
}
