package app.api;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * Per-call event listener, attached as the request tag: counts the attempts of the call that the
 * server began to answer (response headers arriving).
 */
public final class RequestTag extends EventListener {
    private final AtomicInteger answered = new AtomicInteger();

    @Override
    public void responseHeadersStart(Call call) {
        // Counts once per response whose headers begin, so a call answered more than once counts
        // more than once.
        this.answered.incrementAndGet();
    }

    /**
     * 0 means no response ever began; RetryPolicy allows a retry only then.
     */
    public final int attempt() {
        return this.answered.get();
    }
}
