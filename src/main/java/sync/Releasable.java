package sync;

import base.Unit;

import coroutines.Continuation;

public interface Releasable {
    /**
     * Completion is reported through the continuation.
     */
    Object acquire(Continuation<? super Unit> $completion);

    void release();
}
