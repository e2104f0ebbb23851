package g5;

import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function2;

/**
 * Context that forwards every operation to originalContext while also holding the throwable e.
 * plus returns the result of originalContext.plus, so the sum is no longer one of these and drops e.
 */
public final class DownstreamExceptionContext implements CoroutineContext {
    public final CoroutineContext originalContext;
    /**
     * Nothing in this class reads e, so code that needs it must check for this exact type.
     */
    public final Throwable e;

    public DownstreamExceptionContext(Throwable cause, CoroutineContext context) {
        this.originalContext = context;
        this.e = cause;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        // Like plus, this returns originalContext's result, so e is lost after removing a key.
        return this.originalContext.minusKey(key);
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return this.originalContext.fold(initial, operation);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return this.originalContext.get(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return this.originalContext.plus(context);
    }
}
