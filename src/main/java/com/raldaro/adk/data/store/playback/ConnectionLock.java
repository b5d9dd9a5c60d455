package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.util.TimeUtils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Container for a lock on the playback database connection.
 */
public class ConnectionLock {
   private final PlaybackDataTable.DatabaseAction action;
   /**
    * Lock guarding use of the connection.
    */
   private final ReentrantLock lock = new ReentrantLock();
   /**
    * Shown by toString() and getPurpose() whenever no thread holds the lock.
    */
   private String purpose = "unlocked";
   private String holderName;

   /**
    * Constructs a new connection lock.
    */
   public ConnectionLock(PlaybackDataTable.DatabaseAction action) {
      this.action = action;
   }

   /**
    * Locks this connection and waits no longer than about {@code waitTime} ms to acquire the lock.  If the lock
    * cannot be acquired in that time, this method returns <code>false</code>.
    *
    * @param purpose  The new purpose to set on this connection.
    * @param waitTime The maximum wait time in ms.
    * @return <code>true</code> if the lock was successfully acquired.
    */
   public boolean lock(String purpose, long waitTime) {
      assert waitTime > 0 : "lock wait time must be non-zero";

      // The lock is reentrant, so a nested lock would succeed. One unlock() would then leave it
      // still held.
      if (lock.isHeldByCurrentThread()) {
         throw new IllegalStateException("tried to nest connection lock: [" + this + "]");
      }
      boolean gotLock = false;
      // Up to three attempts, each waiting a third of the total wait time.
      for (int attempts = 0; attempts < 3; attempts++) {
         try {
            // A negative wait gets past the assert only when assertions are disabled. It then
            // waits with no time limit.
            if (waitTime < 0) {
               lock.lockInterruptibly();
               gotLock = true;
               break;
            } else if (lock.tryLock(waitTime / 3, TimeUnit.MILLISECONDS)) {
               gotLock = true;
               break;
            }
         } catch (InterruptedException e) {
            // The interrupt is swallowed and uses up one attempt after a 20 ms pause.
            TimeUtils.deepSleep(20);
         }
      }
      if (!gotLock) {
         return false;
      }
      this.purpose = purpose;
      holderName = Thread.currentThread().getName();
      return true;
   }

   /**
    * Unlocks this connection and sets the default purpose.
    */
   public void unlock() {
      // Calling unlock when no thread holds the lock does nothing. Only a lock held by another
      // thread throws.
      if (lock.isHeldByCurrentThread()) {
         lock.unlock();
         purpose = "unlocked";
         holderName = null;
      } else if (lock.isLocked()) {
         throw new UnsupportedOperationException("not the owner of the connection lock: [" + this + "]");
      }
   }

   public boolean isHeldByCurrentThread() {
      return lock.isHeldByCurrentThread();
   }

   public PlaybackDataTable.DatabaseAction getAction() {
      return action;
   }

   public String getPurpose() {
      return purpose;
   }

   public String getHolderName() {
      return holderName;
   }

   public boolean isLocked() {
      return lock.isLocked();
   }

   public String toString() {
      return "ConnectionLock(" + action + ":" + purpose + ")";
   }
}
