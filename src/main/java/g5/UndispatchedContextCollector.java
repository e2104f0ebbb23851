/*
 * Wraps a downstream collector so that each emit goes through
 * ChannelFlowKt.withContextUndispatched with the stored context. Everything that emit needs is
 * prepared once in the constructor, so each emit only passes precomputed values along.
 */
package g5;

import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.flow.FlowCollector;

import kotlinx.coroutines.internal.ThreadContextKt;

/**
 * Adapter for kotlinx.coroutines.flow.internal.UndispatchedContextCollector, which the library
 * keeps private: emits into the downstream collector in emitContext without dispatching
 * (ChannelFlowKt.withContextUndispatched).
 */
final class UndispatchedContextCollector<T> implements FlowCollector<T> {
    private final CoroutineContext emitContext;
    private final Object countOrElement;
    private final Function2<T, Continuation<? super Unit>, Object> emitRef;

    UndispatchedContextCollector(FlowCollector<? super T> downstream, CoroutineContext emitContext) {
        this.emitContext = emitContext;
        // Depends only on emitContext, so it is computed once here and reused by every emit.
        this.countOrElement = ThreadContextKt.threadContextElements(emitContext);
        // A bound method reference captures the downstream collector once as a two-argument
        // function.
        this.emitRef = downstream::emit;
    }

    @Override
    public Object emit(T value, Continuation<? super Unit> completion) {
        return ChannelFlowKt.withContextUndispatched(emitContext, value, countOrElement, emitRef, completion);
    }
}
