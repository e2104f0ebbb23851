/*
 * Lets a block run under a replaced context while still resuming the caller's continuation, and
 * links into coroutine stack-frame chains through that continuation.
 */
package g5;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

/**
 * Wrapper that swaps the context while forwarding every result to uCont unchanged.
 */
public final class StackFrameContinuation<T> implements Continuation<T>, CoroutineStackFrame {
    public final Continuation<T> uCont;
    public final CoroutineContext context;

    public StackFrameContinuation(Continuation<? super T> delegate, CoroutineContext context) {
        this.uCont = (Continuation<T>) delegate;
        this.context = context;
    }

    @Override
    public CoroutineContext getContext() {
        return this.context;
    }

    @Override
    public void resumeWith(Object result) {
        this.uCont.resumeWith(result);
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        Continuation<T> delegate = this.uCont;
        // The chain continues through uCont only when uCont is itself a stack frame; otherwise
        // null ends it here.
        return delegate instanceof CoroutineStackFrame ? (CoroutineStackFrame) delegate : null;
    }

    @Override
    public StackTraceElement getStackTraceElement() {
        // With no element of its own, this wrapper adds no line to a reconstructed coroutine stack
        // trace.
        return null;
    }

}
