package app.api;

import java.io.IOException;

/**
 * Decides whether a failed call may be sent again on another route: not when it was cancelled,
 * and not when the server already answered it (attempt > 0), since then the route itself works.
 */
public final class RetryPolicy {
    public static final RetryPolicy INSTANCE = new RetryPolicy();

    public final boolean isRetryable(IOException error, int attempt, boolean canceled) {
        // The error itself is not consulted: any IOException qualifies when nothing was answered
        // and the call was not cancelled.
        return !canceled && attempt == 0;
    }
}
