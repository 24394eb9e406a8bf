package com.obmelia.drmagent.v2.internal.logging;

import com.obmelia.drmagent.v2.DRMLogCallback;
import com.obmelia.drmagent.v2.DRMLogLevel;
import com.obmelia.drmagent.v2.internal.DRMAgentUtils;
import com.obmelia.drmagent.v2.internal.pool.BufferPool;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Queues log entries and delivers them to a log callback on a background thread.
 */
final class LogDispatcher
{
	private static final String tag = LogDispatcher.class.getSimpleName();
	/**
	 * Once shutdown sets queue and callback to null, the worker loop ends and enqueue drops new
	 * entries.
	 */
	private volatile BlockingQueue<DRMLogCallback.DRMLogEntry> queue;
	private volatile DRMLogCallback callback;
	private boolean stopped;
	private Thread thread;

	/**
	 * Constructor
	 *
	 * @param drmLogCallback the log callback to send log entries to.
	 */
	LogDispatcher(DRMLogCallback drmLogCallback)
	{
		DRMAgentUtils.checkNotNull("drmLogCallback", drmLogCallback);

		// configure the logger
		callback = drmLogCallback;
		queue = new LinkedBlockingQueue<DRMLogCallback.DRMLogEntry>();

		// create a new thread that waits for internal messages to display in the callback.
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{

				final List<DRMLogCallback.DRMLogEntry> newMessages = new ArrayList<DRMLogCallback.DRMLogEntry>();
				// The interrupt sent from shutdown wakes take(), and the loop then sees the null
				// fields and exits.
				while (queue != null && callback != null)
				{
					final BlockingQueue<DRMLogCallback.DRMLogEntry> pending = queue;
					final DRMLogCallback target = callback;
					if (pending == null || target == null)
					{
						break;
					}
					try
					{
						newMessages.add(pending.take());
						// Each batch holds at most 11 entries: the one taken plus up to 10
						// drained.
						pending.drainTo(newMessages, 10);
						// The callback must not keep the list or its entries after returning,
						// because the entries go back to the pool and are reused.
						target.processDRMLogEntries(newMessages);
						// We are now done with these and can return them to the pool for later use
						BufferPool.getInstance().release(newMessages);
					}
					catch (InterruptedException ignored)
					{
					}

					// Clear the list in preparation for the next iteration
					newMessages.clear();
				}
			}
		});
	}

	final void start()
	{
		if (thread != null)
		{
			this.thread.start();
		}
	}

	final synchronized void enqueue(DRMLogLevel drmLogLevel, String tag, String message)
	{
		// this is used for when the class is set to stop running.
		if (stopped)
		{
			return;
		}

		// Null and empty messages are never queued.
		if (message == null || message.length() == 0)
		{
			return;
		}

		// the queue has been released.
		if (queue == null)
		{
			return;
		}

		try
		{
			// Entries are reused from the shared pool and re-initialized rather than allocated.
			final DRMLogCallback.DRMLogEntry drmLogEvent = (DRMLogCallback.DRMLogEntry) BufferPool.getInstance().acquire();
			drmLogEvent.initialize(drmLogLevel, tag, message, System.currentTimeMillis());
			if (!queue.offer(drmLogEvent))
			{
				queue.put(drmLogEvent);
			}
		}
		catch (IllegalArgumentException iae)
		{
		}
		catch (InterruptedException ie)
		{
		}
	}

	final void shutdown()
	{
		// This is set first so that no new entries are accepted while the queue drains.
		synchronized (this)
		{
			stopped = true;
		}

		boolean complete = false;

		// wait until the worker thread has delivered all queued entries
		while (!complete)
		{
			// An empty queue means the worker has taken every entry. The callback may still be
			// processing the last batch. The queue is polled every 100 ms.
			if (queue.isEmpty())
			{
				complete = true;
			}
			else
			{
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
		}

		queue = null;
		callback = null;

		if (thread != null)
		{
			// This wakes a worker blocked in take() so that it sees the null queue and exits.
			this.thread.interrupt();
			this.thread = null;
		}
	}
}
