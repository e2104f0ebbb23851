package app.api;

import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.EventListener;

/**
 * Per-call event listener, attached as the request tag: counts the attempts whose request headers
 * started going out, that is the attempts that may have reached the server.
 */
public final class RequestTag extends EventListener {
    private final AtomicInteger sent = new AtomicInteger();

    @Override
    public void requestHeadersStart(Call call) {
        this.sent.incrementAndGet();
    }

    public final int attempt() {
        return this.sent.get();
    }
}
