/*
 * Logs a background failure through Logger.error under the tag "SdkRuntime"; as a one-argument
 * Kotlin function singleton it serves as ScopesKt's default failure reporter.
 */
package app.bridge;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.log.Logger;

public final class FailureLogger extends Lambda implements Function1 {
    public static final FailureLogger INSTANCE = new FailureLogger();

    public FailureLogger() {
        super(1);
    }

    public final void logFailure(Throwable error) {
        Intrinsics.checkNotNullParameter(error, "error");
        Logger.INSTANCE.error(
                "SdkRuntime",
                "background task failed: " + error.getClass().getSimpleName() + ": " + error.getMessage(),
                error);
    }

    @Override
    public Object invoke(Object p1) {
        logFailure((Throwable) p1);
        return Unit.INSTANCE;
    }
}
