package g5;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * Continuation with an empty context that ignores every result. INSTANCE is the one shared instance.
 */
public final class NoOpContinuation implements Continuation<Object> {
    public static final NoOpContinuation INSTANCE = new NoOpContinuation();
    public static final CoroutineContext context;

    @Override
    public CoroutineContext getContext() {
        return context;
    }

    /**
     * Every result, a failure included, is dropped, so nothing resumed through this instance is
     * ever observed.
     */
    @Override
    public void resumeWith(Object result) {
    }

    static {
        // getContext reads context at call time, so assigning it after INSTANCE is created is enough.
        context = (CoroutineContext) EmptyCoroutineContext.INSTANCE;
    }
}
