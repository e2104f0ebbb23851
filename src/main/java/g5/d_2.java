package g5;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

/**
 * Subclasses answer both operations per owner. b returns an array of continuations.
 */
public abstract class d_2<F> {
    public abstract Continuation<Unit>[] b(F owner);

    public abstract boolean a(F owner);
}
