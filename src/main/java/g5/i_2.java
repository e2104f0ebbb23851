package g5;

import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function2;

/**
 * Context that forwards every operation to a while also holding the throwable b. plus returns the
 * result of a.plus, so the sum is no longer an i_2 and drops b.
 */
public final class i_2 implements CoroutineContext {
    public final CoroutineContext a;
    public final Throwable b;

    public i_2(Throwable cause, CoroutineContext context) {
        this.a = context;
        this.b = cause;
    }

    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return this.a.minusKey(key);
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return this.a.fold(initial, operation);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return this.a.get(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return this.a.plus(context);
    }
}
