package g5;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.jvm.internal.CoroutineStackFrame;

/**
 * Wrapper that swaps the context while forwarding every result to a unchanged.
 */
public final class t_2<T> implements Continuation<T>, CoroutineStackFrame {
    public final Continuation<T> a;
    public final CoroutineContext b;

    public t_2(Continuation<? super T> delegate, CoroutineContext context) {
        this.a = (Continuation<T>) delegate;
        this.b = context;
    }

    @Override
    public CoroutineContext getContext() {
        return this.b;
    }

    @Override
    public void resumeWith(Object result) {
        this.a.resumeWith(result);
    }

    @Override
    public CoroutineStackFrame getCallerFrame() {
        Continuation<T> delegate = this.a;
        return delegate instanceof CoroutineStackFrame ? (CoroutineStackFrame) delegate : null;
    }

    @Override
    public StackTraceElement getStackTraceElement() {
        return null;
    }

}
