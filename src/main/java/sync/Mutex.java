/*
 * Defines a coroutine lock that records an owner. lock suspends until the lock is acquired,
 * tryLock tries without suspending and reports success, and unlock releases it. The DefaultImpls
 * helpers forward these calls, turning a missing owner argument into null.
 */
package sync;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface Mutex {
    Object lock(Object owner, Continuation<? super Unit> $completion);

    boolean tryLock(Object owner);

    void unlock(Object owner);

    public static final class DefaultImpls {
        public static boolean tryLock$default(Mutex mutex, Object owner, int mask, Object thisMarker) {
            if (thisMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: tryLock");
            }
            // Bit 1 of the mask means the caller left out the owner, so null is passed on.
            if ((mask & 1) != 0) {
                owner = null;
            }
            return mutex.tryLock(owner);
        }

        public static void unlock$default(Mutex mutex, Object owner, int mask, Object thisMarker) {
            if (thisMarker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: unlock");
            }
            if ((mask & 1) != 0) {
                owner = null;
            }
            mutex.unlock(owner);
        }
    }
}
