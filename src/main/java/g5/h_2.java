package g5;

import D4.Unit;

import H4.Continuation;
import H4.CoroutineContext;
import H4.EmptyCoroutineContext;

import I4.IntrinsicsKt__IntrinsicsKt;

import R4.DefaultConstructorMarker;

import e5.BufferOverflow;

import f5.Flow;
import f5.FlowCollector;

/**
 * Flow over the source d whose collection delegates straight to d.
 */
public final class h_2<T> extends g_2<T, T> {
    public h_2(
            Flow flow,
            CoroutineContext context,
            int capacity,
            BufferOverflow onBufferOverflow,
            int mask,
            DefaultConstructorMarker thisMarker
    ) {
        // Mask bits pick defaults: bit 2 gives an empty context, bit 4 a capacity of -3, and bit 8
        // SUSPEND on overflow.
        this(
                flow,
                (mask & 2) != 0 ? (CoroutineContext) EmptyCoroutineContext.INSTANCE : context,
                (mask & 4) != 0 ? -3 : capacity,
                (mask & 8) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow
        );
    }

    @Override
    public e_2<T> f(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        // Wraps the same source again with the new settings and leaves this instance untouched.
        return new h_2<>(this.d, context, capacity, onBufferOverflow);
    }

    @Override
    public Object m(FlowCollector<? super T> collector, Continuation<? super Unit> completion) {
        Object it = this.d.collect(collector, completion);
        // The suspension marker must pass through unchanged. Any other result becomes Unit.
        return it == IntrinsicsKt__IntrinsicsKt.getCOROUTINE_SUSPENDED() ? it : Unit.INSTANCE;
    }

    public h_2(
            Flow<? extends T> flow,
            CoroutineContext context,
            int capacity,
            BufferOverflow onBufferOverflow
    ) {
        super(flow, context, capacity, onBufferOverflow);
    }
}
