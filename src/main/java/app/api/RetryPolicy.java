package app.api;

import java.io.IOException;

/**
 * Decides whether a failed call may be sent again on another route: not when it was cancelled,
 * and not when a request already went out to the server (attempt > 0).
 */
public final class RetryPolicy {
    public static final RetryPolicy INSTANCE = new RetryPolicy();

    public final boolean isRetryable(IOException error, int attempt, boolean canceled) {
        return !canceled && attempt == 0;
    }
}
