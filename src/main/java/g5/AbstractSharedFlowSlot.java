package g5;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

/**
 * Subclasses answer both operations per owner. freeLocked returns an array of continuations.
 */
public abstract class AbstractSharedFlowSlot<F> {
    public abstract Continuation<Unit>[] freeLocked(F owner);

    /**
     * The boolean tells the caller whether allocation for owner succeeded.
     */
    public abstract boolean allocateLocked(F owner);
}
