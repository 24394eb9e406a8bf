/*
 * A ReentrantLock that logs each lock and unlock under its tag, with the thread id and an optional
 * message. An empty tag, which the no-argument constructor leaves in place, turns this logging
 * off. Messages go through the two-argument DebugLog.logDebug, so they also need debugLogging to
 * be on. Only lock and unlock are overridden, so tryLock and lockInterruptibly acquire the lock
 * without logging.
 */
package com.solvodor.duview.utils;

import java.util.concurrent.locks.ReentrantLock;

public class TaggedLock extends ReentrantLock {
    private String tag = "";

    public TaggedLock() {
        super();
    }

    /**
     * tag must not be null, because lock and unlock call isEmpty on it.
     */
    public TaggedLock(String tag) {
        super();
        this.tag = tag;
    }

    @Override
    public void lock() {
        if (!tag.isEmpty()) {
            // The line is logged before super.lock() blocks, so it marks an attempt to lock, not a
            // lock that was acquired.
            DebugLog.logDebug(tag,"::lock ThreadID:"+Thread.currentThread().getId());
        }
        super.lock();
    }

    public void lockWithMessage(String message) {
        if (!tag.isEmpty()) {
            DebugLog.logDebug(tag,"::lock ThreadID:"+Thread.currentThread().getId() + " message : " + message);
        }
        super.lock();
    }

    public void unlockWithMessage(String message) {
        // The log line comes before super.unlock(), so it is still written when the calling thread
        // does not hold the lock and the unlock throws.
        if (!tag.isEmpty()) {
            DebugLog.logDebug(tag, "::unlock ThreadID:" + Thread.currentThread().getId() + " message : " + message);
        }
        super.unlock();
    }

    @Override
    public void unlock() {
        if (!tag.isEmpty()) {
            DebugLog.logDebug(tag,"::unlock ThreadID:"+Thread.currentThread().getId());
        }
        super.unlock();
    }
}
