package sync;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

/**
 * Adapter: sync.Mutex over the library's mutex (kotlinx.coroutines.sync.MutexImpl, internal to
 * the library and not a sync.Mutex).
 */
final class MutexImpl implements Mutex {
    private final kotlinx.coroutines.sync.Mutex mutex;

    MutexImpl(boolean locked) {
        // With locked true the mutex starts held, so the first lock suspends until someone
        // unlocks.
        this.mutex = kotlinx.coroutines.sync.MutexKt.Mutex(locked);
    }

    @Override
    public Object lock(Object owner, Continuation<? super Unit> $completion) {
        return mutex.lock(owner, $completion);
    }

    @Override
    public boolean tryLock(Object owner) {
        return mutex.tryLock(owner);
    }

    @Override
    public void unlock(Object owner) {
        // The library throws if owner is not the one that holds the lock.
        mutex.unlock(owner);
    }
}
