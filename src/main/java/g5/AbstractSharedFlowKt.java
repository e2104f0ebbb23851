/*
 * Holds a single shared, empty array of Unit continuations.
 */
package g5;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public final class AbstractSharedFlowKt {
    public static final Continuation<Unit>[] EMPTY_RESUMES = new Continuation[0];
}
