/*
 * Runs a suspending block under another coroutine context on the current thread, without
 * dispatching, and adapts flow collectors for that context. withContextUndispatched installs the
 * context's thread-local elements and calls the block with a StackFrameContinuation that reports
 * the new context but resumes the caller's continuation. It restores the thread state in a finally
 * block, then returns the block's value or COROUTINE_SUSPENDED.
 */
package g5;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.TypeIntrinsics;

import kotlinx.coroutines.flow.FlowCollector;

import kotlinx.coroutines.internal.ThreadContextKt;

public final class ChannelFlowKt {
    /**
     * Accessor that forwards to withUndispatchedContextCollector.
     */
    public static final FlowCollector access$withUndispatchedContextCollector(FlowCollector collector, CoroutineContext context) {
        return withUndispatchedContextCollector(collector, context);
    }

    public static final <T, V> Object withContextUndispatched(
            CoroutineContext context,
            V value,
            Object countOrElement,
            Function2<? super V, ? super Continuation<? super T>, ? extends Object> block,
            Continuation<? super T> uCont
    ) {
        Object result;
        // oldState must be handed back to restoreThreadContext. The finally below does so whether
        // block returns, throws or suspends, so the thread is left as it was found.
        Object oldState = ThreadContextKt.updateThreadContext(context, countOrElement);

        try {
            StackFrameContinuation delegatedCont = new StackFrameContinuation<>(uCont, context);
            // Compiled suspend lambdas are BaseContinuationImpl and are called directly as
            // two-argument functions; any other block is first adapted by
            // wrapWithContinuationImpl.
            if (!(block instanceof kotlin.coroutines.jvm.internal.BaseContinuationImpl)) {
                result = IntrinsicsKt.wrapWithContinuationImpl(block, value, delegatedCont);
            } else {
                result = ((Function2) TypeIntrinsics.beforeCheckcastToFunctionOfArity(block, 2)).invoke(value, delegatedCont);
            }
        } finally {
            ThreadContextKt.restoreThreadContext(context, oldState);
        }

        // Only a suspended result hands uCont to DebugProbesKt.probeCoroutineSuspended. A direct value
        // is returned as is.
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            kotlin.coroutines.jvm.internal.DebugProbesKt.probeCoroutineSuspended(uCont);
        }
        return result;
    }

    public static Object withContextUndispatched$default(
            CoroutineContext context,
            Object value,
            Object countOrElement,
            Function2 block,
            Continuation uCont,
            int mask,
            Object ignored
    ) {
        if ((mask & 4) != 0) {
            // Mask bit 4 marks countOrElement as omitted; it is then taken from the context's
            // thread-context elements.
            countOrElement = ThreadContextKt.threadContextElements(context);
        }
        return withContextUndispatched(context, value, countOrElement, block, uCont);
    }

    public static final <T> FlowCollector<T> withUndispatchedContextCollector(FlowCollector<? super T> collector, CoroutineContext context) {
        // A collector that is already a SendingCollector is returned unchanged. Any other collector is
        // wrapped in UndispatchedContextCollector with the context.
        if (!(collector instanceof SendingCollector)) {
            return new UndispatchedContextCollector<>(collector, context);
        } else {
            return (FlowCollector<T>) collector;
        }
    }
}
