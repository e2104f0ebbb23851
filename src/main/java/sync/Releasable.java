/*
 * Pairs a suspending acquire with a non-suspending release.
 */
package sync;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface Releasable {
    Object acquire(Continuation<? super Unit> $completion);

    void release();
}
