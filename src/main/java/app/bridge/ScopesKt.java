/*
 * Builds a coroutine scope from a job, a dispatcher and an exception handler that forwards
 * uncaught coroutine failures to a caller-supplied function. createScope$default fills in omitted
 * arguments. A call that omits all three yields a supervisor scope on the main immediate
 * dispatcher that logs failures through FailureLogger.
 */
package app.bridge;

import kotlin.Unit;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.SupervisorKt;

public final class ScopesKt {
    public static final CoroutineScope createScope(
            Job job,
            CoroutineDispatcher dispatcher,
            Function1<? super Throwable, Unit> reportFailure
    ) {
        // Null arguments are rejected here, before any context is assembled.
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
                // Only the Throwable reaches reportFailure; the failing coroutine's context is not
                // passed on.
                reportFailure.invoke(error);
            }
        }
        // The handler is registered under CoroutineExceptionHandler.Key, so the context holds
        // exactly one handler. Because job is already in the context, CoroutineScope adds no job
        // of its own.
        return CoroutineScopeKt.CoroutineScope(
                job.plus(dispatcher).plus(new FailureHandler(CoroutineExceptionHandler.Key))
        );
    }

    /**
     * Each mask bit swaps one argument for its default: bit 1 takes a new SupervisorJob, bit 2 the
     * main immediate dispatcher, and bit 4 FailureLogger.
     */
    public static CoroutineScope createScope$default(
            Job job,
            CoroutineDispatcher dispatcher,
            Function1 reportFailure,
            int mask,
            Object ignored
    ) {
        if ((mask & 1) != 0) {
            // A SupervisorJob keeps one child's failure from cancelling the scope or its other
            // children.
            job = SupervisorKt.SupervisorJob(null);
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
