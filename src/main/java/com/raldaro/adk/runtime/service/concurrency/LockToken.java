package com.raldaro.adk.runtime.service.concurrency;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.log.Log;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

/**
 * A token class that provides locking and unlocking of the protected area.
 */
public class LockToken {
    private static final Log log = new Log(LockToken.class.getName());

    private final Lock lock;

    /**
     * Used only to build the stack dump in the denial message.
     */
    private AtomicReference<Thread> owningThread = new AtomicReference<Thread>();

    public LockToken(final Lock pLock) {
        lock = pLock;
    }

    /**
     * Requests the given lock, waiting up to the given time for the lock.
     *
     * @param timeToWait the time to wait trying to acquire the lock
     * @throws ADKException if the lock was not acquired
     */
    public void tryLock(final long timeToWait) throws ADKException {
        // An interrupt while waiting counts as denial. The interrupt flag is not restored.
        boolean locked = false;

        try {
            locked = lock.tryLock(timeToWait, TimeUnit.MILLISECONDS);

        } catch (InterruptedException ignore) {
        }

        if (locked) {
            owningThread.set(Thread.currentThread());
            return;
        }

        // The owner may be unrecorded or already cleared, which leaves the dump empty.
        throw new ADKException("lock denied; held by " + getOwningThreadsStackDump());
    }


    /**
     * Unlocks this lock. Only the current holder of the lock can unlock this lock.
     *
     */
    public void unlock() {
        // If the Lock rejects the unlock, for example because the caller is not the holder, the
        // RuntimeException is logged and owningThread is left unchanged.
        try {
            lock.unlock();
            owningThread.set(null);
        } catch (RuntimeException re) {
            log.error(this + ".unlock() - unlock error", re);
        }
    }

    /**
     * Gets the thread dump of the thread owning this lock
     * @return the thread dump of the thread owning this lock
     */
    private String getOwningThreadsStackDump() {
        final StringBuilder stringBuilder = new StringBuilder(1000);
        final Thread owner = owningThread.get();
        if (owner != null) {
            final StackTraceElement[] stackTrace = owner.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                stringBuilder.append(stackTraceElement.toString());
                stringBuilder.append("\n");
            }
        }
        return stringBuilder.toString();
    }

    protected void finalize() throws Throwable {
        try {
            // We must perform finalization of our own state even if an exception
            // is thrown. Most importantly, super.finalize() must be called, regardless.
            if (owningThread.get() != null) {
                unlock();
            }
        } finally {
            super.finalize();
        }
    }

    public String toString() {
        return lock.toString();
    }
}
