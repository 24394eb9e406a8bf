package com.obmelia.drmagent.v2.internal.pool;

import com.obmelia.drmagent.v2.DRMLogCallback;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Collection;

/**
 * Reuses the agent's log entries, and hands out byte buffers for native HTTP responses.
 */
public final class BufferPool {

	private static final BufferPool INSTANCE = new BufferPool();
	private static final int MAX_FREE_ENTRIES = 64;

	private final ArrayDeque<DRMLogCallback.DRMLogEntry> freeEntries = new ArrayDeque<DRMLogCallback.DRMLogEntry>();

	public static BufferPool getInstance() {
		return INSTANCE;
	}

	/** A log entry, reused when one was given back. */
	public synchronized Object acquire() {
		DRMLogCallback.DRMLogEntry entry = freeEntries.poll();
		return entry != null ? entry : new DRMLogCallback.DRMLogEntry();
	}

	/** A direct byte buffer of the given size, as native code reads it. */
	public Object acquire(int size) {
		return ByteBuffer.allocateDirect(size);
	}

	/** Gives back a log entry, a collection of them, or a byte buffer. */
	public synchronized void release(Object item) {
		if (item instanceof Collection) {
			for (Object element : (Collection<?>) item) {
				release(element);
			}
		} else if (item instanceof DRMLogCallback.DRMLogEntry && freeEntries.size() < MAX_FREE_ENTRIES) {
			freeEntries.push((DRMLogCallback.DRMLogEntry) item);
		}
	}
}
