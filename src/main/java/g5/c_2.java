package g5;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public final class c_2 {
    /**
     * One shared empty array, so callers that need no continuations allocate nothing.
     */
    public static final Continuation<Unit>[] a = new Continuation[0];
}
