package app.bridge;

import D4.Unit;

import H4.AbstractCoroutineContextElement;
import H4.CoroutineContext;

import Q4.Function1;

import R4.Intrinsics;

import c5.CoroutineExceptionHandler;
import c5.CoroutineScope;
import c5.CoroutineScopeKt;
import c5.Dispatchers;
import c5.Job;
import c5.L_2;
import c5.W0_2;

public final class ScopesKt {
    /**
     * Builds a scope from a job, a dispatcher and a failure handler. Each argument must be
     * non-null, or the checks throw before anything is built.
     */
    public static final CoroutineScope createScope(
            Job job,
            L_2 dispatcher,
            Function1<? super Throwable, Unit> reportFailure
    ) {
        Intrinsics.checkNotNullParameter(job, "job");
        Intrinsics.checkNotNullParameter(dispatcher, "dispatcher");
        Intrinsics.checkNotNullParameter(reportFailure, "reportFailure");
        // Hands uncaught coroutine failures to reportFailure
        final class FailureHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
            public FailureHandler(CoroutineExceptionHandler.Key key) {
                super(key);
            }

            @Override
            public void handleException(CoroutineContext context, Throwable error) {
                reportFailure.invoke(error);
            }
        }
        // The handler is keyed by CoroutineExceptionHandler.Key, so it fills the handler slot of
        // the combined context.
        return CoroutineScopeKt.CoroutineScope(
                job.plus(dispatcher).plus(new FailureHandler(CoroutineExceptionHandler.Key))
        );
    }

    /**
     * Each mask bit swaps one argument for its default: bit 1 takes the job from W0_2.b, bit 2 the
     * main immediate dispatcher, and bit 4 FailureLogger.
     */
    public static CoroutineScope createScope$default(
            Job job,
            L_2 dispatcher,
            Function1 reportFailure,
            int mask,
            Object ignored
    ) {
        if ((mask & 1) != 0) {
            job = W0_2.b(null, 1, null);
        }
        if ((mask & 2) != 0) {
            dispatcher = Dispatchers.getMain().getImmediate();
        }
        if ((mask & 4) != 0) {
            reportFailure = (Function1) FailureLogger.INSTANCE;
        }
        return createScope(job, dispatcher, reportFailure);
    }
}
