/*
 * Flow operator that carries a source flow along with the context, capacity and overflow settings
 * of its channel-based base class. It collects by running the source flow straight into the given
 * collector. Fusion calls create, which builds a fresh operator over the same source with the new
 * settings, so operators are not nested inside one another.
 */
package g5;

import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlinx.coroutines.channels.BufferOverflow;

import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.ChannelFlow;
import kotlinx.coroutines.flow.internal.ChannelFlowOperator;

/**
 * Flow over the source flow whose collection delegates straight to flow.
 */
public final class ChannelFlowOperatorImpl<T> extends ChannelFlowOperator<T, T> {
    /**
     * Default-argument constructor: mask bit 2 gives an empty context, bit 4 a capacity of -3 and
     * bit 8 SUSPEND, then the four-argument constructor runs.
     */
    public ChannelFlowOperatorImpl(
            Flow flow,
            CoroutineContext context,
            int capacity,
            BufferOverflow onBufferOverflow,
            int mask,
            DefaultConstructorMarker thisMarker
    ) {
        this(
                flow,
                (mask & 2) != 0 ? (CoroutineContext) EmptyCoroutineContext.INSTANCE : context,
                (mask & 4) != 0 ? -3 : capacity,
                (mask & 8) != 0 ? BufferOverflow.SUSPEND : onBufferOverflow
        );
    }

    @Override
    public ChannelFlow<T> create(CoroutineContext context, int capacity, BufferOverflow onBufferOverflow) {
        return new ChannelFlowOperatorImpl<>(this.flow, context, capacity, onBufferOverflow);
    }

    @Override
    public Object flowCollect(FlowCollector<? super T> collector, Continuation<? super Unit> completion) {
        Object it = this.flow.collect(collector, completion);
        // Suspension is passed through; any direct return is reported as Unit.
        return it == IntrinsicsKt.getCOROUTINE_SUSPENDED() ? it : Unit.INSTANCE;
    }

    public ChannelFlowOperatorImpl(
            Flow<? extends T> flow,
            CoroutineContext context,
            int capacity,
            BufferOverflow onBufferOverflow
    ) {
        super(flow, context, capacity, onBufferOverflow);
    }
}
