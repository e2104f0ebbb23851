package g5;

import D4.Unit;

import H4.Continuation;

public final class c_2 {
    /**
     * One shared empty array, so callers that need no continuations allocate nothing.
     */
    public static final Continuation<Unit>[] a = new Continuation[0];
}
