package g5;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

/**
 * Continuation with an empty context that ignores every result. a is the one shared instance.
 */
public final class l_2 implements Continuation<Object> {
    public static final l_2 a = new l_2();
    public static final CoroutineContext b;

    @Override
    public CoroutineContext getContext() {
        return b;
    }

    @Override
    public void resumeWith(Object result) {
    }

    static {
        // getContext reads b at call time, so assigning it after a is created is enough.
        b = (CoroutineContext) EmptyCoroutineContext.INSTANCE;
    }
}
