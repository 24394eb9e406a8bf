/*
 * Thread pool that serves as a shared task executor and can hold workers at a pause gate.
 * getInstance lazily creates one pool with 8 core threads, a maximum of 128, a one-minute
 * keep-alive, an unbounded queue and a rejection handler that only logs rejected Tasks. Because
 * the queue is unbounded, work waits in it once eight threads are busy instead of starting more
 * threads. beforeExecute makes each worker wait on the unpaused condition, under lock, for as long
 * as paused is true.
 */
package com.solvodor.duview.task;

import com.solvodor.duview.utils.DebugLog;
import com.solvodor.duview.utils.TaggedLock;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class TaskExecutor extends ThreadPoolExecutor {
  public static boolean debug = DebugLog.debugLogging;
  public static final String logTag = TaskExecutor.class.getSimpleName();

  private static TaskExecutor instance = null;
  
  /**
   * Read under lock in beforeExecute; a worker that picks up a task while this is true waits until
   * unpaused is signalled.
   */
  private boolean paused;
  private ReentrantLock lock = new TaggedLock();
  private Condition unpaused = lock.newCondition();

  public TaskExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
		  BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
  }

  public static TaskExecutor getInstance() {
    if(instance == null) {
      TimeUnit timeUnit = TimeUnit.MINUTES;
      instance = new TaskExecutor(8, 128, 1, timeUnit, new LinkedBlockingQueue<Runnable>(), new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
          // Rejected runnables that are not Tasks are dropped without any log entry.
          if(r instanceof Task) {
            Task task =  (Task) r;
            DebugLog.logError(logTag, "rejectedExecution: " + task);
          }
        }
      });
    }

    return instance;
  }

  @Override
  protected void beforeExecute(Thread t, Runnable r) {
    super.beforeExecute(t, r);

    lock.lock();
    try {
      while(paused) unpaused.await();
    } catch(InterruptedException ie) {
      // Restores the interrupt status the wait cleared; the task then runs without waiting
      // further.
      t.interrupt();
    } finally {
      lock.unlock();
    }
  }
}
